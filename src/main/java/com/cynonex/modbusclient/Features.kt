package com.cynonex.modbusclient

/** Feature switches for this build. */
object Features {
    /**
     * Fixed off here; at the gate it selects the lab version string.
     */
    val isLab: Boolean get() = false

    val logic: Boolean get() = false

    val neutral: Boolean get() = true
}
