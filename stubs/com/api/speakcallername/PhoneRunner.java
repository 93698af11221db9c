package com.api.speakcallername;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Stand-in for the phone, which is how the app is started here (under Robolectric; `mvn test`
 * leaves it out). It installs the contacts from -Dcontacts="Name=number;...", launches the
 * launcher and taps Allow, prints the settings and the blocked-contacts rows, rings with -Dcall
 * (answered after a few seconds), delivers -Dsms_from and -Dsms_text, and prints what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRunner {
    static TextToSpeech engine;

    @Test
    public void run() {
        install(System.getProperty("contacts", ""));
        MainActivity launcher = launch();
        Activity_settings settings = settings(launcher);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            Object value = prefs.getAll().get(p.getKey());
            System.out.println("Settings: " + p.getTitle() + (value == null ? "" : " = " + value));
        }
        ListView rows = open_blocked(launcher).findViewById(R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("Blocked contacts: [" + (rows.isItemChecked(i) ? "x" : " ") + "] "
                    + rows.getItemAtPosition(i).toString().replace("\n", " "));
        }
        if (System.getProperty("call") != null) {
            print(ring(System.getProperty("call"), 3500));
        }
        String from = System.getProperty("sms_from");
        if (from != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(sms(pdu(from, System.getProperty("sms_text", ""))));
            print(speak(() -> { }));
        }
    }

    static void print(List<String> spoken) {
        for (String text : spoken) {
            System.out.println("Spoken: " + text.trim());
        }
    }

    /** Adds "Name=number" rows, separated by ';', to a new contacts stand-in. */
    static void install(String contacts) {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        for (String contact : contacts.split(";")) {
            String[] parts = contact.split("=");
            if (parts.length == 2) {
                ContentValues row = new ContentValues();
                row.put(Phone.DISPLAY_NAME, parts[0].trim());
                row.put(Phone.NUMBER, parts[1].trim());
                RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
            }
        }
    }

    /** Starts the launcher and answers its permission request with Allow. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Every requested permission is granted, as if Allow were tapped each time; on a phone the
        // user may deny some.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Activity_settings settings(MainActivity launcher) {
        return (Activity_settings) launcher.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a settings entry. */
    static void click(Activity_settings settings, String key) {
        ListView entries = settings.getView().findViewById(android.R.id.list);
        entries.performItemClick(null, settings.findPreference(key).getOrder(), 0);
    }

    /** Opens the blocked-contacts screen through its settings entry. */
    static Block_CallDialog open_blocked(MainActivity launcher) {
        click(settings(launcher), "BLOCKED_CONTACTS");
        return Robolectric.buildActivity(Block_CallDialog.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
    }

    /** Rings from number, answers after answerMillis, and returns what the app spoke. */
    static List<String> ring(String number, long answerMillis) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // The number is always included; Android from API 28 puts EXTRA_INCOMING_NUMBER in this
        // broadcast only for apps that hold READ_CALL_LOG.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        return speak(() -> {
            try {
                Thread.sleep(answerMillis);
            } catch (InterruptedException e) {
            }
            // Answering here only changes the call state; a phone would also broadcast
            // ACTION_PHONE_STATE_CHANGED with EXTRA_STATE_OFFHOOK, so the app can notice the
            // answer only through getCallState.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            // the announcement sees the answer within a second and stops the engine
            for (int i = 0; i < 500 && !shadowOf(engine).isStopped(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /** Whether the phone still rang when the engine's onInit returned to the main thread. */
    static boolean ringingAfterInit;

    /**
     * Starts the engine that the last broadcast created, as the phone's engine would, on the main
     * thread with then running beside it; once then ends, returns what was spoken, nothing if no
     * engine was created.
     */
    static List<String> speak(Runnable then) {
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || tts == engine) {
            return Collections.emptyList();
        }
        engine = tts;
        Thread thread = new Thread(then);
        thread.start();
        // onInit is called here directly, always with SUCCESS, and blocks until the listener
        // returns; a real engine calls it itself once bound and can report ERROR.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        ringingAfterInit = tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
        return shadowOf(tts).getSpokenTextList();
    }

    static Intent sms(Object... pdus) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    /** A 3GPP SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0);
        out.write(4);
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int next = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 15;
            out.write(next << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0);
        out.write(8);
        out.write(new byte[]{0x62, 0x21, 0x61, 0, 0, 0, 0}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
