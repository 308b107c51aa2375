/*
 * Screen that lists saved chat conversations from ChatLogDbHelper, newest first. onCreate fits the
 * header under a translucent status bar and binds the list, empty view, progress view and remove
 * toggle. It then calls loadHistory, which reads the rows on a background thread and hands them to
 * a Handler on the UI thread to build the HistoryAdapter. Tapping a row opens
 * HistoryDetailActivity with that row's id.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.database.ChatLogDbHelper;

import java.util.ArrayList;

public class HistoryActivity extends Activity {

    ArrayList<ChatHistoryEntry> entries;

    private void loadHistory() {
        // The Handler is created on the UI thread, so handleMessage runs there and may touch
        // views. The worker thread assigns entries before sending the message, so entries is set
        // by the time it is read here.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // View work is skipped if the activity is already finishing when loading ends. The
                // remove button appears only when at least one entry exists.
                if (!isFinishing()) {
                    if (entries != null && entries.size() > 0) {
                        removeButton.setVisibility(View.VISIBLE);
                    }
                    adapter = new HistoryAdapter(HistoryActivity.this, entries);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Reads the entry at the clicked position from the list's current
                            // adapter; its id is the database row id the detail screen loads.
                            ChatHistoryEntry entry = ((HistoryAdapter)(listView.getAdapter())).getEntry(position);
                            Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                            intent.putExtra("id", entry.getId());
                            startActivity(intent);
                        }
                    });
                    progressView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // load the history off the UI thread, then fill the list in the handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatLogDbHelper dbHelper = new ChatLogDbHelper(HistoryActivity.this);
                entries = dbHelper.loadAll();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private Handler handler;
    private ListView listView;
    private HistoryAdapter adapter;
    private View progressView;
    private ImageView removeButton;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
        setContentView(R.layout.activity_history);

        CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);
        // From KitKat the header draws beneath the translucent status bar, so the header grows by
        // the bar height and its content is pushed down by the same amount. For example, a 56px
        // header with a 24px bar becomes 80px tall with 24px of top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = CommonUtils.getStatusBarHeight(this);
            FrameLayout headerView = (FrameLayout) findViewById(R.id.header);
            if (headerView.getLayoutParams() != null) {
                headerView.getLayoutParams().height += statusBarHeight;
            }
            headerView.setPadding(0,statusBarHeight,0, headerView.getPaddingBottom());
        }

        findViewById(R.id.img_back_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.tv_title_header)).setText(R.string.chat_history_title);

        listView = (ListView) findViewById(R.id.list_history);
        // tv_empty is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        removeButton = (ImageView) findViewById(R.id.im_remove);

        progressView = findViewById(R.id.pb);

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // adapter stays null until loading finishes, so clicks before then do nothing;
                // after that, each click flips the adapter's remove mode.
                if (adapter != null) {
                    if (adapter.isRemoveMode()) {
                        adapter.disableRemoveMode();
                    } else {
                        adapter.enableRemoveMode();
                    }
                }
            }
        });
        loadHistory();
    }
}
