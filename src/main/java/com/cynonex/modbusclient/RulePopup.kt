package com.cynonex.modbusclient

/** A popup raised by a rule for a block, with its title and text. */
data class RulePopup(val blockId: String, val title: String, val text: String)
