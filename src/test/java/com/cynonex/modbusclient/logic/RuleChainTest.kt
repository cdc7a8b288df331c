/*
 * Builds a project with six tag widgets on server s1 and a rule page. The page chains a gate, a
 * timer fed by the gate, and a math block. RuleRefs.compile turns the rule page into a program
 * that TvmVerifier must accept. LogicRuntime then scans it against a mutable map of raw values,
 * and each write is acknowledged as successful. Time is only the nowMs passed to each scan, so the
 * timer steps are checked at exact milliseconds. A last test hands TvmVerifier small hand-built
 * programs and checks its messages.
 */
package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.RuleRefs
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageKind
import com.cynonex.modbusclient.project.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A rule page of blocks compiled through RuleRefs.compile (LogicCompiler and its generator)
 * and run scan by scan by LogicRuntime on TikaVm, time driven through the scan's clock.
 */
class RuleChainTest {

    /**
     * Each widget's tag is its id in upper case, on server s1, with an optional scale factor
     * applied to raw values.
     */
    private fun widget(id: String, kind: WidgetKind, type: DataType, address: Int, scale: Double = 1.0) =
        WidgetConfig(id = id, kind = kind, tag = id.uppercase(), serverId = "s1", dataType = type,
            registerAddress = address, scaleFactor = scale)

    private fun project(blocks: List<LogicBlock>) = Project(
        id = "p", name = "Plant", createdAt = 0L, updatedAt = 0L,
        servers = listOf(NetworkServer(id = "s1", name = "PLC", host = "127.0.0.1", port = 5020)),
        pages = listOf(
            Page(id = "main", name = "Main", widgets = listOf(
                widget("in1", WidgetKind.BIT_DISPLAY, DataType.COIL, 0),
                widget("in2", WidgetKind.BIT_DISPLAY, DataType.COIL, 1),
                widget("lamp", WidgetKind.BIT_ENTRY, DataType.COIL, 2),
                widget("level", WidgetKind.DISPLAY, DataType.INT16, 10, scale = 0.1),
                widget("out", WidgetKind.ENTRY, DataType.INT16, 11),
                widget("elapsed", WidgetKind.ENTRY, DataType.INT16, 12),
            )),
            Page(id = "rules", name = "Rules", kind = PageKind.RULE, rule = RuleContent(blocks = blocks)),
        ),
    )

    /**
     * An AND of coils in1 and in2, writing its result to the lamp coil.
     */
    private val gate = LogicBlock("g1", gate = LogicGate.AND,
        inputs = listOf(LogicInput(tagId = "in1"), LogicInput(tagId = "in2")), output = LogicOutput(tagId = "lamp"))
    /**
     * An ON-delay timer of 1.0 fed by g1's result, which writes its elapsed time to the elapsed
     * tag.
     */
    private val timer = LogicBlock("t1", kind = BlockKind.TIMER,
        inputs = listOf(LogicInput(source = InputSource.BLOCK, blockId = "g1")),
        timer = TimerSpec(TimerType.ON_DELAY, LogicValue(constant = 1.0)), valueTagId = "elapsed")
    /**
     * A formula on the scaled level, written to out.
     */
    private val math = LogicBlock("m1", kind = BlockKind.MATH, inputs = listOf(LogicInput(tagId = "level")),
        math = MathSpec(formula = "A*2+1", outputTagId = "out"))

    @Test
    fun rulePageRunsOnTikaVm() {
        val project = project(listOf(gate, timer, math))
        val build = RuleRefs.compile(project)
        // Blocking issues must be empty; the full issue list is printed if they are not.
        assertTrue(build.issues.toString(), build.blockingIssues.isEmpty())
        // program is non-null once compile has no blocking issues, and an empty verifier result
        // means no fault was found.
        assertTrue(TvmVerifier.verify(build.program!!).isEmpty())

        val runtime = LogicRuntime(build, LogicTargets.tagsOf(project), LogicTargets.rulesOf(project))
        // Raw samples: level 50 with a 0.1 scale reads as 5.0.
        val values = mutableMapOf("in1" to TvmValue.bool(true), "in2" to TvmValue.bool(false), "level" to TvmValue.i16(50))
        // Each scan reads tags from the map with GOOD quality, marks every write as succeeded at
        // the same time, and returns the written values by tag.
        fun scan(nowMs: Long): Map<String, TvmValue> {
            val writes = runtime.scan(nowMs) { TvmSample(values[it], TvmQuality.GOOD) }
            writes.forEach { runtime.onWriteResult(it, true, nowMs) }
            return writes.associate { it.tagId to it.value }
        }

        // One input off: the gate writes the lamp off; the formula writes 50 * 0.1 * 2 + 1.
        val first = scan(0L)
        assertEquals(TvmValue.bool(false), first["lamp"])
        // 50 × 0.1 = 5.0, then 5.0 × 2 + 1 = 11.
        assertEquals(11, first.getValue("out").asInt)
        // The runtime's live view exposes each block's last result by block id.
        assertEquals(false, runtime.live.blocks.getValue("g1").result)

        // Both on: the lamp goes on at once, the ON-delay timer one second later.
        values["in2"] = TvmValue.bool(true)
        // At 100 ms both inputs are on, so the lamp follows at once and the timer starts counting
        // from here.
        assertEquals(TvmValue.bool(true), scan(100L)["lamp"])
        // 999 ms after the start, one short of the 1000 ms delay, the timer is still off.
        scan(1099L)
        assertEquals(false, runtime.live.blocks.getValue("t1").result)
        // At 1100 ms exactly 1000 ms have passed, so the timer turns on and reports 1000 as its
        // elapsed time.
        scan(1100L)
        assertEquals(true, runtime.live.blocks.getValue("t1").result)
        assertEquals(1000L, runtime.live.blocks.getValue("t1").elapsedMs)
    }

    @Test
    fun duplicatedTimerDoesNotShareItsValueTag() {
        // Duplicating with an empty map clears the copy's valueTagId, so the two timers do not
        // both write elapsed.
        val copy = RuleRefs.duplicate(timer, "t2", emptyMap())
        assertEquals("", copy.valueTagId)
        val build = RuleRefs.compile(project(listOf(gate, timer, copy)))
        // With the cleared tag, no MULTIPLE_WRITERS issue is raised for the three blocks.
        assertFalse(build.issues.toString(), build.issues.any { it.code == IssueCode.MULTIPLE_WRITERS })
    }

    @Test
    fun verifierRefusesBadPrograms() {
        // Variable 1 is a FIELD bool and variable 2 an INTERNAL bool, which the messages below
        // call v1 and v2.
        val bindings = listOf(TvmBinding(1, TvmSource.FIELD, TvmType.BOOL), TvmBinding(2, TvmSource.INTERNAL, TvmType.BOOL))
        // Wraps the instructions in a program with a single TvmRule built from code.size.
        fun verify(vararg code: TvmInstruction) =
            TvmVerifier.verify(TvmProgram(bindings, listOf(TvmRule(0, 0, code.size)), code.toList()))

        // Loading v1 and storing it as marker v2 passes, shown by an empty list of problems.
        assertTrue(verify(TvmInstruction(Op.LOAD_VAR, 1), TvmInstruction(Op.SET_MARKER, 2), TvmInstruction(Op.END_RULE)).isEmpty())
        // A read-only field cannot be an output, a jump cannot leave the rule, a rule must end.
        assertEquals(listOf("rule 0 @1: SET_OUTPUT to v1, which is not a writable field variable"),
            verify(TvmInstruction(Op.LOAD_VAR, 2), TvmInstruction(Op.SET_OUTPUT, 1), TvmInstruction(Op.END_RULE)))
        // A JMP_FWD of 2 at index 0 lands at 3, past a rule of only two instructions.
        assertEquals(listOf("rule 0 @0: jump lands at 3, past the rule"),
            verify(TvmInstruction(Op.JMP_FWD, 2), TvmInstruction(Op.END_RULE)))
        // A lone NOP leaves the rule without a closing END_RULE.
        assertEquals(listOf("rule 0: last instruction is not END_RULE"), verify(TvmInstruction(Op.NOP)))
    }
}
