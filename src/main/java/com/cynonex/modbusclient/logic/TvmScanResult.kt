package com.cynonex.modbusclient.logic

/** What one completed scan produced. */
data class TvmScanResult(
  /** Committed destination writes, keyed by destination id. */
  val outputs: Map<Int, TvmValue>,
  /** Rules that faulted, with one reason each. */
  val faults: Map<Int, TvmFault>,
  /** The last known value of every source the program read. */
  val probes: Map<Int, TvmValue?>,
  /** The destinations whose writes were committed. */
  val committed: Set<Int>,
  /** The block calls this scan made, in order. */
  val events: List<TvmEvent> = emptyList(),
  /** The side-channel markers as of the end of this scan. */
  val markers: Map<Int, TvmValue> = emptyMap(),
)
