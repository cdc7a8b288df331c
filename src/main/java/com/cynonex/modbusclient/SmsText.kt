package com.cynonex.modbusclient

/** Works out the encoding, length and part count of an SMS text. */
object SmsText {
    const val GSM_SINGLE = 160
    const val GSM_PART = 153
    const val UCS2_SINGLE = 70
    const val UCS2_PART = 67

    /** The GSM 03.38 basic character set. */
    private const val BASIC =
        "@\u00a3\$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5" +
            "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9" +
            " !\"#\u00a4%&'()*+,-./0123456789:;<=>?" +
            "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7" +
            "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0"

    /** The GSM 03.38 extension characters, sent with an escape. */
    private const val EXTENDED = "^{}\\[~]|\u20ac"

    fun isGsm7(text: String): Boolean = text.all { it in BASIC || it in EXTENDED }

    fun encodingLabel(text: String): String = if (isGsm7(text)) "GSM-7" else "Unicode"

    /** Extension characters count as two units in GSM-7. */
    fun units(text: String): Int = if (isGsm7(text)) {
        // "a€" counts as 3 units: "€" needs the escape and takes two.
        text.sumOf { if (it in EXTENDED) 2 else 1 }
    } else {
        // String length counts UTF-16 units, so a character outside the basic plane counts as two.
        text.length
    }

    fun segments(text: String): Int {
        val gsm = isGsm7(text)
        val single = if (gsm) GSM_SINGLE else UCS2_SINGLE
        val part = if (gsm) GSM_PART else UCS2_PART
        val n = units(text)
        if (n <= single) return 1
        // A longer text splits into parts that hold fewer units each. Example: 161 GSM units give
        // (161 + 152) / 153 = 2 parts.
        return (n + part - 1) / part
    }
}
