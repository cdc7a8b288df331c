/*
 * Tracks, per widget, one refusal verdict for each gesture between begin and end, so that repeated
 * checks within that gesture reuse the first answer.
 */
package com.cynonex.modbusclient

class CommandGestures {

    data class Verdict(val refusal: String?, val first: Boolean)

    private val open = HashSet<String>()

    private val decided = HashMap<String, String?>()

    fun begin(widgetId: String) {
        open.add(widgetId)
        decided.remove(widgetId)
    }

    /**
     * Without begin, the lambda runs on every call; after begin, only the first call runs it, and
     * even a null answer is cached.
     */
    fun judge(widgetId: String, refusal: () -> String?): Verdict {

        if (widgetId !in open) return Verdict(refusal = refusal(), first = true)

        if (widgetId in decided) return Verdict(refusal = decided[widgetId], first = false)

        val answer = refusal()
        decided[widgetId] = answer
        return Verdict(refusal = answer, first = true)
    }

    fun end(widgetId: String) {
        open.remove(widgetId)
        decided.remove(widgetId)
    }
}
