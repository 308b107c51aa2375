/*
 * Reads chooser settings from the private shared preferences file b_chooser_prefs, and
 * getFolderName falls back to bichooser when no folder_name is stored.
 */
package com.elvetra.libs.chooser;

import android.content.Context;
import android.content.SharedPreferences;

public class ChooserPrefs {
    private SharedPreferences prefs;

    public ChooserPrefs(Context context){
        this.prefs = context.getSharedPreferences("b_chooser_prefs", Context.MODE_PRIVATE);
    }

    public String getFolderName(){
        return prefs.getString("folder_name","bichooser");
    }
}
