/*
 * Runs a sign-in screen that builds a UserData from typed email and password, or from a Facebook
 * or Google profile, and passes it to User.login. Text watchers keep the check icons, the login
 * button's enabled state and the address suggestions in step with the two fields. Every path ends
 * in attemptLogin, which shows a progress dialog and waits for a Handler reply. A userStatus of 1
 * stores the user in PrefsStore and closes the screen; any other reply goes to showLoginError. The
 * fields under "connect result" hold whatever the last path wrote, and the next login call reads
 * them.
 */
package com.elvetra.libs.account;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.GraphResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import org.json.JSONObject;

/**
 * Acts as the click listener for the sign-up link, login button, back arrow and both check icons;
 * the two social buttons use their own inner listeners.
 */
public class SignInActivity extends SocialServiceActivity implements View.OnClickListener {

    private FrameLayout facebookLoginButton;
    private FrameLayout googleLoginButton;
    private ImageView emailCorrectIcon;
    private ImageView passwordCorrectIcon;
    private TextView signUpText;
    private AutoCompleteTextView emailEdit;
    private EditText passwordEdit;
    private TextView loginButton;
    private ArrayAdapter<String> emailSuggestionAdapter = null;
    private ProgressDialog progressDialog = null;

    /**
     * Read from the "type_signin" extra in onCreate, defaulting to 2. A value of 0 changes the
     * header title, and any value other than 2 opens AccountActivity after a successful login.
     */
    private int signInType = 2;
    // connect result
    private String language = "";
    private String userId = "";
    private String password = "";
    private String birthday = "";
    private String email = "";
    private String name = "";
    private String avatar;
    /**
     * A single space, passed as the password for both social logins.
     */
    private final String socialPassword = " ";
    /**
     * Starts at 2 and is replaced by the Google gender or by User.getGenderId on the Facebook
     * path.
     */
    private int genderId = 2;
    private String location = "";
    /**
     * Only the Facebook path sets this, so a Google login sends 0 unless an earlier Facebook run
     * in this screen already set it.
     */
    private int timezone = 0;
    /**
     * Rebuilt by submitLogin or a social handler before each attemptLogin; the reply callback
     * reads userStatus and userType from this same field.
     */
    private UserData userData;

    /**
     * Builds a dialog only when the screen is not finishing and none is showing, so a dialog
     * raised by the permission prompt is reused by the later attemptLogin call. If construction
     * throws, nothing is shown and the old field value stays.
     */
    private void showProgress(String msg) {
        if (!isFinishing()
                && (progressDialog == null || !progressDialog.isShowing())) {
            try {
                progressDialog = new ProgressDialog(this);
            } catch (Exception ex) {
                return;
            }
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    private class FacebookLoginClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The network check runs first, so no progress dialog appears while offline.
            if (!CommonUtils.isNetworkAvailable(SignInActivity.this)) {
                DialogUtils.showMessage(R.string.error_no_network, SignInActivity.this);
            } else {
                showProgress(getString(R.string.server_connecting));
                loginWithFacebook();
            }
        }
    }

    private class GoogleLoginClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!CommonUtils.isNetworkAvailable(SignInActivity.this)) {
                DialogUtils.showMessage(R.string.error_no_network, SignInActivity.this);
            } else {
                // On Android 6.0 and later the Google path goes through the GET_ACCOUNTS check;
                // earlier versions connect directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestAccountPermission();
                } else {
                    connectGooglePlusClient();
                }
            }
        }
    }

    /**
     * Swaps in a new three-item adapter for two input shapes. "ann" has no '@', so it gets "ann@"
     * plus each fixed domain. "ann@" ends in '@' and gets the same list, but only if "ann@" with
     * the first domain passes isValidEmail. For "ann@g" or empty input the previous adapter is
     * kept.
     */
    private void suggestEmailDomains(String prefix) {
        if (prefix.length() != 0) {
            // Read only inside the length check, since charAt(-1) would throw on empty text.
            char lastCharacter = prefix.charAt(prefix.length() - 1);
            boolean isContained = prefix.contains("@");
            if (!isContained) {
                String[] domains = {prefix + "@gmail.com", prefix + "@yahoo.com", prefix + "@hotmail.com"};
                emailSuggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, domains);
                emailEdit.setAdapter(emailSuggestionAdapter);
            } else if (lastCharacter == '@' && CommonUtils.isValidEmail(prefix + "gmail.com")) {
                String[] domains = {prefix + "gmail.com", prefix + "yahoo.com", prefix + "hotmail.com"};
                emailSuggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, domains);
                emailEdit.setAdapter(emailSuggestionAdapter);
            }
        }
    }

    /**
     * Exceptions from dismiss are swallowed, and the field is cleared either way so the next
     * showProgress builds a fresh dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
            progressDialog = null;
        }
    }

    private void setupListeners() {
        // With a threshold of 1, suggestions can drop down after a single typed character.
        emailEdit.setThreshold(1);
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateEmailIndicator();
                updateLoginButton();
                // The suggestion adapter is replaced on every edit, after the icon and button have
                // been refreshed.
                suggestEmailDomains(editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // An Enter key-down is always consumed, but it submits only when updateLoginButton
                // reports both fields valid; other keys pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (updateLoginButton()) {
                        submitLogin();
                    }
                    return true;
                } else
                    return false;
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                validatePasswordField();
                updateLoginButton();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // The email icon is refreshed as soon as the password starts changing, so leaving
                // the email field marks it right or wrong.
                updateEmailIndicator();
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        facebookLoginButton.setOnClickListener(new FacebookLoginClick());
        googleLoginButton.setOnClickListener(new GoogleLoginClick());
    }

    /**
     * Does nothing but show the no-network message when offline. Otherwise it shows progress,
     * wraps userData in a User and starts login with a Handler whose callback decides the outcome.
     */
    private void attemptLogin() {
        if (!CommonUtils.isNetworkAvailable(SignInActivity.this)) {
            DialogUtils.showMessage(R.string.error_no_network, SignInActivity.this);
        } else {
            Handler.Callback call = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // A reply that arrives after the screen started finishing is ignored, so
                    // nothing is stored or shown.
                    if (!SignInActivity.this.isFinishing()) {
                        if (userData.userStatus == 1) {
                            // save to data cache
                            PrefsStore.saveBoolean(SignInActivity.this,
                                    "__PREFS_BOOLEAN_LOG_IN__", true);
                            PrefsStore.saveObject(SignInActivity.this,
                                    "__PREFS_OBJECT_USER__", userData);
                            // With the default type 2 the screen simply closes; other types open
                            // AccountActivity first.
                            if (signInType != 2) {
                                Intent i = new Intent(SignInActivity.this, AccountActivity.class);
                                startActivity(i);
                            }
                            PrefsStore.setLoginInfo(SignInActivity.this, "");
                            SignInActivity.this.finish();
                        } else {
                            // userType 3 shows the wrong username/password message, while any
                            // other failure uses code 0, which only hides the progress dialog.
                            if (userData.userType == 3) {
                                showLoginError(1);
                            } else {
                                showLoginError(0);
                            }
                            dismissProgress();
                        }
                    }
                    return false;
                }
            };
            // The Handler is bound to the looper of the thread calling attemptLogin, so that
            // thread must have one.
            Handler handler = new Handler(call);

            // If a social click already showed the dialog, this call does nothing and the same
            // dialog stays up.
            showProgress(getString(R.string.server_connecting));
            User user = new User(this.userData);
            user.login(handler, getApplicationContext());
        }
    }

    /**
     * Copies the current field text into the shared email and password fields before building a
     * credentials-only UserData.
     */
    private void submitLogin() {
        email = emailEdit.getText().toString();
        password = passwordEdit.getText().toString();
        userData = new UserData(email, password);
        attemptLogin();
    }

    // On Android 6.0 and later asks for GET_ACCOUNTS before connecting to Google
    protected void requestAccountPermission() {
        // A screen that is finishing neither asks nor connects.
        if (!isFinishing()) {
            boolean granted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = (ActivityCompat.checkSelfPermission(SignInActivity.this,
                        android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
            }
            // Below Android 6.0, granted stays false, but the version test sends control straight
            // to connectGooglePlusClient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !granted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.ask_login_permission));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Progress is shown before the system prompt; onRequestPermissionsResult
                        // dismisses it on denial or connects on grant.
                        showProgress(getString(R.string.server_connecting));
                        ActivityCompat.requestPermissions(SignInActivity.this,
                                new String[]{android.Manifest.permission.GET_ACCOUNTS},
                                110);
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the explanation, since no progress dialog has been
                        // shown yet on this path.
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                connectGooglePlusClient();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void handleGooglePlusResult(GoogleApiClient googleApiClient) {
        try {
            // Any exception from the profile reads below, such as a missing image, ends in the
            // catch with code 0, which hides progress without a message.
            com.google.android.gms.plus.model.people.Person currentPerson = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient);
            // When no person is returned, the connection error shows.
            if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
                userId = currentPerson.getId();
                name = currentPerson.getDisplayName();
                avatar = currentPerson.getImage().getUrl().toString();
                email = com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
                birthday = currentPerson.getBirthday();
                location = currentPerson.getCurrentLocation();
                genderId = currentPerson.getGender();
                language = currentPerson.getLanguage();
                // Google logins pass 2 in the position where the Facebook path passes 1, along
                // with the profile avatar URL and the single-space password.
                userData = new UserData(userId, name, email, birthday, genderId, location, timezone, 2, avatar, 0, language, socialPassword);
                attemptLogin();
            } else {
                // Code 3 shows the cannot-connect message when no person is returned.
                showLoginError(3);
            }
        } catch (Exception e) {
            showLoginError(0);
        }
    }

    @Override
    protected void handleFacebookProfile(JSONObject object, GraphResponse response) {
        // Profile fields are read only when response.getError() returns null. Otherwise no UserData is
        // built, no login is attempted and the connection error shows.
        if (response.getError() == null) {
            try {
                // Each field is read in its own try, so one failure keeps the others. optString
                // returns an empty string for a missing key.
                userId = object.optString("id");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                birthday = object.optString("birthday");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                email = object.optString("email");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                name = object.optString("name");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                genderId = User.getGenderId(object.optString("gender"));
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                // getJSONObject throws when "location" is absent, so location keeps its earlier
                // value, initially "".
                JSONObject jsonLoc = object.getJSONObject("location");
                location = jsonLoc.optString("name");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                // optInt returns 0 when the key is missing.
                timezone = object.optInt("timezone");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            try {
                language = object.optString("language");
            } catch (Exception e1) {
                Logger.error("Error", e1.toString());
            }

            // The avatar is derived from the Facebook id through UserData.getFacebookAvatar, not
            // read from the profile.
            userData = new UserData(userId, name, email, birthday, genderId, location,
                    timezone, 1,
                    UserData.getFacebookAvatar(userId), 0, language, socialPassword);
            attemptLogin();
        } else {
            showLoginError(3);
        }
    }

    // Result code 0 only hides the progress dialog without a message
    @Override
    protected void showLoginError(int resultCode) {
        // Progress is always dismissed first, so every failure path clears the dialog even when no
        // message follows.
        dismissProgress();
        if (resultCode != 0) {
            String message;
            // Code 1 is bad credentials, 2 is cancelled, 3 is cannot connect, and any other
            // non-zero code gets the generic failure text.
            switch (resultCode) {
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
                    message = getString(R.string.login_fail);
                    break;
            }
            DialogUtils.showMessage(message, this);
        }
    }

    /**
     * Enables the button only for a password of at least 6 characters and an email that passes
     * isValidEmail. For example, "abc12" (5 characters) disables it and "abc123" enables it. The
     * same result gates both the Enter key and the button click.
     */
    protected boolean updateLoginButton() {
        boolean result = true;
        String password = passwordEdit.getText().toString();
        String email = emailEdit.getText().toString();
        if (password.equals("") || password.length() < 6
                || email.equals("") || !CommonUtils.isValidEmail(email)) {
            loginButton.setEnabled(false);
            result = false;
        } else {
            loginButton.setEnabled(true);
        }
        return result;
    }

    /**
     * Makes the password icon visible and applies the same 6-character rule as updateLoginButton,
     * returning true only when it passes.
     */
    protected boolean validatePasswordField() {
        boolean result = false;
        passwordCorrectIcon.setVisibility(View.VISIBLE);
        String pwd = passwordEdit.getText().toString();
        if (pwd.equals("") || pwd.length() < 6) {
            passwordCorrectIcon.setImageResource(R.drawable.ic_incorrect);
        } else {
            passwordCorrectIcon.setImageResource(R.drawable.ic_correct);
            result = true;
        }
        return result;
    }

    /**
     * Makes the email icon visible and shows the incorrect image for empty or invalid addresses.
     */
    protected void updateEmailIndicator() {
        emailCorrectIcon.setVisibility(View.VISIBLE);
        String email = emailEdit.getText().toString();
        if (email.equals("") || !CommonUtils.isValidEmail(email)) {
            emailCorrectIcon.setImageResource(R.drawable.ic_incorrect);
        } else {
            emailCorrectIcon.setImageResource(R.drawable.ic_correct);
        }
    }

    /**
     * Subclasses can override this to open a different screen from the sign-up link.
     */
    public Class<?> getSignUpClass() {
        return SignUpActivity.class;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_sign_up) {
            Intent intent = new Intent(this, this.getSignUpClass());
            startActivity(intent);
            // This screen closes once sign-up opens.
            this.finish();
        } else if (id == R.id.btn_login) {
            // A tap while a field is invalid also refreshes the button state, then does nothing.
            if (updateLoginButton())
                submitLogin();
        } else if (id == R.id.img_back_header) {
            this.finish();
        } else if (id == R.id.img_correct_email) {
            // Tapping the email icon shows a message only when the current address is invalid.
            if (CommonUtils.isValidEmail(emailEdit.getText().toString())); else {
                DialogUtils.showMessage(R.string.email_incorrect, this);
            }
        } else if (id == R.id.img_correct_password) {
            // Tapping the password icon re-runs validation and shows a message when the password
            // is shorter than 6 characters.
            if (validatePasswordField())
                ;
            else {
                DialogUtils.showMessage(R.string.password_incorrect, this);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent parentIntent = getIntent();
        signInType = parentIntent.getIntExtra("type_signin", 2);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // requestFeature must run before setContentView; after content is set, the platform
            // throws.
            this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }

        setContentView(R.layout.activity_sign_in);

        // Initialises the Facebook SDK before either social button can be pressed.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, SignInActivity.this);

        // On KitKat and later, the header grows by the status bar height and gets matching top
        // padding, and the scroll view is pushed down by the same amount, so content clears the
        // translucent status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = CommonUtils.getStatusBarHeight(SignInActivity.this);

            FrameLayout header = (FrameLayout) findViewById(R.id.header);
            if (header.getLayoutParams() != null) {
                header.getLayoutParams().height += statusBarHeight;
            }
            header.setPadding(0, statusBarHeight, 0, header.getPaddingBottom());

            ViewGroup scrollView = (ViewGroup) findViewById(R.id.scr_login);
            scrollView.setPadding(0, statusBarHeight + scrollView.getPaddingTop(), 0, 0);
        }

        facebookLoginButton = (FrameLayout) findViewById(R.id.btn_facebook_login);
        googleLoginButton = (FrameLayout) findViewById(R.id.btn_google_login);
        emailCorrectIcon = (ImageView) findViewById(R.id.img_correct_email);
        passwordCorrectIcon = (ImageView) findViewById(R.id.img_correct_password);
        signUpText = (TextView) findViewById(R.id.tv_sign_up);
        emailEdit = (AutoCompleteTextView) findViewById(R.id.edt_email);
        passwordEdit = (EditText) findViewById(R.id.edt_password);
        loginButton = (TextView) findViewById(R.id.btn_login);

        signUpText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        emailCorrectIcon.setOnClickListener(this);
        passwordCorrectIcon.setOnClickListener(this);
        findViewById(R.id.img_back_header).setOnClickListener(this);

        if (signInType == 0) {
            ((TextView) findViewById(R.id.tv_title_header)).setText(R.string.menu_learning_result);
        } else {
            ((TextView) findViewById(R.id.tv_title_header)).setText(R.string.sign_in_title);
        }

        // Runs after every view has been looked up, since setupListeners uses the button and edit
        // fields.
        setupListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 110 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 110: {
                // An empty result array, as with an interrupted request, is treated like a denial
                // and only hides the progress dialog.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGooglePlusClient();
                } else {
                    dismissProgress();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Only calls super; no state is refreshed on resume.
        super.onResume();
    }
}
