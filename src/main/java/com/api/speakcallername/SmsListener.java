/*
 * Receives broadcasts but takes no action, since onReceive is empty; SMS reading is done by
 * CallBroadcastReceiver.
 */
package com.api.speakcallername;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;

public class SmsListener extends BroadcastReceiver {
    TextToSpeech textToSpeech;

    // sms_sender number
    String msg_from;

    SmsMessage[] msgs = null;
    String msgBody;

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
