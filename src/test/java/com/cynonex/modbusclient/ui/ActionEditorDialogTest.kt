/*
 * Drives the action editor under Robolectric. It starts from a STEP action whose step is 0, with a
 * checker lambda that reports a missing text only for SHOW_MESSAGE actions with empty text. The
 * first save is refused with the step error and the dialog stays open. Picking a new kind redraws
 * the form, and the issue list follows the checker as text is typed. The second save hands the
 * built action to the callback and closes the dialog.
 */
package com.cynonex.modbusclient.ui

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.IssueCode
import com.cynonex.modbusclient.logic.IssuePart
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicValue
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The rule action editor (rule pages don't open in this flavor, so it is opened directly): a
 * non-positive step keeps it open, a kind switch redraws it, its issue list follows the edits and
 * save hands back the action built from them.
 */
@RunWith(RobolectricTestRunner::class)
class ActionEditorDialogTest {

    @Test
    fun checksSwitchesKindAndSaves() {
        // Wrapping the app in its theme lets the dialog's Material views inflate.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TikaModbusClient)
        val env = BlockEditorSheet.Env(emptyList(), emptyList(), emptyMap(), emptyList(), { emptyList() })
        val noText = LogicIssue(IssueCode.INPUT_UNSET, "p1", null, IssuePart.THEN_ACTION, 0, "No text", true)
        val saved = mutableListOf<LogicAction>()
        ActionEditorDialog.show(
            context, env, Branch.THEN,
            LogicAction(kind = ActionKind.STEP, step = LogicValue(constant = 0.0)), emptyList(),
            { action -> if (action.kind == ActionKind.SHOW_MESSAGE && action.text.isEmpty()) listOf(noText) else emptyList() },
        ) { saved += it }
        // The dialog appears through the main looper, so the looper is idled before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        save.performClick()
        val stepLayout = dialog.findViewById<View>(R.id.valueStep)!!.findViewById<TextInputLayout>(R.id.layoutValue)!!
        assertEquals(context.getString(R.string.logic_error_step_positive), stepLayout.error)
        assertTrue(dialog.isShowing)

        val kinds = dialog.findViewById<AutoCompleteTextView>(R.id.inputKind)!!
        // Position 4 of the kind list is the message kind, as the saved action shows. The listener
        // is called directly, as a tap on that row would call it.
        kinds.onItemClickListener.onItemClick(null, kinds, 4, 4L)
        val issues = dialog.findViewById<TextView>(R.id.textIssues)!!
        // Each issue is listed with a bullet before its message.
        assertEquals("• No text", issues.text.toString())
        // Typing text makes the checker return no issues, so the list is hidden.
        dialog.findViewById<TextView>(R.id.inputText)!!.text = "Pump on"
        assertEquals(View.GONE, issues.visibility)

        save.performClick()
        assertEquals(listOf(LogicAction(kind = ActionKind.SHOW_MESSAGE, text = "Pump on")), saved)
        assertFalse(dialog.isShowing)
    }
}
