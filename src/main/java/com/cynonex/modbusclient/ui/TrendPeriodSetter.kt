/*
 * Puts a non-null trend period into the shared nullable box, overwriting any earlier value.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.TrendPeriod
import kotlin.jvm.internal.Ref

internal class TrendPeriodSetter(
    private val trendPeriod: Ref.ObjectRef<TrendPeriod?>
) : (TrendPeriod) -> Unit {

    override fun invoke(it: TrendPeriod) {
        trendPeriod.element = it
    }
}
