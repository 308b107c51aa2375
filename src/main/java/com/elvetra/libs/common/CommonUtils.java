/*
 * Static helpers for an Android app: text extraction around a cursor position, MD5-based request
 * keys, HTTP and network checks, view fonts and fades, opening store pages, and starting a
 * translate service or a language-specific dictionary app. Popup ads follow one pipeline:
 * downloadAds or syncAdsFromStorage writes an XML file under the app storage folder,
 * parseAdEntries turns it into the shared popupAds list, and showPopupAd picks from that list
 * using per-package show counters kept in AppPrefs. Since popupAds starts empty, showPopupAd
 * returns false until refreshAdsInBackground or syncAdsFromStorage has parsed a file. The
 * dictionary flow runs openDictionary into startQuickTranslate, and checkDictionaryInstalled into
 * startQuickTranslateService and then startTranslateService.
 */
package com.elvetra.libs.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elvetra.libs.R;
import com.elvetra.libs.ads.PopupAdsActivity;
import com.elvetra.libs.entry.AdEntry;
import com.elvetra.libs.data.AppPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("deprecation")
public class CommonUtils {

    private static final String TAG = CommonUtils.class.getName();
    /**
     * Shared ad list, read by showPopupAd. It is replaced as a whole by each parse in
     * refreshAdsInBackground and syncAdsFromStorage, never edited in place, and stays empty until
     * one of them has parsed a file.
     */
    private static ArrayList<AdEntry> popupAds = new ArrayList<AdEntry>();

    /**
     * Both bounds are inclusive: min 3, max 5 gives nextInt(3), so 0..2, plus 3, so 3..5. When max
     * is below min, nextInt gets a bound of zero or less and throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int applyTranslucentStatusBar(int color, Activity activity) {
        int statusBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            // OR-ing the flag keeps every other window flag the activity already set.
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(color);
            // The height is read from the platform's own "status_bar_height" dimen. If that
            // resource is missing, the id is 0 and the height stays 0.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Returns null when an argument is unusable, when offline, or when building the ad throws.
     * Otherwise it returns the AdView already added to the layout. The method is synchronized on
     * the class, so two calls cannot fill the same layout at once.
     */
    public synchronized static AdView loadBannerAd(Activity ac, ViewGroup layout, String adUnitId) {
        AdView mAdView = null;
        if (layout == null || ac == null || ac.isFinishing() || adUnitId == null || adUnitId.equals(""))
            return mAdView;
        // When offline, the ad container's parent is hidden so no empty banner space is left. This
        // branch needs the layout to have a ViewGroup parent.
        if (!isNetworkAvailable(ac)) {
            ((ViewGroup) layout.getParent()).setVisibility(View.GONE);
            return mAdView;
        }
        // Old views are cleared before the new AdView is created. If creation then fails, the
        // layout is left empty and null is returned.
        layout.removeAllViews();
        try {
            mAdView = new AdView(ac);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(adUnitId);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Devices registered here get test ads from AdMob instead of live ads.
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adRequestBuilder.addTestDevice("334B654C29380F74");
            adRequestBuilder.addTestDevice("D53BC13C1C17046CDAE24776B1EB11B8");
            mAdView.loadAd(adRequestBuilder.build());
            // Full width, wrap-content height, so the smart banner can pick its own height.
            mAdView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(mAdView);
        } catch (Exception e) {
            mAdView = null;
        }
        return mAdView;
    }

    /**
     * If the model already starts with the manufacturer name (case-insensitive), only the
     * capitalized model is returned. Example: manufacturer "maker" and model "Maker Phone 2" give
     * "Maker Phone 2", while model "X1" gives "Maker X1". A null manufacturer skips the first
     * branch and gives " " followed by the model.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if ((model != null && manufacturer != null) && model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * The parts are joined in the order timestamp, activityId, userPrefs, language, which is not
     * the parameter order. For timestamp 100, activityId "act", userPrefs "pref" and language
     * "en", the hashed text is "100actprefen". md5 trims it first.
     */
    public static String buildSignature(int timeStamp, String userPrefs, String activityId, String language) {
        return md5(timeStamp + activityId + userPrefs + language);
    }

    /**
     * Only the first character changes and the rest is kept as is, so "hello WORLD" becomes "Hello
     * WORLD". Null or empty input gives "".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Scans right from position to the first char in SeparatorChars.SEPARATORS, or to the last
     * index, then scans left to a separator or index 0, and returns the trimmed text between. A
     * position past the end is clamped to the last char. Example, with a space as separator: in
     * "hello world", position 2 gives "hello" and position 8 gives "world". A position that sits
     * on a separator gives "". The line must be non-null and the position must not be negative.
     */
    public static String extractWordAt(String line, int position) {
        String value = "";
        if (line.length() == 0) {
            return value;
        }
        if (position >= line.length())
            position = line.length() - 1;
        int forward = position;
        for (; forward < line.length(); forward++) {
            char currChar = line.charAt(forward);
            // Stopping at the last index keeps forward inside the string, so the charAt calls
            // below cannot go past it.
            if (isSeparatorChar(currChar) || forward == line.length() - 1) {
                break;
            }
        }
        if (forward >= line.length()) {
            forward = 0;
        }
        int backward = position;
        for (; backward >= 0; backward--) {
            char currChar = line.charAt(backward);
            if (isSeparatorChar(currChar) || backward == 0) {
                break;
            }
        }
        // The left scan stopped on a separator, so the word begins one char to its right. When it
        // stopped at index 0, the first char itself belongs to the word.
        if (backward > 0 && backward < forward) {
            backward++;
        } else if (backward < 0) {
            backward = 0;
        }
        if (forward < backward) {
            value = "";
        } else {
            // substring excludes its end index. When the right scan ran to the last char without
            // finding a separator, the end is moved past it so that char is kept: "world" ends at
            // index 10, and the end becomes 11.
            if ((forward == line.length() - 1) && !isSeparatorChar(line.charAt(forward))) {
                forward = line.length();
            }
            value = line.substring(backward, forward).trim();
        }
        return value;
    }

    /**
     * Timeouts are in milliseconds: connectTimeout limits connecting and readTimeout limits
     * waiting for data. Any failure, including a bad URL, a timeout or an I/O error, is logged and
     * gives "". The caller cannot tell an empty body from a failure.
     */
    public static String httpGet(String url, int connectTimeout, int readTimeout) {
        String response = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(url);
            HttpResponse httpresponse = httpclient.execute(httpget);
            // UTF-8 is used only when the response declares no charset of its own.
            response = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return response;
    }

    /**
     * The line is trimmed before extraction, so the position counts from the first non-blank char.
     * For "  cat", position 2 points at 't' in "cat". singleWord picks between the separator sets
     * of extractWordAt and extractPhraseAt.
     */
    public static String extractWordFrom(String line, int position, boolean singleWord) {
        String word = "";
        if (line == null) {
            return word;
        }
        line = line.trim();
        if (line.length() == 0) {
            return word;
        }
        if (singleWord) {
            word = extractWordAt(line, position);
        } else {
            word = extractPhraseAt(line, position);
        }
        return word;
    }

    /**
     * A fixed suffix is appended after the salt before hashing, so the same text and salt always
     * give the same 32-char hex string.
     */
    public static String signWithSalt(String text, String salt) {
        return md5(text + salt + "SIGNATURE_SALT");
    }

    /**
     * Only the word is URL-encoded. If encoding fails, the raw word is used. from and to are
     * joined as "from_to", for example "en_vi", and the key parameter comes from
     * buildTranslateKey(token).
     */
    public static String buildTranslateUrl(String url, String word,
                                           String from, String to, String token) {
        try {
            word = URLEncoder.encode(word, "UTF-8");
        } catch (Exception ex) {
            Logger.error("Error", ex.toString());
        }
        return url
                + "/v1/translate/get-translate?"
                + buildTranslateKey(token)
                + "&text="
                + word
                + "&language="
                + from
                + "_"
                + to;
    }

    /**
     * Language codes ko, ja and zh, compared ignoring case, get a year-first pattern. Any other
     * language, and a null locale, get day-first. getCurrentDate and getAge both use this, so a
     * date written by one can be parsed by the other under the same default locale.
     */
    public static String getDateFormatPattern(Locale locale) {
        String datePattern;
        if (locale == null) {
            datePattern = "dd-MM-yyyy";
        } else {
            String code = locale.getLanguage();
            if (code.equalsIgnoreCase("ko")) {
                datePattern = "yyyy-MM-dd";
            } else if (code.equalsIgnoreCase("ja")) {
                datePattern = "yyyy-MM-dd";
            } else if (code.equalsIgnoreCase("zh")) {
                datePattern = "yyyy-MM-dd";
            } else {
                datePattern = "dd-MM-yyyy";
            }
        }
        return datePattern;
    }

    /**
     * Reads the cached ads XML from quickTranslateStorageDir + "/ads" and returns one AdEntry per
     * "ad" start tag, at any depth. A missing file gives an empty list. A parse error partway
     * returns the entries collected before it.
     */
    protected static ArrayList<AdEntry> parseAdEntries(Context context, String quickTranslateStorageDir, String fileName) {
        ArrayList<AdEntry> data = new ArrayList<AdEntry>();
        File file = StorageUtils.findExistingFile(context, quickTranslateStorageDir + File.separator + "ads", fileName);
        if (file == null)
            return data;
        InputStream xmlStream = null;
        try {
            xmlStream = new FileInputStream(file);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(xmlStream, "UTF-8");
            int eventType = parser.getEventType();
            String pack = context.getPackageName();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // Each attribute is read in its own try, so a missing or malformed
                        // attribute, such as a non-numeric num_popup, leaves only that field unset
                        // and the entry is still built.
                        if (tagName.equals("ad")) {
                            AdEntry ad = new AdEntry();
                            try {
                                ad.setAppname(parser.getAttributeValue(null, "appname"));
                            } catch (Exception ex) {
                            }
                            try {
                                ad.setIcon(parser.getAttributeValue(null, "icon"));
                            } catch (Exception ex) {
                            }
                            try {
                                ad.setNum_popup(Integer.parseInt(parser.getAttributeValue(null, "num_popup")));
                            } catch (Exception ex) {
                            }
                            try {
                                ad.setPack(parser.getAttributeValue(null, "pack"));
                            } catch (Exception ex) {
                            }

                            try {
                                String desc = parser.getAttributeValue(null, "des");
                                // The XML holds a literal backslash followed by n; this turns it
                                // into a real line break.
                                if (desc != null)
                                    ad.setDes(desc.replace("\\n", "\n"));
                            } catch (Exception ex) {
                            }
                            try {
                                String shortDes = parser.getAttributeValue(null, "short_des");
                                if (shortDes != null)
                                    ad.setShort_des(shortDes.replace("\\n", "\n"));
                            } catch (Exception ex) {
                            }
                            try {
                                ad.setNum_popup(Integer.parseInt(parser.getAttributeValue(null, "num_popup")));
                            } catch (Exception ex) {
                            }
                            // Entries without a package, and entries for this app's own package,
                            // are dropped, so the app never advertises itself.
                            if (ad.getPack() != null && !ad.getPack().equals(pack)) {
                                data.add(ad);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
            xmlStream.close();
        } catch (Exception e) {
            Logger.error("Error", e.toString());
            try {
                if (xmlStream != null) {
                    xmlStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return data;
    }

    /**
     * An interrupt ends the sleep early. It is logged and not rethrown.
     */
    public static void sleepQuietly(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception ex) {
            Logger.error("Error", ex.toString());
        }
    }

    /**
     * Opens the system details screen for this app's own package. If no activity handles the
     * intent, the exception is swallowed and nothing happens.
     */
    public static void openAppSettings(Activity ac) {
        if (ac == null)
            return;
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", ac.getPackageName(), null);
            intent.setData(uri);
            ac.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The service class name is built only for language codes vi, id, in, ar, fa, th, ur and ko.
     * Each maps to pack + ".quicktranslate.QuickTranslateService", and any other code returns
     * without starting anything. Screen size comes from the live display metrics here, while
     * startQuickTranslateService reads values stored in AppPrefs. cleanWord must be non-null
     * because it is trimmed.
     */
    public static void startQuickTranslate(Activity ac, String cleanWord, boolean gotonote, String pack) {
        if (ac == null)
            return;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        //Status bar height
        int statusbarHeight = 0;
        int resourceId = ac.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusbarHeight = ac.getResources().getDimensionPixelSize(resourceId);
        }

        String service = null;
        String code = AppPrefs.getCodeLanguage(ac);
        if (code.equals("vi")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("id") || code.equals("in")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("ar")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("fa")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("th")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("ur")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        } else if (code.equals("ko")) {
            service = pack + ".quicktranslate.QuickTranslateService";
        }

        // This also catches a null pack; in that case the service name would start with "null".
        if (service == null || pack == null)
            return;

        Intent intent = new Intent();
        intent.setClassName(pack, service);
        // The service reads these extra keys, so changing any of them here breaks the receiving
        // side.
        intent.putExtra("word", cleanWord.trim());
        intent.putExtra("SCREEN_WIDTH", width);
        intent.putExtra("SCREEN_HEIGHT", height);
        intent.putExtra("STATUS_BAR_HEIGHT", statusbarHeight);

        intent.putExtra("gotonote", gotonote);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // A service that is missing or not exported throws here. The exception is logged and
            // the call returns normally.
            ac.startService(intent);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
    }

    public static void hideKeyboard(Context ctx, EditText edt) {
        if (ctx == null || edt == null)
            return;
        // Hiding uses the EditText's window token, so the field must be attached to a window for
        // this to work.
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    /**
     * Screen width, height and status bar height come from values saved in AppPrefs, not from the
     * current display. A null service class makes startTranslateService target the
     * QuickTranslateService name under this app's package.
     */
    public static void startQuickTranslateService(Context context, String word, Class<?> service, boolean gotonote) {
        startTranslateService(context.getPackageName(), context, AppPrefs.getScreenWidth(context), AppPrefs.getScreenHeight(context), AppPrefs.getStatusBarHeight(context), word, service, gotonote);
    }

    /**
     * On a new thread: parse the cached file first so popupAds is usable at once, wait 2 s,
     * download a fresh copy, then parse again. If the download fails, the second parse reads the
     * cached file again, so the list stays as it was.
     */
    public static void refreshAdsInBackground(final Context context, final String xmlUrl, final String qtStorageDir, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                popupAds = parseAdEntries(context, qtStorageDir, fileName);
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {

                }

                //1) download
                downloadAds(context, xmlUrl, qtStorageDir, fileName);
                //2) parse
                popupAds = parseAdEntries(context, qtStorageDir, fileName);
            }
        }).start();
    }

    /**
     * fontUrl is a path inside the app's assets. If the typeface cannot be created, the method
     * returns before touching any view. Null views in the varargs are skipped.
     */
    public static void applyFont(Context ac, String fontUrl, View... views) {
        Typeface font = null;
        try {
            font = Typeface.createFromAsset(ac.getAssets(), fontUrl);
            if (font == null)
                return;
        } catch (Exception ex) {
            return;
        }
        for (View v : views) {
            if (v == null)
                continue;
            // The checks are separate ifs, not else-ifs, so a view matching several types gets the
            // same typeface set more than once with the same result.
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            }
            if (v instanceof Button) {
                ((Button) v).setTypeface(font);
            }
            if (v instanceof EditText) {
                ((EditText) v).setTypeface(font);
            }
            if (v instanceof CheckBox) {
                ((CheckBox) v).setTypeface(font);
            }
        }
    }

    /**
     * The view is made visible first so the animation can be seen. fillAfter keeps the end alpha
     * once the animation finishes, so fading 0 to 0.5 leaves the view half transparent. A negative
     * duration makes the call do nothing.
     */
    public static void fadeIn(final View v, float start, float end, long time) {
        if (v == null || time < 0) {
            return;
        }
        v.setVisibility(View.VISIBLE);
        AlphaAnimation animation1 = new AlphaAnimation(start, end);
        animation1.setDuration(time);
        animation1.setFillBefore(false);
        animation1.setFillAfter(true);
        animation1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        v.startAnimation(animation1);
    }

    public static void fadeInDelayed(final View v, float start, float end, long time, long delayed) {
        if (v == null || time < 0) {
            return;
        }
        v.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(start, end);
        animation.setDuration(time);
        // The fade starts after the given delay in milliseconds, but the visibility change above
        // happens right away.
        animation.setStartOffset(delayed);
        animation.setFillBefore(false);
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        v.startAnimation(animation);
    }

    /**
     * Overwrites f with text in the default charset. Null or empty text returns early, so an
     * existing file is left untouched rather than emptied. The Context is only checked for null.
     */
    public static void writeFile(File f, String text, Context ac) {
        if (ac == null || f == null || text == null || text.equals(""))
            return;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(f);
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outputStream);
            outStreamWriter.write(text);
            outStreamWriter.close();
            outputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Passes this app's own package name, so the installed check is made against the running app.
     */
    public static void openTranslator(String word, Context ac) {
        checkDictionaryInstalled(word, ac, ac.getPackageName());
    }

    /**
     * An explicit class wins. Otherwise the component is resolved by name as pack +
     * ".quicktranslate.QuickTranslateService". word must be non-null because it is trimmed.
     */
    private static void startTranslateService(String pack, Context context, int screenWidth, int screenHeight, int statusBarHeight, String word, Class<?> service, boolean gotonote) {
        if (context == null)
            return;
        Intent intent = null;
        if (service != null) {
            intent = new Intent(context, service);
        } else {
            intent = new Intent();
            intent.setClassName(pack, pack + ".quicktranslate.QuickTranslateService");
        }

        intent.putExtra("word", word.trim());
        intent.putExtra("SCREEN_WIDTH", screenWidth);
        intent.putExtra("SCREEN_HEIGHT", screenHeight);
        intent.putExtra("STATUS_BAR_HEIGHT", statusBarHeight);

        intent.putExtra("gotonote", gotonote);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startService(intent);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
    }


    /**
     * If looking up pack fails for any reason, a "not installed" dialog is shown. Its button opens
     * this app's own store page when online, or shows a no-network message when offline. When pack
     * is installed with versionCode 1 or more, the quick-translate service of the calling app
     * starts with the word. A null word becomes "".
     */
    public static void checkDictionaryInstalled(String word, final Context ac, String pack) {
        if (word == null)
            word = "";
        boolean dic_error = false;
        int versionCode = 0;
        try {
            versionCode = ac.getPackageManager().getPackageInfo(pack, 0).versionCode;
        } catch (NameNotFoundException e) {

            dic_error = true;
        } catch (Exception e) {
            dic_error = true;
        }
        if (dic_error == true) {
            DialogUtils.showDialogWithListener(R.string.tudien_not_install,
                    ac, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int pos) {
                            if (!isNetworkAvailable(ac)) {
                                DialogUtils.showMessage(R.string.error_no_network, ac);
                            } else {
                                openOwnPlayStore(ac);
                            }
                        }
                    });
        } else if (versionCode >= 1) {
            startQuickTranslateService(ac, word, null, false);
        }
    }

    /**
     * Writes to app-private internal storage in MODE_PRIVATE, which replaces the whole file. Null
     * or empty text returns early and leaves any existing file as it was.
     */
    public static void writeInternalFile(String filename, String text,
                                         Context ac) {
        if (ac == null || filename == null || text == null || text.equals(""))
            return;
        FileOutputStream outputStream = null;
        try {
            outputStream = ac.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(text);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Linear scan over SeparatorChars.SEPARATORS; the cost grows with the size of that array.
     */
    public static boolean isSeparatorChar(char ch) {
        for (char c : SeparatorChars.SEPARATORS) {
            if (ch == c)
                return true;
        }
        return false;
    }

    /**
     * Picks the first ad in list order whose package is not installed and whose stored show count
     * is below its num_popup. The show count is saved under the package name as the key. Example:
     * num_popup 3 and a stored count of 2 means the ad is shown and the count becomes 3, so later
     * calls skip it. Returns true only when PopupAdsActivity was started for a result with
     * requestCode.
     */
    public static boolean showPopupAd(Activity parent, int requestCode) {
        boolean adShowed = false;

        // Check not show same app, and not exceeded limit.
        if (parent == null || parent.isFinishing()) {
            return false;
        }

        AdEntry item = null;
        if (popupAds != null) {
            for (int i = 0; i < popupAds.size(); i++) {
                AdEntry temp = popupAds.get(i);
                if (isPackageInstalled(parent, temp.getPack()))
                    continue;
                if (AppPrefs.loadInt(parent, temp.getPack()) < temp.getNum_popup()) {
                    item = temp;
                    break;
                }
            }
        }
        if (item != null) {
            //increase popup show number
            int numberPopup = AppPrefs.loadInt(parent, item.getPack());
            // The counter is saved before the activity starts, so the show counts even if the user
            // closes the popup at once.
            AppPrefs.saveInt(parent, item.getPack(), ++numberPopup);
            Intent intent = new Intent(parent, PopupAdsActivity.class);
            intent.putExtra(PopupAdsActivity.AD_ITEM_KEY, item);
            parent.startActivityForResult(intent, requestCode);
            adShowed = true;
        }
        return adShowed;
    }

    /**
     * Counts a network that is still connecting as available. A null context, or no active
     * network, gives false.
     */
    public static boolean isNetworkAvailable(Context ct) {
        boolean result = false;
        if (ct != null) {
            ConnectivityManager cm = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Any lookup failure, including an unknown name or a null name, counts as not installed.
     */
    public static boolean isPackageInstalled(Context ctx, String packagename) {
        boolean installed = false;
        try {
            ctx.getPackageManager().getPackageInfo(packagename, 0);
            installed = true;
        } catch (Exception e) {
        }
        return installed;
    }

    /**
     * The whole sequence has to match the platform email pattern; a valid address with extra text
     * around it fails.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps the language code to a dictionary package. Codes id and in share one package, and any
     * code not listed returns false at once. For a listed code, the result is true even when the
     * dictionary is missing; in that case only the install dialog appears, and its button opens
     * the store page of that dictionary package. A null word becomes "".
     */
    public static boolean openDictionary(String word, final Activity activity) {
        if (word == null)
            word = "";
        String dicPackage = "com.vn.dic.e.v.ui";
        String code = AppPrefs.getCodeLanguage(activity);
        if (code.equals("vi")) {
            dicPackage = "com.vn.dic.e.v.ui";
        } else if (code.equals("id") || code.equals("in")) {
            dicPackage = "com.vn.dic.e.v.id";
        } else if (code.equals("ar")) {
            dicPackage = "com.vn.dic.e.v.ar";
        } else if (code.equals("fa")) {
            dicPackage = "com.vn.dic.e.v.fa2";
        } else if (code.equals("ur")) {
            dicPackage = "com.vn.dic.e.v.ur2";
        } else if (code.equals("th")) {
            dicPackage = "com.vn.dic.e.v.th";
        } else if (code.equals("ko")) {
            dicPackage = "com.vn.dic.e.v.ko";
        } else
            return false;

        boolean dic_error = false;
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(dicPackage, 0).versionCode;
        } catch (NameNotFoundException e) {
            dic_error = true;
        } catch (Exception e) {
            dic_error = true;
        }
        // A final copy is needed because the anonymous click listener can only capture effectively
        // final locals.
        final String installedPackage = dicPackage;
        if (dic_error == true) {
            DialogUtils.showDialogWithListener(R.string.tudien_not_install,
                    activity, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int pos) {
                            if (!isNetworkAvailable(activity)) {
                                DialogUtils.showMessage(R.string.error_no_network, activity);
                            } else {
                                openPlayStoreForPackage(activity, installedPackage);
                            }
                        }
                    });
        }
        // The dictionary package is passed as pack, so startQuickTranslate targets the
        // QuickTranslateService inside that dictionary app. It picks the class name from the
        // language code once more.
        if (versionCode > 0) {
            startQuickTranslate(activity, word, false, dicPackage);
        }

        return true;
    }

    /**
     * Generate a random string which can be used as a token for an http request.
     *
     * @return MD5 hex of a random number
     */
    public static String generateRandomToken() {
        // nextInt(Integer.MAX_VALUE) gives 0..2147483646 in decimal text, and md5 turns that into
        // a 32-char lowercase hex token.
        return md5("" + new SecureRandom().nextInt(Integer.MAX_VALUE));
    }

    /**
     * The result is the literal "key=" followed by the hex MD5 of "Translate" plus the token,
     * ready to be placed as the first query parameter by buildTranslateUrl.
     */
    public static String buildTranslateKey(String token) {
        return "key=" + md5("Translate" + token);
    }

    /**
     * Same two-way scan as extractWordAt but with SeparatorChars.ALT_SEPARATORS. The end index is
     * forward + 1, so the char where the right scan stopped is kept and removed only if trim
     * strips it. Example, with ',' as the separator: "good morning, sir" at position 3 gives "good
     * morning,". The line must be non-null and the position must not be negative.
     */
    public static String extractPhraseAt(String line, int position) {
        String value = "";
        if (line.length() == 0) {
            return value;
        }
        if (position >= line.length())
            position = line.length() - 1;
        int forward = position;
        for (; forward < line.length(); forward++) {
            char currChar = line.charAt(forward);
            if (isAltSeparatorChar(currChar) || forward == line.length() - 1) {
                break;
            }
        }
        if (forward >= line.length()) {
            forward = 0;
        }
        int backward = position;
        for (; backward >= 0; backward--) {
            char currChar = line.charAt(backward);
            if (isAltSeparatorChar(currChar) || backward == 0) {
                break;
            }
        }
        if (backward > 0 && backward < forward) {
            backward++;
        } else if (backward < 0) {
            backward = 0;
        }
        if (forward < backward) {
            value = "";
        } else {
            value = line.substring(backward, ++forward).trim();
        }
        return value;
    }

    /**
     * Reads a file from app-private storage line by line and adds "\n" after each line, so the
     * result always ends with a newline and CRLF line ends become LF. A missing file or a null
     * argument gives "".
     */
    public static String readInternalFile(String filename, Context ac) {
        String ret = "";
        if (ac == null || filename == null)
            return ret;
        InputStream inputStream = null;
        try {
            inputStream = ac.openFileInput(filename);
            ac.getFileStreamPath(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString + "\n");
                }
                ret = stringBuilder.toString();
                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    /**
     * Tint the status bar.
     *
     * @param resource
     * @param activity
     */
    public static void tintStatusBar(int resource, Activity activity) {
        if (activity == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(resource);
    }

    /**
     * Tries the market: scheme first. If no app handles it, it falls back to the web store page
     * for this app's package. If both fail, the error is logged.
     */
    public static void openOwnPlayStore(Context ac) {
        String appPackage = ac.getPackageName();
        try {
            Uri uri = Uri.parse("market://details?id=" + appPackage);
            ac.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                Uri uri = Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + appPackage);
                ac.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ex) {
                Logger.error(TAG, ex.toString());
            }
        }
    }

    public static void showKeyboard(Context ctx, EditText edt) {
        if (ctx == null || edt == null)
            return;
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard with no special behaviour. The field should already have
        // focus for the request to take effect.
        imm.showSoftInput(edt, 0);
    }

    /**
     * NEW_TASK lets this run from a non-activity Context. An unparseable URL, or no handler for
     * it, is logged and ignored.
     */
    public static void openUrl(Context ctx, String url) {
        try {
            Uri uri = Uri.parse(url);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            Logger.error("Error", ex.toString());
        }
    }

    /**
     * Does nothing when offline or when the target file cannot be obtained. The body is streamed
     * in 8 KB chunks into a ".part" file that is renamed over the target only after the full
     * stream has been written. The final delete then removes a partial download after a failure,
     * and after a successful rename there is no ".part" file left to delete.
     */
    protected static void downloadAds(Context context, String xmlUrl, String qtStorageDir, String fileName) {
        InputStream input = null;
        OutputStream output = null;
        if (!isNetworkAvailable(context))
            return;
        File file = StorageUtils.getOrCreateFile(context, qtStorageDir, "ads", fileName);
        if (file == null)
            return;
        // written beside the file and moved over it only when complete
        File part = new File(file.getPath() + ".part");
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(xmlUrl);
            HttpResponse response = client.execute(request);
            input = response.getEntity().getContent();
            output = new FileOutputStream(part);
            byte data[] = new byte[8192];
            int count;
            while ((count = input.read(data, 0, data.length)) > 0) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            part.renameTo(file);
        } catch (Exception e) {
            Logger.error("Error", e.toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ex) {
            }
            part.delete();
        }
    }

    /**
     * Unlike fadeIn, no fill-after is set. Instead the view is set to GONE when the animation
     * ends, so it leaves the layout rather than staying at the end alpha.
     */
    public static void fadeOut(final View v, float start, float end, long time) {
        if (v == null || time < 0) {
            return;
        }
        AlphaAnimation animation1 = new AlphaAnimation(start, end);
        animation1.setDuration(time);
        animation1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(animation1);
    }

    /**
     * Same linear scan as isSeparatorChar, but over SeparatorChars.ALT_SEPARATORS, which
     * extractPhraseAt uses to find phrase bounds.
     */
    public static boolean isAltSeparatorChar(char ch) {
        for (char c : SeparatorChars.ALT_SEPARATORS) {
            if (ch == c)
                return true;
        }
        return false;
    }

    /**
     * Formats today with the default locale's pattern from getDateFormatPattern. getAge expects
     * text in this same format.
     */
    public static String getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormatPattern(Locale.getDefault()), Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        String date = "";
        try {
            date = dateFormat.format(cal.getTime());
        } catch (Exception ex) {

        }
        return date;
    }

    /**
     * Returns this app's versionName. If the lookup throws, the default "1.0" is returned.
     */
    public static String getAppVersion(Context ac) {
        String version = "1.0";
        try {
            version = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Logger.error("Error", ex.toString());
        }
        return version;
    }

    /**
     * Trims the input first, so " abc " and "abc" give the same hash. Null or blank input gives
     * "". Each digest byte is masked to 0..255 and padded to two hex digits, so a byte of 0x0a
     * becomes "0a" and the output is always 32 lowercase hex chars. Bytes come from the default
     * charset.
     */
    public static String md5(String s) {
        if (s == null)
            return "";
        s = s.trim();//remove leading and trailing whitespace
        if (s.equals(""))
            return "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Logger.error("Error", e.toString());
        }
        return "";
    }

    /**
     * Same line-by-line reading as readInternalFile but from the APK assets: every line ends with
     * "\n", and a missing asset gives "".
     */
    public static String readAssetFile(String filename, Context ac) {
        String ret = "";
        if (ac == null || filename == null)
            return ret;
        InputStream inputStream = null;
        try {
            inputStream = ac.getAssets().open(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString + "\n");
                }
                ret = stringBuilder.toString();
                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    /**
     * Same market-then-web fallback as openOwnPlayStore, but for any package id and with no check
     * for empty ids. A failure of both attempts is ignored without logging.
     */
    public static void openPlayStoreById(Context ac, String app_id) {
        try {
            Uri uri = Uri.parse("market://details?id=" + app_id);
            ac.startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                Uri uri = Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + app_id);
                ac.startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The cached file is parsed at once, so ads are available even when no download happens. Only
     * when AppPrefs.isAdsTimeOut is true does it fetch from the Firebase Storage URL into the same
     * file. On success it parses again and records the time through AppPrefs.updateAdsTime. A
     * failed download is only logged, so the time is not updated and the next call tries again.
     */
    public static void syncAdsFromStorage(final Context context, String xmlUrl, final String qtStorageDir, final String fileName) {
        popupAds = parseAdEntries(context, qtStorageDir, fileName);
        boolean needSync = AppPrefs.isAdsTimeOut(context);
        if (!needSync) {
            Logger.debug("ads", "not time out");
            return;
        } else {
            Logger.debug("ads", "time out");
            FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = null;
            try {
                // A URL that is not a valid storage reference throws here, and the method then
                // returns without downloading.
                storageRef = firebaseStorage.getReferenceFromUrl(xmlUrl);
            } catch (Exception ex) {

            }
            if (storageRef == null) {
                return;
            }
            File file = StorageUtils.getOrCreateFile(context, qtStorageDir, "ads", fileName);
            if (file != null) {
                storageRef.getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                popupAds = parseAdEntries(context, qtStorageDir, fileName);
                                Logger.debug("ads", "down success");
                                AppPrefs.updateAdsTime(context);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (e != null) {
                                    Logger.error("ads", e.toString());
                                }
                            }
                        });
            }
        }
    }


    /**
     * Age in years from a birth date, limited to the range 15..99.
     *
     * @param age birth date in the default locale's date pattern
     * @return
     */
    public static int getAge(String age) {
        if (age == null || age.equals(""))
            return 15;
        // The text must use the same default-locale pattern that getCurrentDate writes, or parsing
        // fails and 15 is returned.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormatPattern(Locale.getDefault()), Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(dateFormat.parse(age));
        } catch (Exception e) {
            return 15;
        }
        Calendar current = Calendar.getInstance();
        int diff = current.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        if (diff < 15) {
            diff = 15;
        }
        if (diff > 99) {
            diff = 99;
        }
        return diff;
    }

    public static void launchApp(Context ctx, String packageName) {
        // No launch intent is returned for a package that is not installed or has no launcher
        // activity, and then nothing happens.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
            ctx.startActivity(intent);
    }

    /**
     * Checks the Wi-Fi network type only, so a device online only through mobile data gives false.
     * A null context gives false.
     */
    public static boolean isWifiConnected(Context ctx) {
        if (ctx == null)
            return false;
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same platform "status_bar_height" dimen lookup as in applyTranslucentStatusBar, without any
     * window changes. The result is 0 when the resource is missing.
     */
    public static int getStatusBarHeight(Context ac) {
        int statusbarHeight = 0;
        int resourceId = ac.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusbarHeight = ac.getResources().getDimensionPixelSize(resourceId);
        }
        return statusbarHeight;
    }

    /**
     * Fetch content of url to string
     *
     * @param url
     * @return
     */
    public static String fetchUrl(String url) {
        // Uses 15-second connect and read timeouts. It returns "" on any failure, as httpGet does.
        return httpGet(url, 15000, 15000);
    }

    /**
     * Open playstore for an package name.
     *
     * @param ac
     * @param app_id
     */
    public static void openPlayStoreForPackage(Context ac, String app_id) {
        // Null or empty ids return at once. A failure of the web fallback is logged, unlike
        // openPlayStoreById.
        if (app_id == null || app_id.equals(""))
            return;
        try {
            Uri uri = Uri.parse("market://details?id=" + app_id);
            ac.startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                Uri uri = Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + app_id);
                ac.startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ex) {
                Logger.error(TAG, ex.toString());
            }
        }
    }

    /**
     * Builds the ads file name from the language code: "id" and "in" both map to "in", "zh-TW" and
     * "zh-CN" map to "zh", and any code not listed maps to "en". Example: code "id" gives
     * "ad_popup_in.xml".
     */
    public static String getAdPopupFileName(Context context) {
        String ret = "";
        String lang = AppPrefs.getCodeLanguage(context);
        switch (lang) {
            case "vi":
                ret = String.format("ad_popup_%s.xml", "vi");
                break;
            case "in":
            case "id":
                ret = String.format("ad_popup_%s.xml", "in");
                break;

            case "ar":
                ret = String.format("ad_popup_%s.xml", "ar");
                break;
            case "ur":
                ret = String.format("ad_popup_%s.xml", "ur");
                break;
            case "ko":
                ret = String.format("ad_popup_%s.xml", "ko");
                break;
            case "th":
                ret = String.format("ad_popup_%s.xml", "th");
                break;
            case "fa":
                ret = String.format("ad_popup_%s.xml", "fa");
                break;
            case "hi":
                ret = String.format("ad_popup_%s.xml", "hi");
                break;
            case "ja":
                ret = String.format("ad_popup_%s.xml", "ja");
                break;
            case "zh-TW":
            case "zh-CN":
                ret = String.format("ad_popup_%s.xml", "zh");
                break;
            default:
                ret = String.format("ad_popup_%s.xml", "en");
                break;
        }
        return ret;
    }

    /**
     * Decodes with the DEFAULT flags and reads the bytes as UTF-8. Null, empty or invalid input
     * gives "".
     */
    public static String base64Decode(String source) {
        String value = "";
        if (source == null || source.equals(""))
            return value;
        try {
            byte[] data = Base64.decode(source, Base64.DEFAULT);
            value = new String(data, "UTF-8");
        } catch (Exception ex) {
        }
        return value;
    }

    public static String getAdsStorageUrl(Context context) {
        // The file name depends on the current language code, so changing the language switches
        // which ads file is downloaded.
        return "gs://ads-bucket.example/ads/xml/" + getAdPopupFileName(context);
    }

    /**
     * True only if every char, after lowercasing with the default locale, is an ASCII letter, a
     * space or a hyphen. Example: "Well-known word" gives true and "cafe2" gives false. An empty
     * string gives true because the loop never runs, and null gives false.
     */
    public static boolean isLettersOnly(String word) {
        boolean englishChar = false;
        if (word == null)
            return englishChar;
        for (char c : word.toLowerCase(Locale.getDefault()).toCharArray()) {
            if (!"abcdefghijklmnopqrstuvwxyz -".contains(String.valueOf(c))) {
                return englishChar;
            }
        }
        englishChar = true;
        return englishChar;
    }

}
