/*
 * Handles both incoming SMS broadcasts and phone state broadcasts and decides whether to speak. It
 * loads the block list from Preferences and marks the broadcast as blocked when its incoming
 * number matches the number of any blocked entry. An SMS that is not blocked is read aloud only
 * when READ_SMS is granted, no call is in progress, the ringer is normal and SMS reading is
 * enabled. Its text is assembled from the PDUs and spoken in the style chosen by SMS_TYPE. An
 * incoming call that is not blocked, under the matching conditions, registers a PhoneListener,
 * which announces the caller while the phone rings.
 */
package com.api.speakcallername;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Block list entries read from Preferences in onReceive; because a default set is supplied
     * there, this is not null after the read.
     */
    Set<String> selections;
    String[] selec;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    TextToSpeech textToSpeech;
    // sms_sender number
    String msg_from;
    List valid;
    Preferences pref;

    SmsMessage[] msgs = null;
    /**
     * Joined body of the SMS. It is kept as a field so the text-to-speech callback, which runs
     * later, can read it along with msg_from.
     */
    String msgBody;

    @Override
    public void onReceive(final Context context, Intent intent) {


        // set some prerference
        pref = new Preferences(context);
        // The same default preference file as the settings screen, which holds SMS_ENABLED,
        // CALL_ENABLED and SMS_TYPE.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        selections = pref.getBlock_list();
        valid = new ArrayList<String>();
        if (selections != null) {
            // get valid list of preference
            valid = Arrays.asList(selections);
        } else {
            valid.add("");
        }
        // receiveing call state
        String number = intent.getExtras().getString("incoming_number");
        // Used only to log the whole block list as one string.
        String sele_content = Arrays.toString(selections.toArray(new String[selections.size()]));
        Log.d("selection_array", sele_content);
        // Each blocked entry is "name\nnumber". Its number is compared with the incoming one as a
        // phone number, so brackets, dashes and a trunk or country prefix don't matter.
        boolean blocked = false;
        // Everything after the first newline is the number. With no newline, indexOf gives -1, so
        // the whole entry is compared. For "Ann\n01234 567890", only "01234 567890" is compared.
        // blocked stays true once any entry matches.
        for (String entry : selections)
            blocked |= number != null && PhoneNumberUtils.compare(entry.substring(entry.indexOf("\n") + 1), number);
        try {
            // to check whether the incoming call is present in blocked list or not
            if (number == null || blocked != true) {
                // SMS broadcasts carry no incoming_number extra, so number is null for them and
                // the block check never stops an SMS.
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                    boolean permitted = false;
                    // From Android 6.0 on, permissions are granted at run time and must be
                    // checked; on older versions they are granted at install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                            permitted = true;
                        }
                    } else {
                        permitted = true;
                    }

                    if (permitted) {
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                        // Nothing is spoken while a call is in progress.
                        if (audio.getMode() != AudioManager.MODE_IN_CALL) {
                            // Only the normal ringer mode speaks; vibrate, silent and any other
                            // mode leave the message unread.
                            switch (audio.getRingerMode()) {
                                case AudioManager.RINGER_MODE_NORMAL:
                                    if (prefs.getBoolean("SMS_ENABLED", true)) {

                                        // Get the object of SmsManager
                                        SmsManager.getDefault();
                                        Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
                                        if (bundle != null) {
                                            //---retrieve the SMS message received---
                                            try {
                                                // "pdus" holds one byte array per message part. The
                                                // parts' texts are joined in order into msgBody.
                                                Object[] pdusObj = (Object[]) bundle.get("pdus");
                                                // Starts empty so each part's text is appended in
                                                // order; a message split into three parts is read as
                                                // one body. msg_from ends up holding the sender of
                                                // the last part.
                                                msgBody = "";
                                                for (int i = 0; i < pdusObj.length; i++) {

                                                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                                                    // msg_from is senders number
                                                    msg_from = currentMessage.getDisplayOriginatingAddress();

                                                    msgBody += currentMessage.getDisplayMessageBody();

                                                    Log.i("SmsReceiver", "senderNum: " + msg_from + "; message: " + msgBody);
                                                }
                                            }
                                            catch (Exception e) {
                                                // A bad bundle is only logged; speaking still goes
                                                // ahead with whatever msg_from and msgBody hold.
                                                Log.e("SmsReceiver", "Exception smsReceiver" + e);

                                            }
                                        }

                                        // The engine starts asynchronously, and speech is issued
                                        // only in onInit once it reports success, so a failed
                                        // start says nothing.
                                        textToSpeech = new TextToSpeech(
                                                context.getApplicationContext(),
                                                new TextToSpeech.OnInitListener() {
                                                    @Override
                                                    public void onInit(int i) {
                                                        if (i == TextToSpeech.SUCCESS) {
                                                            // Set preferred language to UK english.
                                                            textToSpeech.setLanguage(Locale.UK);

                                                            // The stored SMS_TYPE is compared, ignoring case,
                                                            // with the first two entries of the sms_type array.
                                                            // Any other value, including an unset empty one,
                                                            // reads both sender and text.
                                                            String[] array = context.getResources().getStringArray(R.array.sms_type);
                                                            if (prefs.getString("SMS_TYPE", "").equalsIgnoreCase(array[0])) {
                                                                // reading sms type is sender number only
                                                                textToSpeech.speak("Message  from" + msg_from + "  ", TextToSpeech.QUEUE_ADD, null);
                                                            } else if (prefs.getString("SMS_TYPE", "").equalsIgnoreCase(array[1])) {
                                                                // reading sms type is text message only
                                                                textToSpeech.speak("Message  from" + msgBody, TextToSpeech.QUEUE_ADD, null);
                                                            } else {
                                                                // reading sms type is full text (have both text and msg from)
                                                                textToSpeech.speak("Message  from" + msg_from + "  " + msgBody, TextToSpeech.QUEUE_ADD, null);
                                                            }
                                                        }
                                                    }
                                                });

                                    }
                                    break;

                                case AudioManager.RINGER_MODE_VIBRATE:
                                    break;
                                case AudioManager.RINGER_MODE_SILENT:
                                    break;
                                default:
                                    break;

                            }


                        }
                    }

                } else
                {
                    // On Android 6.0 and later, calls need both READ_CONTACTS, for the caller name
                    // lookup, and READ_PHONE_STATE, for the call state.
                    boolean permitted = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            permitted = true;
                        }
                    } else {
                        permitted = true;
                    }
                    if (permitted) {
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                        if (audio.getMode() != AudioManager.MODE_IN_CALL) {
                            switch (audio.getRingerMode()) {
                                case AudioManager.RINGER_MODE_NORMAL:
                                    // CALL_ENABLED defaults to true, so calls are announced until
                                    // the setting is turned off.
                                    if (prefs.getBoolean("CALL_ENABLED", true)) {
                                        // Outgoing calls and broadcasts without a number are
                                        // ignored, so only incoming calls get a listener.
                                        if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) && number != null) {
                                            Log.d("number", number);
                                            // Each qualifying broadcast registers a new
                                            // PhoneListener holding this number; it reacts to call
                                            // state changes and announces the caller while the
                                            // phone rings.
                                            PhoneListener phoneListener = new PhoneListener(context, number);
                                            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                            tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                                        }
                                    }
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    break;
                                case AudioManager.RINGER_MODE_SILENT:
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                }
            }

        } catch (Exception ex) {
        }
    }
}
