/*
 * Stores a picked background value in the shared IntRef, then has ManagerSheets show the dialog's
 * background, passing it that same holder.
 */
package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.databinding.DialogPageBinding

import kotlin.jvm.internal.Ref

internal class PageBackgroundPicked(
    private val background: Ref.IntRef,
    private val context: Context,
    private val binding: DialogPageBinding,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        background.element = it
        ManagerSheets.showBackground(context, binding, background)
    }
}
