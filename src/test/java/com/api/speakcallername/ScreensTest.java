/*
 * Robolectric tests of the launcher, the settings fragment and the Block_CallDialog list, all
 * driven through PhoneRunner. setUp installs three contacts in the order Cid, Ann, Bob, while the
 * list is expected in name order, Ann, Bob, Cid. Blocked contacts are kept by Preferences as
 * "Name\nnumber" strings like ANN, BOB and CID, and the tests check that ticks in the list, the
 * stored set and the search filter stay in step across clicks, filtering and reopening.
 */
package com.api.speakcallername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String ANN = "Ann\n+155501", BOB = "Bob\n+155502", CID = "Cid\n+155503";
    SharedPreferences prefs;
    String[] types;

    @Before
    public void setUp() {
        PhoneRunner.install("Cid=+1 555 03;Ann=+1 555 01;Bob=+1 555 02");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        types = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sms_type);
    }

    @Test
    public void startAsksForPermissionsAndShowsSettingsOnceGranted() {
        // setup() alone leaves the permission request unanswered, so READ_CONTACTS is not granted
        // and no fragment is expected below.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS)));
        assertNull(PhoneRunner.settings(launcher));

        // launch grants everything and answers the request, so the settings fragment is now
        // present.
        Activity_settings settings = PhoneRunner.settings(PhoneRunner.launch());
        for (String key : new String[]{"CALL_ENABLED", "BEFORE_TEXT", "AFTER_TEXT", "SMS_ENABLED", "SMS_TYPE", "BLOCKED_CONTACTS"}) {
            // findPreference gives null for a key missing from the screen, so a missing entry
            // fails here with a NullPointerException.
            assertEquals(key, settings.findPreference(key).getKey());
        }
    }

    @Test
    public void firstOpenStoresSecondSmsTypeAndKeepsAStoredOne() {
        PhoneRunner.launch();
        // With nothing stored, opening the settings writes types[1]; the second launch checks a
        // stored choice is left alone.
        assertEquals(types[1], prefs.getString("SMS_TYPE", ""));
        prefs.edit().putString("SMS_TYPE", types[2]).commit();
        PhoneRunner.launch();
        assertEquals(types[2], prefs.getString("SMS_TYPE", ""));
    }

    @Test
    public void untickingSmsGreysOutSmsTypeAndTickingEnablesIt() {
        Activity_settings settings = PhoneRunner.settings(PhoneRunner.launch());
        // The checkbox starts ticked, so one click unticks it; reading with default true proves
        // false was written.
        PhoneRunner.click(settings, "SMS_ENABLED");
        assertFalse(prefs.getBoolean("SMS_ENABLED", true));
        assertFalse(settings.findPreference("SMS_TYPE").isEnabled());
        PhoneRunner.click(settings, "SMS_ENABLED");
        assertTrue(prefs.getBoolean("SMS_ENABLED", false));
        assertTrue(settings.findPreference("SMS_TYPE").isEnabled());
    }

    @Test
    public void blockedEntryStartsBlockCallDialog() {
        MainActivity launcher = PhoneRunner.launch();
        PhoneRunner.click(PhoneRunner.settings(launcher), "BLOCKED_CONTACTS");
        // The entry opens the list as a new activity through an Intent, not inside the settings
        // screen.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Block_CallDialog.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tickedRowsAreSavedAndShownTickedOnReopen() {
        ListView rows = PhoneRunner.open_blocked(PhoneRunner.launch()).findViewById(R.id.list);
        assertEquals(Arrays.asList(ANN, BOB, CID), Arrays.asList(rows.getItemAtPosition(0), rows.getItemAtPosition(1), rows.getItemAtPosition(2)));
        // Row 0 is clicked twice, ticking and then unticking Ann, and row 1 ticks Bob; the set is
        // read while the dialog is still open, so every click is saved at once.
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);
        rows.performItemClick(null, 0, 0);
        Set<String> blocked = new Preferences(RuntimeEnvironment.getApplication()).getBlock_list();
        assertTrue(blocked.contains(BOB));
        assertFalse(blocked.contains(ANN));

        // A fresh launcher and dialog read the stored set back, so only Bob's row should be
        // ticked.
        rows = PhoneRunner.open_blocked(PhoneRunner.launch()).findViewById(R.id.list);
        assertEquals(Arrays.asList(false, true, false), ticks(rows));
    }

    @Test
    public void searchFiltersRowsAndTicksFollowTheShownContacts() throws Exception {
        Block_CallDialog dialog = PhoneRunner.open_blocked(PhoneRunner.launch());
        ListView rows = dialog.findViewById(R.id.list);
        // Bob is ticked before filtering so the test can check that a hidden contact keeps its
        // tick.
        rows.performItemClick(null, 1, 1);
        EditText search = dialog.findViewById(R.id.et_search);

        search.setText("Ci");
        // "Ci" leaves only Cid, which sits at position 0 where Ann was, so an unticked row shows
        // ticks follow the contact, not the position.
        filtered(rows, 1);
        assertEquals(CID, rows.getItemAtPosition(0));
        assertEquals(Arrays.asList(false), ticks(rows));
        rows.performItemClick(null, 0, 0);
        // Ticking the filtered row adds Cid and keeps Bob although Bob is hidden; Ann staying out
        // shows position 0 meant Cid.
        assertTrue(new Preferences(dialog).getBlock_list().containsAll(Arrays.asList(BOB, CID)));
        assertFalse(new Preferences(dialog).getBlock_list().contains(ANN));

        search.setText("");
        filtered(rows, 3);
        // Clearing the search brings back all three rows with Bob and Cid ticked.
        assertEquals(Arrays.asList(false, true, true), ticks(rows));
    }

    /** Waits for the adapter's filter, which runs on its own thread, to show count rows. */
    static void filtered(ListView rows, int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms each, about five seconds, idling the main looper so the
        // filter's results get published to the list.
        for (int i = 0; i < 500 && rows.getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle settles any pending update before the count is asserted, so a filter that
        // never finishes fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, rows.getCount());
    }

    static List<Boolean> ticks(ListView rows) {
        // isItemChecked is asked by position, so this reads the ticks of the rows now shown,
        // filtered or not.
        Boolean[] ticks = new Boolean[rows.getCount()];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = rows.isItemChecked(i);
        }
        return Arrays.asList(ticks);
    }
}
