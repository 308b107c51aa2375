/*
 * Adapter that shows video categories in the same row layout as the video list. Each row shows a
 * number, name, video count and optional description, while the icon and download button that the
 * layout carries are hidden.
 */
package com.elvetra.libs.adapter;

import com.elvetra.libs.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvetra.libs.entry.VideoCategoryEntry;

import java.util.ArrayList;

public class VideoCategoryAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<VideoCategoryEntry> categories;
    private static LayoutInflater inflater = null;

    public VideoCategoryAdapter(Activity a, ArrayList<VideoCategoryEntry> _categories) {
        activity = a;
        categories = _categories;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        VideoCategoryEntry entry = categories.get(position);

        View view = convertView;
        // Rows use the video row layout, and a recycled row is reused as is, so every field below
        // is reset and nothing from a previous category stays visible.
        if (convertView == null) view = inflater.inflate(R.layout.video_list_item, null);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView sizeView = (TextView) view.findViewById(R.id.txt_size);
        TextView desView = (TextView) view.findViewById(R.id.des);
        TextView no = (TextView) view.findViewById(R.id.txt_no);
        // Numbering starts at one, so position 0 shows "1".
        no.setText(""+(position + 1) );
        nameView.setText(entry.getName());
        // The count text is built from the category's total, so a total of 12 gives "12 Videos".
        sizeView.setText(entry.getTotal_video()+" Videos");
        if (entry.getDescription() != null && !entry.getDescription().equals("")) {
            desView.setText(entry.getDescription());
            desView.setVisibility(View.VISIBLE);
        }
        else desView.setVisibility(View.GONE);
        // Both image views of the shared layout are hidden on every bind because this adapter sets
        // no file action or icon for a category.
        view.findViewById(R.id.img_download).setVisibility(View.GONE);
        view.findViewById(R.id.img).setVisibility(View.GONE);
        return view;
    }

}
