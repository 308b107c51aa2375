/*
 * Records microphone audio into a 3GPP file with AMR narrowband encoding, placed under the app
 * folder's chat directory and named by the constructor's file name. startRecording builds and
 * starts a MediaRecorder only when none is active. stopRecording stops and releases it, and
 * returns the output path only when the stop succeeded. The recording flag is set true on a
 * successful start and false on every stop.
 */
package com.elvetra.libs.chat;

import android.content.Context;
import android.media.MediaRecorder;

import com.elvetra.libs.common.AppInfo;
import com.elvetra.libs.common.StorageUtils;

import java.io.File;

public class VoiceRecorder {
    private MediaRecorder recorder = null;
    private String outputPath = "";
    boolean recording = false;
    Context context;
    String fileName;

    public VoiceRecorder(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public void startRecording() {

        // A non-null recorder means one is already running, so a second start is ignored.
        if (recorder == null) {
            recorder = new MediaRecorder();
            // MediaRecorder needs the source, format and encoder set in this order and before the
            // output file, then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            File file = StorageUtils.getOrCreateFile(context, AppInfo.getAppFolder(context), "chat", fileName);
            if (file != null) {
                outputPath = file.getAbsolutePath();
                recorder.setOutputFile(outputPath);
                try {
                    recorder.prepare();
                    recorder.start();
                    setRecording(true);
                } catch (Exception e) {
                    // On failure the recorder is released and cleared, so a later startRecording
                    // can try again from scratch.
                    recorder.release();
                    recorder = null;
                }
            } else {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void setRecording(boolean isRecording) {
        recording = isRecording;
    }

    public String stopRecording() {
        String path = null;
        if (recorder != null) {
            try {
                // If stop throws, path stays null so the caller gets no file; the recorder is
                // still released below.
                recorder.stop();
                path = outputPath;
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
        }
        setRecording(false);
        return path;
    }
}
