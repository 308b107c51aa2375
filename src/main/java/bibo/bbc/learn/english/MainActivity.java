/*
 * Runs the main lesson screen. Picking a category in the drawer or toolbar maps its menu id to a
 * comma string of a category value followed by years, and the pager adapter reloads a fixed pool
 * of lesson list fragments from it, one tab per year. Each visited category is pushed as
 * "menuId,title" onto a title stack, so Back steps through earlier categories before leaving the
 * activity. A local "com.fav.REFRESH" broadcast makes the adapter re-mark favorites. The activity
 * also switches night mode, runs a background backup of lesson data to storage, shows ads on
 * resume, asks for storage permission and schedules the next reminder alarm.
 */
package bibo.bbc.learn.english;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.entry.BbcPackageEntry;
import bibo.bbc.learn.english.entry.VocabEntry;
import bibo.bbc.learn.english.receiver.AlarmReceiver;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.elvetra.libs.ads.AdsListActivity;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.LanguageUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.StorageUtils;
import com.elvetra.libs.translate.PopupDictionaryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Used as the log tag when setting the reminder alarm fails in scheduleReminder.
     */
    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     * The category now on screen. selectMenuItem compares against it to ignore reselection,
     * showCategory reads it to choose the years, and onBackPressed restores it from the stack.
     */
    private int selectedMenuId = R.id.menu_cate_6_minute;
    /**
     * Holds "menuId,title" entries, with the current category last. pushStack truncates back to an
     * existing entry instead of adding a duplicate, and popStack removes only the top.
     */
    ArrayList<String> titleStack = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy. A missing "year" extra becomes "",
     * which makes refreshYear re-mark every fragment instead of one year.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive while the activity is finishing, and intents that
            // have no action.
            if (!isFinishing() && intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.fav.REFRESH")) {
                    String year = intent.getStringExtra("year");
                    if (year == null) {
                        year = "";
                    }
                    // The adapter is created in onCreate before the receiver is registered, so
                    // this check only matters if that order changes.
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshYear(year);
                    }
                }
            }
        }
    };
    /**
     * cate_id,firstYear,secondYear...
     */
    String[] categoryYearTable = {
            "0,2017,2016,2015,2014,2013,2012,2011,2010",
            "1,2017,2016,2015",
            "2,2015",
            "3,2015,2014",
            "4,2017,2016,2015,2014",
            "5,2017,2016,2015,2014",
            "6,2016,2015",
            "7,2017,2016,2015",
            "8,2017",
            "9,2017",
            "10,2015",
            "11,2017",
            "12,2017,2016",
            "13,2017,2016"
    };


    /**
     * Returns "category,year,year,..." for a menu id. The first cell goes to every fragment as its
     * category and each later cell becomes one tab. For example, news review gives "12,2017,2016",
     * which is two tabs. Favorites, recent and download each give a single tab. An unknown id
     * falls back to "0,2017". No string may list more than eight years, because the adapter's pool
     * holds only eight fragments.
     */
    private String getYearsForMenu(int menuId) {
        String yearStr;
        switch (menuId) {
            case R.id.menu_cate_6_minute:
                yearStr = "0,2017,2016,2015,2014,2013,2012,2011,2010";
                break;
            case R.id.menu_cate_6_gammar:
                yearStr = "9,2017";
                break;
            case R.id.menu_cate_6_vocabulary:
                yearStr = "11,2017";
                break;
            case R.id.menu_cate_news_review:
                yearStr = "12,2017,2016";
                break;
            case R.id.menu_cate_dramma:
                yearStr = "5,2017,2016,2015,2014";
                break;
            case R.id.menu_cate_en_conversation:
                yearStr = "10,2015";
                break;
            case R.id.menu_cate_new_report:
                yearStr = "6,2016,2015";
                break;
            case R.id.menu_cate_new_express_en:
                yearStr = "2,2015";
                break;
            case R.id.menu_cate_en_we_speak:
                yearStr = "4,2017,2016,2015,2014";
                break;
            case R.id.menu_cate_word_in_news:
                yearStr = "3,2015,2014";
                break;
            case R.id.menu_cate_lingo:
                yearStr = "7,2017,2016,2015";
                break;
            case R.id.menu_cate_pronuciation:
                yearStr = "8,2017";
                break;
            case R.id.menu_cate_en_university:
                yearStr = "13,2017,2016";
                break;
            case R.id.menu_cate_en_at_work:
                yearStr = "1,2017,2016,2015";
                break;
            case R.id.menu_fav:
                yearStr = "0,0";
                break;
            case R.id.menu_recent:
                yearStr = "1,1";
                break;
            case R.id.menu_download:
                yearStr = "2,2";
                break;
            default:
                yearStr = "0,2017";
                break;
        }
        return yearStr;
    }

    LessonPagerAdapter pagerAdapter;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Any listed drawer id goes through selectMenuItem. For every selection the item is checked,
     * the drawer closes and true is returned, so other ids only close the drawer.
     */
    private void setupNavigationView(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        switch (menuItem.getItemId()) {
                            case R.id.menu_cate_6_minute:
                            case R.id.menu_cate_6_gammar:
                            case R.id.menu_cate_6_vocabulary:
                            case R.id.menu_cate_news_review:
                            case R.id.menu_cate_dramma:
                            case R.id.menu_cate_en_conversation:
                            case R.id.menu_cate_new_report:
                            case R.id.menu_cate_new_express_en:
                            case R.id.menu_cate_en_we_speak:
                            case R.id.menu_cate_word_in_news:
                            case R.id.menu_cate_lingo:
                            case R.id.menu_cate_pronuciation:
                            case R.id.menu_cate_en_university:
                            case R.id.menu_cate_en_at_work:
                            case R.id.menu_fav:
                            case R.id.menu_recent:
                            case R.id.menu_download:
                                selectMenuItem(menuItem);
                                break;
                            default:
                                break;
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }


    /**
     * Returns early when the item is null or already selected, so tapping the current category
     * neither reloads the pager nor pushes a duplicate entry.
     */
    private void selectMenuItem(MenuItem menuItem) {
        if (menuItem == null || menuItem.getItemId() == selectedMenuId)
            return;

        // Must be set before showCategory, because showCategory reads selectedMenuId to pick the
        // years and the drawer check state.
        selectedMenuId = menuItem.getItemId();
        showCategory(menuItem.getTitle().toString());
        pushStack(selectedMenuId + "," + menuItem.getTitle());
    }

    /**
     * Appends val unless it is already on the stack. In that case every entry above it is removed
     * and nothing is added. For example, with [A,B,C], pushing B leaves [A,B], and pushing D gives
     * [A,B,C,D].
     */
    private void pushStack(String val) {
        for (int i = 0; i < titleStack.size(); i++) {
            String cell = titleStack.get(i);
            if (val.equals(cell)) {
                // drop everything above the existing entry
                for (i++; i < titleStack.size(); i++) {
                    // Removing shifts the next entry into slot i, so i is stepped back to stay on
                    // the first slot after the match until the list ends there.
                    titleStack.remove(i);
                    i--;
                }
                return;
            }
        }
        titleStack.add(val);
        for (int i = 0; i < titleStack.size(); i++) {
            Logger.info("stack add", titleStack.get(i));
        }
    }

    /**
     * Sets the app-wide default night mode. Only on Honeycomb and later is the activity recreated
     * so the new mode takes effect at once.
     */
    private void applyNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            recreate();
    }

    /**
     * Applies selectedMenuId to the screen: title, drawer check state, tab years and whether tabs
     * and toolbar scrolling are shown. onBackPressed calls it directly, so restoring a category
     * never pushes onto the stack.
     */
    private void showCategory(String title) {
        getSupportActionBar().setTitle(title);
        if (selectedMenuId != R.id.menu_fav &&
                selectedMenuId != R.id.menu_recent &&
                selectedMenuId != R.id.menu_download) {
            // For the favorites, recent and download ids, every top-level drawer item is cleared
            // instead, so no category appears checked.
            navigationView.setCheckedItem(selectedMenuId);
        } else {
            /*
             * if last opened category is fav, recent... unselect the cate
             * */
            int size = navigationView.getMenu().size();
            for (int i = 0; i < size; i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
        }
        // filterYears must run before notifyDataSetChanged, so the pager reads the new title
        // count. The pager then jumps to the first tab without animation.
        String yearStr = getYearsForMenu(selectedMenuId);
        pagerAdapter.filterYears(yearStr);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        // With one tab or none, the tab strip is hidden and the scroll flags are set to 0, which
        // pins the toolbar. With more tabs, the toolbar scrolls away and comes back on any
        // downward scroll.
        if (pagerAdapter.getCount() <= 1) {
            tabLayout.setVisibility(View.GONE);
            AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            p.setScrollFlags(0);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process reach
     * refreshReceiver.
     */
    private void registerRefreshReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fav.REFRESH");
        lbm.registerReceiver(refreshReceiver, filter);
    }

    /**
     * Tapping OK dismisses the dialog and opens this app's system settings, where storage access
     * can be granted by hand.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.warning_disable_storage)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonUtils.openAppSettings(MainActivity.this);
                    }
                });
        builder.show();
    }

    /**
     * Drops the top entry, which is the category being left, and returns the new top without
     * removing it, or "" when the stack is empty. For example, [A,B] becomes [A] and returns A,
     * and [A] becomes [] and returns "".
     */
    private String popStack() {
        if (titleStack.size() > 0) {
            titleStack.remove(titleStack.size() - 1);
        }
        String val;
        if (titleStack.size() > 0) {
            val = titleStack.get(titleStack.size() - 1);
        } else {
            val = "";
        }
        for (int i = 0; i < titleStack.size(); i++) {
            Logger.info("stack pop", titleStack.get(i));
        }
        return val;
    }

    /**
     * Runs on a new thread. For each table row and each year it fetches a JSON lesson list, saves
     * it under "lessons" named by the URL's MD5, and then saves each lesson's lyrics and html page
     * under their links' MD5s. It collects the lessons' audio links and writes them at the end to
     * mp3.txt and mp3_backup.txt. It then posts to backupHandler to report completion on the main
     * thread.
     */
    private void backupLessons() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                StringBuilder backupBuilder = new StringBuilder();
                for (String entry : categoryYearTable) {
                    String[] cells = entry.split(",");
                    // Starts at 1 because cells[0] is the category value, which becomes the first
                    // path segment of the URL while each year becomes the second.
                    for (int i = 1; i < cells.length; i++) {
                        String url = CommonUtils.base64Decode(LessonListFragment.encodedPrefix) + String.format("%s/%s", cells[0], cells[i]);
                        String json = CommonUtils.fetchUrl(url);
                        // A null or empty list response skips that year entirely. The lyric and
                        // html fetches below are written without such a check.
                        if (json != null && !json.equals("")) {
                            File f = StorageUtils.getOrCreateFile(MainActivity.this, getString(R.string.sdcard_folder), "lessons", CommonUtils.md5(url));
                            CommonUtils.writeFile(f, json, MainActivity.this);

                            Gson gson = new Gson();
                            BbcPackageEntry entries = gson.fromJson(json, BbcPackageEntry.class);
                            for (BbcLessonEntry lesson : entries.getData()) {
                                File lyricsFile = StorageUtils.getOrCreateFile(MainActivity.this, getString(R.string.sdcard_folder), "lyrics", CommonUtils.md5(lesson.getLyric_links()));
                                CommonUtils.writeFile(lyricsFile, CommonUtils.fetchUrl(lesson.getLyric_links()), MainActivity.this);
                                // Pauses one second per lesson, between the lyric fetch and the
                                // html fetch.
                                CommonUtils.sleepQuietly(1000);
                                // The html file is named after the html link's MD5, the name
                                // SentenceListFragment looks for.
                                File htmlFile = StorageUtils.getOrCreateFile(MainActivity.this, getString(R.string.sdcard_folder), "htmls", CommonUtils.md5(lesson.getHtml_link()));
                                CommonUtils.writeFile(htmlFile, CommonUtils.fetchUrl(lesson.getHtml_link()), MainActivity.this);
                                // One link per line, each ending in a newline. The backup file
                                // follows the same lesson order.
                                builder.append(lesson.getAudio_link() + "\n");
                                backupBuilder.append(lesson.getAudio_link_backup() + "\n");
                            }
                        }
                    }
                }
                File f = StorageUtils.getOrCreateFile(MainActivity.this, getString(R.string.sdcard_folder), "mp3", "mp3.txt");
                CommonUtils.writeFile(f, builder.toString(), MainActivity.this);
                File backupLinksFile = StorageUtils.getOrCreateFile(MainActivity.this, getString(R.string.sdcard_folder), "mp3", "mp3_backup.txt");
                CommonUtils.writeFile(backupLinksFile, backupBuilder.toString(), MainActivity.this);
                // The message carries no data; any message makes the handler show the completion
                // notice.
                backupHandler.sendEmptyMessage(0);
            }
        });
        t.start();
    }

    /**
     * Created while the activity is being constructed on the main thread, so the Handler binds to
     * the main looper and the dialog is shown on the UI thread.
     */
    Handler backupHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DialogUtils.showMessage("Backup done", MainActivity.this);
            return false;
        }
    });
    /**
     * Null means no ad object exists. showInterstitialAd always clears it and requests a fresh
     * one.
     */
    InterstitialAd interstitialAd = null;

    /**
     * Does nothing for a purchased app or when an ad object already exists. If construction or the
     * load request throws, the field goes back to null so a later call can retry.
     */
    private void loadInterstitialAd() {
        if (AppPrefs.isPurchased(this)) {
            //Nothing to show
        } else if (interstitialAd == null) {
            try {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.ad_full));
                interstitialAd.loadAd(new AdRequest.Builder().build());
            } catch (Exception err) {
                interstitialAd = null;
            }
        }
    }

    /**
     * Only asks on Android M and later, and only when not yet granted. Request code 112 is the one
     * onRequestPermissionsResult checks.
     */
    protected void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean hasPermission = (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        112);
            }
        }
    }

    /**
     * Shows the interstitial only if it has finished loading. A shown ad resets the open count and
     * increments the ads-shown counter. Exceptions are ignored. Whether or not an ad was shown,
     * the object is discarded and a new load starts. The result reports whether an ad was shown.
     */
    public boolean showInterstitialAd() {
        boolean result = false;
        try {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    result = true;

                    AppPrefs.setCountOpenApp(this, 0);
                    AppPrefs.incrementAdsShown(this);
                }
            }
        } catch (Exception e) {

        }
        interstitialAd = null;
        loadInterstitialAd();
        return result;
    }

    /**
     * An open drawer is closed first. Otherwise the previous category is restored from the stack.
     * The activity's normal back handling, which leaves it, runs only when no earlier entry
     * remains.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            String entry = popStack();
            if (!entry.equals("")) {
                // The entry is "menuId,title", so cells[0] is parsed as a base-10 menu id and
                // cells[1] is shown as the title.
                String[] cells = entry.split(",");
                selectedMenuId = Integer.parseInt(cells[0], 10);
                showCategory(cells[1]);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets up the toolbar, drawer and pager before choosing the initial category, so showCategory
     * and the receiver later find their views and adapter ready. It then handles permission,
     * language and ad sync, registers the refresh receiver and schedules the next reminder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs.incrementOpenCount(this);
        // Makes the hardware volume keys adjust the music stream while this screen is active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        setupNavigationView(navigationView);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new LessonPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 10 covers the whole eight-fragment pool, so the pager keeps every visited tab
        // alive instead of destroying and rebuilding it.
        viewPager.setOffscreenPageLimit(10);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The start state is set directly rather than through showCategory. It works because the
        // adapter's constructor already loads category "0" with 2017 down to 2010, which matches
        // what getYearsForMenu gives for the default category.
        getSupportActionBar().setTitle(getString(R.string.cate_6_minute));
        navigationView.setCheckedItem(selectedMenuId);
        // Pushing the default category makes Back from any later category return to it before the
        // activity exits.
        pushStack(selectedMenuId + "," + getString(R.string.cate_6_minute));
        requestStoragePermission();
        LanguageUtils.applyLanguage(this);

        String codeLang = AppPrefs.getCodeLanguage(this);
        // An empty saved language code means no language has been chosen yet. The language dialog
        // is shown and ads sync from storage on its click. Otherwise ads are refreshed in the
        // background straight away.
        if (codeLang.equals("")) {
            PopupDictionaryActivity.showLanguageDialog(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //sync ads
                            CommonUtils.syncAdsFromStorage(MainActivity.this,
                                    CommonUtils.getAdsStorageUrl(MainActivity.this),
                                    getString(R.string.sdcard_folder),
                                    CommonUtils.getAdPopupFileName(MainActivity.this)
                            );
                        }
                    }
                    , false, false);
        } else {
            //sync ads
            CommonUtils.refreshAdsInBackground(MainActivity.this,
                    CommonUtils.getAdsStorageUrl(MainActivity.this),
                    getString(R.string.sdcard_folder),
                    CommonUtils.getAdPopupFileName(MainActivity.this)
            );
        }
        registerRefreshReceiver();
        scheduleReminder(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerRefreshReceiver so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * The header color is read once, up front, and passed to the other-apps and settings screens.
     * Home opens the drawer and returns true at once. Every other case ends with the superclass
     * result. Favorites, recent and download in the toolbar menu share the drawer's selectMenuItem
     * path, including its stack handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        int color = AppPrefs.getColorChosen(this, getResources().getColor(R.color.colorPrimary));
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return value;
            case R.id.menu_night_mode_system:
                applyNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case R.id.menu_night_mode_day:
                applyNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case R.id.menu_night_mode_night:
                applyNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case R.id.menu_night_mode_auto:
                applyNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
                break;
            case R.id.menu_backup_lesson:
                backupLessons();
                break;
            case R.id.menu_fav:
            case R.id.menu_recent:
            case R.id.menu_download:
                selectMenuItem(item);
                break;
            case R.id.menu_vocab:
                // Reads the favorite words from the database each time and passes the whole list,
                // with the menu title, to VocabDetailActivity.
                FavoriteDbHelper dbHelper = new FavoriteDbHelper(this);
                ArrayList<VocabEntry> vocabs = dbHelper.getFavoriteVocab();
                Intent intent = new Intent(this, VocabDetailActivity.class);
                intent.putExtra("vocabs", vocabs);
                intent.putExtra("title", item.getTitle());
                startActivity(intent);
                break;
            case R.id.menu_other_app: {
                Intent otherAppIntent = new Intent(getApplicationContext(), AdsListActivity.class);
                String folder = getString(R.string.sdcard_folder);
                String urlSource = CommonUtils.getAdsStorageUrl(MainActivity.this);
                String nameFile = CommonUtils.getAdPopupFileName(MainActivity.this);
                // The ads screen gets its source URL, storage folder and file name as one array,
                // in that order, under a single extra.
                otherAppIntent.putExtra("PUT_DATA_ADS", new String[]{urlSource, folder, nameFile});
                otherAppIntent.putExtra("PUT_DATA_COLOR_HEADER", color);
                startActivity(otherAppIntent);
                break;
            }
            case R.id.menu_setting: {
                Intent intentSetting = new Intent(this, SettingActivity.class);
                intentSetting.putExtra("PUT_DATA_COLOR_HEADER", color);
                startActivity(intentSetting);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the menu item that matches the current default night mode. A mode outside these four
     * leaves the items as they were.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int curentMode = AppCompatDelegate.getDefaultNightMode();
        switch (curentMode) {
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                menu.findItem(R.id.menu_night_mode_system).setChecked(true);
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                menu.findItem(R.id.menu_night_mode_day).setChecked(true);
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                menu.findItem(R.id.menu_night_mode_night).setChecked(true);
                break;
            case AppCompatDelegate.MODE_NIGHT_AUTO:
                menu.findItem(R.id.menu_night_mode_auto).setChecked(true);
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is examined, because exactly one permission is requested with
            // code 112. Empty or null results do nothing.
            case 112:
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        showPermissionDeniedDialog();
                    }
                }
        }
    }

    /**
     * Runs only when the app is not purchased and the prefs say an ad is due. An even
     * current-millisecond value tries the interstitial first and stops if it was shown. An odd
     * value, or an interstitial that was not ready, falls through to the popup ad, which updates
     * the same counters when it appears.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppPrefs.isPurchased(this) && AppPrefs.shouldShowAd(this)) {
            boolean showInterstitialAd = System.currentTimeMillis() % 2 == 0;
            if (showInterstitialAd) {
                showInterstitialAd = showInterstitialAd();
                if (showInterstitialAd) {
                    return; //Interstitial already shown
                }
            }
            showInterstitialAd = CommonUtils.showPopupAd(this, 1115);
            if (showInterstitialAd) {
                AppPrefs.setCountOpenApp(this, 0);

                AppPrefs.incrementAdsShown(this);
            }
        }
    }

    /**
     * Keeps a fixed pool of fragments created once in the constructor. filterYears points the
     * first n of them at a new category and set of years, and the titles list alone decides how
     * many tabs show. Fragments past the tab count keep their old data but are never reached.
     */
    class LessonPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Always holds exactly eight entries. instantiateItem may replace them but never adds or
         * removes any.
         */
        private final List<LessonListFragment> fragments = new ArrayList<LessonListFragment>();
        private final List<String> titles = new ArrayList<String>();

        public LessonPagerAdapter(FragmentManager fm) {
            super(fm);
            loadYears();
        }

        /**
         * Creates one fragment per year from 2017 down to 2010, all for category "0", so the pool
         * size is eight.
         */
        private void loadYears() {
            for (int i = 2017; i >= 2010; i--) {
                String year = i + "";
                LessonListFragment frg = LessonListFragment.newInstance("0", year);
                fragments.add(frg);
                titles.add(year);
            }
        }

        /**
         * Fragment i-1 reloads with cells[0] and cells[i]. For example, "3,2015,2014" reloads
         * fragment 0 with ("3","2015") and fragment 1 with ("3","2014"), and leaves titles as
         * [2015, 2014], a count of 2. Strings with more than eight years would run past the pool.
         */
        public void filterYears(String yearStr) {
            String[] cells = yearStr.split(",");
            titles.clear();
            for (int i = 1; i < cells.length; i++) {
                LessonListFragment frg = fragments.get(i - 1);
                frg.reload(cells[0], cells[i]);
                titles.add(cells[i]);
            }
        }

        /**
         * A non-empty year marks only the first fragment whose year matches. An empty year
         * reads lesson_tbl once and hands that same list to every fragment.
         */
        public void refreshYear(String theYear) {
            if (theYear != null && !theYear.equals("")) {
                for (LessonListFragment fragment : fragments) {
                    // Compares against each fragment's current year, which filterYears may have
                    // changed, so the first matching tab in pool order is the one updated.
                    if (fragment.getYear().equals(theYear)) {
                        fragment.markFavorites(false);
                        break;
                    }
                }
            } else {
                FavoriteDbHelper dbHelper = new FavoriteDbHelper(MainActivity.this);
                // One database read is shared by all fragments instead of each fragment querying
                // on its own.
                ArrayList<BbcLessonEntry> favorites = dbHelper.getLessons("lesson_tbl");
                for (LessonListFragment fragment : fragments) {
                    fragment.markFavoritesFrom(true, favorites);
                }
            }
        }

        @Override
        public int getCount() {
            // The tab count follows titles, not the pool, so only the years from the latest
            // filterYears call appear.
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * After the activity is recreated, the pager shows the fragments the manager restored; they
         * take the pool's places, so reloads reach the lists on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LessonListFragment frg = (LessonListFragment) super.instantiateItem(container, position);
            fragments.set(position, frg);
            return frg;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are the year strings from filterYears, or from loadYears before any
            // filtering.
            return titles.get(position);
        }
    }

    /**
     * Builds a one-shot broadcast to AlarmReceiver and cancels any earlier alarm for it. It then
     * sets a new alarm only when reminders are enabled, the daily count is above zero and today's
     * window ends at or after its start. In any other case no alarm remains.
     */
    public static void scheduleReminder(Context context) {
        // The alarm is never set less than 5000 ms after the adjusted current time.
        int delay = 5000;//5s
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context.getApplicationContext(), AlarmReceiver.class),
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
            boolean shouldRemind = AppPrefs.isNotifyStateRemind(context);
            if (shouldRemind) {
                long interval;
                int timeInDay = AppPrefs.getTimeInDay(context);
                if (timeInDay > 0) {
                    long currentTime, startTime, endTime;

                    // Start and end use today's date with the saved hour and minute and zero
                    // seconds, so each call measures the window on the current day.
                    Calendar start = Calendar.getInstance();
                    start.setTime(new Date());
                    start.set(Calendar.HOUR_OF_DAY, AppPrefs.getTimeStartHour(context));
                    start.set(Calendar.MINUTE, AppPrefs.getTimeStartMinute(context));
                    start.set(Calendar.SECOND, 0);

                    Calendar end = Calendar.getInstance();
                    end.setTime(new Date());
                    end.set(Calendar.HOUR_OF_DAY, AppPrefs.getTimeEndHour(context));
                    end.set(Calendar.MINUTE, AppPrefs.getTimeEndMinute(context));
                    end.set(Calendar.SECOND, 0);

                    Calendar current = Calendar.getInstance();
                    current.setTime(new Date());
                    // Current time is moved 10 seconds ahead, so a slot due within the next 10
                    // seconds counts as already passed.
                    current.add(Calendar.SECOND, 10);

                    startTime = start.getTimeInMillis();
                    endTime = end.getTimeInMillis();
                    currentTime = current.getTimeInMillis();

                    // Splits the window into 1 + timeInDay equal gaps, giving slots start + i *
                    // interval for i = 0..timeInDay. For example, 08:00 to 20:00 with timeInDay 3
                    // gives 12h / 4 = 3h, so the slots are 08:00, 11:00, 14:00 and 17:00.
                    interval = (endTime - startTime) / (1 + timeInDay);
                    if (endTime >= startTime) {
                        // before the start: remind at today's start time
                        long selectedTime = startTime;
                        // Before the window, today's start is kept. Inside it, the first slot
                        // later than now is taken. For example, with 08:00 to 20:00 and timeInDay
                        // 3, a time of 12:30 picks 14:00. At 18:00 no slot is later, so the value
                        // stays 0. At or after the end, the value also stays 0.
                        if (currentTime >= startTime) {
                            selectedTime = 0;
                            if (currentTime < endTime) {
                                for (int i = 0; i < 1 + timeInDay; i++) {
                                    if (currentTime < (startTime + i * interval)) {
                                        selectedTime = startTime + i * interval;
                                        break;
                                    }
                                }
                            }
                        }
                        // A zero value means today has no slot left. Moving start one day ahead
                        // gives tomorrow at the start time, for example 08:00.
                        if (selectedTime <= 0) {
                            // no slot left today: remind at tomorrow's start time
                            start.add(Calendar.DAY_OF_YEAR, 1);
                            selectedTime = start.getTimeInMillis();
                        }
                        // Pushes a slot that is too close up to the 5-second minimum. For example,
                        // a 2-second gap becomes 5 seconds.
                        if (selectedTime - currentTime < delay) {
                            selectedTime = currentTime + delay;
                        }
                        Logger.info("Remind", "triggerTime = " + (selectedTime - currentTime) + "ms");
                        Logger.info("Remind", "triggerTime = " + (selectedTime - currentTime) / 60000 + "m");
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // On KitKat and later, a single exact wake-up alarm is set.
                                // Earlier versions get a repeating alarm that uses the slot
                                // interval as its period.
                                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, selectedTime, alarmIntent);
                            } else {
                                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, selectedTime, interval, alarmIntent);
                            }
                        } catch (Exception err) {
                            // A failure to set the alarm is only logged, so the app carries on
                            // with no reminder set.
                            Logger.error(logTag, err.toString());
                        }
                    }
                }
            }
        }
    }

}
