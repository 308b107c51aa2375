/*
 * Adapter that fills video list rows from VideoEntry items: a number, name, size, optional
 * description, optional icon, and a button whose image and action depend on whether the video's
 * file is on the device. Tapping the button starts VideoPlayActivity when the file is absent. When
 * the file is present, it asks through a dialog before deleting it. After a delete, the adapter
 * redraws its rows so the button switches back to the download image.
 */
package com.elvetra.libs.adapter;

import com.elvetra.libs.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvetra.libs.common.ImageHelper;
import com.elvetra.libs.entry.VideoEntry;
import com.elvetra.libs.video.VideoPlayActivity;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<VideoEntry> videos;
    private final LayoutInflater inflater;

    public VideoAdapter(Activity a, ArrayList<VideoEntry> _videos) {
        activity = a;
        videos = _videos;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds and shows a confirm dialog in which only the OK button deletes the video's file; both
     * buttons close the dialog.
     */
    @SuppressLint("NewApi")
    protected void showDeleteDialog(final Context context, final VideoEntry video) {
        AlertDialog.Builder alertDialogBuilder;
        // The builder that takes a theme exists only from Honeycomb on, so older versions use the
        // default theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            alertDialogBuilder = new AlertDialog.Builder(context);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.delete_file_ask);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file is removed and the list told, so the row shows the download icon again.
                video.deleteFile();
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public int getCount() {
        return videos.size();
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
        VideoEntry entry = videos.get(position);

        View view = convertView;
        // A new row is inflated only when none is recycled, so every field below is set or hidden
        // on each call to overwrite what a reused row still shows.
        if (convertView == null) view = inflater.inflate(R.layout.video_list_item, null);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView sizeView = (TextView) view.findViewById(R.id.txt_size);
        TextView desView = (TextView) view.findViewById(R.id.des);
        TextView no = (TextView) view.findViewById(R.id.txt_no);
        // Rows are numbered from one, so position 0 shows "1".
        no.setText(""+(position + 1) );
        ImageView img = (ImageView) view.findViewById(R.id.img);
        ImageView imgDw = (ImageView) view.findViewById(R.id.img_download);
        // The entry rides on the button's tag, so the click handler reads the video from the
        // clicked view itself.
        imgDw.setTag(entry);
        imgDw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                VideoEntry video = (VideoEntry) view.getTag();
                if (video != null) {
                    // File existence is checked at click time rather than at bind time, so the
                    // action matches the file's current state.
                    if (video.isFileExist()) {
                        showDeleteDialog(activity, video);
                    } else {
                        VideoPlayActivity.start(activity, video);
                    }
                }
            }
        });

        nameView.setText(entry.getName());
        sizeView.setText(entry.getSize_file_string());
        // A null or empty description hides the text view so that the row takes no space for it.
        if (entry.getDescription() != null && !entry.getDescription().equals("")) {
            desView.setText(entry.getDescription());
            desView.setVisibility(View.VISIBLE);
        }
        else desView.setVisibility(View.GONE);
        // An icon path longer than one character is appended to a fixed host address to form the
        // image URL; otherwise the image view is hidden.
        if (entry.getIcon().length() > 1) {
            img.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = ImageHelper.getImageLoader(activity, true);
            if (imageLoader != null) {
                imageLoader.displayImage("http://download.lessons.example" + entry.getIcon(), img);
            }
        } else img.setVisibility(View.GONE);
        // The button image mirrors what a click will do: the delete image for a present file, the
        // download image for an absent one.
        if (entry != null && entry.isFileExist()) {
            imgDw.setImageResource(R.drawable.delete);
        } else {
            imgDw.setImageResource(R.drawable.download);
        }
        return view;
    }

}
