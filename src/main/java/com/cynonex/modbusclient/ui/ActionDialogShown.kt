/*
 * Hands the dialog's show event to ActionEditorDialog.handleShow, passing along the dialog, its
 * view binding, onSave, env, the untouched original action and every editable Ref cell. The cells
 * are held as boxes, not copied values, so whatever another listener has stored in them before the
 * dialog appears is what handleShow reads.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicValue
import kotlin.jvm.internal.Ref

internal class ActionDialogShown(
    private val dialog: AlertDialog,
    private val context: Context,
    private val tagId: Ref.ObjectRef<String>,
    private val kind: Ref.ObjectRef<ActionKind>,
    private val value: Ref.ObjectRef<LogicValue>,
    private val binding: DialogLogicActionBinding,
    private val valueText: Ref.ObjectRef<String>,
    private val step: Ref.ObjectRef<LogicValue>,
    private val stepText: Ref.ObjectRef<String>,
    private val limit: Ref.ObjectRef<LogicValue>,
    private val limitText: Ref.ObjectRef<String>,
    private val firstId: Ref.ObjectRef<String>,
    private val onSave: (LogicAction) -> Unit,
    private val env: BlockEditorSheet.Env,
    private val secondId: Ref.ObjectRef<String>,
    private val up: Ref.BooleanRef,
    private val messageId: Ref.ObjectRef<String>,
    private val original: LogicAction,
    private val pageId: Ref.ObjectRef<String>,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // The dialogInterface argument goes last, after all the captured state, and may be null as
        // the listener signature allows.
        ActionEditorDialog.handleShow(dialog, context, tagId, kind, value, binding, valueText, step, stepText, limit, limitText, firstId, onSave, env, secondId, up, messageId, original, pageId, dialogInterface)
    }
}
