package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicValue
import kotlin.jvm.internal.Ref

internal class RefreshActionIssues(
    private val fields: LogicFields,
    private val binding: DialogLogicActionBinding,
    private val tagId: Ref.ObjectRef<String>,
    private val issuesFor: (LogicAction) -> List<LogicIssue>,
    private val kind: Ref.ObjectRef<ActionKind>,
    private val value: Ref.ObjectRef<LogicValue>,
    private val valueText: Ref.ObjectRef<String>,
    private val up: Ref.BooleanRef,
    private val step: Ref.ObjectRef<LogicValue>,
    private val stepText: Ref.ObjectRef<String>,
    private val limit: Ref.ObjectRef<LogicValue>,
    private val limitText: Ref.ObjectRef<String>,
    private val firstId: Ref.ObjectRef<String>,
    private val secondId: Ref.ObjectRef<String>,
    private val messageId: Ref.ObjectRef<String>,
    private val original: LogicAction,
    private val pageId: Ref.ObjectRef<String>,
    private val env: BlockEditorSheet.Env,
) : () -> Unit {
    /**
     * The button is repainted and the action is rebuilt from every cell on each call. Issues
     * therefore always reflect the unsaved edits rather than original. Empty tag and text cells
     * reach currentAction unchanged.
     */
    override fun invoke() {
        fields.paintTag(binding.buttonTarget, tagId.element)
        fields.showIssues(binding.textIssues, issuesFor(ActionEditorDialog.currentAction(kind, tagId, value, valueText, up, step, stepText, limit, limitText, firstId, secondId, messageId, binding, original, pageId, env)), true)
    }
}
