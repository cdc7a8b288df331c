/*
 * Joins thirteen WidgetConfig fields with commas into one string, from id through targetPageId.
 * Fields left out of the list never change the result, and string concatenation writes a null
 * value as "null".
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig

val WidgetSignature: (it: WidgetConfig) -> CharSequence =
    { it: WidgetConfig ->
        it.id +
                "," + it.kind +
                "," + it.xDp +
                "," + it.yDp +
                "," + it.widthDp +
                "," + it.heightDp +
                "," + it.name +
                "," + it.text +
                "," + it.backgroundColor +
                "," + it.textColor +
                "," + it.enabled +
                "," + it.bitBehaviour +
                "," + it.targetPageId
    }
