package com.cynonex.modbusclient

/**
 * Chooses what a guide text shows for the reader.
 *
 * A line without a marker is shown to everyone, a `[lab] ` line only when the lab track is shown, a `[tika] ` line
 * only for the tika identity, and the two markers may be combined in either order. The marker is removed from each
 * shown line, and a hidden heading hides its whole section.
 */
object GuideText {

    /** Marks a line for the lab track. */
    const val LAB = "[lab] "

    /** Marks a line for the tika identity. */
    const val TIKA = "[tika] "

    /** Token replaced with the app name by [substitute]. */
    const val APP = "{app}"

    /** Token replaced with the system name by [substitute]. */
    const val SYSTEM = "{system}"

    /** Markers recognised at the start of a line. */
    private val MARKERS = listOf(LAB, TIKA)

    /**
     * Matched after any markers are stripped. "# " and "### " lines are not headings here.
     */
    private const val HEADING = "## "

    private val TOKEN = Regex("""\{(app|system)\}""")

    /** [raw] with its tokens replaced. Only the two named tokens are replaced, so any other brace survives. */
    fun substitute(raw: String, app: String, system: String): String =
        TOKEN.replace(raw) { if (it.value == APP) app else system }

    /** What a reader on the lab track, or off it, reads. */
    fun forTrack(raw: String, lab: Boolean): String = filter(raw, LAB, lab)

    /** What a reader with this deployment identity reads. */
    fun forIdentity(raw: String, tika: Boolean): String = filter(raw, TIKA, tika)

    /**
     * Keeps a line whose markers do not include [marker] as it is. A line that has [marker] is kept with [marker]
     * removed when [show] is set, and dropped otherwise; a dropped heading takes its whole section with it.
     */
    private fun filter(raw: String, marker: String, show: Boolean): String {
        // Splits on \n, \r\n and \r, and the result is joined with \n, so other line endings come
        // back as \n.
        val lines = raw.lines()
        val kept = ArrayList<String>(lines.size)
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val (markers, body) = split(line)
            // A line carrying only the other marker is kept with that marker intact, for the other
            // filter to handle.
            if (marker !in markers) {
                kept += line
                i++
                continue
            }
            if (show) {
                // Remaining markers keep their order, e.g. "[lab] [tika] x" shown on the lab track
                // becomes "[tika] x".
                kept += markers.minus(marker).joinToString("") + body
                i++
                continue
            }
            // Do not show: drop the line, and when it is a heading, the section it opens.
            if (body.startsWith(HEADING)) {
                // The section runs to the next "## " heading, marked or not. Lines between are
                // dropped whatever their markers.
                i++
                while (i < lines.size && !isHeading(lines[i])) i++
            } else {
                i++
            }
            // Keep one blank line between what precedes and what follows.
            if (kept.lastOrNull().isNullOrBlank() && i < lines.size && lines[i].isBlank()) i++

            // A section hidden at the end leaves blank lines behind it: drop them, keeping a final
            // newline only when the text had one.
            if (i >= lines.size) {
                while (kept.lastOrNull()?.isBlank() == true) kept.removeAt(kept.lastIndex)
                // An empty last element means the text ended with a newline. Re-adding "" restores
                // it after the join.
                if (lines.last().isEmpty()) kept += ""
            }
        }
        return kept.joinToString("\n")
    }

    /** A line's markers, and the rest. Marker order is read off the line, not fixed in the code. */
    private fun split(line: String): Pair<List<String>, String> {
        val markers = mutableListOf<String>()
        var rest = line
        while (true) {
            // Each marker is taken at most once, so "[lab] [lab] x" yields body "[lab] x".
            val marker = MARKERS.firstOrNull { rest.startsWith(it) && it !in markers } ?: break
            markers += marker
            rest = rest.removePrefix(marker)
        }
        return markers to rest
    }

    private fun isHeading(line: String): Boolean = split(line).second.startsWith(HEADING)
}
