/*
 * Adapts a list of ChatHistoryItem entries for a list view and builds a fresh row for each
 * position. Level 1 items become text bubbles, and level 2 items become audio bubbles whose icon
 * plays the file path held in the item's sentence. An item's isEnabled flag picks the right-hand
 * or left-hand layout. Each row shows the partner name and the item's id formatted as a date and
 * time. One MediaPlayer is kept across clicks and reused by playAudio, so starting a clip resets
 * whatever was playing before.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetra.libs.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChatHistoryItem> items;
    /**
     * Created on first playback and reused after that; set back to null when reset fails, so the
     * next play builds a new one.
     */
    private MediaPlayer player;

    public ChatMessageAdapter(Context context, List<ChatHistoryItem> items) {
        this.context = context;
        this.items = items;
    }
    /**
     * Returns the item's sentence, which getView shows as text for level 1 and plays as an audio
     * file path for level 2; a position outside the list gives null instead of throwing.
     */
    public String getMessageContent(int pos) {
        if (pos <0 || pos >= items.size()) return null;
        return items.get(pos).getSentence();
    }

    /**
     * Plays the file at path once, from the start, at full volume. A null or empty path, or a file
     * that does not exist, does nothing, and any exception from opening, preparing or starting
     * ends the call silently.
     */
    public void playAudio(String path){
        if( path!=null && !path.equals("")){
            try {
                File file = new File(path);
                if(file.exists()){
                    FileInputStream inputStream = new FileInputStream(file);

                    // Resetting returns the existing player to its idle state so it can take a new
                    // data source; if reset throws, the player is dropped and rebuilt below.
                    if(player != null){
                        try {
                            player.reset();
                        } catch (Exception e) {
                            player = null;
                        }
                    }

                    if(player==null){
                        player = new MediaPlayer();
                    }
                    // The stream is closed in finally, once setDataSource has returned, so it is
                    // released whether or not setDataSource throws.
                    try {
                        player.setDataSource(inputStream.getFD());
                    } finally {
                        inputStream.close();
                    }
                    // prepare is synchronous, so the clip is ready before start is called.
                    player.prepare();
                    player.setVolume(1,1);
                    player.setLooping(false);
                    player.start();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns the item's level, which getView treats as 1 for text and 2 for audio, or -1 for a
     * position outside the list.
     */
    public int getMessageType(int pos) {
        if (pos <0 || pos >= items.size()) return -1;
        return items.get(pos).level;
    }

    @Override
    public int getCount() {
        return items!=null? items.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        if (position <0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids shift when items are inserted or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row; only level 1 and level 2 items are given one here.
        View rowView = null;
        final ChatHistoryItem item = items.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Level 1 is a text message; enabled items use the right-hand layout and the rest use the
        // left.
        if (item.level == 1){
            //message
            if(items.get(position).isEnabled())
                rowView = inflater.inflate(R.layout.list_item_message_right, null);
            else
                rowView = inflater.inflate(R.layout.list_item_message_left, null);

            TextView fromName = (TextView) rowView
                    .findViewById(R.id.lblMsgFrom);
            TextView txtMsg = (TextView) rowView.findViewById(R.id.txtMsg);
            TextView tv_date = (TextView) rowView.findViewById(R.id.tv_date);

            txtMsg.setText(item.getSentence());
            fromName.setText(item.getPartnerName());
            // The item's id is read as epoch milliseconds and shown as day/month/year with 24-hour
            // time in the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date(item.getId()));
            tv_date.setText(currentDateandTime);

            // The item is stored as the row's tag, so code holding the view can get back to its
            // data.
            rowView.setTag(item);
        } else if(item.level == 2){
            //audio
            if(items.get(position).isEnabled()){
                rowView = inflater.inflate(R.layout.item_chat_mp3_right, null);
            }else{
                rowView = inflater.inflate(R.layout.item_chat_mp3_left, null);
            }

            TextView fromName = (TextView) rowView
                    .findViewById(R.id.lblMsgFrom);
            ImageView iv_mp3 = (ImageView) rowView.findViewById(R.id.iv_mp3);

            TextView tv_date = (TextView) rowView.findViewById(R.id.tv_date);

            // The listener captures this row's item, so a click plays the path in that item's
            // sentence through the shared player.
            iv_mp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playAudio(item.getSentence());
                }
            });

            fromName.setText(item.getPartnerName());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date(item.getId()));
            tv_date.setText(currentDateandTime);

            rowView.setTag(item);
        }


        return rowView;
    }

}
