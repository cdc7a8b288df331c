/*
 * Suspends for the remaining milliseconds, clears trialJob, then expires the trial.
 */
package com.cynonex.modbusclient

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.armTrialTimer(remaining: Long) {
    delay(remaining)
    trialJob = null
    expireTrial()
}
