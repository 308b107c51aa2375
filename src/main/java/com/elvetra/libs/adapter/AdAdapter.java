/*
 * List adapter that shows each ad entry as an AdItemView. A recycled row is reused by rebinding it
 * to the entry at its position rather than building a new view.
 */
package com.elvetra.libs.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvetra.libs.entry.AdEntry;

import java.util.ArrayList;

public class AdAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<AdEntry> entries;
    private static LayoutInflater inflater = null;

    public AdAdapter(Activity a, ArrayList<AdEntry> _entries) {
        activity = a;
        entries = _entries;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the entry; a caller that needs the entry indexes
        // the list it passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        AdEntry entry = entries.get(position);
        AdItemView view = null;
        if (convertView == null) {
            view = new AdItemView(activity, entry);
        } else {
            // Recycled rows here are views this adapter created, so the cast holds; bind swaps in
            // the new entry along with its texts, icon and fold state.
            view = (AdItemView) convertView;
            view.bind(entry);
        }
        return view;
    }

}
