package com.cynonex.modbusclient

/**
 * One picture a project carries, plus just enough about it to draw it and to
 * reach it from a widget.
 */
class ProjectImage(
    /** The handle a widget's `imageId` points at. */
    val id: String,
    val mimeType: String,
    val bytes: ByteArray,
    val widthPx: Int,
    val heightPx: Int,
) {
    /**
     * Hand-written because a ByteArray compares by reference; pixels are compared by content here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProjectImage) return false
        return id == other.id &&
            mimeType == other.mimeType &&
            widthPx == other.widthPx &&
            heightPx == other.heightPx &&
            bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + widthPx
        result = 31 * result + heightPx
        // Size only, not content: equal images always have equal sizes, so this stays consistent
        // with equals.
        result = 31 * result + bytes.size
        return result
    }

    override fun toString(): String = "ProjectImage(id=$id, $mimeType, ${widthPx}x$heightPx, ${bytes.size} bytes)"
}
