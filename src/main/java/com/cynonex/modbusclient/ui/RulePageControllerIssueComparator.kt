package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.logic.LogicIssue

// Errors sort ahead of the other issues.
internal class RulePageControllerIssueComparator : Comparator<LogicIssue> { override fun compare(a: LogicIssue, b: LogicIssue) = compareValues(if (!a.isError) 1 else 0, if (!b.isError) 1 else 0) }
