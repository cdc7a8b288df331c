package com.cynonex.modbusclient.logic

/** Which operand a wired input feeds. */
enum class InputRole(val label: String) {
    /**
     * Each label is the display text for that operand slot.
     */
    IN("Input"),
    RESET("Reset"),
    UP("Count up"),
    DOWN("Count down"),
    SET("Set"),
    VALUE("Value"),
}
