package com.cynonex.modbusclient

/** The shapes the block editor can draw. */
enum class ShapeKind(val key: String, val label: String) {
    /**
     * Keys are what gets stored; renaming one makes saved shapes of that kind read back as
     * rectangles.
     */
    RECTANGLE("rectangle", "Rectangle"),
    SQUARE("square", "Square"),
    ELLIPSE("ellipse", "Ellipse"),
    CIRCLE("circle", "Circle"),
    TRIANGLE("triangle", "Triangle"),
    DIAMOND("diamond", "Diamond"),
    HEXAGON("hexagon", "Hexagon"),
    ARROW("arrow", "Arrow");

    companion object {
        /** Missing or unknown keys read back as a rectangle. */
        fun fromKeyOrDefault(key: String?) =
            entries.firstOrNull { it.key == key } ?: RECTANGLE

        /**
         * Labels must match exactly; an unmatched label also yields a rectangle.
         */
        fun fromLabel(label: String) =
            entries.firstOrNull { it.label == label } ?: RECTANGLE
    }
}
