/*
 * Holds a rule, block, tag, issue part and an optional (nullable) index, all read-only.
 */
package com.cynonex.modbusclient.logic

class CheckCommLossLevel(
    val rule: RuleSource,
    val block: LogicBlock,
    val tag: LogicTag,
    val part: IssuePart,
    val index: Int?
)
