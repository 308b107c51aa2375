/*
 * Screen that edits the reminder settings kept in AppPrefs: whether reminders are on, how many
 * times a day they fire, a start and end time, which weekdays, whether a sound plays, and the
 * lookup language. onCreate binds the views and attaches click handlers that open dialogs or
 * toggle check boxes, then calls loadSettings, which reads AppPrefs back into the views and into
 * the four zero-padded time strings. Each dialog writes its choice to AppPrefs as soon as it is
 * picked, and several re-run loadSettings to redraw. Calls to finish are routed through
 * MainActivity.scheduleReminder, so the saved values take effect when the screen closes.
 */
package bibo.bbc.learn.english;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.PopupDictionaryActivity;

public class SettingActivity extends Activity {

    LinearLayout timeInDayLayout, startTimeLayout, endTimeLayout,
            dateRemindLayout, remindCheckLayout, soundCheckLayout;
    TextView timeInDayText, startTimeText, endTimeText,
            mondayButton, tuesdayButton, wednesdayButton, thursdayButton, fridayButton, saturdayButton, sundayButton;

    TextView helpView;
    TextView languageText;

    ImageView backButton;
    CharSequence[] timeInDayChoices;
    CharSequence[] dateRemindChoices;
    CheckBox remindCheck, soundCheck;
    LinearLayout remindLayout;
    /**
     * Two-digit strings shown as HH:mm and reused as the starting values of the time pickers.
     * loadSettings and the picker listener keep them zero-padded, so Integer.parseInt in
     * showTimePicker gets, for example, "07" and returns 7.
     */
    String startHour = "00";
    String startMinute = "00";
    String endHour = "00";
    String endMinute = "00";
    /**
     * Weekday flags from AppPrefs.getDateRemindInWeek, indexed Monday at 0 through Sunday at 6, as
     * updateDayButtons reads them. The date dialog edits this same array in place and then saves
     * it.
     */
    boolean[] selectedDays = null;

    /**
     * Builds the support e-mail subject in the form "app name [device app-version - Android
     * release]", using CommonUtils for the device name and app version.
     */
    private String buildAppInfo() {
        return getString(R.string.app_name) + " [" + CommonUtils.getDeviceName()
                + " " + CommonUtils.getAppVersion(this) + " - " + Build.VERSION.RELEASE + "]";
    }

    /**
     * Sets the shared header's title and shows its back arrow. The arrow leaves through finish, so
     * the reminder is rescheduled like any other exit.
     */
    private void initHeader() {
        backButton = (ImageView) findViewById(R.id.img_back_header);
        TextView tvHeader = (TextView) findViewById(R.id.tv_title_header);
        tvHeader.setText(R.string.action_settings);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Single-choice dialog for the number of reminders per day. It has no confirm button: the
     * first tap saves the value, updates the label and closes the dialog.
     */
    private void showTimeInDayDialog() {
        AlertDialog.Builder timeInDayDialog = new AlertDialog.Builder(this);
        timeInDayDialog.setTitle(R.string.chooseTime);

        timeInDayChoices = getResources().getStringArray(R.array.timeInDayArray);

        // The stored count is 1-based, but list positions are 0-based. A stored 3 therefore
        // preselects position 2, and tapping position 2 saves 3 and shows "3".
        int choice = AppPrefs.getTimeInDay(this) - 1;
        timeInDayDialog.setSingleChoiceItems(timeInDayChoices, choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.youChoose) + timeInDayChoices[which], Toast.LENGTH_SHORT).show();
                // save new value
                AppPrefs.setTimeInDay(SettingActivity.this, which + 1);
                int newIntvalue = which + 1;
                timeInDayText.setText("" + newIntvalue);
                AppPrefs.setTimeInDay(SettingActivity.this, newIntvalue);
                dialog.cancel();
            }
        });

        timeInDayDialog.show();
    }

    /**
     * Paints the seven day labels from the stored flags. Selected days get the main color and the
     * others the semi-transparent gray. Both text colors come from the same resource, so only the
     * background shows the state. The stored array must hold at least seven entries, one per
     * label.
     */
    private void updateDayButtons() {
        selectedDays = AppPrefs.getDateRemindInWeek(this);
        int textColorOff = getResources().getColor(R.color.white);
        int textColorOn = getResources().getColor(R.color.white);

        if (!selectedDays[0]) {
            mondayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            mondayButton.setTextColor(textColorOff);
        } else {
            mondayButton.setBackgroundColor(getResources().getColor(R.color.main));
            mondayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[1]) {
            tuesdayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            tuesdayButton.setTextColor(textColorOff);
        } else {
            tuesdayButton.setBackgroundColor(getResources().getColor(R.color.main));
            tuesdayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[2]) {
            wednesdayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            wednesdayButton.setTextColor(textColorOff);
        } else {
            wednesdayButton.setBackgroundColor(getResources().getColor(R.color.main));
            wednesdayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[3]) {
            thursdayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            thursdayButton.setTextColor(textColorOff);
        } else {
            thursdayButton.setBackgroundColor(getResources().getColor(R.color.main));
            thursdayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[4]) {
            fridayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            fridayButton.setTextColor(textColorOff);
        } else {
            fridayButton.setBackgroundColor(getResources().getColor(R.color.main));
            fridayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[5]) {
            saturdayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            saturdayButton.setTextColor(textColorOff);
        } else {
            saturdayButton.setBackgroundColor(getResources().getColor(R.color.main));
            saturdayButton.setTextColor(textColorOn);
        }
        if (!selectedDays[6]) {
            sundayButton.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
            sundayButton.setTextColor(textColorOff);
        } else {
            sundayButton.setBackgroundColor(getResources().getColor(R.color.main));
            sundayButton.setTextColor(textColorOn);
        }
    }

    /**
     * Multi-choice dialog over the weekday names. The dialog receives the same selectedDays array
     * it edits, so the weekday string array and the stored flags must be the same length (seven,
     * for updateDayButtons).
     */
    protected void showDateRemindDialog() {
        dateRemindChoices = getResources().getStringArray(R.array.dateRemindInWeek);

        AlertDialog.Builder dateRemindDialog = new AlertDialog.Builder(this);
        dateRemindDialog.setTitle(R.string.chooseDateRemind);

        selectedDays = AppPrefs.getDateRemindInWeek(this);

        dateRemindDialog.setMultiChoiceItems(dateRemindChoices, selectedDays,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {

                        // Each tick flips one flag and saves the whole array right away.
                        // loadSettings then repaints the day labels behind the dialog, so they
                        // follow the ticks live.
                        if (isChecked) {
                            selectedDays[which] = true;
                            AppPrefs.setDateRemindInWeek(SettingActivity.this, selectedDays);
                        } else {
                            selectedDays[which] = false;
                            AppPrefs.setDateRemindInWeek(SettingActivity.this, selectedDays);
                        }
                        loadSettings();
                    }
                });

        // The button only closes the dialog and repaints, because every change was already saved
        // on its tick.
        dateRemindDialog.setNegativeButton(getResources().getString(R.string.choose),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadSettings();
                    }
                });

        AlertDialog alert = dateRemindDialog.create();
        alert.show();
    }

    /**
     * Opens a 24-hour picker. A type of 1 edits the start time, and any other value edits the end
     * time. A pick is saved only if start stays strictly before end; otherwise an error dialog
     * appears and nothing changes.
     */
    public void showTimePicker(final int type) {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

            // Each showTimePicker call creates a fresh listener with its own counter, so each
            // dialog handles at most one onTimeSet.
            int fireNumber = 0;

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                if (fireNumber == 0) { // avoid firing twice time
                    fireNumber++;
                    if (type == 1) {
                        // Start must be earlier than the stored end. With an end of 18:30, a start
                        // of 18:29 is kept, while 18:30 and 19:00 are refused.
                        if (hourOfDay < AppPrefs.getTimeEndHour(SettingActivity.this)
                                || (hourOfDay == AppPrefs.getTimeEndHour(SettingActivity.this) && minute < AppPrefs.getTimeEndMinute(SettingActivity.this))) { //type start time

                            startHour = "" + hourOfDay;
                            startMinute = "" + minute;
                            // Pads single digits, so the label reads 08:05 rather than 8:5, and
                            // the next picker parses the string back to the same time.
                            if (hourOfDay < 10) {
                                startHour = "0" + hourOfDay;
                            }
                            if (minute < 10) {
                                startMinute = "0" + minute;
                            }
                            // Preferences hold the plain ints, while the padded strings exist only
                            // for display and for seeding the picker.
                            AppPrefs.setTimeStartHour(SettingActivity.this, hourOfDay);
                            AppPrefs.setTimeStartMinute(SettingActivity.this, minute);
                            startTimeText.setText(startHour + ":" + startMinute);
                        } else {
                            DialogUtils.showDialog(R.string.error_title, R.string.error_choose_time, SettingActivity.this);
                        }
                    } else {
                        // Mirror of the start check: end must be later than the stored start. With
                        // a start of 08:00, an end of 08:00 is refused and 08:01 is kept. An end
                        // earlier than the start, such as 23:00 to 01:00, is refused, so the
                        // window cannot cross midnight.
                        if (hourOfDay > AppPrefs.getTimeStartHour(SettingActivity.this)
                                || (hourOfDay == AppPrefs.getTimeStartHour(SettingActivity.this) && minute > AppPrefs.getTimeStartMinute(SettingActivity.this))) {

                            endHour = "" + hourOfDay;
                            endMinute = "" + minute;
                            if (hourOfDay < 10) {
                                endHour = "0" + hourOfDay;
                            }
                            if (minute < 10) {
                                endMinute = "0" + minute;
                            }

                            //save new value
                            AppPrefs.setTimeEndHour(SettingActivity.this, hourOfDay);
                            AppPrefs.setTimeEndMinute(SettingActivity.this, minute);
                            endTimeText.setText(endHour + ":" + endMinute);
                        } else {
                            DialogUtils.showDialog(R.string.error_title, R.string.error_choose_time, SettingActivity.this);
                        }
                    }
                }
            }
        };

        TimePickerDialog dialog;
        if (type == 1) {
            // The strings were set from ints, possibly with a leading zero, so parseInt accepts
            // them. If loadSettings has not filled them because reminders are off, they keep their
            // "00" defaults and the picker opens at 00:00.
            dialog = new TimePickerDialog(this, listener, Integer.parseInt(startHour), Integer.parseInt(startMinute), true);
            dialog.setTitle(R.string.chooseTimeStart);
        } else {
            dialog = new TimePickerDialog(this, listener, Integer.parseInt(endHour), Integer.parseInt(endMinute), true);
            dialog.setTitle(R.string.chooseTimeEnd);
        }
        dialog.show();
    }

    /**
     * Copies AppPrefs into the views. The count, the times, the sound box and the day labels are
     * refreshed only when reminders are on. When reminders are off, the box is cleared and the
     * reminder block is hidden, and those views are left as they were. Called from onCreate, the
     * date dialog and the remind check listener.
     */
    public void loadSettings() {
        languageText.setText(AppPrefs.getLanguage(SettingActivity.this));
        if (AppPrefs.isNotifyStateRemind(this)) {
            // If the box was unchecked, this fires the check listener. That listener shows
            // remindLayout and re-enters loadSettings once, and the second pass finds the box
            // already checked, so the recursion stops.
            remindCheck.setChecked(true);
            //Load Time in Day
            timeInDayText.setText("" + AppPrefs.getTimeInDay(this));

            //Load Time start
            startHour = "" + AppPrefs.getTimeStartHour(this);
            // Same padding as the picker listener: a stored 7 becomes "07".
            if (AppPrefs.getTimeStartHour(this) < 10) {
                startHour = "0" + AppPrefs.getTimeStartHour(this);
            }
            startMinute = "" + AppPrefs.getTimeStartMinute(this);
            if (AppPrefs.getTimeStartMinute(this) < 10) {
                startMinute = "0" + AppPrefs.getTimeStartMinute(this);
            }
            startTimeText.setText(startHour + ":" + startMinute);

            //Load Time End
            endHour = "" + AppPrefs.getTimeEndHour(this);
            if (AppPrefs.getTimeEndHour(this) < 10) {
                endHour = "0" + AppPrefs.getTimeEndHour(this);
            }
            endMinute = "" + AppPrefs.getTimeEndMinute(this);
            if (AppPrefs.getTimeEndMinute(this) < 10) {
                endMinute = "0" + AppPrefs.getTimeEndMinute(this);
            }
            endTimeText.setText(endHour + ":" + endMinute);

            // Load sound when remind
            if (AppPrefs.isSoundWhenRemind(this)) {
                soundCheck.setChecked(true);
            } else {
                soundCheck.setChecked(false);
            }

            //DateRemind
            updateDayButtons();
        } else {
            // A change from checked to unchecked fires the listener, which saves false again and
            // hides the block, so the state stays consistent.
            remindCheck.setChecked(false);
            remindLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Scheduling runs before super.finish. Every dialog and check box has already written to
     * AppPrefs, so nothing else needs saving here.
     */
    @Override
    public void finish() {
        MainActivity.scheduleReminder(SettingActivity.this);
        super.finish();
    }

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        findViewById(R.id.img_menu_chat).setVisibility(View.GONE);
        Intent intent = this.getIntent();
        // Without the extra, the header is opaque white.
        int colorHeader = intent.getIntExtra("PUT_DATA_COLOR_HEADER", Color.WHITE);

        final TextView txtStatusBar = (TextView) findViewById(R.id.txtStatusBar);
        int statusHeight = CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);

        // From KitKat on, the spacer takes the status-bar height returned by
        // applyTranslucentStatusBar and the header color. Below KitKat, the spacer is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            txtStatusBar.setHeight(statusHeight);
            txtStatusBar.setBackgroundColor(colorHeader);
            txtStatusBar.setVisibility(View.VISIBLE);
        } else {
            txtStatusBar.setVisibility(View.GONE);
        }
        View headerView = findViewById(R.id.header);
        headerView.setBackgroundColor(colorHeader);

        timeInDayLayout = (LinearLayout) findViewById(R.id.timeIndaySetting);
        startTimeLayout = (LinearLayout) findViewById(R.id.timeStartSetting);
        endTimeLayout = (LinearLayout) findViewById(R.id.timeEndSetting);
        dateRemindLayout = (LinearLayout) findViewById(R.id.dateRemindSetting);

        timeInDayText = (TextView) findViewById(R.id.textTimeInDay);
        startTimeText = (TextView) findViewById(R.id.textTimeStart);
        endTimeText = (TextView) findViewById(R.id.texttimeEnd);
        languageText = (TextView) findViewById(R.id.tv_language);

        mondayButton = (TextView) findViewById(R.id.btnMo);
        tuesdayButton = (TextView) findViewById(R.id.btnTu);
        wednesdayButton = (TextView) findViewById(R.id.btnWe);
        thursdayButton = (TextView) findViewById(R.id.btnTh);
        fridayButton = (TextView) findViewById(R.id.btnFr);
        saturdayButton = (TextView) findViewById(R.id.btnSa);
        sundayButton = (TextView) findViewById(R.id.btnSu);

        initHeader();

        //timeInDay settings
        timeInDayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimeInDayDialog();
            }
        });

        //timeStart settings
        startTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 1 selects the start time in showTimePicker.
                showTimePicker(1);
            }
        });

        //timeEnd settings
        endTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 0 selects the end time, as would any value other than 1.
                showTimePicker(0);
            }
        });

        //Check sound when remind
        soundCheck = (CheckBox) findViewById(R.id.checkSoundWhenRemind);
        soundCheckLayout = (LinearLayout) findViewById(R.id.checkSoundwhenRemindLayout);

        // Tapping the row toggles the box and saves the new state. setChecked does not fire the
        // box's own click listener, so the preference is written once per tap.
        soundCheckLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (soundCheck.isChecked() == false) {
                    AppPrefs.setSoundWhenRemind(SettingActivity.this, true);
                    soundCheck.setChecked(true);
                } else {
                    soundCheck.setChecked(false);
                    AppPrefs.setSoundWhenRemind(SettingActivity.this, false);
                }
            }
        });

        // By the time onClick runs, a direct tap has already flipped the box, so isChecked is the
        // new state and is saved as is.
        soundCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (soundCheck.isChecked() == false) {
                    AppPrefs.setSoundWhenRemind(SettingActivity.this, false);
                } else {
                    AppPrefs.setSoundWhenRemind(SettingActivity.this, true);
                }
            }
        });

        //Remind
        remindCheck = (CheckBox) findViewById(R.id.checkRemind);
        remindLayout = (LinearLayout) findViewById(R.id.remindLayout);

        remindCheckLayout = (LinearLayout) findViewById(R.id.checkRemindLayout);
        // The row only flips the box. Saving, and showing or hiding the block, happen in the
        // change listener below, which row taps and direct taps share.
        remindCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remindCheck.setChecked(!remindCheck.isChecked());

            }
        });

        // Fires on every state change, including setChecked calls from loadSettings. Turning
        // reminders on saves, shows the block and reloads it, since loadSettings skips filling
        // those views while reminders are off.
        remindCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isCheck) {
                if (isCheck) {
                    AppPrefs.setNotifyStateRemind(SettingActivity.this, true);
                    remindLayout.setVisibility(View.VISIBLE);
                    loadSettings();
                } else {
                    AppPrefs.setNotifyStateRemind(SettingActivity.this, false);
                    remindLayout.setVisibility(View.GONE);
                }

            }
        });

        // Date remind
        selectedDays = AppPrefs.getDateRemindInWeek(SettingActivity.this);

        dateRemindLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDateRemindDialog();
            }
        });

        // Opens the language dialog from the dictionary library. Its callback shows the newly
        // stored language and stores an ad timeout of 0L.
        findViewById(R.id.ln_choose_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupDictionaryActivity.showLanguageDialog(SettingActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        languageText.setText(AppPrefs.getLanguage(SettingActivity.this));
                        AppPrefs.setAdsTimeOut(SettingActivity.this, 0L);
                    }
                }, true, true);
            }
        });

        helpView = (TextView) findViewById(R.id.textHelp);
        helpView.setVisibility(View.GONE);
        helpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingActivity.this, HelpActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.ln_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the developer's store page through CommonUtils.openUrl.
                CommonUtils.openUrl(SettingActivity.this,
                        "https://play.google.com/store/apps/developer?id=Example Studio");
            }
        });

        findViewById(R.id.fiveStar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's own store listing, found by its package name.
                CommonUtils.openPlayStoreById(SettingActivity.this, getPackageName());
            }
        });

        findViewById(R.id.txt_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String subject = buildAppInfo();
                // Any exception from building or starting the chooser is caught and ignored, so a
                // failed tap leaves the screen as it was.
                try {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@mail.example", null));
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);

                    startActivity(Intent.createChooser(i, "Send Email"));
                } catch (Exception e) {

                }
            }
        });
        PackageInfo pinfo = null;
        try {
            // Flag 0 requests only the basic package info, which is enough for versionName.
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.version)).setText(getResources().getString(R.string.version) + " " + pinfo.versionName);
        // Must run after every view and listener above is set up, because loadSettings writes to
        // those views and its setChecked calls reach the remind listener.
        loadSettings();
    }

}
