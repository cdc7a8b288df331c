package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.SoundAction

/**
 * The phone and message targets for annunciation, together with the checks
 * and callbacks the action cards use to gate and preview them.
 */
data class Annunciation(
    val phones: List<PhoneEntry>,
    val messages: List<MessageEntry>,
    val hasTelephony: Boolean,
    val mayNotify: () -> Boolean,
    val maySendSms: () -> Boolean,
    val deviceVolumeIsZero: () -> Boolean,
    val previewSound: (SoundAction) -> Unit,
    val stopPreview: () -> Unit,
    /** Called to enable notifications; may be null. */
    val requestNotify: (() -> Unit)?,
    /** Called to enable SMS; may be null. */
    val requestSms: (() -> Unit)?,
)
