/*
 * Announces an incoming caller aloud while the phone rings. CallBroadcastReceiver registers it for
 * call state changes. In the ringing state it starts a text-to-speech engine. Once the engine is
 * ready, it looks up the caller's contact name, or spells the number out, and starts a thread that
 * repeats the announcement every second. The thread polls TelephonyManager and ends the app's
 * process when the call is answered or ends. The spoken text is BEFORE_TEXT, then the name, then
 * AFTER_TEXT, read from the default preferences.
 */
package com.api.speakcallername;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class PhoneListener extends PhoneStateListener {
    Context context;
    /**
     * Number taken from the broadcast; it is used for the lookup before Android 6.0, while later
     * versions use the number passed to onCallStateChanged.
     */
    String number;
    TextToSpeech txt_to_speech;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    TelephonyManager tm;
    // Call states
    int states;
    /**
     * 1 while the announcement loop should run; set in onInit and read by the speaking thread.
     */
    int flag = 0;

    public PhoneListener(Context context, String number) {
        this.context = context;
        this.number = number;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

    }

    // for identifying for call_state

    @Override
    public void onCallStateChanged(int state, final String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        Log.d("state", String.valueOf(state));
        states =state;
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only the ringing state starts an announcement; other states do nothing here, because the
        // speaking thread watches the call state itself.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                txt_to_speech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {


                    @Override
                    public void onInit(int i) {
                        if (i  == TextToSpeech.SUCCESS)
                        {
                            txt_to_speech.setLanguage(Locale.UK);
                            flag =1;
                            String callername ;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                callername = getCallerName(incomingNumber);
                            }
                            else {
                                    callername = getCallerName(number);
                            }
                            // repeat the announcement until the call is answered or ends, on its own
                            // thread, since onInit runs on the main thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (flag == 1)
                                    {
                                        // Both texts default to empty, so with none set and a
                                        // contact named Ann, each round speaks " Ann ".
                                        txt_to_speech.speak(prefs.getString("BEFORE_TEXT","") + " " + callername + " " + prefs.getString("AFTER_TEXT",""), TextToSpeech.QUEUE_ADD, null);
                                        try {
                                            // The loop polls the call state once a second. Each speak
                                            // call adds to the queue instead of replacing what is
                                            // playing.
                                            Thread.sleep(1000);
                                            states = tm.getCallState();
                                            // Answering gives OFFHOOK, and hanging up or missing
                                            // the call gives IDLE; in either case the phone no
                                            // longer rings, so the app's process is ended, which
                                            // also silences the engine.
                                            if (states ==TelephonyManager.CALL_STATE_IDLE || states == TelephonyManager.CALL_STATE_OFFHOOK) {
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                flag =0;
                                                txt_to_speech.stop();
                                                break;
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                });

                break;
        }

    }

    /**
     * Looks up a contact by number through PhoneLookup, which matches on the phone number rather
     * than on the exact string, and returns the display name of the first match.
     */
    public String getCallerName(String pNumber) {

        String name = "";
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID};
        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(pNumber));
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null,
                null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToNext();
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            } else {
                // unknown number: spell it out character by character
                String[] strname = pNumber.split("");
                // Each character is appended after two spaces, so "123" gives the digits 1, 2 and
                // 3 spaced apart, for the engine to read one at a time.
                for (int i = 0; i < strname.length; i++)
                    name = name + "  " + strname[i];

                Log.v("else number", "Contact Not Found @ " + name);
            }
        } finally {
            // The cursor is closed even if reading the name throws.
            if (cursor != null)
                cursor.close();
        }
        return name;
    }
}
