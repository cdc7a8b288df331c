package com.cynonex.modbusclient.logic

/**
 * One pending write of [value] to a tag.
 */
data class LogicWrite(
  val varId: Int,
  val tagId: String,
  val value: TvmValue,
  val sequence: Long,
)
