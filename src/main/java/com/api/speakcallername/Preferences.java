/*
 * Wraps the app's default shared preferences with typed getters and setters for a call state
 * string, a sound flag and the block list. Every setter commits at once through one shared editor,
 * so the value is written before the setter returns.
 */
package com.api.speakcallername;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Preferences {
    Context context;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    public Preferences(Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }
    public  void call_state(String call_state) {
        editor.putString("call_state", call_state);
        editor.commit();
    }

    public String get_call_state()
    {
        return (prefs.getString("call_state" , ""));
    }
    public void sound_state(Boolean soundstate)
    {
        editor.putBoolean("sound", soundstate);
        editor.commit();
    }
    public boolean getsoundstate()
    {
         return (prefs.getBoolean("sound", false));
    }
    public void putblocked_list(Set<String> list)
    {
        editor.putStringSet("Blocked_list", list);
        editor.commit();
    }

    /**
     * When nothing is stored, returns a set holding one empty string instead of null. A stored set
     * returned here must not be changed in place, which is why the block dialog copies it before
     * editing.
     */
    public Set<String> getBlock_list() {

        Set<String> s = new HashSet<String>();
        s.add("");
        return (prefs.getStringSet("Blocked_list", s));
    }

}
