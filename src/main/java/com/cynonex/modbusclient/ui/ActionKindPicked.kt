package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import android.widget.AdapterView
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicAction
import kotlin.jvm.internal.Ref

/**
 * pageTaken and messageTaken are fixed when this listener is built, so later changes elsewhere
 * never reach it. kind and redraw are shared cells read in place.
 */
internal class ActionKindPicked(
    private val binding: DialogLogicActionBinding,
    private val context: Context,
    private val kind: Ref.ObjectRef<ActionKind>,
    private val env: BlockEditorSheet.Env,
    private val redraw: Ref.ObjectRef<() -> Unit>,
    private val original: LogicAction,
    private val pageTaken: Boolean,
    private val messageTaken: Boolean,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        ActionEditorDialog.handleItemClick(binding, context, kind, env, redraw, original, pageTaken, messageTaken, parent, view, position, id)
    }
}
