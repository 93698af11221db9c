/*
 * Shows a searchable, multi-choice list of every contact phone number in a dialog-sized window and
 * lets the user tick the ones to block. Contacts are read and sorted into the adapter first; then
 * the stored block list from Preferences is copied and its entries are ticked. Each tap updates
 * the set from the ticked rows and saves it at once. Typing in the search box filters the adapter
 * and re-ticks the rows still shown, using that set. The saved entries keep the "name\nnumber"
 * form that CallBroadcastReceiver splits to match incoming numbers.
 */
package com.api.speakcallername;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Block_CallDialog extends Activity {
    /**
     * Entries currently chosen for blocking; the set outlives filtering, so rows hidden by a
     * search stay in it.
     */
    Set<String> blocklist;
    List<String> list_contact;
    ListView listView;
    EditText et_search;
    ArrayAdapter<String> adapter;
    Preferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        listView = findViewById(R.id.list);
        et_search = findViewById(R.id.et_search);
        prefs = new Preferences(this);
        blocklist = new HashSet<String>();

        list_contact = new ArrayList<String>();
        // get_contact also creates the adapter and sets multiple-choice mode, so it must run after
        // listView is found and before any row is ticked.
        list_contact = get_contact(list_contact);

        // show previously blocked contacts in checked state
        try {
            if (prefs.getBlock_list() != null)
            {
                // copy, so that changes are detected and persisted on commit
                blocklist = new HashSet<String>(prefs.getBlock_list());
            }
            // Ticks match by exact string, so a stored entry is found only if its name and
            // spaceless number equal a row built here.
            int blocked_count = prefs.getBlock_list().size();
            String[] blocked_entries = prefs.getBlock_list().toArray(new String[blocked_count]);
            for (int k = 0; k < blocked_count; k++)
            {
                Log.d("selected_value", blocked_entries[k]);
                listView.setItemChecked(list_contact.indexOf(blocked_entries[k]), true);
            }

        } catch (Exception e)
        {
        }

        // Each click first drops the clicked row if it is now unchecked, then re-adds every
        // checked row shown by the adapter. The whole set is written back every time.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                int len = listView.getCount();
                SparseBooleanArray checked = listView.getCheckedItemPositions();

                // check wether user deselect previous checked item or not

                if (checked.get(position) != true){
                    // Only the clicked row is removed, because rows hidden by the current filter
                    // are not visited by the loop below, so their earlier choices survive.
                    String item = adapter.getItem(position);
                    blocklist.remove(item);
                }

                // Positions belong to the filtered adapter, so adapter.getItem is used rather than
                // list_contact, whose order differs while a search is active.
                for (int j = 0; j < len; j++)
                    if (checked.get(j)) {
                        Log.d("selected", adapter.getItem(j));
                        String item = adapter.getItem(j);
                        blocklist.add(item);
                    }
                // Preferences commits synchronously, so the new set is stored before the next tap
                // is handled.
                prefs.putblocked_list(blocklist);
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // ticks are kept by position, so they are set again for the rows now shown
                adapter.getFilter().filter(charSequence, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // count is the number of rows left after filtering; each shown row is
                        // ticked only if its string is in blocklist, so a row ticked before the
                        // search keeps its tick at its new position.
                        for (int j = 0; j < count; j++)
                            listView.setItemChecked(j, blocklist.contains(adapter.getItem(j)));
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The window takes the full screen width and three quarters of the height: on a
        // 1920-pixel-high display, 960 + 480 = 1440 pixels.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // x and y are offsets from where the window's gravity places it.
        params.x = -20;
        params.height = height/2 + height/4;
        params.width = width;
        params.y = -10;
        this.getWindow().setAttributes(params);
    }

    /**
     * Fills the given list with one "name\nnumber" row per phone entry, with spaces removed from
     * the number, then makes it the list view's data.
     */
    private List<String> get_contact(List<String> list_contact) {


        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        while (c.moveToNext()) {

            String contactName = c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phNumber = c
                    .getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            list_contact.add(contactName + "\n" + phNumber.replaceAll(" ", ""));
        }
        // Natural string order sorts by name first, because the name comes before the newline.
        Collections.sort(list_contact);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, list_contact);
            listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        c.close();
        return list_contact;
    }

}
