package com.cynonex.modbusclient.logic

/**
 * What a machine that runs the rules can hold: the phone running the panel, or a
 * controller the rules may later be sent to. The compiler checks a build against
 * two profiles, the one that runs it here and the one it targets.
 */
data class LogicProfile(
    /** The name shown in issues, e.g. "TM2802". */
    val name: String,
    /** Whether SMS, page changes and message windows run on this machine. */
    val runsPhoneActions: Boolean,
    /** Operand-stack places one rule may use. */
    val maxStack: Int,
    /** Instructions one rule may hold, its closing END_RULE included. */
    val maxInstructionsPerRule: Int,
    /** Summed instruction cost one rule may take per scan. */
    val maxCostPerRule: Int,
    /** Variables: field tags plus the hidden internal registers. */
    val maxVariables: Int,
    /** Edge, latch and hysteresis states. */
    val maxStates: Int,
    val maxTimers: Int,
    val maxCounters: Int,
    /** Phone-only events (SMS, page, message window). */
    val maxEvents: Int,
    /** Internal tags, counted once per point. */
    val maxInternalTags: Int,
) {
    companion object {
        /** The phone running this panel: the limits are TikaVm's own. */
        val ONLINE_ANDROID = LogicProfile(
            name = "this phone",
            runsPhoneActions = true,
            maxStack = TikaVm.MAX_STACK,
            maxInstructionsPerRule = 4096,
            maxCostPerRule = 16384,
            // Variable ids are the 16-bit arg0 of an instruction; 0 is never given out.
            maxVariables = 0xFFFF,
            maxStates = 0xFFFF,
            maxTimers = 0xFFFF,
            maxCounters = 0xFFFF,
            maxEvents = 0xFFFF,
            maxInternalTags = 0xFFFF,
        )

        /** The TM2802 controller, first firmware: small fixed tables. */
        val TM2802_V1 = LogicProfile(
            name = "TM2802",
            runsPhoneActions = false,
            maxStack = 16,
            maxInstructionsPerRule = 256,
            maxCostPerRule = 512,
            maxVariables = 256,
            maxStates = 64,
            maxTimers = 32,
            maxCounters = 32,
            maxEvents = 64,
            maxInternalTags = 128,
        )
    }
}
