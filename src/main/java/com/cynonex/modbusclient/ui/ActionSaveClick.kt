package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicValue
import kotlin.jvm.internal.Ref

/**
 * Confirm-click listener. It takes the same cells as the show listener, so it acts on the latest
 * edits. onSave and the dialog itself are passed so handleConfirmClick can save the action
 * built from them and close.
 */
internal class ActionSaveClick(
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
    private val dialog: AlertDialog,
    private val env: BlockEditorSheet.Env,
    private val secondId: Ref.ObjectRef<String>,
    private val up: Ref.BooleanRef,
    private val messageId: Ref.ObjectRef<String>,
    private val original: LogicAction,
    private val pageId: Ref.ObjectRef<String>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ActionEditorDialog.handleConfirmClick(context, tagId, kind, value, binding, valueText, step, stepText, limit, limitText, firstId, onSave, dialog, env, secondId, up, messageId, original, pageId, view)
    }
}
