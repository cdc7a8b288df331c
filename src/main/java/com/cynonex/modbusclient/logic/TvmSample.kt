package com.cynonex.modbusclient.logic

/** A value, possibly unknown, together with its quality. */
data class TvmSample(
  val value: TvmValue?,
  val quality: TvmQuality,
)
