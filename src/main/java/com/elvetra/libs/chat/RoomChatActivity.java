/*
 * Runs a one-to-one chat room over a WebSocket, with text messages, voice clips and a rating step
 * at the end. onCreate builds the screen, starts the waiting countdown, loads autocomplete words
 * on a background thread, and then either shows the chat-limit dialog or calls connectSocket. On
 * connect the listener sends a join (110) or a resume (115) envelope, and text frames go to
 * handleServerMessage, which switches on the envelope type to update the session, partner and
 * buttons. Binary frames are written to the file opened by a type 116 envelope until a type 117
 * closes it. Leaving goes through the rating screen or the exit dialog, both of which send type
 * 125, and finish saves longer conversations to the local log database.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.gson.Gson;
import com.elvetra.libs.R;
import com.elvetra.libs.chat.protocol.ChatEnvelope;
import com.elvetra.libs.chat.protocol.ClientConversation;
import com.elvetra.libs.chat.protocol.ClientJoin;
import com.elvetra.libs.chat.protocol.ClientReconnect;
import com.elvetra.libs.chat.protocol.ServerConversation;
import com.elvetra.libs.chat.protocol.ServerReconnect;
import com.elvetra.libs.chat.protocol.ServerStart;
import com.elvetra.libs.chat.protocol.ServerWaiting;
import com.elvetra.libs.chat.protocol.Signal;
import com.elvetra.libs.chat.entry.Condition;
import com.elvetra.libs.chat.entry.Profile;
import com.elvetra.libs.common.AppInfo;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.LanguageUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.StorageUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.data.HttpTask;
import com.elvetra.libs.database.ChatLogDbHelper;
import com.elvetra.libs.entry_account.UserData;
import com.elvetra.libs.translate.TranslateActivityV2;
import com.elvetra.libs.translate.TranslateItemView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RoomChatActivity extends Activity{   

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Created in connectSocket and reused by reconnect. onDestroy sets it to null, which is why
     * the send paths check it first.
     */
    private WebSocketClient socketClient;
    /**
     * Open only between a type 116 envelope and the matching 117. Binary frames that arrive while
     * it is null are dropped.
     */
    private FileOutputStream receiveStream;
    /**
     * Path of the file opened at type 116. At type 117 it becomes the content of the playable
     * received item.
     */
    private String receivedFilePath;

    private TextView secondText;
    private AutoCompleteTextView inputMessage;
    private Button btnSend;
    private Button btnRecord;
    Button btnExit;

    /**
     * Footer of the message list, built in code rather than taken from the layout. It shows
     * partner-disconnected and chat-ended notices.
     */
    private TextView partnerStatusText;
    /**
     * Visible until the server reports a match (type 140). onBackPressed reads this visibility to
     * choose between the rating screen and the exit dialog.
     */
    private LinearLayout waitingLayout;
    private TextView countdownText;
    private ListView listViewMessages;
    /**
     * Backing list of messageAdapter. It changes only on the UI thread, through addMessage.
     */
    private List<ChatHistoryItem> messages;
    private ChatMessageAdapter messageAdapter;

    /**
     * Holds the current session id, the partner profile and the chat start time, which are read
     * when sending, resuming, rating and saving the log.
     */
    private ChatPreferences chatSession;

    /**
     * Set to true right after the join is sent, before any partner is matched. A later onConnect
     * therefore resumes with the stored session id instead of joining again. It also gates the
     * send button.
     */
    boolean partnerConnected = false;
    /**
     * Digit shown by the waiting countdown. The first tick turns 10 into 9, and after 0 it wraps
     * back to 9.
     */
    int waitSeconds = 10;

    /**
     * Set from the type 140 start message. Its name labels incoming items and its user id is sent
     * with the rating.
     */
    Profile partnerProfile;
    int roomType;

    /**
     * A new recorder replaces this one on every press of the record button, so each clip gets its
     * own name.
     */
    VoiceRecorder voiceRecorder;
    /**
     * Starts as the waiting countdown and is replaced by a seconds counter on each record press. A
     * later cancel() therefore stops whichever timer was created last.
     */
    CountDownTimer countDownTimer;

    AutoCompleteAdapter autoCompleteAdapter;

    private List<String> autoCompleteWords;

    private UserData userData;

    /**
     * Language code from the app preferences, or the device language when that is empty. It
     * decides whether the translate icon shows and which translator it opens.
     */
    String userLanguage = "";

    /**
     * Posts the partner's user id, the rating, the own user id, the session id and the elapsed
     * milliseconds as form parameters through HttpTask action 4. The handler ignores the reply.
     * Any exception while building the parameters drops the request without sending.
     */
    @SuppressLint("NewApi")
    private void submitRating(final int rating) {
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        // Milliseconds since the type 140 start, e.g. a start at 1,000,000 and a current time of
        // 1,090,000 give 90000.
        long totalTime = System.currentTimeMillis() - chatSession.getStartTime();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("user_id", Integer.toString(partnerProfile.profile_userId)));
            params.add(new BasicNameValuePair("rating", Integer.toString(rating)));
            params.add(new BasicNameValuePair("from_user_id", userData.userId));
            params.add(new BasicNameValuePair("from_session_id",chatSession.getSessionId()));
            params.add(new BasicNameValuePair("total_time", Long.toString(totalTime)));
            params.add(new BasicNameValuePair("language", "en"));
        } catch (Exception e) {
            return;
        }

        HttpTask httpTask = new HttpTask();

        httpTask.setHandler(handler);
        httpTask.setParams(params);
        httpTask.setAction(4);
        httpTask.setUrl("http://chat.example/v2/chat/rating");

        // From KitKat on, the task runs on the thread pool so it does not queue behind other
        // AsyncTasks on the default serial executor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            httpTask.execute();
        }
    }

    /**
     * Posts to the UI thread because the socket callbacks also call this. The sound plays only for
     * items with isEnabled false, which are the partner's messages and files; own echoes and own
     * clips are marked enabled.
     */
    private void addMessage(final ChatHistoryItem historyItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.add(historyItem);
                messageAdapter.notifyDataSetChanged();
                if (!historyItem.isEnabled) {
                    playNotificationSound();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, and OK closes the whole activity. From Honeycomb on it uses
     * the Holo light theme.
     */
    @SuppressLint("NewApi")
	private void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this);
        } else {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(
                R.string.btnOK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    
    /**
     * Reads the word list off the UI thread, then builds the adapter on the UI thread because it
     * touches the input view.
     */
    private void setupAutoComplete(){
    	new Thread(new Runnable() {			
			@Override
			public void run() {
				autoCompleteWords = readAutoCompleteWords();
				
				runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						autoCompleteAdapter = new AutoCompleteAdapter(RoomChatActivity.this, R.layout.item_auto_complete,
								R.id.text1, autoCompleteWords, new Handler(new Handler.Callback() {
			
			      			@Override
			      			public boolean handleMessage(Message msg) {
			      				// msg.obj carries the match count. Five or more matches fix the
			      				// drop-down height to the dimension plus a large margin, and fewer
			      				// let it wrap its content.
			      				if(msg != null && msg.obj != null){
			      					Integer count = (Integer) msg.obj;
			      					if(count >= 5){
			      						inputMessage.setDropDownHeight(getResources().getDimensionPixelOffset(R.dimen.auto_complete_height) +
			      								getResources().getDimensionPixelOffset(R.dimen.padding_margin_large));
			      					}else{
			      						inputMessage.setDropDownHeight(LayoutParams.WRAP_CONTENT);
			      					}
			      					
			      					// A count of 0 invalidates the data set so the empty drop-down
			      					// closes instead of keeping stale rows.
			      					if(count > 0){
			      						autoCompleteAdapter.notifyDataSetChanged();
			      					}else{
			      						autoCompleteAdapter.notifyDataSetInvalidated();
			      					}
			      				}
			
			      				return false;
			      			}
			      		}));
						
						inputMessage.setAdapter(autoCompleteAdapter);
						// Suggestions start after the first typed character.
						inputMessage.setThreshold(1);
					}
				});
			}
		}).start();
    }

    /**
     * Called on the socket listener thread, so every view change below is posted through
     * runOnUiThread. Each block compares envelope.type with one code, so an envelope triggers at
     * most one block.
     */
    private void handleServerMessage(final String payload) {
    	if(isFinishing()){
    		return;
    	}

        Log.d("tester", payload);
        ChatEnvelope envelope = ChatEnvelope.parse(payload);
        
        // waiting for a partner: the server assigns the session id
        if(envelope.type == 130){
        	ServerWaiting waiting = (ServerWaiting) envelope.getMessage();
        	 chatSession.setSessionId(waiting.sessionId);
        }
        
        // Type 140 means a partner was matched. It stores the partner profile, stops the current
        // countdown and hides the waiting panel. It also adds one to the chat count that onCreate
        // compares with the limit, and records the start time used for total_time in submitRating.
        if(envelope.type == 140){
        	ServerStart start = (ServerStart) envelope.getMessage();
        	chatSession.setPartnerProfile(start.opProfile);
        	partnerProfile = start.opProfile;
        	
        	runOnUiThread(new Runnable() {			
				@Override
				public void run() {
		        	countDownTimer.cancel();
		        	waitingLayout.setVisibility(View.GONE);
				}
			});
        	
        	AppPrefs.addCurrentCount(this, 1);
        	
        	chatSession.setStartTime(System.currentTimeMillis());
        }
        
        // Type 170: the partner dropped. Sending and recording stay disabled until a 147 or 145
        // envelope arrives.
        if(envelope.type == 170){
        	runOnUiThread(new Runnable() {			
				@Override
				public void run() {		        	
		        	partnerStatusText.setText(R.string.chat_partner_disconnect);
		        	partnerConnected = false;
		        	partnerStatusText.setVisibility(View.VISIBLE);
		        	btnSend.setEnabled(false);
		        	btnRecord.setEnabled(false);
				}
			});
        }
        
        if(envelope.type == 147){
        	runOnUiThread(new Runnable() {			
				@Override
				public void run() {
		        	partnerConnected = true;
		        	partnerStatusText.setVisibility(View.GONE);
		        	// Same rule as the text watcher: send needs non-blank input and a connected
		        	// partner.
		        	btnSend.setEnabled(!inputMessage.getText().toString().trim().equals("") && partnerConnected);
		        	btnRecord.setEnabled(true);
				}
			});
        }
        
        // Type 145 carries a new session id. Storing it makes later messages, resumes and
        // recording names use that session.
        if(envelope.type == 145){
        	ServerReconnect reconnect = (ServerReconnect) envelope.getMessage();
        	chatSession.setSessionId(reconnect.newSession);
        	
        	runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					partnerConnected = true;
					partnerStatusText.setVisibility(View.GONE);
					btnSend.setEnabled(!inputMessage.getText().toString().trim().equals("") && partnerConnected);
					btnRecord.setEnabled(true);
				}
			});
        }
        
        // Type 160: the chat ended. The runnable checks isFinishing again because it runs later on
        // the UI thread. The handler passed to the dialog ignores the result, so the activity
        // stays open until the user leaves.
        if(envelope.type == 160){
            Log.d("tester","MESSAGE_TYPE_SERVER_END");
        	if(!isFinishing()){    		
	        	runOnUiThread(new Runnable() {			
					@Override
					public void run() {			
						if(!isFinishing()){
		        			partnerConnected = false;
				        	partnerStatusText.setText(R.string.chat_exit);
				        	partnerStatusText.setVisibility(View.VISIBLE);
				        	btnSend.setEnabled(false);
				        	btnRecord.setEnabled(false);
				        	DialogUtils.showMessageWithHandler(R.string.chat_exit, RoomChatActivity.this, 
				  				  new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										return false;
									}
								}));
			        	}
					}
				});
        	}
        }
        
        // Own text comes back from the server as a type 150 as well. When the message's session id
        // equals the stored one, e.g. both are "s1", the item is marked enabled and labelled
        // "You", so no sound plays. Otherwise it carries the partner's name.
        if(envelope.type == 150){
        	ServerConversation conversation = (ServerConversation)envelope.getMessage();
			ChatHistoryItem chatHistoryItem = new ChatHistoryItem(partnerProfile.profile_name, conversation.messageContent, false, conversation.date);

			if (conversation.sessionId.equals(chatSession.getSessionId())) {
				chatHistoryItem.setEnabled(true);
				chatHistoryItem.setPartnerName("You");
			}
			addMessage(chatHistoryItem);
        }
        
        // start of an incoming file: the following binary frames are written to it
        if(envelope.type == 116){
        	// Shares receiveCount with the recording names, e.g. session "abc" and count 3 give
        	// receive_abc_3. Calling getName on the new File keeps only the last path component.
        	receiveCount++;
        	String fileName = new File("receive_" + chatSession.getSessionId() + "_" + receiveCount).getName();
        	File file = StorageUtils.getOrCreateFile(this, AppInfo.getAppFolder(this), "chat", fileName);
        	receivedFilePath = file.getAbsolutePath();
        	try {
        	  // Closes a stream still open from an earlier 116 so its handle is not left open when
        	  // the new file replaces it.
        	  if (receiveStream != null) receiveStream.close();
        	  receiveStream = new FileOutputStream(file);
        	} catch (Exception e) {
        		Logger.error("Error",e.toString());
        	}
        }
        
        // Type 117 ends a transfer. The stream is set to null only after the close and the list
        // update succeed, so later binary frames are dropped.
        if(envelope.type == 117){
        	try {
        		receiveStream.close();        		
        		
        		addMessage(new ChatHistoryItem(partnerProfile.profile_name, receivedFilePath, false, System.currentTimeMillis(), 2));
        		receiveStream = null;
			} catch (Exception e) {
				Logger.error("Error",e.toString());
			}
        }
    }

    /**
     * Incremented both for incoming files and for each recording, so names within one activity get
     * distinct suffixes.
     */
    private int receiveCount = 0;

    // NETWORK:
    private Condition buildCondition() {
        Condition condition = new Condition();
        Intent intent = getIntent();
        if(intent != null){
            condition.setCondition_level(intent.getIntExtra("level", 0));
            condition.setCondition_gender(intent.getIntExtra("gender", 2));
            condition.setCondition_age_min(intent.getIntExtra("age_min", 1));
            condition.setCondition_age_max(intent.getIntExtra("age_max", 100));
            condition.setCondition_member(intent.getIntExtra("member", 0));
            condition.setCondition_country(intent.getIntExtra("country", 0));
        }
        return condition;
    }

    /**
     * The server URL comes from a new ChatPreferences instance, separate from chatSession. The
     * listener runs the protocol, and this code posts all view work back through runOnUiThread.
     */
    private void connectSocket() {
    	ChatPreferences preferences = new ChatPreferences(RoomChatActivity.this);
		String serverUrl = preferences.getServerUrl();
        socketClient = new WebSocketClient(URI.create(serverUrl), new WebSocketClient.Listener() {

            @Override
            public void onConnect() {
            	if(isFinishing()){
            		return;
            	}
            	
                // True after a join on an earlier connection, so the reconnect sends type 115 with
                // the stored session id to resume the same chat.
                if (partnerConnected) {
                    ClientReconnect reconnect = new ClientReconnect(chatSession.getSessionId());
                    ChatEnvelope envelope = new ChatEnvelope(115, reconnect);
                    socketClient.send(envelope.toJson());

                } else {
                    // The profile is built from the stored user data. The age is derived from the
                    // birthday, and userId must parse as an int.
                    int age = CommonUtils.getAge(userData.birthday);
                    Profile profile = new Profile(userData.star,
                            roomType, userData.gender, age, 0, "",
                            userData.fullname, Integer.parseInt(userData.userId), AppPrefs.getCodeLanguage(RoomChatActivity.this));

                    Condition condition = buildCondition();

                    // The join carries the match conditions, the own profile and the app package
                    // name.
                    ClientJoin join = new ClientJoin(condition, profile, getPackageName());
                    ChatEnvelope envelope = new ChatEnvelope(110, join);

                    Logger.debug("RoomChatActivity", envelope.toJson());

                    socketClient.send(envelope.toJson());

                    // Marks the join as sent, so the next onConnect resumes instead of joining
                    // again.
                    partnerConnected = true;
                }

            }

            @Override
            public void onDisconnect(int code, String reason) { 
            	if(isFinishing()){
            		return;
            	}
            	
            	// Built before posting so the runnable only shows the text. The session id is
            	// cleared right after the dialog is queued.
            	String message = String.format(Locale.US, "Disconnected! Code: %d Reason: %s", code, reason);
                runOnUiThread(new Runnable() {       
                    @Override
                    public void run() {
						showErrorDialog(message);
					}
				});
                chatSession.setSessionId(null);
                
            }

            @Override
            public void onError(Exception error) {
            	if(isFinishing()){
            		return;
            	}
            	
                // Errors do not close the screen. They open the retry/cancel dialog.
                error.printStackTrace();
                Log.d("tester",error.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReconnectDialog();
                    }

                });
            }

            @Override
            public void onMessage(String data) {  
            	if(isFinishing()){
            		return;
            	}
            	
                handleServerMessage(data);
            }

            // Raw bytes of an incoming file between types 116 and 117. Each frame is appended to
            // the open stream, and with no stream open the bytes are discarded.
            @Override
            public void onMessage(byte[] data) {
            	if(isFinishing()){
            		return;
            	}

            	if(receiveStream != null){
            		try {
						receiveStream.write(data);
	            		Log.d("tester","file size : " + receiveStream.getChannel().size());
					} catch (IOException e) {
						Logger.error("Error", e.toString());
					}
            	}
            }
        }, null);
        socketClient.connect();
    }

    /**
     * Reuses the existing client and its listener when there is one. connectSocket builds a new
     * client only after onDestroy has cleared the field or before the first connection.
     */
    private void reconnect() {
        if (socketClient != null) {        	
            socketClient.connect();
        } else {
            connectSocket();
        }
    }

    /**
     * Non-cancellable, so the user must retry or give up. Giving up marks the partner disconnected
     * and disables sending and recording, but leaves the activity open.
     */
    @SuppressLint("NewApi")
	private void showReconnectDialog() {
        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this);
        } else {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.chat_disconnect);
        alertDialog.setPositiveButton(R.string.again,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        reconnect();
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    	partnerConnected = false;
                    	partnerStatusText.setText(R.string.chat_user_disconnect);
    		        	partnerStatusText.setVisibility(View.VISIBLE);
    		        	btnSend.setEnabled(false);
    		        	btnRecord.setEnabled(false);
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Used while still waiting for a match. Confirming sends the type 125 end signal when a client
     * exists, then finishes.
     */
    @SuppressLint("NewApi")
    private void showExitDialog() {

        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this);
        } else {
            alertDialog = new AlertDialog.Builder(RoomChatActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.chat_ask_exit);
        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    	
                    	if(socketClient != null){
                    		ChatEnvelope envelope = new ChatEnvelope(125, new Signal());                    	
                        	socketClient.send(envelope.toJson());
                    	}
                    	
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Request code 1 is what onActivityResult checks to read the rating.
     */
    private void openRatingScreen() {
        Intent intent = new Intent(this, ChatRatingActivity.class);
        startActivityForResult(intent, 1);
    }

    // EVENTHANDLER:
    public void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            Logger.error("Error", e.toString());
        }
    }

    /**
     * Sends the same framing the receiving side expects: a type 116 marker, the whole file as one
     * binary frame, then a type 117 marker. The file is read fully into memory with its length
     * cast to int.
     */
    public void sendRecordedFile(String filePath) {
        try {
            ChatEnvelope envelope = new ChatEnvelope(116, new Signal());
            socketClient.send(envelope.toJson());
            
            File file = new File(filePath);
            byte[] data = new byte[(int)file.length()];
            BufferedInputStream bInputStream = new BufferedInputStream(new FileInputStream(file));
            bInputStream.read(data, 0, data.length);
            bInputStream.close();
            
            socketClient.send(data);
            
            ChatEnvelope envelopeEnd = new ChatEnvelope(117, new Signal());
            socketClient.send(envelopeEnd.toJson());        	
		} catch (Exception e) {
			Logger.error("Error",e.toString());
		}
    }
    
    /**
     * One word per line. Only the first line is trimmed, and only lines that are exactly empty are
     * skipped. An empty resource makes the first readLine return null, the trim throws, and an
     * empty list is returned. Any other error returns the words read so far.
     */
    public ArrayList<String> readAutoCompleteWords() {
    	ArrayList<String> result = new ArrayList<String>();
		try {
			InputStream raw = getResources().openRawResource(R.raw.autocomplete);
			BufferedReader reader = new BufferedReader(new InputStreamReader(raw));
			String line;
			line = reader.readLine().trim();
			while (line != null) {
				if(!line.equals("")){
					result.add(line);
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception e) {
			Logger.error("Error", e.toString());
		}
		return result;
	}
    
    /**
     * Saves the conversation on a background thread only when it holds more than 2 items, e.g. 3
     * are saved and 2 are not. The record holds the partner's name and language, the time as
     * dd/MM/yyyy HH:mm:ss and the messages as JSON. super.finish runs at once without waiting for
     * the save.
     */
    @Override
    public void finish() {
    	new Thread(new Runnable() {			
			@Override
			public void run() {
				if(messages != null && messages.size() > 2){
			        Gson gson = new Gson();
					String jsonData = gson.toJson(messages);
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
					
					ChatLogDbHelper dbHelper = new ChatLogDbHelper(RoomChatActivity.this);
					dbHelper.insert(chatSession.getPartnerProfile().profile_name,
							chatSession.getPartnerProfile().profile_language, currentDateandTime, jsonData);
				}
			}
		}).start();
    	
    	super.finish();
    }

    // ACTIVITY:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode > 0) {
                if (socketClient != null) {
                	ChatEnvelope envelope = new ChatEnvelope(125, new Signal());                    	
                	socketClient.send(envelope.toJson());
                    
                }
                
                submitRating(resultCode);
                finish();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a match, back goes to the rating screen. While waiting it shows the exit dialog, but
     * only once the countdown has enabled btnExit; before that the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (waitingLayout.getVisibility() != View.VISIBLE) {
            openRatingScreen();
        } else if (btnExit.isEnabled()) {
            showExitDialog();
        }
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar feature has to be requested before setContentView, otherwise
        // requestFeature throws.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            if(getActionBar() != null) {
                getActionBar().hide();
            }
        }

        setContentView(R.layout.activity_room_chat);        
        
        TextView tvTitleHeader = (TextView) findViewById(R.id.tv_title_header);
		tvTitleHeader.setText(R.string.chat);
		View viewBackHeader = findViewById(R.id.img_back_header);
		viewBackHeader.setVisibility(View.GONE);
        	
		ImageView img_translate_popup = (ImageView) findViewById(R.id.im_translate_popup);
		
		userLanguage = AppPrefs.getCodeLanguage(RoomChatActivity.this);
		if(userLanguage.equals("")){
			userLanguage = LanguageUtils.getDeviceLanguage();
		}
		
		// The translate icon is hidden for "other" and "en" and shown for every other code.
		if(userLanguage.equals("other") || userLanguage.equals("en")){
			img_translate_popup.setVisibility(View.GONE);
		}else{
			img_translate_popup.setVisibility(View.VISIBLE);
		}
		
		img_translate_popup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For "vi" the translator opens through CommonUtils, and for other languages the
				// dictionary view opens.
				if(userLanguage.equals("vi")){
    				CommonUtils.openTranslator("", RoomChatActivity.this);
    			}else{
    				TranslateItemView.openDictionary(RoomChatActivity.this, "");
    			}
			}
		});
		
		img_translate_popup.setColorFilter(Color.WHITE);
		
        btnExit = (Button) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A placeholder with an empty name. Each record press replaces it with a recorder named
        // after the session.
        voiceRecorder = new VoiceRecorder(this, "");
        btnSend = (Button) findViewById(R.id.btnSend);
        secondText = (TextView) findViewById(R.id.tv_second);

        btnRecord = (Button) findViewById(R.id.btnRecord);
        // The record button is hidden, but its touch handling below stays attached.
        btnRecord.setVisibility(View.GONE);

        btnRecord.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // On press, shows the recording panel and starts a recorder named
                        // <session>_<n>. It also starts a timer that shows whole seconds since the
                        // press, e.g. 3500 ms elapsed shows "3". Integer.MAX_VALUE milliseconds is
                        // about 24.8 days, so the timer is only ever cancelled.
                        findViewById(R.id.ln_recording).setVisibility(View.VISIBLE);
                        receiveCount++;
                        voiceRecorder = new VoiceRecorder(RoomChatActivity.this, chatSession.getSessionId() + "_" + receiveCount);
                        voiceRecorder.startRecording();

                        countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                            long startTime = System.currentTimeMillis();

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                secondText.setText("" + (System.currentTimeMillis() - startTime) / 1000);
                            }
                        };
                        countDownTimer.start();
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        // Runs only when a recorder exists. The path from stopRecording (null when
                        // nothing was recorded) is both sent and shown locally as a type 2 item.
                        if (voiceRecorder != null) {
                            findViewById(R.id.ln_recording).setVisibility(View.GONE);
                            countDownTimer.cancel();
                            String path = voiceRecorder.stopRecording();
                            if (path != null) {
                                sendRecordedFile(path);

                                addMessage(new ChatHistoryItem("You", path, true, System.currentTimeMillis(), 2));
                            }
                        }
                    }
                    break;
                }
                // Consuming every touch event keeps the button receiving the ACTION_UP that stops
                // the recording.
                return true;
            }
        });

        inputMessage = (AutoCompleteTextView) findViewById(R.id.inputMsg);
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	    	// Handles only key-up or key-less actions, and only while suggestions are showing.
    	    	// For the listed actions it puts the first suggestion into the field and moves the
    	    	// cursor to the end. An empty first suggestion returns false so the action is not
    	    	// consumed.
    	    	boolean handled = true;      	    	
    	    	if(event != null && event.getAction() != KeyEvent.ACTION_UP){
    	    		return handled;
    	    	}
    	    	
    	    	if(!inputMessage.isPopupShowing() || inputMessage.getAdapter() == null){
    	    		return handled;
    	    	}
    	    	
        		if(actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
        				actionId == EditorInfo.IME_ACTION_SEARCH ||
        				actionId == EditorInfo.IME_ACTION_DONE ||
        				actionId == EditorInfo.IME_ACTION_GO){
        			String firstItem = (String) inputMessage.getAdapter().getItem(0);
        			if(firstItem == null || firstItem.equals("")){
        				return false;
        			}

    				inputMessage.dismissDropDown();
            		inputMessage.setText(firstItem);
            		inputMessage.setSelection(inputMessage.length());
    			}
        		
    	        return handled;
    	    }
    	});
        inputMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only for non-blank text while a partner is connected.
                btnSend.setEnabled(!s.toString().trim().equals("") && partnerConnected);
            }
        });

        listViewMessages = (ListView) findViewById(R.id.list_view_messages);	    
	    
        // Header row at list position 0, which is why the click handler subtracts one.
        TextView textView = new TextView(this);
	    textView.setPadding(20, 10, 20, 10);
	    textView.setWidth(LayoutParams.MATCH_PARENT);
	    textView.setGravity(Gravity.CENTER);
	    
	    textView.setText(R.string.chat_connected);
	    textView.setTextColor(getResources().getColor(R.color.text_grey_800_color));
	    listViewMessages.addHeaderView(textView);
	    
	    partnerStatusText = new TextView(this);
	    partnerStatusText.setPadding(20, 10, 20, 10);
	    partnerStatusText.setWidth(LayoutParams.MATCH_PARENT);
	    partnerStatusText.setGravity(Gravity.CENTER);
	    partnerStatusText.setTextColor(getResources().getColor(R.color.red));
	    partnerStatusText.setVisibility(View.GONE);
	    listViewMessages.addFooterView(partnerStatusText);
	    
	    listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position - 1 skips the header view
				String source = messageAdapter.getMessageContent(position - 1);
				// Type 2 items hold voice file paths, so only text items open the translator.
				if(source != null && !source.equals("") && messageAdapter.getMessageType(position - 1) != 2){
					Intent intent = new Intent(RoomChatActivity.this, TranslateActivityV2.class);
					intent.putExtra("isAllowCopy", true);
	                intent.putExtra("sentence", source);
	                startActivity(intent);
				}
			}
		});
        
		waitingLayout = (LinearLayout) findViewById(R.id.ln_waitting);
		countdownText = (TextView) findViewById(R.id.coundonwn_timmer);

		// Uses the application context, so the stored session does not hold a reference to this
		// activity.
		chatSession = new ChatPreferences(getApplicationContext());

		userData = UserData.getUserData(RoomChatActivity.this);
		// Room level from the intent, defaulting to beginner. It goes into the join profile as
		// roomType.
		roomType = getIntent().getIntExtra(ChatConstants.EXTRA_LEVEL, ChatConstants.LEVEL_BEGINNER);

		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is captured before the field is cleared. The local list is not updated
				// here; the message appears when the server echoes it back as a type 150.
				ClientConversation clientConversation = new ClientConversation(
						chatSession.getSessionId(), inputMessage.getText()
								.toString());

				inputMessage.getEditableText().clear();

				if (socketClient != null) {
					ChatEnvelope envelope = new ChatEnvelope(
							120,
							clientConversation);
					socketClient.send(envelope.toJson());
				}
			}
		});
		// The waiting countdown ticks every second and effectively never reaches onFinish. Ticks
		// show 9 down to 0 and then wrap to 9. Starting from 10, the fifth tick reaches 5 and
		// enables btnExit. Once the activity is finishing, the next tick cancels the timer.
		countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {

			@Override
			public void onFinish() {
				if (!isFinishing()) {
					finish();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				if(isFinishing()){
					cancel();
				}else{
					waitSeconds--;
					if (waitSeconds < 0) {
						waitSeconds = 9;
					}
					countdownText.setText("" + waitSeconds);
					if (waitSeconds <= 5) {
						btnExit.setEnabled(true);
					}
				}
			}
		};
		countDownTimer.start();
					
        messages = new ArrayList<>();
        messageAdapter = new ChatMessageAdapter(RoomChatActivity.this, messages);
        listViewMessages.setAdapter(messageAdapter);
        
        setupAutoComplete();
        
        // More than 20 counted chats blocks connecting and shows the limit dialog, whose OK closes
        // the screen. A count of exactly 20 still connects. Each type 140 start adds one to the
        // count.
        int maxChatCount = 20;
        int currentCount = AppPrefs.getCurrentCount(this);
        if(currentCount > maxChatCount){
        	AlertDialog.Builder alertDialog;
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	            alertDialog = new AlertDialog.Builder(RoomChatActivity.this);
	        } else {
	            alertDialog = new AlertDialog.Builder(RoomChatActivity.this,
	                    AlertDialog.THEME_HOLO_LIGHT);
	        }
	        String message = getString(R.string.limited_chat_a_day, maxChatCount);
	        alertDialog.setTitle(R.string.app_name);
	        alertDialog.setMessage(message);
	        alertDialog.setPositiveButton(
	                R.string.btnOK,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                                        int which) {
	                        dialog.dismiss();
	                        finish();
	                    }
	                });
	        alertDialog.setCancelable(false);
	        alertDialog.show();
        }else{
        	connectSocket();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only a live connection. The reference is cleared either way, so a later
        // reconnect call would build a new client.
        if (socketClient != null && socketClient.isConnected()) {
            socketClient.disconnect();
        }
        socketClient = null;
        // A file still arriving is closed with the connection.
        try {
            if (receiveStream != null) receiveStream.close();
        } catch (IOException e) {
        }
    }
}
