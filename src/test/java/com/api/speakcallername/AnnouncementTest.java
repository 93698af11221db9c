/*
 * Robolectric tests that drive the app's call and SMS receivers through PhoneRunner and check the
 * exact text handed to the speech engine. setUp loads two contacts, grants every permission
 * MainActivity asks for and reads the sms_type choices. Each test then changes preferences,
 * permissions or audio state before a ring or an SMS broadcast. Both helpers end in
 * PhoneRunner.speak, which gives an empty list when the broadcast made no new TextToSpeech, so an
 * empty result means the receiver never created an engine.
 */
package com.api.speakcallername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    Application app;
    SharedPreferences prefs;
    AudioManager audio;
    String[] types;

    @Before
    public void setUp() {
        // Stored numbers have spaces, yet ring("+155502") is expected to find Bob, so lookups
        // compare them as phone numbers.
        PhoneRunner.install("Ann=+1 555 01;Bob=+1 555 02");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = app.getSystemService(AudioManager.class);
        types = app.getResources().getStringArray(R.array.sms_type);
    }

    List<String> ring(String number) {
        // Answered after 1500 ms; with one announcement a second that allows the two or more the
        // ringing test requires.
        return PhoneRunner.ring(number, 1500);
    }

    List<String> sms(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Every part has the same sender and all go in one broadcast, as the parts of one long
            // message arrive.
            pdus[i] = PhoneRunner.pdu("+155501", parts[i]);
        }
        app.sendBroadcast(PhoneRunner.sms(pdus));
        // Nothing runs beside onInit here, so whatever the SMS receiver says must be spoken from
        // onInit.
        return PhoneRunner.speak(() -> { });
    }

    /** Nothing is said on vibrate, on silent or during a call; said again once back to normal. */
    void assertQuietPhoneSilences(Callable<List<String>> send) throws Exception {
        for (int mode : new int[]{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT}) {
            audio.setRingerMode(mode);
            assertEquals(Collections.emptyList(), send.call());
        }
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(Collections.emptyList(), send.call());
        audio.setMode(AudioManager.MODE_NORMAL);
        // Speaking again once the phone is back to normal shows each earlier silence came from the
        // ringer or call mode, not from leftover state.
        assertFalse(send.call().isEmpty());
    }

    @Test
    public void ringingCallAnnouncesNameEachSecondUntilAnswered() {
        prefs.edit().putString("BEFORE_TEXT", "Call from").putString("AFTER_TEXT", "now").commit();
        List<String> spoken = ring("+155502");
        // PhoneRunner sets this when onInit returns while the call still rings; the other thread
        // only answers after 1500 ms, so true means onInit returned too early.
        assertTrue("onInit held the main thread until the call was answered", PhoneRunner.ringingAfterInit);
        assertTrue(spoken.size() >= 2);
        // Every repeat is the same text: BEFORE_TEXT, the contact's name and AFTER_TEXT joined by
        // spaces.
        assertEquals(Collections.nCopies(spoken.size(), "Call from Bob now"), spoken);
    }

    @Test
    public void unknownNumberIsSpelledOut() {
        // +155509 matches no contact, so its characters are spoken one by one, each pair separated
        // by two spaces once trimmed.
        assertEquals("+  1  5  5  5  0  9", ring("+155509").get(0).trim());
    }

    @Test
    public void callIsSilentWhenOffQuietUnpermittedBlockedOrWithoutNumber() throws Exception {
        prefs.edit().putBoolean("CALL_ENABLED", false).commit();
        assertEquals(Collections.emptyList(), ring("+155502"));
        prefs.edit().putBoolean("CALL_ENABLED", true).commit();
        for (String permission : new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}) {
            shadowOf(app).denyPermissions(permission);
            assertEquals(Collections.emptyList(), ring("+155502"));
            shadowOf(app).grantPermissions(permission);
        }
        // Blocked entries are stored as "Name\nnumber", the same form the blocked-contacts list
        // uses.
        new Preferences(app).putblocked_list(Collections.singleton("Bob\n+155502"));
        assertEquals(Collections.emptyList(), ring("+155502"));
        // Cat is not a contact and the number is written differently from the ringing one, so
        // blocking must compare numbers as phone numbers, not as text.
        new Preferences(app).putblocked_list(Collections.singleton("Cat\n(555)010-2030"));
        assertEquals(Collections.emptyList(), ring("+15550102030"));
        // A call with no number, as from a hidden caller, says nothing.
        assertEquals(Collections.emptyList(), ring(null));
        // Ann is used because Cat's entry replaced Bob's but Ann was never blocked.
        assertQuietPhoneSilences(() -> ring("+155501"));
    }

    @Test
    public void smsIsSpokenAsSmsTypeSays() {
        prefs.edit().putString("SMS_TYPE", types[0]).commit();
        // types[0] says only the sender, types[1] only the body and types[2] both; the exact
        // spacing is part of the expected text.
        assertEquals("Message  from+155501  ", sms("See you").get(0));
        prefs.edit().putString("SMS_TYPE", types[1]).commit();
        assertEquals("Message  fromSee you", sms("See you").get(0));
        prefs.edit().putString("SMS_TYPE", types[2]).commit();
        assertEquals("Message  from+155501  See you", sms("See you").get(0));
    }

    @Test
    public void multiPartSmsIsSpokenWhole() {
        prefs.edit().putString("SMS_TYPE", types[1]).commit();
        // The two bodies are joined with nothing between them, so the space comes from the first
        // part.
        assertEquals("Message  fromSee you at noon", sms("See you ", "at noon").get(0));
    }

    @Test
    public void smsIsSilentWhenOffQuietOrUnpermitted() throws Exception {
        prefs.edit().putBoolean("SMS_ENABLED", false).commit();
        assertEquals(Collections.emptyList(), sms("See you"));
        prefs.edit().putBoolean("SMS_ENABLED", true).commit();
        // Only READ_SMS is taken away; RECEIVE_SMS stays granted, so this checks the receiver's
        // own check on READ_SMS.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        assertEquals(Collections.emptyList(), sms("See you"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertQuietPhoneSilences(() -> sms("See you"));
    }
}
