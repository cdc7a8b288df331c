package com.cynonex.modbusclient

import com.cynonex.modbusclient.log.PacketDirection

/** Sends each dispatch as an SMS through the annunciator and logs the outcome;
 *  [who] names the sender in the log line. */
fun MainViewModel.sendSms(dispatches: List<SmsDispatch>, who: String) {
    for (sms in dispatches) {
        // Null means sent; a non-null error is logged as ERROR, and the loop still sends the rest.
        val error = annunciator.sendSms(sms.number, sms.text)
        packetLog.addNote(
            if (error == null) PacketDirection.INFO else PacketDirection.ERROR,
            if (error == null) "✉ $who → ${sms.number}" else "⚠ $who → ${sms.number}: $error",
            System.currentTimeMillis(),
        )
    }
}
