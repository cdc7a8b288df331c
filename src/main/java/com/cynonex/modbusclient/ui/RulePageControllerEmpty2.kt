package com.cynonex.modbusclient.ui

internal object RulePageControllerEmpty2 : () -> Unit { override fun invoke() {} }
