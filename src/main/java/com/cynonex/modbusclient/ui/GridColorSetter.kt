/*
 * Overwrites the shared box's grid color with the given value.
 */
package com.cynonex.modbusclient.ui

import kotlin.jvm.internal.Ref

internal class GridColorSetter(
    private val gridColor: Ref.IntRef
) : (Int) -> Unit {

    override fun invoke(element: Int) {
        gridColor.element = element
    }
}
