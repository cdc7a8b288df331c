package com.cynonex.modbusclient.logic

/** A value that is either a constant or read from a tag. */
data class LogicValue(
  val fromTag: Boolean = false,
  val constant: Double = 0.0,
  val tagId: String = "",
)
