/*
 * Drives one recording and one playback at a time on a single shared instance. startRecording
 * builds a MediaRecorder, arms overtimeStop on the main handler for one minute and reports
 * onStart. pauseRecording banks the elapsed time and disarms the timer. stopRecording, called
 * either by the user or by overtimeStop, totals the time, releases the recorder, keeps the file
 * path as localId and reports onFinished. startPlaying resumes the paused player or replaces it,
 * and its completion listener releases it. Both listeners must be set before recording or playing,
 * because every path calls them directly.
 */
package com.valvoza.shop.webcore.jssdk.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records with the system MediaRecorder into cacheDir and plays a recording (its localId, the
 * file's path) with the system MediaPlayer; one per application, used on the main thread.
 */
public class VoiceManager {
    /**
     * The recordings' folder in the app's cache, with a trailing separator; set on first use.
     */
    public static String cacheDir;
    /**
     * The recording limit in milliseconds: 60 000.
     */
    private static final long MAX_RECORD_MILLIS = 60 * 1000;
    private static VoiceManager instance;

    /**
     * Bound to the main looper, so overtimeStop runs on the same thread as the other calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private String recordingPath;
    /**
     * Time recorded in earlier segments; resumedAt is the uptime at which the current segment
     * began.
     */
    private long recordedMillis;
    private long resumedAt;
    private boolean recordPaused;
    private String localId;
    private MediaPlayer player;
    private String playingPath;
    private RecordListener recordListener;
    private PlayListener playListener;

    /**
     * Fires on the main thread once the limit has passed and finishes the recording as overtime.
     */
    private final Runnable overtimeStop = new Runnable() {
        @Override
        public void run() {
            stopRecording(true);
        }
    };

    public interface RecordListener {
        void onStart(long duration, String path);

        void onRecording(boolean isLimit);

        void onPaused();

        void onFinished(boolean isOvertime, long length, String strLength, String path);

        void onVolume(int volume);

        void onError(int code, String msg);
    }

    public interface PlayListener {
        void onStart(long duration, String path);

        void onPaused();

        void onCompleted(String path);

        void onProgress(long progress, String path);

        void onError(int code, String msg);
    }

    /**
     * Creates the instance lazily under the class lock. cacheDir is computed once from the
     * application context, so contexts passed on later calls are ignored; the result is, for
     * example, "<cache>/voice/".
     */
    public static synchronized VoiceManager getInstance(Context context) {
        if (instance == null) {
            cacheDir = new File(context.getApplicationContext().getCacheDir(), "voice").getAbsolutePath() + File.separator;
            instance = new VoiceManager();
        }
        return instance;
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    public void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    /**
     * True from the start of a recording until it stops, paused or not.
     */
    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Records into a new file named from path and the time; stops by itself after one minute.
     */
    public void startRecording(String path) {
        // The new file is named path + "_" + timestamp + ".m4a", and its parent folders are
        // created first.
        File file = new File(path + "_" + TimeSpan.fileTimestamp() + ".m4a");
        recorder = new MediaRecorder();
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            recordListener.onError(-1, e.toString());
            return;
        }
        recordingPath = file.getAbsolutePath();
        recordedMillis = 0;
        resumedAt = SystemClock.uptimeMillis();
        recordPaused = false;
        // Arms the full minute starting from the moment recording began.
        handler.postDelayed(overtimeStop, MAX_RECORD_MILLIS);
        recordListener.onStart(MAX_RECORD_MILLIS, recordingPath);
    }

    /**
     * Pauses until the recording stops; the minute counts recorded time only.
     */
    public void pauseRecording() {
        if (recorder == null || recordPaused) {
            return;
        }
        recorder.pause();
        recordPaused = true;
        // Example: recording starts at uptime 1 000 and is paused at 21 000, so recordedMillis
        // becomes 20 000.
        recordedMillis += SystemClock.uptimeMillis() - resumedAt;
        // While paused, the recording cannot be ended by the timer.
        handler.removeCallbacks(overtimeStop);
        recordListener.onPaused();
    }

    /**
     * Finishes the recording, which becomes the localId; isOvertime when the minute ran out.
     */
    public void stopRecording(boolean isOvertime) {
        if (recorder == null) {
            return;
        }
        // The timer is removed first, so a manual stop does not get a second stop from
        // overtimeStop later.
        handler.removeCallbacks(overtimeStop);
        // A paused recording already added its segment at pause time, so it is not counted twice.
        if (!recordPaused) {
            recordedMillis += SystemClock.uptimeMillis() - resumedAt;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio came in: the file stays empty
        }
        recorder.release();
        recorder = null;
        localId = recordingPath;
        // Integer division drops the milliseconds: 35 900 ms becomes 35 s.
        long length = recordedMillis / 1000;
        TimeSpan span = TimeSpan.ofSeconds(length);
        // strLength is built from TimeSpan's minuteText and seconds, followed by a fixed suffix.
        recordListener.onFinished(isOvertime, length, span.minuteText + span.seconds + "秒", localId);
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Plays a recording, or resumes it when it is the paused one.
     */
    public void startPlaying(final String localId) {
        // Resumes only when the same path's player exists and is paused; any other case starts a
        // fresh player from the beginning.
        if (player != null && localId.equals(playingPath) && !player.isPlaying()) {
            player.start();
            return;
        }
        // Releases the previous player before replacing it.
        stopPlaying();
        player = new MediaPlayer();
        try {
            player.setDataSource(localId);
            // prepare blocks until the file is ready and throws if it cannot be read.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Releases the failed player and clears playingPath before reporting the error.
            stopPlaying();
            playListener.onError(-1, e.toString());
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing the player on completion means the next start of the same path plays
                // from the beginning.
                stopPlaying();
                playListener.onCompleted(localId);
            }
        });
        player.start();
        // Stored so that a later startPlaying with the same localId can take the resume branch.
        playingPath = localId;
        playListener.onStart(player.getDuration(), localId);
    }

    public void pausePlaying() {
        // Keeps the player and playingPath, so startPlaying with the same localId resumes from the
        // paused position.
        if (isPlaying()) {
            player.pause();
            playListener.onPaused();
        }
    }

    public void stopPlaying() {
        if (player != null) {
            // After release the player is set to null, so isPlaying returns false.
            player.release();
            player = null;
            playingPath = null;
        }
    }

    /**
     * Deletes every recording.
     */
    public void clearAll() {
        stopPlaying();
        // cacheDir is set by getInstance before any instance exists. listFiles returns null when
        // the folder is missing, and only entries directly inside it are deleted.
        File[] files = new File(cacheDir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        localId = null;
    }
}
