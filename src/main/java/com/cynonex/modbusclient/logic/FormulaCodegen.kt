package com.cynonex.modbusclient.logic

/**
 * TVM bytecode from a resolved [Expr] tree, in a bare stack machine.
 */
object FormulaCodegen {
    /**
     * Emits operands before their operator, so the stack holds them when it runs. Throws on an
     * unknown binary operator or a bad argument count.
     */
    fun emit(expr: Expr, out: MutableList<TvmInstruction>, loadInput: (Int, MutableList<TvmInstruction>) -> Unit) {
        fun gen(e: Expr) {
            emit(e, out, loadInput)
        }
        /** A soft-op instruction (kind 1). */
        fun soft(opcode: Int, arg: Int = 0) {
            out.add(TvmInstruction(opcode, arg, flags = 1))
        }
        when (expr) {
            is Expr.Num -> out.add(push(expr.value))
            Expr.Pi -> out.add(push(Formula.PI))
            is Expr.Var -> loadInput(expr.index, out)
            is Expr.Unary -> {
                gen(expr.arg); soft(40, 1)
            }
            is Expr.Binary -> {
                // Left before right, so '-', '/', '%' and '^' see operands in source order.
                gen(expr.left)
                gen(expr.right)
                when (expr.op) {
                    '+' -> soft(36); '-' -> soft(37)
                    '*' -> soft(38); '/' -> soft(39)
                    '%' -> soft(41, 1)
                    '^' -> soft(41, 2)
                    else -> throw IllegalArgumentException("operator ${expr.op}")
                }
            }
            is Expr.Call -> {
                val fn = expr.fn
                val a = expr.args

                require(fn.minArgs <= a.size && a.size <= fn.maxArgs) { "${fn.label} with ${a.size} values" }
                when (fn) {
                    // log(x) with one argument; log(x, b) divides the logs of x and b
                    FormulaFunction.LOG -> {
                        gen(a[0])
                        if (a.size == 1) {
                            soft(40, 16)
                        } else {
                            // Takes the log of each value, then divides: log(8, 2) = log 8 / log 2
                            // = 3.
                            soft(40, 15)
                            gen(a[1]); soft(40, 15)
                            soft(39)
                        }
                    }
                    FormulaFunction.POW -> {
                        gen(a[0]); gen(a[1]); soft(41, 2)
                    }
                    // left fold of the arguments with the min (3) or max (4) op
                    FormulaFunction.MIN, FormulaFunction.MAX -> {
                        val op = if (fn == FormulaFunction.MIN) 3 else 4
                        gen(a[0])
                        // min(3, 1, 2) emits 3, 1, min, 2, min, which gives 1.
                        a.drop(1).forEach { gen(it); soft(41, op) }
                    }
                    // sum of the arguments divided by their count
                    FormulaFunction.AVG -> {
                        gen(a[0])
                        a.drop(1).forEach { gen(it); soft(36) }
                        // avg(2, 4, 6) sums to 12, pushes the count 3, then divides to give 4.
                        out.add(push(a.size.toFloat())); soft(39)
                    }
                    // clamp(x, low, high) = min(max(x, low), high)
                    FormulaFunction.CLAMP -> {
                        // clamp(15, 0, 10) = min(max(15, 0), 10) = 10.
                        gen(a[0]); gen(a[1]); soft(41, 4)
                        gen(a[2]); soft(41, 3)
                    }
                    // every other function compiles to a single math op
                    else -> {
                        gen(a[0]); soft(40, fn.mathFn)
                    }
                }
            }
        }
    }

    /** Pushes the raw f32 bits of [value]. */
    private fun push(value: Float): TvmInstruction = TvmInstruction(5, arg1 = value.toRawBits())
}
