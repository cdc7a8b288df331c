package com.cynonex.modbusclient.logic

/** Where a block input reads its value from. */
enum class InputSource(val key: String) {
    TAG("tag"),
    BLOCK("block");

    companion object {
        /**
         * A null or unrecognised key falls back to TAG.
         */
        fun fromKeyOrDefault(key: String?): InputSource = entries.find { it.key == key } ?: TAG
    }
}
