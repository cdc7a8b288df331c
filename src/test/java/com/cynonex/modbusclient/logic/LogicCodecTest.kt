/*
 * Builds a RuleContent holding a gate, a timer and a math block. Between them they use an inverted
 * input, a BETWEEN compare, a block-sourced input, step and SMS actions and a math fallback. The
 * rule is encoded with LogicCodec, turned into a string and parsed back, and assertEquals compares
 * with equals, so every field must return unchanged. The same rule placed on a RULE page must also
 * survive ProjectCodec's encode and decode of a whole project.
 */
package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageKind
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectCodec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** A rule page's blocks survive LogicCodec's save and load, alone and inside a project file. */
class LogicCodecTest {

    @Test
    fun ruleSurvivesEncodeAndDecode() {
        // enabled = false and executionOrder = 1 differ from the defaults, so a codec that dropped
        // them and fell back to defaults would fail the comparison.
        val rule = RuleContent(
            enabled = false,
            executionOrder = 1,
            blocks = listOf(
                LogicBlock("g1", name = "Both", gate = LogicGate.NAND,
                    inputs = listOf(LogicInput(tagId = "in1", invert = true),
                        LogicInput(tagId = "level", op = CompareOp.BETWEEN, constant = 1.5, constantHigh = 4.0)),
                    output = LogicOutput(tagId = "lamp")),
                LogicBlock("t1", kind = BlockKind.TIMER, enabled = false,
                    inputs = listOf(LogicInput(source = InputSource.BLOCK, blockId = "g1")),
                    timer = TimerSpec(TimerType.OFF_DELAY, LogicValue(constant = 2.5)), valueTagId = "elapsed",
                    actions = BlockActions(
                        listOf(LogicAction(ActionKind.STEP, "sp", up = false, limit = LogicValue(fromTag = true, tagId = "low"))),
                        listOf(LogicAction(ActionKind.SMS, phoneIds = listOf("ph1"), messageId = "m1")), 30)),
                LogicBlock("m1", kind = BlockKind.MATH, inputs = listOf(LogicInput(tagId = "level")), manualTagId = "hand",
                    math = MathSpec(formula = "max(A, 2)", outputTagId = "out", onError = MathPolicy.FALLBACK, fallback = -1.0)),
            ),
        )
        // The rule goes through text and a fresh JSONObject, the same path a saved file takes.
        val saved = LogicCodec.encodeRule(rule).toString()
        assertEquals(rule, LogicCodec.decodeRule(JSONObject(saved)))

        val page = Page(id = "r1", name = "Pumps", kind = PageKind.RULE, rule = rule)
        val project = Project(id = "p", name = "Plant", createdAt = 0L, updatedAt = 0L, servers = emptyList(),
            pages = listOf(Page.default(), page))
        // single requires exactly one rule page in the decoded project and throws otherwise.
        assertEquals(page, ProjectCodec.decode(ProjectCodec.encode(project)).pages.single { it.isRule })
    }
}
