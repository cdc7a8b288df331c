/*
 * Forwards a click on the target button to ActionEditorDialog.handleClick, together with the tag,
 * value and kind cells, the fields helper, env and the redraw cell.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicValue

internal class ActionTargetClick(
    private val tagId: Ref.ObjectRef<String>,
    private val fields: LogicFields,
    private val context: Context,
    private val env: BlockEditorSheet.Env,
    private val value: Ref.ObjectRef<LogicValue>,
    private val valueText: Ref.ObjectRef<String>,
    private val kind: Ref.ObjectRef<ActionKind>,
    private val redraw: Ref.ObjectRef<() -> Unit>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // redraw is handed over as its box, so handleClick sees whatever function is stored there
        // at click time.
        ActionEditorDialog.handleClick(tagId, fields, context, env, value, valueText, kind, redraw, view)
    }
}
