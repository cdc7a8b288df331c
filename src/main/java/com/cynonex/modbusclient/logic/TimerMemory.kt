package com.cynonex.modbusclient.logic

/** Everything one timer carries between PLC cycles. */
internal data class TimerMemory(
    val type: Int = 0,
    val mode: TimerMode = TimerMode.IDLE,
    val start: Long = 0L,
    val last: Boolean? = null,            // last IN value (null = none yet)
    val total: Long = 0L,                 // type 11 only: accumulated time
    val counting: Boolean = false,        // type 11 only
    val mark: Long = 0L,                  // type 11 only: time of the last count
    val elapsed: Long = 0L,               // ET readout
    // whether the timer is in its second (pt2) part
    val towardsTime2: Boolean = false
) {
    /** Memory to resume with: type 11 keeps its accumulated state, every other type starts over. */
    fun resumed() = if (type == 11) copy(last = null, counting = false) else TimerMemory(type = type)
}
