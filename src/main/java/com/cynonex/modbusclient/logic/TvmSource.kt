package com.cynonex.modbusclient.logic

/** Where an interface read comes from. Separate spaces for each. */
enum class TvmSource {
  /** An input the field controls. */
  FIELD,

  /** The controller's own data. */
  INTERNAL,
}
