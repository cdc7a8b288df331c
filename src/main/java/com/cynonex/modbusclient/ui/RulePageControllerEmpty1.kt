package com.cynonex.modbusclient.ui

internal object RulePageControllerEmpty1 : () -> Unit { override fun invoke() {} }
