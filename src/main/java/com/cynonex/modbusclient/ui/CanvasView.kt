package com.cynonex.modbusclient.ui

import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Casts these layout params to [FrameLayout.LayoutParams]; throws if they are
 * of another kind.
 */
fun ViewGroup.LayoutParams.asFrame(): FrameLayout.LayoutParams =
    this as FrameLayout.LayoutParams
