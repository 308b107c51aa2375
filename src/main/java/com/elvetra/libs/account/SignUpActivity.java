/*
 * Runs the account-creation screen: live checks of email, password and repeated password, email
 * domain suggestions, and either an email sign-up or a Facebook or Google login that ends in
 * AccountActivity. The same validation rules drive the check icons and the create button. The
 * create button builds UserData from the fields and calls User.sigup, while the social paths fill
 * the profile fields through SocialServiceActivity hooks and call loginUser. Each success saves
 * the logged-in flag and user object in PrefsStore, runs a data backup, then opens AccountActivity
 * and finishes; the userData and user fields carry state from each request to its Handler
 * callbacks.
 */
package com.elvetra.libs.account;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.elvetra.libs.R;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import org.json.JSONObject;

/**
 * Overrides SocialServiceActivity's three hooks, handleGooglePlusResult, handleFacebookProfile and
 * showLoginError, to turn social profiles into logins.
 */
public class SignUpActivity extends SocialServiceActivity {

    /**
     * Null until showProgress creates one and again after dismissProgress; showProgress opens a
     * new dialog only when this is null or not showing, so repeated calls do not stack dialogs.
     */
    private ProgressDialog progressDialog = null;

    private ArrayAdapter<String> emailAdapter = null;

    /**
     * Read by the login and sign-up callbacks after the request; they decide success from its
     * userStatus and userType, not from the Message they receive.
     */
    private UserData userData;
    /**
     * Recreated for each login or sign-up and reused by the backupGetData call that follows a
     * success.
     */
    private User user;

    private String id = "";
    private String birthday = "";
    private String email = "";
    private String fullName = "";
    /**
     * Starting value 2 stays in place when the Facebook gender lookup throws; the Google path
     * always overwrites it.
     */
    private int genderId = 2;
    private final String defaultValue;
    private String location;
    private String language;
    /**
     * The Google path never sets this, so Google logins carry 0 or a value left by an earlier
     * Facebook attempt on this screen.
     */
    private int timezone;
    /**
     * Set only on the Google path; the Facebook path gets its avatar from
     * UserData.getFacebookAvatar instead.
     */
    private String avatarUrl;


    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private EditText rePasswordField;
    private EditText nameField;
    private ImageView emailCheckIcon;
    private ImageView passwordCheckIcon;
    private ImageView rePasswordCheckIcon;
    private TextView createButton;
    private FrameLayout facebookLoginButton;
    private FrameLayout googleLoginButton;


    /**
     * Replaced on every loginUser call, so only the latest login's callback is held here.
     */
    private Handler handler;

    /**
     * Empty strings and a 0 timezone are the values UserData receives for profile fields that a
     * social login leaves unset.
     */
    public SignUpActivity(){
        defaultValue = "";
        location = "";
        language = "";
        timezone = 0;
    }

    private void updateEmailSuggestions(String email){
        // Empty text returns before charAt, which would throw for index -1.
        if(email.length() == 0){
            return;
        }
        char lastChar = email.charAt(email.length()-1);

        if(!email.contains("@")){
            String[] emailSuggestions = new String[]{
                    email + "@gmail.com",
                    email + "@yahoo.com",
                    email + "@hotmail.com"
            };
            emailAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,emailSuggestions);
            emailField.setAdapter(emailAdapter);
        }else {
            if (lastChar != '@') return;
            String tmpEmail = email + "gmail.com";
            // The gmail candidate checks the local part: if even it fails
            // CommonUtils.isValidEmail, no suggestions are set.
            if (!CommonUtils.isValidEmail(tmpEmail)) return;
            String[] emailSuggestions = new String[]{
                    email + "gmail.com",
                    email + "yahoo.com",
                    email + "hotmail.com"
            };
            emailAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,emailSuggestions);
            emailField.setAdapter(emailAdapter);
        }
    }

    /**
     * A failure constructing the ProgressDialog makes it return with no dialog shown, leaving
     * progressDialog unchanged.
     */
    private void showProgress(String message){
        if(progressDialog == null || !progressDialog.isShowing()) {
            try {
                progressDialog = new ProgressDialog(this);
            }catch (Exception e){
                return;
            }
            progressDialog.setMessage(message);
            progressDialog.show();
            // The dialog cannot be canceled by the user, so it closes only through dismissProgress
            // or when the screen finishes.
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Success step of the email sign-up: it stores the logged-in flag and user object under fixed
     * PrefsStore keys, sets login info to an empty string and requests a backup through the user
     * made by the sign-up click. Whatever the backup returns, its callback opens AccountActivity
     * and finishes; arg1 == 0 only adds a toast first.
     */
    private void backupDataAndOpenAccount(){
        PrefsStore.saveBoolean(SignUpActivity.this, "__PREFS_BOOLEAN_LOG_IN__", true);
        PrefsStore.saveObject(SignUpActivity.this, "__PREFS_OBJECT_USER__", userData);
        PrefsStore.setLoginInfo(SignUpActivity.this, "");
        user.backupGetData(SignUpActivity.this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The reply can arrive after the user has left, and a finishing screen must not
                // start AccountActivity.
                if(SignUpActivity.this.isFinishing()){
                    return false;
                }
                if (msg.arg1 == 0) {
                    Toast.makeText(SignUpActivity.this, SignUpActivity.this.getString(R.string.signup_backup_fail), Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent(SignUpActivity.this, AccountActivity.class);
                startActivity(intent);
                finish();
                return false;
            }

        }));
    }

    private void showSignUpError(){
        DialogUtils.showMessage(R.string.signup_fail,SignUpActivity.this);
    }

    /**
     * Sends userData, already filled by a social profile hook, to User.login. On userStatus 1 the
     * callback saves the logged-in flag and user object, runs backupGetData and moves to
     * AccountActivity when the backup answers. Otherwise userType 3 maps to showLoginError(1) and
     * any other value to showLoginError(0), which only closes the progress dialog.
     */
    private void loginUser(){
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // A late reply to a finished screen gets no dialogs and no navigation.
                if(isFinishing()){
                    return false;
                }
                // The Message contents are ignored; only the status written into userData decides
                // the branch.
                if (userData.userStatus == 1) { // neu dang nhap thanh cong hay backup du lieu ve
                    // luu tru du lieu
                    PrefsStore.saveBoolean(SignUpActivity.this, "__PREFS_BOOLEAN_LOG_IN__", true);
                    PrefsStore.saveObject(SignUpActivity.this, "__PREFS_OBJECT_USER__", userData);
                    // Unlike backupDataAndOpenAccount, this path leaves login info untouched and
                    // reports a failed backup with a dialog rather than a toast.
                    user.backupGetData(SignUpActivity.this, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (isFinishing()) {
                                return false;
                            }
                            if (msg.arg1 == 0) {
                                DialogUtils.showMessageUnlessFinishing(SignUpActivity.this, getString(R.string.backup_fail));
                            }

                            Intent intent = new Intent(SignUpActivity.this, AccountActivity.class);
                            startActivity(intent);
                            finish();

                            return false;
                        }
                    }));
                } else {
                    // neu login that bai
                    if (userData.userType == 3) {
                        showLoginError(1);
                    } else {
                        showLoginError(0);
                    }
                }
                // Runs on both branches right after the backup is requested, so the dialog closes
                // before the backup answers; after a failure showLoginError has already dismissed
                // it and this call finds null.
                dismissProgress();
                return false;
            }
        });

        // The Facebook and Google buttons opened a dialog already, so this call normally finds one
        // showing and adds none.
        showProgress(getString(R.string.server_connecting));

        user = new User(userData);
        user.login(handler,getApplicationContext());
    }


    /**
     * Wires live validation. Each email edit refreshes the email icon and the create button and
     * then rebuilds the suggestions from the final text. Each password edit refreshes its own icon
     * and the create button.
     */
    private void setupListeners(){
        // tu dong de nghi dia chi email
        emailField.setThreshold(1);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                updateEmailIcon();
                updateCreateButton();
                updateEmailSuggestions(s.toString());
            }
        });



        // Enter key-down is consumed here and only rechecks the create button; other keys and
        // key-up return false and go on to the field.
        rePasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    if(updateCreateButton()){
                    }
                    return true;
                }
                return false;
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Reads only the email field, so a password edit leaves what it shows unchanged.
                updateEmailIcon();
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordIcon();
                updateCreateButton();
            }
        });

        rePasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateEmailIcon();
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                updateRePasswordIcon();
                updateCreateButton();
            }
        });

        // Progress opens before the Facebook flow; its cancel and error callbacks call
        // showLoginError(0), which closes it again.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!CommonUtils.isNetworkAvailable(SignUpActivity.this)) {
                    DialogUtils.showMessage(R.string.error_no_network, SignUpActivity.this);
                } else {
                    showProgress(getString(R.string.server_connecting));
                    loginWithFacebook();
                }
            }
        });

        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!CommonUtils.isNetworkAvailable(SignUpActivity.this)) {
                    DialogUtils.showMessage(R.string.error_no_network, SignUpActivity.this);
                } else {
                    showProgress(getString(R.string.server_connecting));
                    // On API level M and later the GET_ACCOUNTS runtime permission is checked
                    // first; older levels connect straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkAccountPermission();
                    } else {
                        connectGooglePlusClient();
                    }
                }
            }
        });
    }


    /**
     * An exception from dismiss is swallowed and the field is still reset to null, so the next
     * showProgress builds a fresh dialog.
     */
    private void dismissProgress(){
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            }catch (Exception e){
            }
            progressDialog = null;
        }
    }

    // Create new user
    public  User createUser(UserData userData){
        return new User(userData);
    }

    /**
     * When GET_ACCOUNTS is missing, an explanatory dialog appears. OK requests the permission with
     * code 110, which onRequestPermissionsResult handles; Cancel closes the progress dialog, so no
     * login starts. When the permission is already granted, or on older API levels, Google
     * connects at once.
     */
    protected void checkAccountPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean havePermission = (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);

            if (!havePermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.ask_login_permission);
                // Only the two buttons can close the dialog, so the progress dialog the Google
                // button opened always leads to a permission request or a dismissal.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // This request code has to match the case in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(SignUpActivity.this,
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                110);
                    }
                });

                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissProgress();
                    }
                });
                builder.show();
            } else {
                connectGooglePlusClient();
            }
        } else {
            connectGooglePlusClient();
        }
    }

    /**
     * Builds UserData from the signed-in Google person and starts the login. No person shows the
     * connection error. Any exception while reading the profile becomes showLoginError(0), which
     * only closes the progress dialog.
     */
    @Override
    protected void handleGooglePlusResult(GoogleApiClient googleApiClient) {
        try {
            if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);

                id = currentPerson.getId();

                fullName = currentPerson.getDisplayName();

                // A null anywhere in getImage().getUrl() throws into the catch below, so a missing
                // avatar ends the login with showLoginError(0).
                avatarUrl = currentPerson.getImage().getUrl().toString();

                // The email comes from the connected account's name, not from the Person.
                email = Plus.AccountApi.getAccountName(googleApiClient);

                birthday = currentPerson.getBirthday();

                location = currentPerson.getCurrentLocation();

                // The Person gender value is stored as it is, without the User.getGenderId mapping
                // used on the Facebook path.
                genderId = currentPerson.getGender();
                language = currentPerson.getLanguage();

                // The Google path passes 2 in the slot where the Facebook path passes 1; timezone
                // is whatever the field already holds.
                userData = new UserData(id, fullName, email, birthday, genderId, location, timezone, 2, avatarUrl, 0, language, "");

                loginUser();
            } else {
                showLoginError(3);
            }
        } catch (Exception e) {
            showLoginError(0);
        }
    }

    /**
     * Continues only when response.getError() returns null; otherwise the connection error
     * shows and no login starts.
     */
    @Override
    protected void handleFacebookProfile(JSONObject profile, GraphResponse response) {
        if (response.getError() == null) {
            // get thong tin nguoi dung

            try {
                // Each field sits in its own try, so one failure leaves only that field at its
                // previous value; optString and optInt return defaults instead of throwing for
                // absent keys.
                id = profile.optString("id");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                birthday = profile.optString("birthday");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                email = profile.optString("email");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                fullName = profile.optString("name");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                // A mapping failure keeps the earlier genderId, which is 2 on a fresh screen.
                genderId = User.getGenderId(profile.optString("gender"));
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                // getJSONObject throws when "location" is absent, leaving location at "" on a
                // fresh screen or at a value from an earlier Google attempt.
                location = profile.getJSONObject("location").optString("name");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                // An absent "timezone" yields 0 from optInt.
                timezone = profile.optInt("timezone");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }

            try {
                language = profile.optString("language");
            } catch (Exception es) {
                Logger.error("Error", es.toString());
            }
            // tao user object
            userData = new UserData(id, fullName, email, birthday, genderId, location, timezone, 1, UserData.getFacebookAvatar(id), 0, language, "");

            // The UserData built above takes its avatar from the Facebook id and has 1 in the slot
            // where the Google path passes 2; loginUser runs with the progress dialog still open.
            loginUser();
        } else {
            showLoginError(3);
        }
    }

    /**
     * Always closes the progress dialog first. Codes 1, 2 and 3 each show a message dialog with
     * their own string; any other code, including the 0 used by most failure paths, returns with
     * no message.
     */
    @Override
    protected void showLoginError(int error) {
        dismissProgress();
        String message;
        switch (error) {
            case 1:
                message = getString(R.string.login_fail_username_password);
                break;
            case 2:
                message = getString(R.string.login_fail_cancel);
                break;
            case 3:
                message = getString(R.string.login_fail_can_not_connected);
                break;
            default:
                return;
        }

        DialogUtils.showMessage(message, SignUpActivity.this);
    }


    /**
     * Enables the button only when the password has at least 6 characters, the email passes
     * CommonUtils.isValidEmail and the repeat equals the password. For example "abcde" fails on
     * length and "abcdef" with a repeat of "abcdeg" fails on mismatch. Returns the same verdict so
     * callers can act on it.
     */
    protected boolean updateCreateButton(){
        String password = passwordField.getText().toString();
        String rePassword = rePasswordField.getText().toString();
        String email = emailField.getText().toString();

        boolean checked = true;

        if(password.equals("") || (password.length() < 6)){
            checked = false;
        }

        if(email.equals("") || !CommonUtils.isValidEmail(email)){
            checked = false;
        }

        if(rePassword.equals("")
                ||!password.equals(rePassword)){
            checked = false;
        }

        if(checked){
            createButton.setEnabled(true);
        }else {
            createButton.setEnabled(false);
        }

        return checked;
    }

    /**
     * Marks the icon correct at 6 or more characters and returns that result for the icon's click
     * handler.
     */
    protected boolean updatePasswordIcon(){
        passwordCheckIcon.setVisibility(View.VISIBLE);
        String password = passwordField.getText().toString();
        if(password.equals("") || (password.length() < 6)){
            passwordCheckIcon.setImageResource(R.drawable.ic_incorrect);
            return false;
        }else {
            passwordCheckIcon.setImageResource(R.drawable.ic_correct);
            return true;
        }
    }

    /**
     * Correct only when the first password is itself valid and the repeat matches, so a matching
     * pair of 5 characters still shows incorrect.
     */
    protected boolean updateRePasswordIcon(){
        rePasswordCheckIcon.setVisibility(View.VISIBLE);
        String password = passwordField.getText().toString();
        String rePassword = rePasswordField.getText().toString();
        if(password.equals("") || (password.length() < 6)
                || rePassword.equals("")
                ||!password.equals(rePassword)){
            rePasswordCheckIcon.setImageResource(R.drawable.ic_incorrect);
            return false;
        }else {
            rePasswordCheckIcon.setImageResource(R.drawable.ic_correct);
            return true;
        }
    }

    /**
     * Uses the same email rule as updateCreateButton, so the icon and the button always agree
     * about the email.
     */
    protected void updateEmailIcon(){
        emailCheckIcon.setVisibility(View.VISIBLE);
        String email = emailField.getText().toString();
        if(email.equals("") || !CommonUtils.isValidEmail(email)){
            emailCheckIcon.setImageResource(R.drawable.ic_incorrect);
        }else {
            emailCheckIcon.setImageResource(R.drawable.ic_correct);
        }
    }

    /**
     * Forwards to SocialServiceActivity, which routes Facebook results and Google resolution
     * results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to SignInActivity with a downward slide and finishes this screen instead of
     * returning to whatever came before.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Sets the upward slide for entering this screen, the counterpart of the downward slide
        // used when back leaves it.
        overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
        super.onCreate(savedInstanceState);
        CommonUtils.tintStatusBar(R.color.sign_up_status_bar,this);
        setContentView(R.layout.activity_sign_up);
        // Initialized before setupListeners wires the Facebook button whose flow calls
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        emailCheckIcon = (ImageView) findViewById(R.id.img_correct_email);
        passwordCheckIcon = (ImageView) findViewById(R.id.img_correct_password);
        rePasswordCheckIcon = (ImageView) findViewById(R.id.img_correct_repassword);
        emailField = (AutoCompleteTextView) findViewById(R.id.edt_email);
        passwordField = (EditText) findViewById(R.id.edt_password);
        rePasswordField = (EditText) findViewById(R.id.edt_repassword);
        nameField = (EditText) findViewById(R.id.edt_name);
        createButton = (TextView) findViewById(R.id.btn_create);
        facebookLoginButton = (FrameLayout) findViewById(R.id.btn_facebook_login);
        googleLoginButton = (FrameLayout) findViewById(R.id.btn_google_login);


        // Needs every view found above; run earlier, the listeners would be set on null fields.
        setupListeners();

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Rechecks the fields at click time, which also refreshes the button's enabled
                // state.
                if (updateCreateButton()) {
                    if (!CommonUtils.isNetworkAvailable(SignUpActivity.this)) {
                        DialogUtils.showMessage(R.string.error_no_network, SignUpActivity.this);
                    } else {
                        // A fresh UserData carries only email, password, name and the app language
                        // code; no progress dialog is shown for this request.
                        userData = new UserData();
                        userData.email = emailField.getText().toString();
                        userData.password = passwordField.getText().toString();
                        userData.fullname = nameField.getText().toString();
                        userData.language = AppPrefs.getCodeLanguage(SignUpActivity.this);

                        user = createUser(userData);

                        // Success is read from userData.userStatus, and backupDataAndOpenAccount
                        // relies on the user created just above.
                        user.sigup(new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (isFinishing()) {
                                    return false;
                                }
                                if (userData.userStatus == 1) {
                                    backupDataAndOpenAccount();
                                } else {
                                    showSignUpError();
                                }

                                return false;
                            }
                        }));
                    }

                }
            }
        });

        emailCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isValidEmail(emailField.getText().toString())){
                    DialogUtils.showMessage(R.string.email_incorrect,SignUpActivity.this);
                }
            }
        });

        passwordCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updatePasswordIcon refreshes the icon as well, and its result decides whether
                // the explanation appears.
                if(!updatePasswordIcon()){
                    DialogUtils.showMessage(R.string.password_incorrect,SignUpActivity.this);
                }
            }
        });

        rePasswordCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!updateRePasswordIcon()){
                    DialogUtils.showMessage(R.string.re_password_incorrect,SignUpActivity.this);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 110 comes from checkAccountPermission; a grant connects Google, while a denial or
        // an empty result closes the progress dialog so the screen is not left blocked.
        switch (requestCode) {
            case 110:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGooglePlusClient();
                }else dismissProgress();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
    }
}
