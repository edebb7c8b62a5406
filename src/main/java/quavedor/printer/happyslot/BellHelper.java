/*
 * Loads and plays the app's sound effects through one shared SoundPool. Settings are read from
 * default shared preferences, and then a batch of samples is loaded. For each key, an asset path
 * stored in preferences is used if there is one, or else a bundled raw resource. Load completions
 * are counted asynchronously to decide whether the batch succeeded or whether the error listener
 * is told. The expected order is loadSoundEffectSettings, then loadSoundEffects, then play and
 * stop. releaseBells or needReload forces a fresh load.
 */
package quavedor.printer.happyslot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class BellHelper {
    private static final String TAG = BellHelper.class.getSimpleName();
    /**
     * Lazily created singleton. It is not synchronized, so it is meant to be reached from one
     * thread.
     */
    private static BellHelper impl = null;
    private Context mContext;
    private SharedPreferences preferences;
    private SoundPool soundPool = null;
    /**
     * Defaults to false, so until loadSoundEffectSettings runs, loadSoundEffects only reports
     * success and play returns 0.
     */
    private boolean isSoundEffectOn = false;
    private boolean isStopSoundEffectOn = false;
    private HashMap<String, Integer> soundIdMap = null;
    /**
     * Serves both as the pool's stream limit and as the number of load completions that ends a
     * batch. It matches the seven KEY_ constants below.
     */
    private static final int MAX_STREAM = 7;
    private onLoadErrorListener listener = null;
    private int loadCount = 0;
    private int loadFailedCount = 0;
    private boolean isPending = false;
    private boolean loadSuccess = false;

    public static final String KEY_WHEELING = "wheeling";
    public static final String KEY_START = "start";
    public static final String KEY_STOP = "stop";
    public static final String KEY_BINGO = "bingo";
    public static final String KEY_BINGO_IMAGE = "bingo_image";
    public static final String KEY_PRIZELESS = "prizeless";
    public static final String KEY_PRIZELESS_IMAGE = "prizeless_image";

    /**
     * Runs once per sample load. Once the count reaches MAX_STREAM, the batch is finished. If any
     * sample reported a non-zero status, the listener is told and loadSuccess stays false, so the
     * next loadSoundEffects call loads again. Otherwise the batch is marked a success. For
     * example, seven completions with one failure leave loadSuccess false and isPending false.
     */
    final SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            loadCount++;
            if (status != 0) {
                Log.e(TAG, "load sound failed " + sampleId);
                loadFailedCount++;
            }
            if (loadCount >= MAX_STREAM) {
                isPending = false;
                if (loadFailedCount > 0) {
                    if (listener != null) {
                        listener.onLoadError();
                    }
                } else {
                    loadSuccess = true;
                    Log.i(TAG, "load sound success!");
                }
            }
        }
    };

    private BellHelper(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setOnLoadErrorListener(onLoadErrorListener listener) {
        this.listener = listener;
    }

    public static BellHelper getInstance(Context context) {
        if (impl == null) {
            // Holds the application context, not the caller's, so the long-lived singleton does
            // not keep an activity alive.
            impl = new BellHelper(context.getApplicationContext());
        }
        return impl;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    /**
     * Clears both flags without touching the pool, so the next loadSoundEffects call releases it
     * and loads a new batch.
     */
    public void needReload() {
        loadSuccess = false;
        isPending = false;
    }

    public void loadSoundEffectSettings() {
        isSoundEffectOn = preferences.getBoolean("sound_effects", true);
        // The wheel-stop sound has its own switch and is off unless the user turned it on.
        isStopSoundEffectOn = preferences.getBoolean("sound_effects_wheel_stop", false);
    }

    /**
     * Maps a key to its bundled raw sound. It returns 0 for a key that matches none of the
     * constants.
     */
    private int getDefaultSoundEffect(String key) {
        int res = 0;
        if (key.equals(KEY_START)) {
            res = R.raw.wheel_start;
        } else if (key.equals(KEY_STOP)) {
            res = R.raw.wheel_stop;
        } else if (key.equals(KEY_BINGO)) {
            res = R.raw.bingo_no_image;
        } else if (key.equals(KEY_BINGO_IMAGE)) {
            res = R.raw.bingo_image;
        } else if (key.equals(KEY_PRIZELESS)) {
            res = R.raw.no_bingo_no_image;
        } else if (key.equals(KEY_PRIZELESS_IMAGE)) {
            res = R.raw.no_bingo_image;
        } else if (key.equals(KEY_WHEELING)) {
            res = R.raw.wheeling_02;
        }
        return res;
    }

    @SuppressWarnings("deprecation")
    private SoundPool createSoundPool() {
        // On API 21 and above, the builder tags streams with media usage. Older releases use the
        // deprecated constructor on the music stream, with the same stream limit.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setMaxStreams(MAX_STREAM)
                .build()
                : new SoundPool(MAX_STREAM, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * With effects off, this reports success without loading anything. A call made while a batch
     * is pending, or after a batch has loaded, returns early, so one batch loads at a time and a
     * loaded pool is kept. A new batch releases the pool of the one before.
     */
    public void loadSoundEffects() {
        if (!isSoundEffectOn) {
            loadSuccess = true;
            return;
        }
        if (isPending || loadSuccess) {
            return;
        }
        if (!isPending) {
            isPending = true;
        }

        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = createSoundPool();
        // The listener is attached before any load is queued, so every completion of this batch is
        // counted.
        soundPool.setOnLoadCompleteListener(loadCompleteListener);

        if (isSoundEffectOn && !loadSuccess) {
            // Counters restart per batch, so leftovers from a failed batch cannot end this one
            // early.
            loadCount = 0;
            loadFailedCount = 0;
            Log.d(TAG, "load sound start");
            soundIdMap = new HashMap<>();
            for (String key : mContext.getResources().getStringArray(R.array.prefs_sound_keys)) {
                try {
                    // A stored path is opened as an asset. An empty or missing value falls back to
                    // the bundled default.
                    String path = preferences.getString(key,"");
                    if (!TextUtils.isEmpty(path)) {
                        AssetFileDescriptor afdescripter =
                                mContext.getResources().getAssets()
                                        .openFd(path);
                        soundIdMap.put(key, soundPool.load(afdescripter, 1));
                        // The descriptor is closed once the load call has returned.
                        afdescripter.close();
                    }else {
                        int resource = getDefaultSoundEffect(key);
                        soundIdMap.put(key, soundPool.load(mContext, resource, 1));
                    }
                } catch (IOException e) {
                    // An asset that cannot be opened also falls back to the bundled default, so
                    // the key still gets a sample.
                    int resource = getDefaultSoundEffect(key);
                    soundIdMap.put(key, soundPool.load(mContext, resource, 1));
                }
            }
        }
    }

    /**
     * Unloads every sample and releases the pool, so nothing plays until the next load. The flags
     * are reset so the next load starts from scratch.
     */
    public void releaseBells() {
        if (soundIdMap != null) {
            for (int id : soundIdMap.values()) {
                soundPool.unload(id);
            }
            soundIdMap.clear();
        }
        if (soundPool != null) {
            soundPool.release();
            // Nulling the pool makes play and stop return early until the next load.
            soundPool = null;
        }

        loadSuccess = false;
        isPending = false;
    }

    /**
     * Returns the SoundPool stream id, or 0 when nothing was played. That happens when no batch is
     * loaded, effects are off, the stop sound is switched off, or playback fails. Callers can pass
     * the result straight to stop.
     */
    public int play(String key) {
        if (soundIdMap == null) {
            return 0;
        }
        if (soundPool == null) {
            return 0;
        }
        if (!isSoundEffectOn) {
            return 0;
        }
        if (key.equals(KEY_STOP) && !isStopSoundEffectOn) {
            return 0;
        }
        int id = soundIdMap.get(key);
        // Plays at full volume on both channels, priority 0, no looping, normal rate.
        int streamId = soundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
        if (streamId == 0) {
            Log.e(TAG, "play error: " + key);
        }
        return streamId;
    }

    public void stop(int streamId) {
        // A 0 id means nothing was playing, as returned by play, so there is nothing to stop.
        if (streamId == 0) {
            return;
        }
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
    }

    /**
     * Called at most once per batch, after every expected completion has arrived and at least one
     * has failed.
     */
    public interface onLoadErrorListener {
        void onLoadError();
    }
}
