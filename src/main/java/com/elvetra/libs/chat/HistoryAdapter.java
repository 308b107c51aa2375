/*
 * Lists saved conversation entries and, in remove mode, lets the user delete one. A row's remove
 * icon takes the entry out of the shared list and refreshes the list view. It then deletes the
 * database record on a new background thread. Switching mode calls notifyDataSetChanged, so every
 * visible row is rebound with the icon shown or hidden.
 */
package com.elvetra.libs.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.database.ChatLogDbHelper;

import java.util.ArrayList;

/**
 * Adapter for listing conversation history entries
 * */
public class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Shared with the caller rather than copied, so deletions made here also change the caller's
     * list.
     */
    private final ArrayList<ChatHistoryEntry> items;
    private boolean removeMode = false;

    public HistoryAdapter(Context context, ArrayList<ChatHistoryEntry> items) {
        super();
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public ChatHistoryEntry getEntry(int position) {
        // Returns null when there is no list or the position is at or past its end.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    public boolean isRemoveMode() {
        return removeMode;
    }

    public void disableRemoveMode() {
        this.removeMode = false;
        notifyDataSetChanged();
    }

    public void enableRemoveMode() {
        this.removeMode = true;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return getEntry(position);
    }

    public long getItemId(int position) {
        ChatHistoryEntry entry = getEntry(position);
        // Gives 0 when the position has no entry.
        return entry != null ? entry.getId() : 0;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ChatHistoryEntry entry = getEntry(position);
        if (view == null) {
            // Inflated without a parent; recycled views are reused as they are and fully rebound
            // below.
            view = inflater.inflate(R.layout.item_history, null);
        }
        if (removeMode) {
            view.findViewById(R.id.iv_remove).setVisibility(View.VISIBLE);
            // The listener is set again on every bind, so it captures the entry now shown in this
            // recycled row.
            view.findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is changed on the UI thread before the database delete starts, so
                    // the row vanishes at once even though the delete finishes later.
                    items.remove(entry);
                    notifyDataSetChanged();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ChatLogDbHelper dbHelper = new ChatLogDbHelper(context);
                            dbHelper.delete(entry);
                        }
                    }).start();
                }
            });
        } else {
            // INVISIBLE keeps the icon's space, so rows keep the same layout in both modes.
            view.findViewById(R.id.iv_remove).setVisibility(View.INVISIBLE);
        }
        ((TextView) view.findViewById(R.id.nation)).setText(context.getString(R.string.chat_nation, entry.getNation()));
        ((TextView) view.findViewById(R.id.partner_name)).setText(context.getString(R.string.chat_name, entry.getPartnerName()));
        ((TextView) view.findViewById(R.id.date)).setText(context.getString(R.string.chat_date, entry.getDate()));
        return view;
    }
}
