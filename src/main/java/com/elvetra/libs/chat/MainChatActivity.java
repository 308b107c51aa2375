/*
 * Runs the main chat menu: three level buttons, a history button, online counts per level, update
 * checks and interstitial ads. Each onResume shows the interstitial if one has loaded and rereads
 * the login state. It then either closes the screen when there is no network or fetches status
 * from the server. The reply fills the counts, stores the chat server URL and may show an update
 * alert. A level tap needs a login, then goes either through ChatFilterActivity, whose OK result
 * comes back in onActivityResult, or straight to RoomChatActivity.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elvetra.libs.R;
import com.elvetra.libs.account.SignInActivity;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.data.HttpTask;
import com.elvetra.libs.entry_account.UserData;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 1. Screen displays 3 difficult levels 2. Screen opens chat history 3.
 * Check for update
 * */
public class MainChatActivity extends Activity {

    private static int launchCount = 0;

    private View beginnerButton, intermediateButton, advancedButton, historyButton;
    /**
     * Refreshed on every onResume, so signing in on SignInActivity takes effect when the user
     * comes back.
     */
    private boolean isLoggedIn = false;
    /**
     * Once set, later status replies on further resumes no longer show an update alert.
     */
    private  boolean updateAlertShown = false;   // Check show update one time
    /**
     * Defaults to true, then onCreate sets it from the launching intent and forces it off for one
     * package name.
     */
    private  boolean askInappPurchase = true;
    
    /**
     * Interstitial ad
     * **/
    private InterstitialAd interstitialAd;

    /**
     * Loads a new interstitial ad
     * **/
    private void loadInterstitialAd() {
    	
        // Each call replaces the previous ad object, so showInterstitialAd always checks the
        // latest request.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The close callback only defers to the default behaviour; reloading is done by
        // showInterstitialAd instead.
        interstitialAd.setAdListener(new AdListener(){
        	
        	@Override
        	public void onAdClosed() {
        		super.onAdClosed();
        	}
        });
    }
    
    /**
     * Open chat room at specified level
     * 1. If user has not logged in, show the login dialog
     * 2. If user has logged in and the app needs to ask for in-app purchase, open the filter screen
     * 3. Otherwise open room directly
     * 
     * @param level: ChatConstants.LEVEL_BEGINNER, ChatConstants.LEVEL_INTERMEDIATE, ChatConstants.LEVEL_ADVANCED
     * **/
    private void openLevelChat(int level) {
        // Without a login only the login prompt appears, and no level screen opens.
        if (!isLoggedIn) {
            showLoginDialog(this);           
        } else {
            if (askInappPurchase) {
                //Ask user to in-app purchase
                Intent intent = new Intent(this, ChatFilterActivity.class);
                intent.putExtra(ChatConstants.EXTRA_LEVEL, level);
                // The request code equals the level for levels 1 and 2; any other value, even one
                // outside 1 to 3, uses request code 3.
                if ( level == ChatConstants.LEVEL_BEGINNER) {            
                    startActivityForResult(intent, 1);
                } else if ( level == ChatConstants.LEVEL_INTERMEDIATE) {
                    startActivityForResult(intent, 2);
                } else {
                    startActivityForResult(intent, 3);
                }
            } else {
                // This Intent only carries the level extra for openRoomChat to copy.
                openRoomChat(new Intent().putExtra(ChatConstants.EXTRA_LEVEL, level));
            }     
        }
    }

    /**
     * Open chat room directly
     */
    private void openRoomChat(Intent extraIntent) {
        // Checked when the room is opened, so a network drop after resume still shows an error
        // instead of opening the room.
        if (!CommonUtils.isNetworkAvailable(this)) {
            DialogUtils.showMessage(R.string.error_no_network, this);
        } else {
            Intent intent = new Intent(this, RoomChatActivity.class);
            if (extraIntent != null) {
                // Only extras are copied, so the level and anything else the filter screen
                // returned reach RoomChatActivity; a null intent opens the room without extras.
                intent.putExtras(extraIntent);
            }
            startActivity(intent);
        }
    }

    /**
     * Show update alert
     *
     * @param isMustUpdate if isMustUpdate is true, cancelling the alert closes this screen,
     *                     if isMustUpdate is false, user can click [Later] and continue to use the current version app
     */
    @SuppressLint("NewApi")
    private void showUpdateAlert(final boolean isMustUpdate) {
        Log.d("jdoe", "private void showUpdateAlert(final boolean isMustUpdate) {");
        // Set first, so the alert is shown at most once per activity instance.
        updateAlertShown = true;
        AlertDialog.Builder builder;
        // Pre-Honeycomb builders take no theme argument.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(MainChatActivity.this);
        } else {
            builder = new AlertDialog.Builder(MainChatActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        }
        builder.setTitle(R.string.app_name);
        // Both cases use one dialog; only the message and the negative button label differ.
        builder.setMessage(isMustUpdate?R.string.chat_must_update:R.string.chat_no_need_update);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // In both cases OK opens the store page for this app's own package and closes the
                // dialog without finishing the screen.
                CommonUtils.openPlayStoreById(MainChatActivity.this, MainChatActivity.this.getPackageName());
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(isMustUpdate?android.R.string.cancel: R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (isMustUpdate) {
                    // Declining a mandatory update closes the chat menu.
                    finish();
                }
            }
        });
        // Back cannot dismiss the alert, so the user must choose one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Shows inter stitial ads
     * 1. Show inter stitial
     * 2. Get next inter stitial after 3 seconds
     * */
    private void showInterstitialAd() {
    	// Does nothing if the ad has not loaded yet or the screen is closing.
    	if ( !isFinishing() && interstitialAd!= null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Built without a looper argument on the main thread, so the delayed load runs there.
            Handler handler = new Handler();
            // Three seconds after showing, a fresh ad starts loading for the next resume, unless
            // the activity has finished.
            handler.postDelayed(new Runnable() {
				
				public void run() {
					if (!isFinishing()) {
						loadInterstitialAd();
					}
					
				}
			}, 3000);
        }
    }

    /**
     *  Get important info from server
     *
     *  + Number of online user
     *  + Version update
     *  + Chat server
     *
     */
    @SuppressLint("NewApi")
	private void fetchOnlineStatus() {
        //Handle response from server
        Handler handler = new Handler(new Handler.Callback() {
            // The handler belongs to the calling thread, here the main thread from onResume, so
            // the reply is handled where views can be touched; msg.obj is cast to the JSONObject
            // reply and may be null.
            @Override
            public boolean handleMessage(Message msg) {
                // Ignores replies that arrive after the screen has begun finishing.
                if (!isFinishing()) {
                    JSONObject json = (JSONObject) msg.obj;
                    if (json != null) {
                        Logger.log("MainChatActivity", json.toString());

                        try {
                            // Any code other than 200, or a missing or mistyped field that throws,
                            // falls through to the server error dialog below, which closes the
                            // screen.
                            int jsonCode = json.getInt("code");

                            //Check json code
                            if (jsonCode == 200) {

                                //Get number of online user

                                int numberOfBeginerOnline = json.getJSONObject("data").getInt("level_1");
                                int numberOfIntermodiateOnline = json.getJSONObject("data").getInt("level_2");
                                int numberOfAdvancedOnline = json.getJSONObject("data").getInt("level_3");

                                //Get version status
                                int status = json.getJSONObject("data").getJSONObject("version").getInt("status");
                                // latest is compared below with the version number 3 that this
                                // request posts.
                                int latest = json.getJSONObject("data").getJSONObject("version").getInt("lasted");

                                //Get chat server
                                String serverUrl = json.getJSONObject("data").getString("server");
                                // Saved to ChatPreferences each time a good reply arrives, before
                                // the views are updated.
                                new ChatPreferences(MainChatActivity.this).setServerUrl(serverUrl);

                                //Show results
                                ((TextView)findViewById(R.id.tvOnlineL1)).setText(numberOfBeginerOnline+"");
                                ((TextView)findViewById(R.id.tvOnlineL2)).setText(numberOfIntermodiateOnline+"");
                                ((TextView)findViewById(R.id.tvOnlineL3)).setText(numberOfAdvancedOnline+"");

                                //Hide progress
                                findViewById(R.id.progressBarOnlineL1).setVisibility(View.INVISIBLE);
                                findViewById(R.id.progressBarOnlineL2).setVisibility(View.INVISIBLE);
                                findViewById(R.id.progressBarOnlineL3).setVisibility(View.INVISIBLE);

                                // Checked only while no alert has been shown. Status 0 with latest
                                // 4 shows the optional alert, status 0 with latest 3 shows none,
                                // and status 1 shows the mandatory one whatever latest is. Any
                                // other status shows nothing.
                                if (!updateAlertShown) {
                                    if (status == 0 && latest != 3) {
                                        showUpdateAlert(false);
                                    }

                                    //Must update
                                    if (status == 1) {
                                        showUpdateAlert(true);
                                        return false;
                                    }
                                }
                                // A good reply returns here and never reaches the error dialog.
                                return false;
                            }
                        } catch (Exception e) {
                            // Only logged; control then goes on to the error dialog after this
                            // block.
                            Logger.logError("Error", e.toString());
                        }
                    } else {
                        Logger.log("MainChatActivity", "json = null");
                        // A null reply shows a server error, and the handler passed in finishes
                        // the screen when it gets a message.
                        DialogUtils.showMessageWithHandler(R.string.server_error, MainChatActivity.this, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (!isFinishing()) {
                                    finish();
                                }
                                return false;
                            }
                        }));
                        return false;
                    }

                    // Reached for codes other than 200 and for parse errors, with the same
                    // error-then-close handling as a null reply.
                    DialogUtils.showMessageWithHandler(R.string.server_error, MainChatActivity.this, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (!isFinishing()) {
                                finish();
                            }
                            return false;
                        }
                    }));
                }
                return false;
            }
        });

        //Post version
        ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();
        // The app version is sent as the literal 3, the same value the reply's latest is compared
        // with.
        postValues.add(new BasicNameValuePair("version", Integer.toString(3)));

        //Execute task
        HttpTask httpTask = new HttpTask();
        httpTask.setHandler(handler);
        httpTask.setParams(postValues);
        httpTask.setAction(4);
        httpTask.setUrl("http://chat.service.example/v2/chat/online");
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            httpTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            httpTask.execute();
        }
    }

    /**
     * Shows login dialog if user does not login
     * 
     * @param context
     */
    @SuppressLint("NewApi")
	public void showLoginDialog(final Context context) {
        // A null context shows nothing.
        if (context != null) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(context);
            } else {
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            }
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.you_are_must_login);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Starts sign-in from the given context; onResume reads the login state again
                    // when the user returns.
                    context.startActivity(new Intent(context, SignInActivity.class));

                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d("MainChatActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        // Handles only the three level request codes from openLevelChat, and only on RESULT_OK; a
        // cancel leaves the user on this screen.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // The intent returned by the filter screen supplies the extras for the room
                // screen.
                openRoomChat(intent);            
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
        setContentView(R.layout.activity_main_chat);

        CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);
        // On KitKat and later the header grows by the status bar height and is padded by it, so
        // the translucent bar does not cover the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	int statusBarHeight = CommonUtils.getStatusBarHeight(this);
            FrameLayout headerLayout = (FrameLayout)findViewById(R.id.header);
        	if (headerLayout.getLayoutParams() != null) {
        	    headerLayout.getLayoutParams().height += statusBarHeight;
        	}
            headerLayout.setPadding(0, statusBarHeight, 0, headerLayout.getPaddingBottom());
        }
        
        //Check whether app needs to ask inapp purchase
        askInappPurchase = getIntent().getBooleanExtra("needToAskInappPurchase", true);
        // This package never asks for in-app purchase, whatever the launch intent said.
        if (this.getPackageName().equals("com.elvetra.phatamtienganh")) {
            askInappPurchase = false;
        }

        //Screen header
        ((TextView) findViewById(R.id.tv_title_header)).setText(R.string.chat);
        findViewById(R.id.img_back_header).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Find views
        beginnerButton = findViewById(R.id.beginer);
        intermediateButton = findViewById(R.id.intermediate);
        advancedButton = findViewById(R.id.advanced);
        historyButton = findViewById(R.id.history);

        //Interact views
        beginnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLevelChat(ChatConstants.LEVEL_BEGINNER);
            }
        });
        intermediateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLevelChat(ChatConstants.LEVEL_INTERMEDIATE);
            }
        });
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLevelChat(ChatConstants.LEVEL_ADVANCED);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History opens whether or not the user is logged in.
                Intent intent = new Intent(MainChatActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });

        //Load inter stitial ads
        loadInterstitialAd();
    }

    @Override
    protected void onResume() {
        // Shows the ad first, then reads the login state, then either closes on no network or
        // fetches status again; every resume repeats the fetch.
        super.onResume();

        //Show inter stitial ad if loaded
        showInterstitialAd();

        //Detect user's login status
        isLoggedIn = UserData.isLogin(this);

        //Fetch online status
        if (!CommonUtils.isNetworkAvailable(this)) {
            // With no network at resume, the handler finishes the screen once it receives its
            // message.
            DialogUtils.showMessageWithHandler(R.string.error_no_network,
                    MainChatActivity.this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (!isFinishing()) {
                        finish();
                    }
                    return false;
                }
            }));
        } else {
            fetchOnlineStatus();
        }
    }

}
