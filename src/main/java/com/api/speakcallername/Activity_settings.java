/*
 * Builds the settings screen from the user_preference XML resource and ties its controls to the
 * default shared preferences. On creation it finds the call, SMS and SMS type preferences and
 * gives the SMS type a default when none is stored. It also reads every phone entry from the
 * contacts provider into a list. A change listener on the SMS checkbox then switches the SMS type
 * list on or off to follow the checkbox.
 */
package com.api.speakcallername;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Activity_settings extends PreferenceFragment {

    CheckBoxPreference call,sms;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    List<String> contacts;
    String[] selec;
    Set<String> selections;
    ListPreference sms_type;
    MultiSelectListPreference contact_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same default preference file is read by CallBroadcastReceiver and PhoneListener, so
        // values saved on this screen decide what they announce.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        addPreferencesFromResource(R.xml.user_preference);
        call = (CheckBoxPreference) findPreference("CALL_ENABLED");
        sms = (CheckBoxPreference) findPreference("SMS_ENABLED");
        sms_type = (ListPreference) findPreference("SMS_TYPE");

        // An empty string is the fallback here, so a missing key and a stored empty value are both
        // treated as unset.
        if (prefs.getString("SMS_TYPE", "").equalsIgnoreCase(""))
        {
            // if no type is stored yet, the second entry is selected by default
            sms_type.setValueIndex(1);
        }

        contacts = get_contact();

        sms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // for disabling unused 'types in listPreference' options
                if (prefs.getBoolean("SMS_ENABLED", true)) {
                    // The listener runs before the new value is saved, so the stored value is
                    // still the old one: turning SMS off (old value true) disables the type list,
                    // and turning it on (old value false) enables it.
                    sms_type.setEnabled(false);
                } else {
                    sms_type.setEnabled(true);
                }
                // Returning true lets the checkbox store its new value.
                return true;
            }
        });
    }

    /**
     * Queries every row of the phone data table and returns one "name\nnumber" string per phone
     * number. A contact with two numbers gives two entries, in the order the provider returns
     * them.
     */
    private ArrayList<String> get_contact() {

        ArrayList<String> contacts = new ArrayList<String>();

        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        while (c.moveToNext()) {

            String contactName = c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phNumber = c
                    .getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            contacts.add(contactName + "\n" + phNumber);

        }

        c.close();
        return contacts;
    }
}
