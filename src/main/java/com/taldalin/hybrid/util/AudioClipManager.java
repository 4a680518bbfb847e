/*
 * Process-wide singleton that records one microphone clip at a time. startRecorder builds and
 * starts a MediaRecorder and only then stores it and its path, so a failed start leaves the
 * manager idle. stopRecorder clears the field before stopping, so a new start works even if stop
 * throws. Both methods lock the instance, so a start and a stop never overlap.
 */
package com.taldalin.hybrid.util;

import android.media.MediaRecorder;
import android.util.Log;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.android.peripheral.AudioClipActivity;

import java.io.File;

/**
 * 页面录音（不打开录音界面）。One recording at a time, from the microphone as 3GPP / AMR-NB, into a file
 * under AFApplication.APP_DATA.
 */
public class AudioClipManager {

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static AudioClipManager instance;

    private MediaRecorder mRecorder;
    /**
     * Path of the current or most recent clip; stopRecorder deletes this file on request.
     */
    private String filePath;

    private AudioClipManager() {
    }

    public static synchronized AudioClipManager getInstance() {
        if (instance == null) {
            instance = new AudioClipManager();
        }
        return instance;
    }

    /**
     * 开始录音。Returns false when a recording is already running, when the name leaves APP_DATA, or when the
     * recorder does not start.
     */
    public synchronized boolean startRecorder(HybridActivity activity, String fileName) {
        if (mRecorder != null) {
            return false;
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // An exception from appDataPath is caught below, so the start fails and the fresh
            // recorder is released.
            String path = AudioClipActivity.appDataPath(fileName);
            // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Parent folders are created so that setOutputFile gets a location that exists.
            new File(path).getParentFile().mkdirs();
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            mRecorder = recorder;
            filePath = path;
            return true;
        } catch (Exception e) {
            Log.e("AudioClipManager", "startRecorder: ", e);
            // The recorder that never started is released so it does not keep the microphone.
            recorder.release();
            return false;
        }
    }

    /**
     * 停止录音，deleteFile为true时删除录音文件。Returns false when nothing is being recorded. MediaRecorder.stop
     * throws when no audio was captured; the recorder is released either way.
     */
    public synchronized boolean stopRecorder(boolean deleteFile) {
        if (mRecorder == null) {
            return false;
        }
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        try {
            recorder.stop();
        } finally {
            recorder.release();
            if (deleteFile) {
                // The file is deleted even when stop threw. An exception from stop still reaches
                // the caller after this cleanup.
                new File(filePath).delete();
            }
        }
        return true;
    }
}
