/*
 * Stores inserted contacts in memory, and queries ignore projection, selection, arguments and sort
 * order, which the Android contacts provider applies.
 */
package com.api.speakcallername;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks. Rows are added through
 * insert (DISPLAY_NAME and NUMBER); Phone.CONTENT_URI answers every row and
 * PhoneLookup.CONTENT_FILTER_URI/number the rows whose number matches it as a phone number.
 */
public class ContactsStub extends ContentProvider {
    private final List<String[]> rows = new ArrayList<String[]>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new String[]{String.valueOf(rows.size() + 1), values.getAsString(Phone.DISPLAY_NAME),
                values.getAsString(Phone.NUMBER)});
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        boolean lookup = uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString());
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        for (String[] row : rows) {
            if (!lookup || PhoneNumberUtils.compare(row[2], uri.getLastPathSegment())) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and returns 0, unlike the Android contacts provider, which removes
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
