/*
 * Shows the messages of one saved conversation, picked by the int extra "id". onCreate sets up the
 * header and list, then builds loadHandler on the UI thread. Only after that does it start
 * loadHistory, whose worker thread fills historyItems and sends an empty message back. The handler
 * then attaches a ChatMessageAdapter over that list and hides the progress bar. Tapping a message
 * opens the translate screen with that sentence.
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
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.database.ChatLogDbHelper;
import com.elvetra.libs.translate.TranslateActivityV2;

import java.util.ArrayList;

/**
 * Shows a conversation history
 * **/
public class HistoryDetailActivity extends Activity {

    /**
     * Holds -1 when the launching intent carried no id.
     */
    private int historyId;
    private View progressBar;
    /**
     * Written by the loader thread and read on the UI thread only after loadHandler's message
     * arrives.
     */
    private ArrayList<ChatHistoryItem> historyItems;
    private Handler loadHandler;
    private ListView messageList;

    /**
     * Loads the conversation in a background thread
     * 
     * 1. Query to get the messages of the conversation
     * 2. Notify to UI Thread that data is available
     * **/
    private void loadHistory() {
        new Thread(new Runnable() {
            public void run() {
                ChatLogDbHelper dbHelper = new ChatLogDbHelper(HistoryDetailActivity.this);
                // The list is assigned before the message is sent, so the handler always sees the
                // loaded data.
                historyItems = dbHelper.loadConversation(historyId);
                loadHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 11 and later the action bar is requested and then hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }

        setContentView(R.layout.activity_history_detail);

        CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);
        // On KitKat and later the header is made taller by the status bar height and padded at the
        // top by the same amount, so its content sits below the translucent bar; a 48px header
        // with a 24px bar becomes 72px with 24px of top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	int statusBarHeight = CommonUtils.getStatusBarHeight(this);
            FrameLayout headerLayout = (FrameLayout)findViewById(R.id.header);
        	if (headerLayout.getLayoutParams() != null) {
        	    headerLayout.getLayoutParams().height += statusBarHeight;
        	}
            headerLayout.setPadding(0, statusBarHeight, 0, headerLayout.getPaddingBottom());
        }
        
        findViewById(R.id.img_back_header).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        historyId = getIntent().getIntExtra("id", -1);
        messageList = (ListView)findViewById(R.id.list_view_messages);
        messageList.setEmptyView(findViewById(R.id.tv_empty));
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match historyItems because the adapter is built from that same
                // list.
                ChatHistoryItem item = historyItems.get(position);
                if (item != null) {
                    Intent intent = new Intent(HistoryDetailActivity.this, TranslateActivityV2.class);
                    // Lets the translate screen allow copying the sentence.
                    intent.putExtra("isAllowCopy", true);
                    intent.putExtra("sentence", item.getSentence());
                    startActivity(intent);
                }
            }
        });

        ((TextView)findViewById(R.id.tv_title_header))
                .setText(R.string.conversation_history_title);
        progressBar = findViewById(R.id.pb);

        // Created here on the main thread, so handleMessage runs there; it must exist before
        // loadHistory starts, because the worker thread sends to it.
        loadHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Skips all view work if the activity is already finishing when the load
                // completes.
                if (!isFinishing()) {
                    messageList.setAdapter(new ChatMessageAdapter(HistoryDetailActivity.this,historyItems));
                    progressBar.setVisibility(View.GONE);   
                }
                
                return false;
            }
        });

        // Must stay after loadHandler is assigned.
        loadHistory();
    }
}
