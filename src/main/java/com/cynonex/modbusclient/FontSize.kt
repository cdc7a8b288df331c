package com.cynonex.modbusclient

/** The font sizes the widget settings offer, in sp; any size WidgetValidator allows may be typed. */
object FontSize {
    /** Within WidgetValidator's 8..96 sp. */
    val CHOICES: List<Float> = listOf(8f, 10f, 12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 40f, 48f, 64f, 72f, 96f)
}
