/*
 * A no-argument function that always returns null typed as Void.
 */
package com.cynonex.modbusclient

private object EmptyVoidProducer : () -> Void? {
    override fun invoke(): Void? = null
}
