/*
 * Turns a formula of up to 200 characters into an expression tree and evaluates that tree against
 * an array of input floats. Parsing first normalizes the characters and splits the text into
 * tokens. A recursive-descent Parser then builds the tree, and the result is either
 * FormulaParse.Ok, carrying the tree, the sorted input indices, a canonical echo and a stack
 * depth, or FormulaParse.Error. Evaluation walks the tree with a fresh Evaluator that turns any
 * infinite or NaN result into a MathFailure. Both stages report problems by throwing exceptions
 * that carry no stack trace, and parse and evaluate turn those exceptions into result values.
 */
package com.cynonex.modbusclient.logic

/**
 * The float formula: number | input | name "(" formula {"," formula} ")" | "(" formula ")" | unary | formula binary formula.
 *
 * Besides ASCII it accepts the Arabic-Indic digits, the Arabic decimal separator and
 * the signs U+00D7, U+00F7 and U+2212. The inputs are the letters A to H, and spaces
 * are ignored inside the formula.
 *
 * Inputs are not checked when parsing; the evaluation checks them on use.
 */
object Formula {

    /**
     * The evaluator returns this for every Expr.Pi node.
     */
    val PI: Float = kotlin.math.PI.toFloat()

    /**
     * The loadDepth, at least 1, is the stack depth counted for each input,
     * see [stackDepth].
     */
    fun parse(text: String, loadDepth: Int = 1): FormulaParse {
        // A loadDepth below 1 throws IllegalArgumentException to the caller rather than returning
        // a FormulaParse.Error.
        require(loadDepth >= 1) { "an input takes at least the place it is loaded into" }
        // Text that is empty or only whitespace fails at position 0 before it is tokenized.
        if (text.isBlank()) return FormulaParse.Error(0, "Type a formula")
        // The limit counts the raw text, spaces included, so a 201-character formula fails at
        // position 200.
        if (text.length > 200) {
            return FormulaParse.Error(
                200,
                "A formula has at most 200 characters; " +
                        "this one has ${text.length}",
            )
        }
        // Tokenizer problems and grammar problems both arrive here as ParseFailure, because fail
        // rethrows the message a BAD token carries.
        return try {
            val parser = Parser(text)
            // The parser fills letters while it parses, so formula() has to run before letters is
            // read.
            val expr = parser.formula()
            // The sorted set lists inputs by index whatever order they appear in, so "c+a*c" gives
            // {0, 2}; every input gets the same loadDepth.
            FormulaParse.Ok(
                expr,
                parser.letters.toSortedSet(),
                pretty(expr),
                stackDepth(expr) { loadDepth },
            )
        } catch (e: ParseFailure) {
            // The position is a 0-based index into the text.
            FormulaParse.Error(e.position, e.message)
        }
    }

    /** The canonical echo: inputs by letter, unary and binary nodes in parentheses. */
    fun pretty(expr: Expr): String = when (expr) {
        is Expr.Num -> expr.text
        // The echo is always lowercase, so "PI" echoes as "pi".
        Expr.Pi -> "pi"
        is Expr.Var -> MathSpec.letter(expr.index).toString()
        is Expr.Unary -> "(${expr.op}${pretty(expr.arg)})"
        is Expr.Binary -> "(${pretty(expr.left)} ${expr.op} ${pretty(expr.right)})"
        is Expr.Call -> "${expr.fn.label}(${expr.args.joinToString(", ") { pretty(it) }})"
    }

    /** The peak depth of the stack an evaluation of the formula uses, in floats. */
    fun stackDepth(expr: Expr, loadDepth: (Int) -> Int = { 1 }): Int = when (expr) {
        is Expr.Num, Expr.Pi -> 1
        is Expr.Var -> loadDepth(expr.index)
        is Expr.Unary -> stackDepth(expr.arg, loadDepth)
        is Expr.Binary ->
            maxOf(stackDepth(expr.left, loadDepth), 1 + stackDepth(expr.right, loadDepth))
        is Expr.Call -> {
            // Every argument after the first is evaluated on top of one held value.
            val peak = expr.args.withIndex().maxOf { (index, argument) ->
                val slot = if (index == 0) 0 else 1
                // With the default depth of 1, max(A, B) peaks at max(0 + 1, 1 + 1) = 2.
                slot + stackDepth(argument, loadDepth)
            }
            // An AVG call is counted as at least 2, so avg(A), whose argument alone gives 1,
            // reports 2.
            if (expr.fn == FormulaFunction.AVG) maxOf(peak, 2) else peak
        }
    }

    /** Evaluates all or nothing, a formula either gives one float or it is an error. */
    fun evaluate(expr: Expr, inputs: FloatArray): FormulaResult = try {
        // Any MathFailure in any subtree ends the whole evaluation. An input index outside the
        // array throws IllegalArgumentException, which is not caught here.
        FormulaResult.Value(Evaluator(inputs).value(expr))
    } catch (e: MathFailure) {
        // The reason is the message for the user.
        FormulaResult.MathError(e.reason)
    }

    /** Describes a position for messages: 1-based, or the end of the text. */
    private fun where(source: String, position: Int): String =
        if (position >= source.length) "at the end" else "at character ${position + 1}"

    /**
     * A BAD token carries a finished error message as its text.
     */
    private enum class Kind { NUMBER, NAME, OPERATOR, OPEN, CLOSE, COMMA, END, BAD }

    /**
     * start and end are a half-open span into the source. A NAME's text is lowercased, and a
     * NUMBER's text is its normalized spelling.
     */
    private class Token(val kind: Kind, val start: Int, val end: Int, val text: String)

    /**
     * The exception records no stack trace and allows no suppression, since it only carries a
     * position and a message out of the parser.
     */
    private class ParseFailure(val position: Int, override val message: String) :
        RuntimeException(message, null, false, false)

    /** Splits the source into tokens; a problem ends the list with a BAD token. */
    private fun tokenize(source: String): List<Token> {
        /**
         * The normalized copy has the same length as the source, so every index found in it also
         * points into the original text for messages.
         */
        val text = String(CharArray(source.length) { normal(source[it]) })
        val tokens = mutableListOf<Token>()
        var i = 0
        /**
         * bad appends the BAD token and returns at once, so tokenizing stops at the first problem
         * and no END token follows it.
         */
        fun bad(position: Int, message: String): List<Token> {
            tokens.add(Token(Kind.BAD, position, position, "$message ${where(source, position)}"))
            return tokens
        }
        while (i < text.length) {
            val c = text[i]
            // Whitespace only separates tokens, so "1 2" gives two NUMBER tokens, which the parser
            // then reports as a missing operator.
            if (c.isWhitespace()) { i += 1; continue }
            when {
                // A number may start with a point, so ".5" passes. "5." and a lone "." fail,
                // because a digit must follow the point.
                c in '0'..'9' || c == '.' -> {
                    val start = i
                    while (digitAt(text, i)) i += 1
                    if (i < text.length && text[i] == '.') {
                        i += 1
                        if (!digitAt(text, i)) return bad(i, "Expected a digit after the point")
                        while (digitAt(text, i)) i += 1
                    }
                    // An e or E straight after a number always starts an exponent. "2e" fails at
                    // the end of the text instead of reading e as a name, and so does "1e+".
                    if (i < text.length && (text[i] == 'e' || text[i] == 'E')) {
                        var j = i + 1
                        if (j < text.length && (text[j] == '+' || text[j] == '-')) j += 1
                        if (!digitAt(text, j)) {
                            return bad(j, "Expected the digits of the exponent")
                        }
                        while (digitAt(text, j)) j += 1
                        i = j
                    }
                    // The spelling comes from the normalized text, so Arabic-Indic digits reach
                    // toFloat as ASCII digits.
                    val spelled = text.substring(start, i)
                    // A number too large for a float is an error here, not an infinity later.
                    if (spelled.toFloat().let { it.isInfinite() || it.isNaN() }) {
                        // "1e39" is beyond the largest float, so it fails with "1e39 is too large
                        // for a float, at character 1"; the message spells the number as it
                        // appears in the source.
                        return bad(start, "${source.substring(start, i)} is too large for a float,")
                    }
                    tokens.add(Token(Kind.NUMBER, start, i, spelled))
                }
                // Names contain only letters, so "a2" is the name a followed by the number 2.
                c in 'A'..'Z' || c in 'a'..'z' -> {
                    val start = i
                    while (i < text.length && (text[i] in 'a'..'z' || text[i] in 'A'..'Z')) i += 1
                    // Lowercasing makes every name case-insensitive, while start and end still
                    // point at the original spelling.
                    tokens.add(Token(Kind.NAME, start, i, text.substring(start, i).lowercase()))
                }
                c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' -> {
                    tokens.add(Token(Kind.OPERATOR, i, i + 1, "$c"))
                    i += 1
                }
                c == '(' -> { tokens.add(Token(Kind.OPEN, i, i + 1, "(")); i += 1 }
                c == ')' -> { tokens.add(Token(Kind.CLOSE, i, i + 1, ")")); i += 1 }
                c == ',' -> { tokens.add(Token(Kind.COMMA, i, i + 1, ",")); i += 1 }
                else -> return bad(i, "Unexpected ${source[i]}")
            }
        }
        /**
         * The END token sits at the text's length, so errors on it read "at the end".
         */
        tokens.add(Token(Kind.END, i, i, ""))
        return tokens
    }

    /** Whether [s] has an ASCII digit at [i]. */
    private fun digitAt(s: String, i: Int): Boolean =
        i < s.length && s[i] in '0'..'9'

    /** Maps the Arabic-Indic digits, the Arabic decimal separator and the U+00D7, U+00F7 and U+2212 signs to ASCII. */
    private fun normal(c: Char): Char = when (c) {
        in '\u06F0'..'\u06F9' -> c - 1728
        in '\u0660'..'\u0669' -> c - 1584
        '\u066B' -> '.'
        '\u00D7' -> '*'
        '\u00F7' -> '/'
        '\u2212' -> '-'
        else -> c
    }

    /**
     * Each grammar level calls the next tighter one (sum, product, unary, power, primary) and
     * consumes its own operators, so precedence follows the call order.
     */
    private class Parser(private val source: String) {
        private val tokens = tokenize(source)
        private var next = 0
        /**
         * Duplicates are dropped; parse sorts the set afterwards.
         */
        val letters: MutableSet<Int> = LinkedHashSet()

        /**
         * The token list always ends in an END or BAD token, and no rule takes either, so peek
         * stays inside the list.
         */
        private fun peek() = tokens[next]
        private fun take() = tokens[next++]
        /**
         * Operator tokens are one character long, so comparing the first character is enough.
         */
        private fun isOperator(vararg ops: Char) =
            peek().kind == Kind.OPERATOR && peek().text[0] in ops

        private fun at(position: Int) = where(source, position)
        /**
         * The previous token is quoted from the source, so a message can read " after 3"; at the
         * first token this adds nothing.
         */
        private fun after() = if (next == 0) {
            ""
        } else {
            val on = tokens[next - 1]
            " after ${source.substring(on.start, on.end)}"
        }

        /**
         * A BAD token's own message wins, so tokenizer errors surface unchanged wherever the
         * parser reaches them.
         */
        private fun fail(token: Token, message: String): Nothing {
            if (token.kind == Kind.BAD) throw ParseFailure(token.start, token.text)
            throw ParseFailure(token.start, message)
        }

        /**
         * The whole token list must be consumed; the first token left over chooses the message.
         */
        fun formula(): Expr {
            val expr = sum()
            val token = peek()
            if (token.kind == Kind.END) return expr
            when {
                // Anything that could have started the next operand reads as a forgotten
                // operator, where a dead end would read as a missing operand.
                startsOperand(token) -> fail(
                    token,
                    "Expected an operator${after()} ${at(token.start)}",
                )
                // A ) with no ( before it gets its own message.
                token.kind == Kind.CLOSE -> fail(
                    token,
                    "There is no ( for the ) ${at(token.start)}",
                )
                else -> fail(token, "Unexpected ${token.text} ${at(token.start)}")
            }
        }

        private fun startsOperand(token: Token) =
            token.kind == Kind.NUMBER || token.kind == Kind.NAME || token.kind == Kind.OPEN

        /**
         * Each new term wraps the tree built so far, so "8-2-1" becomes ((8 - 2) - 1) and gives 5.
         */
        private fun sum(): Expr {
            var value = product()
            while (isOperator('+', '-')) {
                val op = take().text[0]
                value = Expr.Binary(op, value, product())
            }
            return value
        }

        /**
         * % binds as tightly as * and /, and all three group to the left.
         */
        private fun product(): Expr {
            var value = unary()
            while (isOperator('*', '/', '%')) {
                val op = take().text[0]
                value = Expr.Binary(op, value, unary())
            }
            return value
        }

        /**
         * A unary plus leaves no node, so "+A" echoes "A", while "--A" keeps two Unary nodes.
         */
        private fun unary(): Expr = when {
            isOperator('+') -> { take(); unary() }
            isOperator('-') -> { take(); Expr.Unary('-', unary()) }
            else -> power()
        }

        // Binds tighter than the unary minus.
        private fun power(): Expr {
            val base = primary()
            // The exponent is parsed by unary(), so "2^-1" is accepted and "2^3^2" groups as
            // 2^(3^2). "-2^2" is -(2^2), because unary() reaches power() for its operand.
            return if (isOperator('^')) { take(); Expr.Binary('^', base, unary()) } else base
        }

        private fun primary(): Expr {
            val token = peek()
            return when (token.kind) {
                // The node keeps its spelling, so the echo shows "1.50" as typed rather than 1.5.
                Kind.NUMBER -> { take(); Expr.Num(token.text.toFloat(), token.text) }
                Kind.NAME -> name(take())
                Kind.OPEN -> {
                    take()
                    val value = sum()
                    val close = peek()
                    when {
                        close.kind == Kind.CLOSE -> take()
                        // A ( still open at the end of the text.
                        close.kind == Kind.END -> fail(close, "Expected ) ${at(close.start)}")
                        else -> fail(close, "Expected an operator or )${after()} ${at(close.start)}")
                    }
                    // Parentheses add no node; they only shape the tree.
                    value
                }
                else -> fail(token, "Expected a number, an input A to H or (${after()} ${at(token.start)}")
            }
        }

        // A single letter a to h is an input; any other name is pi or a function.
        private fun name(t: Token): Expr {
            val spelled = source.substring(t.start, t.end)
            // Only a single letter from a to h maps to an index from 0 to 7, so "i" or "ab" falls
            // through to the pi and function lookup.
            val index = t.text.singleOrNull()?.let { it - 'a' }?.takeIf { it in 0 until 8 }
            if (index != null) {
                letters.add(index)
                return Expr.Var(index)
            }
            // pi is matched before any function name.
            if (t.text == "pi") return Expr.Pi
            val fn = FormulaFunction.byName(t.text)
                ?: fail(t, "Unknown name $spelled ${at(t.start)}; the inputs are A to H")
            val open = peek()
            // Spaces before the ( are allowed, but "sin 2" fails here.
            if (open.kind != Kind.OPEN) fail(open, "Expected ( after $spelled ${at(open.start)}")
            take()
            // A call has at least one argument, so "max()" fails in primary at the ).
            val args = mutableListOf(sum())
            while (peek().kind == Kind.COMMA) {
                take()
                args.add(sum())
            }
            val close = peek()
            when (close.kind) {
                Kind.CLOSE -> take()
                Kind.END -> fail(close, "Expected , or ) ${at(close.start)}")
                else -> fail(close, "Expected an operator, a comma or )${after()} ${at(close.start)}")
            }
            // The argument count is checked only after the closing ), and the error points at the
            // function name.
            if (args.size !in fn.minArgs..fn.maxArgs) {
                throw ParseFailure(t.start, "${fn.label} needs ${fn.arity}, ${at(t.start)}")
            }
            return Expr.Call(fn, args)
        }
    }

    private class MathFailure(val reason: String) :
        RuntimeException(reason, null, false, false)

    private class Evaluator(private val inputs: FloatArray) {
        fun value(e: Expr): Float = when (e) {
            is Expr.Num -> e.value
            Expr.Pi -> PI
            is Expr.Var -> {
                // A missing input throws IllegalArgumentException rather than a MathFailure, so
                // the array must cover every letter that parse reported.
                require(e.index in inputs.indices) {
                    "no value for input ${MathSpec.letter(e.index)}"
                }
                val v = inputs[e.index]
                // Every infinity or NaN entering the evaluation is an error too, not
                // only the ones that come from an operation.
                if (v.isInfinite() || v.isNaN()) {
                    // An input that is already infinite or NaN fails even if the operation would
                    // let it through.
                    throw MathFailure("Input ${MathSpec.letter(e.index)} is not a finite number")
                }
                v
            }
            is Expr.Unary -> TvmMath.unary(1, value(e.arg))
            is Expr.Binary -> {
                // The left operand is evaluated first, so when both sides fail, the left side's
                // error is the one reported.
                val l = value(e.left)
                val r = value(e.right)
                // The parser builds Binary nodes only for these six operators.
                when (e.op) {
                    '+' -> finite(l + r)
                    '-' -> finite(l - r)
                    '*' -> finite(l * r)
                    '/' -> divide(l, r, "Division by zero")
                    '%' -> math2(1, l, r)
                    '^' -> math2(2, l, r)
                    else -> throw IllegalArgumentException("operator ${e.op}")
                }
            }
            is Expr.Call -> call(e)
        }

        private fun call(e: Expr.Call): Float {
            // This repeats the parser's arity check for trees built without it.
            require(e.args.size in e.fn.minArgs..e.fn.maxArgs) { "${e.fn.label} with ${e.args.size} values" }
            return when (e.fn) {
                // clamp(x, lo, hi) applies the code MAX uses to x and lo, then the code MIN uses
                // with hi.
                FormulaFunction.CLAMP ->
                    math2(3, math2(4, value(e.args[0]), value(e.args[1])), value(e.args[2]))
                // Arguments are evaluated left to right, and the first failure stops the fold.
                FormulaFunction.MIN -> e.args.drop(1).fold(value(e.args[0])) { acc, it ->
                    math2(3, acc, value(it))
                }
                FormulaFunction.MAX -> e.args.drop(1).fold(value(e.args[0])) { acc, it ->
                    math2(4, acc, value(it))
                }
                FormulaFunction.POW -> math2(2, value(e.args[0]), value(e.args[1]))
                // Each partial sum is checked, then the sum is divided by the argument count, so
                // avg(1, 2, 4) is 7 / 3.
                FormulaFunction.AVG ->
                    divide(
                        e.args.drop(1).fold(value(e.args[0])) { acc, it -> finite(acc + value(it)) },
                        e.args.size.toFloat(),
                        "Division by zero",
                    )
                // The one-argument form and the two-argument form call TvmMath with different
                // codes.
                FormulaFunction.LOG ->
                    if (e.args.size == 1) {
                        math1(16, value(e.args[0]), e.fn)
                    } else {
                        // log(x, b) is the quotient of the logarithms of x and b.
                        divide(
                            math1(15, value(e.args[0]), e.fn),
                            math1(15, value(e.args[1]), e.fn),
                            "Logarithm to base 1",
                        )
                    }
                else -> math1(e.fn.mathFn, value(e.args[0]), e.fn)
            }
        }

        /**
         * Overflow becomes an error here, so 3e38 + 3e38 fails with "Result too large".
         */
        private fun finite(r: Float): Float {
            if (r.isInfinite() || r.isNaN()) throw MathFailure("Result too large")
            return r
        }

        private fun divide(a: Float, b: Float, byZero: String): Float {
            // -0f == 0f, so a negative zero divisor is caught too.
            if (b == 0f) throw MathFailure(byZero)
            return finite(a / b)
        }

        /**
         * The function is passed only to name it in the error message.
         */
        private fun math1(fn: Int, x: Float, function: FormulaFunction): Float {
            val r = TvmMath.unary(fn, x)
            if (r.isInfinite() || r.isNaN()) {
                throw MathFailure(
                    when {
                        (fn == 15 || fn == 16) && x == 0f -> "Logarithm of zero"
                        // After the zero case, a NaN means no real value and an infinity means
                        // overflow.
                        r.isNaN() -> "No real value for ${function.label}"
                        else -> "Result too large"
                    },
                )
            }
            return r
        }

        private fun math2(fn: Int, a: Float, b: Float): Float {
            // A zero divisor is caught before the call so that the remainder case gets its own
            // message.
            if (fn == 1 && b == 0f) throw MathFailure("Remainder of a division by zero")
            val r = TvmMath.binary(fn, a, b)
            if (r.isInfinite() || r.isNaN()) {
                // An infinite or NaN result is an error with a named cause.
                throw MathFailure(
                    when {
                        // Code 2 is what both ^ and pow use, so a zero base with an infinite
                        // result gets this message.
                        fn == 2 && a == 0f -> "Zero to a negative power"
                        r.isNaN() -> "No real value for pow"
                        else -> "Result too large"
                    },
                )
            }
            return r
        }
    }
}
