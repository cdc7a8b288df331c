/*
 * Returns the grid color currently held in the shared mutable box.
 */
package com.cynonex.modbusclient.ui

import kotlin.jvm.internal.Ref

internal class GridColorGetter(
    private val gridColor: Ref.IntRef
) : () -> Int {

    override fun invoke(): Int {
        return gridColor.element
    }
}
