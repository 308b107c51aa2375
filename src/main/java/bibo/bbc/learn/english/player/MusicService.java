package bibo.bbc.learn.english.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import bibo.bbc.learn.english.R;
import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.prefs.RepeatPrefs;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.StorageUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Plays the lessons of one playlist. A lesson's audio is cached at
 * <sdcard_folder>/<sdcard_folder_audio>/md5(name); a lesson not cached yet is downloaded from its
 * audio_link, else its audio_link_backup, and recorded in download_tbl. The player screen binds
 * to it and follows it through a Listener. When a lesson ends, RepeatPrefs decides what comes
 * next: 0 the next lesson until the list ends, 1 the same lesson again, 2 the next lesson and
 * then the first again.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String logTag = MusicService.class.getSimpleName();

    /**
     * Position in the playlist of the lesson being played or loaded, -1 when none.
     */
    private static int playingPosition = -1;

    public interface Listener {
        /** A lesson started, paused, resumed or ended. */
        void onStateChanged();

        /** Neither audio link of the lesson could be loaded or played. */
        void onError();
    }

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<BbcLessonEntry> lessons = new ArrayList<>();
    private String playlist = "";
    private MediaPlayer player;
    private boolean prepared = false;
    /**
     * Each play call takes the next number; a download whose number is no longer current is not
     * played.
     */
    private int request = 0;
    private Listener listener;

    public static boolean isPlayingPosition(int position) {
        return position == playingPosition;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        request++;
        releasePlayer();
        playingPosition = -1;
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True while the lesson at position of the named playlist is loading, playing, paused or
     * ended; false after it failed.
     */
    public boolean isPlaying(String playlistKey, int position) {
        return playingPosition == position && playlist.equals(playlistKey);
    }

    public void play(ArrayList<BbcLessonEntry> playlistLessons, int position, String playlistKey) {
        lessons = playlistLessons;
        playlist = playlistKey == null ? "" : playlistKey;
        playingPosition = position;
        releasePlayer();
        final BbcLessonEntry lesson = lessons.get(position);
        final int requestId = ++request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = cacheAudio(lesson);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId == request) {
                            startPlayer(file);
                        }
                    }
                });
            }
        }).start();
        notifyState();
    }

    /**
     * Returns the cached file, downloading it first when missing; null when neither link gives
     * the file.
     */
    File cacheAudio(BbcLessonEntry lesson) {
        String folder = getString(R.string.sdcard_folder);
        String audioFolder = getString(R.string.sdcard_folder_audio);
        String name = CommonUtils.md5(lesson.getName());
        File file = StorageUtils.findExistingFile(this, folder + File.separator + audioFolder, name);
        if (file != null) {
            return file;
        }
        file = StorageUtils.getOrCreateFile(this, folder, audioFolder, name);
        if (file != null && (download(lesson.getAudio_link(), file) || download(lesson.getAudio_link_backup(), file))) {
            new FavoriteDbHelper(this).insertLesson(lesson, "download_tbl");
            return file;
        }
        return null;
    }

    /**
     * Downloads to a ".part" file first, so an interrupted download never looks cached.
     */
    private boolean download(String link, File file) {
        if (link == null || link.equals("")) {
            return false;
        }
        File part = new File(file.getPath() + ".part");
        try {
            FileUtils.copyURLToFile(new URL(link), part, 15000, 15000);
            return part.renameTo(file);
        } catch (Exception e) {
            Logger.error(logTag, e.toString());
            part.delete();
            return false;
        }
    }

    private void startPlayer(File file) {
        if (file == null) {
            fail();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(logTag, e.toString());
            fail();
        }
    }

    private void fail() {
        releasePlayer();
        playingPosition = -1;
        if (listener != null) {
            listener.onError();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                Logger.error(logTag, e.toString());
            }
            player = null;
        }
    }

    private void notifyState() {
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        notifyState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int mode = RepeatPrefs.getRepeatMode(this);
        if (mode == 1) {
            play(lessons, playingPosition, playlist);
        } else if (playingPosition + 1 < lessons.size()) {
            play(lessons, playingPosition + 1, playlist);
        } else if (mode == 2) {
            play(lessons, 0, playlist);
        } else {
            notifyState();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        notifyState();
    }

    /**
     * Resumes a paused lesson, or starts an ended one again from the beginning.
     */
    public void resume() {
        if (player != null && prepared) {
            player.start();
        }
        notifyState();
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            notifyState();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getPosition() {
        return playingPosition;
    }

    public int getCurrentTime() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }
}
