/*
 * Returns the trend period held in the shared nullable box, which is null whenever the box holds
 * no period.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.TrendPeriod
import kotlin.jvm.internal.Ref

internal class TrendPeriodGetter(
    private val trendPeriod: Ref.ObjectRef<TrendPeriod?>
) : () -> TrendPeriod? {

    override fun invoke(): TrendPeriod? {
        return trendPeriod.element
    }
}
