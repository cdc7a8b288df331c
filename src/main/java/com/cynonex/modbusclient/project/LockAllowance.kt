package com.cynonex.modbusclient.project

/**
 * A change a design lock can allow despite being locked. Each allowance is stored in the project
 * file under its [key].
 */
enum class LockAllowance(val key: String) {
    SERVER_ADDRESS("serverAddress"),
    PHONE_BOOK("phoneBook"),
    ;

    companion object {
        /**
         * A null or unrecognised key gives null, and the decoder then skips that entry.
         */
        fun fromKey(key: String?): LockAllowance? = entries.find { it.key == key }
    }
}
