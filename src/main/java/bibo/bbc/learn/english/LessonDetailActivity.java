/*
 * Runs the lesson player screen. It reads the lesson list and a position from the launching
 * intent, clamps the position, records the lesson as recent, and builds three pager tabs around
 * it. It starts MusicService and binds to it. Once connected, it registers a listener and starts
 * playback unless the service is already on that lesson of that playlist. A handler then polls the
 * service every 500 ms to refresh the seek bar, times, play label, highlighted sentence and
 * playlist tab. When the service moves to another non-negative position by itself, the screen
 * follows it by changing pos.
 */
package bibo.bbc.learn.english;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.player.MusicService;
import bibo.bbc.learn.english.prefs.RepeatPrefs;

import com.elvetra.libs.common.DialogUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The lesson player. Plays the lesson at "pos" of the "lessons" extra through MusicService and
 * shows its transcript, its words and the whole list as tabs. "playlist" names the list the
 * lessons came from. Every lesson shown is recorded in recent_tbl.
 */
public class LessonDetailActivity extends AppCompatActivity {
    /**
     * Starts empty so the field is never null before onCreate replaces it with the intent's list.
     */
    ArrayList<BbcLessonEntry> lessons = new ArrayList<>();
    /**
     * Stays "" unless the intent supplies "playlist". The same key is handed to play and compared
     * in isPlaying(playlist, pos), and the service stores a null key as "".
     */
    String playlist = "";
    /**
     * Index into lessons of the lesson on screen. It is clamped in onCreate and kept in range by
     * the previous and next checks.
     */
    int pos = 0;
    /**
     * Null until onServiceConnected and again after a disconnect, so every use below checks it
     * first.
     */
    MusicService musicService;
    SentenceListFragment sentenceFragment;
    VocabListFragment vocabFragment;
    LessonListSmallFragment playlistFragment;
    Toolbar toolbar;
    SeekBar seekBar;
    TextView timeText, durationText;
    Button playButton, repeatButton;

    /**
     * Both callbacks refresh the screen at once rather than waiting up to 500 ms for the next
     * tick.
     */
    private final MusicService.Listener playerListener = new MusicService.Listener() {
        @Override
        public void onStateChanged() {
            updateProgress();
        }

        @Override
        public void onError() {
            updateProgress();
            DialogUtils.showMessage(R.string.error_downloading, LessonDetailActivity.this);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because MusicService's onBind returns its LocalBinder.
            musicService = ((MusicService.LocalBinder) binder).getService();
            musicService.setListener(playerListener);
            // Binding again to a service already playing this lesson does not restart it.
            if (!musicService.isPlaying(playlist, pos)) {
                musicService.play(lessons, pos, playlist);
            }
            // Starts the polling loop; each tick reschedules itself until onDestroy removes
            // message 0.
            ticker.sendEmptyMessage(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, updateProgress and the buttons return early until a new connection
            // arrives.
            musicService = null;
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null only if a broadcast arrives before onCreate builds the fragments.
            if (playlistFragment != null) {
                playlistFragment.markFavorites();
            }
        }
    };

    /**
     * Follows playback twice a second: time, seek bar and the highlighted sentence.
     */
    private final Handler ticker = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            updateProgress();
            // Dropping any pending tick before posting the next keeps one loop running. If
            // onServiceConnected fires again, its sendEmptyMessage(0) joins the loop instead of
            // starting a second one that would double the refresh rate.
            ticker.removeMessages(0);
            ticker.sendEmptyMessageDelayed(0, 500);
            return true;
        }
    });

    /**
     * Opens the player on lessons[pos]; from the player itself, plays that lesson in place.
     */
    public static void start(Context context, int pos, ArrayList<BbcLessonEntry> lessons) {
        // From inside the player, the passed lessons list is ignored and pos indexes the screen's
        // own list.
        if (context instanceof LessonDetailActivity) {
            ((LessonDetailActivity) context).playLesson(pos);
            return;
        }
        Intent intent = new Intent(context, LessonDetailActivity.class);
        intent.putExtra("lessons", lessons);
        intent.putExtra("pos", pos);
        context.startActivity(intent);
    }

    /**
     * Does nothing when the activity is another screen or the service is not bound yet.
     */
    public static void seekToTime(Activity activity, int ms) {
        if (activity instanceof LessonDetailActivity && ((LessonDetailActivity) activity).musicService != null) {
            ((LessonDetailActivity) activity).musicService.seekTo(ms);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_lesson_detail);
        // The list travels through the intent as a Serializable extra, hence the unchecked cast.
        ArrayList<BbcLessonEntry> extraLessons = (ArrayList<BbcLessonEntry>) getIntent().getSerializableExtra("lessons");
        // Finishing before any view is set up leaves playButton null, which onDestroy uses to skip
        // the unregister and unbind steps.
        if (extraLessons == null || extraLessons.size() == 0) {
            finish();
            return;
        }
        lessons = extraLessons;
        // Clamps the requested index into the list. For example, with 5 lessons, 7 becomes 4 and
        // -2 becomes 0.
        pos = Math.max(0, Math.min(getIntent().getIntExtra("pos", 0), lessons.size() - 1));
        if (getIntent().getStringExtra("playlist") != null) {
            playlist = getIntent().getStringExtra("playlist");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was just installed; recordLesson relies
        // on it to set the title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The lesson is recorded and its words are built before the fragments are created from it.
        BbcLessonEntry lesson = recordLesson();
        sentenceFragment = SentenceListFragment.newInstance(lesson);
        vocabFragment = VocabListFragment.newInstance(lesson.getVocabEntries(), getString(R.string.no_vocab));
        playlistFragment = LessonListSmallFragment.newInstance(lessons);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter returns the three fragment instances held in fields, so later updates reach
        // the pages that are shown.
        viewPager.setAdapter(new PlayerPagerAdapter(getSupportFragmentManager()));
        // A limit of 2 keeps all three pages alive together, so no tab is rebuilt while the ticker
        // updates it.
        viewPager.setOffscreenPageLimit(2);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        timeText = (TextView) findViewById(R.id.txt_player_time);
        durationText = (TextView) findViewById(R.id.txt_player_duration);
        seekBar = (SeekBar) findViewById(R.id.seek_player);
        // Only releasing the thumb seeks. Progress is in milliseconds because updateProgress sets
        // the maximum to the duration.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekToTime(LessonDetailActivity.this, bar.getProgress());
            }
        });
        playButton = (Button) findViewById(R.id.btn_player_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the service is bound are ignored.
                if (musicService == null) {
                    return;
                }
                // A playing lesson is paused. This screen's lesson, loaded but paused or ended, is
                // resumed, which restarts an ended one. Anything else is played from the start,
                // for example after a failure reset the service's position to -1.
                if (musicService.isPlaying()) {
                    musicService.pause();
                } else if (musicService.isPlaying(playlist, pos)) {
                    musicService.resume();
                } else {
                    musicService.play(lessons, pos, playlist);
                }
            }
        });
        findViewById(R.id.btn_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No wrap-around at either end of the list.
                if (pos > 0) {
                    playLesson(pos - 1);
                }
            }
        });
        findViewById(R.id.btn_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos < lessons.size() - 1) {
                    playLesson(pos + 1);
                }
            }
        });
        repeatButton = (Button) findViewById(R.id.btn_player_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the stored mode 0 → 1 → 2 → 0. The service reads it when a lesson ends.
                RepeatPrefs.setRepeatMode(LessonDetailActivity.this, (RepeatPrefs.getRepeatMode(LessonDetailActivity.this) + 1) % 3);
                showRepeatMode();
            }
        });
        showRepeatMode();

        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.fav.REFRESH"));
        Intent serviceIntent = new Intent(this, MusicService.class);
        // Starting the service before binding lets it outlive the unbind on a configuration
        // change. It is stopped only when the screen is really finishing.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Stops polling first so no tick touches the service or views during teardown.
        ticker.removeMessages(0);
        // Only a screen that found lessons in onCreate registered and bound.
        if (playButton != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
            if (musicService != null) {
                // Detaches the listener so the service does not call back into a destroyed screen.
                musicService.setListener(null);
            }
            unbindService(connection);
            // Leaving the player stops the audio.
            if (isFinishing()) {
                // On rotation isFinishing is false, so playback continues; the new instance
                // rebinds, sees isPlaying(playlist, pos) true, and does not restart.
                stopService(new Intent(this, MusicService.class));
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles the screen with lessons[pos], records it in recent_tbl and builds its words.
     */
    private BbcLessonEntry recordLesson() {
        // pos must already be a valid index.
        BbcLessonEntry lesson = lessons.get(pos);
        getSupportActionBar().setTitle(lesson.getName());
        // Runs on every lesson change, including automatic advances detected in updateProgress.
        FavoriteDbHelper dbHelper = new FavoriteDbHelper(this);
        // Deleted first, so the lesson moves to the top of the recent list.
        dbHelper.deleteFromTable(lesson.getName(), "recent_tbl");
        dbHelper.insertLesson(lesson, "recent_tbl");
        // Must run before callers read getVocabEntries.
        lesson.buildVocabEntries();
        return lesson;
    }

    /**
     * Shows lessons[newPos] in every tab and plays it.
     */
    void playLesson(int newPos) {
        // pos is updated first because play reads it. If the service is not bound yet,
        // onServiceConnected plays the new pos instead.
        showLesson(newPos);
        if (musicService != null) {
            musicService.play(lessons, pos, playlist);
        }
    }

    private void showLesson(int newPos) {
        // No bounds check; callers pass only valid indexes or the service's own position.
        pos = newPos;
        BbcLessonEntry lesson = recordLesson();
        sentenceFragment.setLesson(lesson);
        vocabFragment.setEntries(lesson.getVocabEntries());
        playlistFragment.refreshAdapter();
    }

    private void showRepeatMode() {
        String[] modes = getResources().getStringArray(R.array.player_repeat_modes);
        // The modulo keeps a stored mode inside the label array. For example, with three labels,
        // mode 1 shows modes[1].
        repeatButton.setText(modes[RepeatPrefs.getRepeatMode(this) % modes.length]);
    }

    private void updateProgress() {
        // Once finishing, the views are no longer updated.
        if (musicService == null || isFinishing()) {
            return;
        }
        // The service moved on by itself at the end of a lesson.
        if (musicService.getPosition() >= 0 && musicService.getPosition() != pos) {
            showLesson(musicService.getPosition());
        }
        int time = musicService.getCurrentTime();
        int duration = musicService.getDuration();
        // While the audio is still loading, time and duration are both 0.
        seekBar.setMax(duration);
        seekBar.setProgress(time);
        timeText.setText(formatTime(time));
        durationText.setText(formatTime(duration));
        playButton.setText(musicService.isPlaying() ? R.string.player_pause : R.string.player_play);
        sentenceFragment.scrollToTime(time);
        playlistFragment.refreshAdapter();
    }

    private static String formatTime(int ms) {
        // For example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, so "02:05". Minutes are
        // not capped: 3725000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /**
     * The transcript, the words and the playlist, all kept alive beside each other.
     */
    class PlayerPagerAdapter extends FragmentPagerAdapter {
        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The case order must match getPageTitle.
            switch (position) {
                case 0:
                    return sentenceFragment;
                case 1:
                    return vocabFragment;
                default:
                    return playlistFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_transcript);
                case 1:
                    return getString(R.string.tab_vocab);
                default:
                    return getString(R.string.tab_playlist);
            }
        }
    }
}
