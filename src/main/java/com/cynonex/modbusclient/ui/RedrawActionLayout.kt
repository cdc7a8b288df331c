/*
 * Rebuilds the dialog layout for the current kind through ActionEditorDialog.showLayout, then runs
 * the shared refresh function on the result.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicValue
import kotlin.jvm.internal.Ref

/**
 * pageTaken and messageTaken are plain values fixed at construction, while the other state arrives
 * as cells read on each call; redraw is passed on as the box itself, not a snapshot of its
 * function.
 */
internal class RedrawActionLayout(
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val kind: Ref.ObjectRef<ActionKind>,
    private val binding: DialogLogicActionBinding,
    private val context: Context,
    private val fields: LogicFields,
    private val tagId: Ref.ObjectRef<String>,
    private val value: Ref.ObjectRef<LogicValue>,
    private val valueText: Ref.ObjectRef<String>,
    private val up: Ref.BooleanRef,
    private val step: Ref.ObjectRef<LogicValue>,
    private val stepText: Ref.ObjectRef<String>,
    private val limit: Ref.ObjectRef<LogicValue>,
    private val limitText: Ref.ObjectRef<String>,
    private val env: BlockEditorSheet.Env,
    private val original: LogicAction,
    private val pageTaken: Boolean,
    private val messageTaken: Boolean,
    private val redraw: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        ActionEditorDialog.showLayout(kind, binding, context, fields, tagId, value, valueText, up, step, stepText, limit, limitText, env, original, pageTaken, messageTaken, redraw)
        // Refresh runs after showLayout, so it sees the views and cells as showLayout has left
        // them.
        refresh.element()
    }
}
