package com.cynonex.modbusclient

/**
 * A write waiting in a server's queue: the [target] it goes to, its value already encoded as
 * [registers], the text the operator sees for it, and [onResult], told (true, null) once it is
 * done or (false, reason) when it fails, is withdrawn or is replaced. Plain page writes carry
 * no callback.
 */
internal class PendingWrite(
    val target: WidgetConfig,
    val registers: IntArray,
    val displayText: String,
    val onResult: ((Boolean, String?) -> Unit)? = null,
)
