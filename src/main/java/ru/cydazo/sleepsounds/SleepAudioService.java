/*
 * Loops one primary sound through ExoPlayer inside a background media service, mixes optional
 * extra looping players on top of it, and sets every volume itself from a periodic main-thread
 * tick. Commands arrive as start intents (play, stop, gentle stop, timer, Rock) or as direct calls
 * through the static instance, and state changes are reported to the single static StateListener.
 * The tick multiplies the eased slider gain, the Rock gain, the per-sound trim and the fade
 * envelope into one output gain per player. It also enforces the startup timeout, the sleep timer
 * and the heartbeat. Rock mode turns accelerometer sway into a rocking period that sets the Rock
 * gain target the tick eases toward, while heartbeat file I/O runs on a single-thread executor.
 */
package ru.cydazo.sleepsounds;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground-сервис воспроизведения звука сна на Media3 (ExoPlayer +
 * MediaSessionService): основной звук с фейдами, дополнительные слои микса,
 * таймер сна, heartbeat-лог и Rock-режим по акселерометру.
 */
public class SleepAudioService extends MediaSessionService implements SensorEventListener {

    /** Listener для событий воспроизведения и Rock-режима. */
    interface StateListener {
        /**
         * Carries the whole snapshot: layers is the array from layersJson, status comes from
         * playbackStatus and reason is the stored last reason; the final call from onDestroy
         * passes an empty array and "stopped".
         */
        void onPlaybackState(boolean isPlaying, String soundId, long timerLeftSec,
                             JSONArray layers, String status, String reason);
        /**
         * bpm is 0 whenever locked is false, because the sensor path, the stale-sensor reset and
         * stopRock always change the two together.
         */
        void onRockState(boolean active, boolean locked, int bpm);
    }
    /**
     * Single subscriber; every emit copies it into a local first, so a reset to null between the
     * check and the call cannot throw.
     */
    static volatile StateListener listener;
    /**
     * While a sound is loaded the tick re-emits playback state at least this often, so the
     * remaining timer keeps counting down for the listener.
     */
    private static final long EMIT_MS = 10000;

    // Static instance для других компонентов которые хотят получить состояние
    // без intent-роундтрипа. Устанавливается в onCreate, очищается в onDestroy.
    static volatile SleepAudioService instance;

    /**
     * Fade-in length in seconds; the sleep timer's gentle stop reuses it as its fade-out length.
     */
    private static final double FADE_IN_SEC  = 3.0;
    /**
     * Rock detector limits: an upward zero crossing counts only above 0.7 × AMP_MIN RMS, a lock
     * needs the full AMP_MIN, accepted periods lie between PERIOD_MIN and PERIOD_MAX seconds, the
     * last PERIODS_MAX of them are kept, and DEPTH is how far the Rock gain may dip below 1.
     */
    private static final double AMP_MIN      = 0.32;
    private static final double PERIOD_MIN   = 0.40;
    private static final double PERIOD_MAX   = 2.60;
    private static final int    PERIODS_MAX  = 6;
    private static final double DEPTH        = 0.34;
    /**
     * Time constants in seconds for the three accelerometer filters: the slow one tracks gravity,
     * the fast one smooths the high-passed signal, the amplitude one averages its square.
     */
    private static final double TC_SLOW      = 1.60;
    private static final double TC_FAST      = 0.08;
    private static final double TC_AMP       = 1.20;
    /**
     * Easing time constants; with a 33 ms tick, 1 - exp(-0.033/0.10) ≈ 0.28, so volume closes
     * about 28% of the remaining gap per tick, and Rock at 0.06 closes about 42%.
     */
    private static final double TAU_VOL        = 0.10;
    private static final double TAU_LAYER_VOL  = 0.10;
    private static final double TAU_ROCK       = 0.06;
    /**
     * Starting envelope of a fade-in: 0.0001 is -80 dB.
     */
    private static final double FADE_FLOOR     = 0.0001;
    /**
     * A removed layer keeps playing this long while its envelope decays, then the tick releases
     * it.
     */
    private static final double LAYER_FADE_OUT_MS = 400;
    /**
     * Sensor events closer together than this are dropped, capping processing at about 55 per
     * second.
     */
    private static final long   SENSOR_THROTTLE_MS  = 18;
    private static final long   HEARTBEAT_MS        = 60000;
    /**
     * A fresh play still buffering after this long is treated as failed.
     */
    private static final long   STARTUP_TIMEOUT_MS  = 15000;

    /**
     * Primary looping player, created in onCreate and set to null after release in onDestroy.
     */
    private ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * Main-looper handler that runs the tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for heartbeat writes and log rotation; set to null in onDestroy,
     * after which heartbeat lines are dropped.
     */
    private ExecutorService io;
    /** Extra mix layers keyed by soundId. */
    private final LinkedHashMap<String, LayerPlayer> extraLayers = new LinkedHashMap<>();

    /**
     * One extra mix layer: its own looping player, slider value and trim, plus a fade-out envelope
     * and deadline used while it is being removed.
     */
    private static final class LayerPlayer {
        final ExoPlayer player;
        final String soundId;
        /**
         * Raw slider in 0..1 (via clamp01); volSmoothed starts at 0 and eases toward the slider's
         * gain on each tick, so a new layer fades in.
         */
        double volSlider;
        double volSmoothed = 0;
        final double trimGain;
        /**
         * Once set, the layer is hidden from layersJson and mixCount, kept paused by
         * syncLayerPlayback, and released by the tick after fadeOutDeadlineMs.
         */
        boolean fadingOut = false;
        long fadeOutDeadlineMs = 0;
        double fadeOutEnv = 1.0;
        /**
         * Last gain sent to setVolume; the tick calls setVolume again only when the new value
         * differs by more than 0.0001.
         */
        float lastApplied = -1f;

        LayerPlayer(ExoPlayer p, String id, double volSlider, double trimGain) {
            player = p;
            soundId = id;
            this.volSlider = volSlider;
            this.trimGain = trimGain;
        }
    }

    // Volume math: ease the slider and apply it through a slight UI curve.
    private double volSlider = SoundSafety.DEFAULT_VOLUME;
    /**
     * Eased gain of the primary slider; playInternal snaps it to the target, so a new sound starts
     * without a slider ramp on top of the fade-in.
     */
    private double volGainSmoothed = 0;
    /**
     * Rock gain multiplied into every player's output: sensor events set the target, the tick
     * eases toward it, and 1.0 means no modulation.
     */
    private double rockGainTarget = 1.0;
    private double rockGainSmoothed = 1.0;
    /**
     * Linear primary trim from trimDb: -6 dB gives 10^(-6/20) ≈ 0.50.
     */
    private double trimGain = 1.0;
    /**
     * Reset to -1 by playInternal so the next tick's gain counts as changed and is applied.
     */
    private float lastPrimaryApplied = -1f;

    /**
     * Reason string sent with every emit and used by playbackStatus to tell "error" from
     * "stopped"; stop paths store it before emitting.
     */
    private String lastReason = "idle";

    /**
     * fadeEnv multiplies into every output: FADE_IN recomputes it from elapsed time, FADE_OUT
     * decays it each tick until fadeOutDeadlineMs and then stops playback.
     */
    private static final int FADE_NONE = 0, FADE_IN = 1, FADE_OUT = 2;
    private int fadePhase = FADE_NONE;
    private double fadeEnv = 1.0;
    private long fadeStartMs = 0L;
    private long fadeOutDeadlineMs = 0L;
    private double fadeOutTau = 0.30;
    private long lastTickMs = 0L;
    /**
     * Guards against posting the tick twice; stopTick clears it and removes queued posts.
     */
    private boolean tickRunning = false;
    /**
     * Fast cadence while a fade, easing or Rock is in progress, slow cadence otherwise;
     * needsFastTick chooses.
     */
    private static final long TICK_MS      = 33;
    private static final long IDLE_TICK_MS = 1000;

    private String currentSoundId = null;
    /** Human-readable title shown in the media notification. */
    private String currentTitle = null;

    /**
     * Elapsed-realtime deadlines with 0 meaning unset; elapsed realtime keeps counting while the
     * device sleeps, so the timer still expires on schedule.
     */
    private long timerDeadlineMs = 0L;
    private long lastHeartbeatMs = 0L;
    private long lastEmitMs      = 0L;
    private long startupDeadlineMs = 0L;

    /**
     * Start-command actions handled in onStartCommand; the extras below carry their arguments.
     */
    static final String ACTION_PLAY       = "ru.cydazo.sleepsounds.PLAY";
    static final String ACTION_STOP       = "ru.cydazo.sleepsounds.STOP";
    static final String ACTION_SET_TIMER  = "ru.cydazo.sleepsounds.SET_TIMER";
    static final String ACTION_START_ROCK = "ru.cydazo.sleepsounds.START_ROCK";
    static final String ACTION_STOP_GENTLE = "ru.cydazo.sleepsounds.STOP_GENTLE";

    static final String EXTRA_SOURCE     = "source";
    static final String EXTRA_ASSET_PATH = "assetPath";
    static final String EXTRA_SOUND_ID   = "soundId";
    static final String EXTRA_TITLE      = "title";
    static final String EXTRA_VOLUME     = "volume";
    static final String EXTRA_TRIM_DB    = "trimDb";
    static final String EXTRA_MINUTES  = "minutes";
    static final String EXTRA_MODE      = "mode";
    static final String EXTRA_FADE_SEC  = "fadeSec";

    private SensorManager sensorManager;
    private Sensor accelSensor;

    /**
     * rockLocked means a steady rocking period was found, and rockBpm is then 60 / median period;
     * rockMode is "breathe" or "pulse".
     */
    private boolean rockActive = false;
    private boolean rockLocked = false;
    private int rockBpm = 0;
    private String rockMode = "breathe";

    /**
     * Per-axis filter state: gravity estimate, smoothed high-pass signal, and mean of that
     * signal's square.
     */
    private final double[] rockSlow = new double[3];
    private final double[] rockFast = new double[3];
    private final double[] rockAmpSq = new double[3];
    /**
     * Sensor time of the previous event, previous filtered sample on the dominant axis, and time
     * of the last upward zero crossing, used to measure periods.
     */
    private double rockLastT = 0;
    private double rockPrevS = 0;
    private double rockLastCross = 0;
    /**
     * Sliding window of the last PERIODS_MAX accepted crossing intervals, oldest first, with
     * rockPeriodsN of them valid.
     */
    private final double[] rockPeriods = new double[PERIODS_MAX];
    private int rockPeriodsN = 0;
    private boolean rockSeeded = false;
    /**
     * Elapsed realtime of the last processed sensor event, 0 until one arrives after rockReset;
     * the tick uses it to detect the sensor going quiet.
     */
    private long rockLastSensorMs = 0;
    private long rockLastEmitMs = 0;

    // Periodic tick: volume smoothing, fades, layer fade-outs, timer and heartbeat.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A run left over after stopTick exits without reposting.
            if (!tickRunning) return;
            long now = SystemClock.elapsedRealtime();
            // Seconds since the previous run, capped at 0.25 so a long delay at the slow cadence
            // can't jump the easing; the first run after startTick uses the nominal 0.033.
            double dt = lastTickMs > 0 ? Math.min(0.25, (now - lastTickMs) / 1000.0) : TICK_MS / 1000.0;
            lastTickMs = now;

            // PlaybackPolicy decides from the startup deadline, the clock and whether the player
            // is buffering; on timeout the failure is logged and playback stops with reason
            // startup_timeout.
            if (player != null && PlaybackPolicy.startupTimedOut(
                    startupDeadlineMs, now, player.getPlaybackState() == Player.STATE_BUFFERING)) {
                heartbeatLine("error;startup_timeout");
                stopInternal("startup_timeout");
                return;
            }

            double target = volToGain(volSlider);
            // Each run closes 1 - exp(-dt/TAU_VOL) of the gap, which keeps the easing speed
            // independent of the tick cadence because dt is measured.
            volGainSmoothed += (1 - Math.exp(-dt / TAU_VOL)) * (target - volGainSmoothed);

            double rt = 1 - Math.exp(-dt / TAU_ROCK);
            rockGainSmoothed += rt * (rockGainTarget - rockGainSmoothed);

            // The fade-in is rebuilt from elapsed time rather than accumulated, so it ends at
            // exactly 1: env = 0.0001^(1-t) gives 0.0001 at t=0, 0.01 at t=0.5 and 1 at t=1, a
            // straight line in decibels.
            if (fadePhase == FADE_IN) {
                double elapsed = (now - fadeStartMs) / 1000.0;
                if (elapsed >= FADE_IN_SEC) {
                    fadeEnv = 1.0;
                    fadePhase = FADE_NONE;
                } else {
                    double t = elapsed / FADE_IN_SEC;
                    fadeEnv = Math.pow(FADE_FLOOR, 1 - t);
                }
            } else if (fadePhase == FADE_OUT) {
                // With fadeOutTau = sec/4 the envelope is about exp(-4) ≈ 0.018 when the deadline
                // hits, and the stop uses the reason stored before stopGentle was called.
                fadeEnv *= Math.exp(-dt / fadeOutTau);
                if (now >= fadeOutDeadlineMs) {
                    stopInternal(lastReason);
                    return;
                }
            }

            // Final gain = eased slider × Rock gain × trim × fade envelope, clamped by
            // SoundSafety; setVolume is skipped when the float barely changed.
            if (player != null) {
                double finalGain = SoundSafety.clampOutputGain(
                    volGainSmoothed * rockGainSmoothed * trimGain * fadeEnv);
                float fg = (float) finalGain;
                if (Math.abs(fg - lastPrimaryApplied) > 0.0001f) {
                    player.setVolume(fg);
                    lastPrimaryApplied = fg;
                }
            }

            // Each layer eases its own slider, then is also scaled by the primary's slider gain,
            // Rock gain and fade, so a primary fade or volume change carries the whole mix; the
            // explicit iterator lets finished layers be removed inside the loop.
            if (!extraLayers.isEmpty()) {
                Iterator<Map.Entry<String, LayerPlayer>> it = extraLayers.entrySet().iterator();
                boolean anyDied = false;
                while (it.hasNext()) {
                    LayerPlayer layer = it.next().getValue();
                    double layerTarget = volToGain(layer.volSlider);
                    layer.volSmoothed += (1 - Math.exp(-dt / TAU_LAYER_VOL))
                            * (layerTarget - layer.volSmoothed);
                    if (layer.fadingOut) {
                        // Removal fade: 400 ms at tau 0.10 leaves exp(-4) ≈ 0.018 before the
                        // player is released.
                        layer.fadeOutEnv *= Math.exp(-dt / TAU_VOL);
                        if (now >= layer.fadeOutDeadlineMs) {
                            try { layer.player.stop(); layer.player.release(); }
                            catch (Exception ignored) {}
                            it.remove();
                            anyDied = true;
                            continue;
                        }
                    }
                    double lg = SoundSafety.clampOutputGain(layer.volSmoothed
                            * volGainSmoothed * rockGainSmoothed * layer.trimGain
                            * fadeEnv * layer.fadeOutEnv);
                    float lgf = (float) lg;
                    if (Math.abs(lgf - layer.lastApplied) > 0.0001f) {
                        layer.player.setVolume(lgf);
                        layer.lastApplied = lgf;
                    }
                }
                // A dropped layer changes the mix title in the notification and the layers sent to
                // the listener.
                if (anyDied) { refreshMixNotification(); emitPlaybackState(); }
            }

            // More than 1.2 s without a processed sensor event means readings stopped; the Rock
            // gain returns to 1 and the period history is cleared so a stale lock cannot persist.
            if (rockActive && rockLastSensorMs > 0
                    && now - rockLastSensorMs > 1200) {
                rockGainTarget = 1.0;
                rockPeriodsN = 0;
                rockLastCross = 0;
                if (rockLocked) {
                    rockLocked = false;
                    rockBpm = 0;
                    emitRockState();
                }
            }

            boolean isPlayingNow = isPlayingNow();
            // PlaybackPolicy picks the timer action from the deadline, the clock and whether audio
            // is actually playing; the deadline is cleared first so the action fires only once.
            PlaybackPolicy.TimerAction timerAction = PlaybackPolicy.timerAction(
                    timerDeadlineMs, now,
                    player != null && player.isPlaying());
            if (timerAction != PlaybackPolicy.TimerAction.NONE) {
                timerDeadlineMs = 0L;
                lastReason = "timer";
                if (timerAction == PlaybackPolicy.TimerAction.FADE_AND_STOP) {
                    // The fade runs on this tick, so the tick goes on.
                    stopGentle(FADE_IN_SEC);
                } else {
                    // The other action stops at once; return because stopInternal has already
                    // cancelled the tick.
                    stopInternal("timer");
                    return;
                }
            }

            // At most one heartbeat line per minute while audio is actually playing; "+N" counts
            // the extra layers.
            if (isPlayingNow && player.isPlaying()
                    && now - lastHeartbeatMs >= HEARTBEAT_MS) {
                lastHeartbeatMs = now;
                int extra = extraLayers.size();
                heartbeatLine("playing;" + currentSoundId + (extra > 0 ? "+" + extra : ""));
            }

            if (isPlayingNow && now - lastEmitMs >= EMIT_MS) emitPlaybackState();

            // Repost at 33 ms while something is still moving, otherwise once a second so timer,
            // heartbeat and timeout checks keep running.
            long nextTickMs = needsFastTick() ? TICK_MS : IDLE_TICK_MS;
            handler.postDelayed(this, nextTickMs);
        }
    };

    // ───────────────────── Service ─────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Heartbeat writes and log rotation run here one after another, off the main thread.
        io = Executors.newSingleThreadExecutor();
        // Громкость фейдим сами через tick; ExoPlayer управляет аудио-фокусом
        // и ставит на паузу при отключении наушников.
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL) // держит CPU во время фоновой игры
                .build();
        // Loops the single item until the sleep timer or a stop ends it.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // Starts silent; only the tick raises the volume.
        player.setVolume(0f);

        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Layers are built without audio focus handling, so they pause and resume with the
                // primary through this call.
                syncLayerPlayback(isPlaying);
                if (currentSoundId != null) {
                    // The reason is updated only while a sound is loaded; stopInternal clears
                    // currentSoundId before stopping the player, so its stop reason survives the
                    // callback that follows.
                    if (isPlaying) lastReason = "playing";
                    else if (player != null && player.getPlayWhenReady()
                            && player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
                        lastReason = "audio_focus";
                    else lastReason = "paused";
                }
                emitPlaybackState();
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Reaching READY clears the startup deadline, so the timeout can no longer fire
                // for this item.
                if (state == Player.STATE_READY) startupDeadlineMs = 0L;
                emitPlaybackState();
            }
            @Override public void onPlayerError(PlaybackException error) {
                heartbeatLine("error;" + (currentSoundId != null ? currentSoundId : "?"));
                // Any player error ends playback; playbackStatus then reports "error" from this
                // reason.
                stopInternal("error");
            }
        });
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens the main activity, reusing an existing instance on top
        // instead of stacking a new one.
        PendingIntent sessionActivity = PendingIntent.getActivity(this, 100, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession = new MediaSession.Builder(this, player)
                .setSessionActivity(sessionActivity)
                .build();
        // Intents from the web layer bring no controller, so the service is given the session here.
        addSession(mediaSession);

        // Notifications use the ss_audio channel and the app's small icon; their title comes from
        // the current media item's metadata, which refreshMixNotification rewrites.
        DefaultMediaNotificationProvider notifProvider =
                new DefaultMediaNotificationProvider.Builder(this)
                        .setChannelId("ss_audio")
                        .setChannelName(R.string.audio_channel_name)
                        .build();
        notifProvider.setSmallIcon(R.drawable.ic_stat_notify);
        setMediaNotificationProvider(notifProvider);

        // Prunes week-old heartbeat logs each time the service is created.
        rotateHeartbeatLogs();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) {
        return mediaSession;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    // The volume extra defaults to the current slider, so a PLAY without it keeps
                    // the volume; it is applied before playInternal so the gain snap there uses
                    // the new value.
                    setVolumeSlider(intent.getDoubleExtra(EXTRA_VOLUME, volSlider));
                    playInternal(intent.getStringExtra(EXTRA_SOURCE),
                            intent.getStringExtra(EXTRA_ASSET_PATH),
                            intent.getStringExtra(EXTRA_SOUND_ID),
                            intent.getStringExtra(EXTRA_TITLE),
                            intent.getDoubleExtra(EXTRA_TRIM_DB, 0.0));
                    break;
                case ACTION_STOP:        stopInternal("user"); break;
                // A gentle stop defaults to a 1.2 s fade with reason "user".
                case ACTION_STOP_GENTLE: lastReason = "user"; stopGentle(intent.getDoubleExtra(EXTRA_FADE_SEC, 1.2)); break;
                case ACTION_SET_TIMER:
                    setTimerMinutes(intent.getIntExtra(EXTRA_MINUTES, 0));
                    break;
                case ACTION_START_ROCK: startRock(intent.getStringExtra(EXTRA_MODE)); break;
            }
        }
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service survives the swipe only with a loaded item that is meant to play; paused or
        // empty, it stops.
        if (player != null && player.getPlayWhenReady() && player.getMediaItemCount() != 0) {
            // Keep playing when the user swipes the task away.
            return;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The stop line is logged only for a sound that was meant to be playing, matching
        // playInternal and stopInternal.
        if (currentSoundId != null && player != null && player.getPlayWhenReady()) {
            heartbeatLine("stop;" + currentSoundId);
        }
        // Sensor, tick and layers are torn down before the session and primary player are
        // released, so no tick runs against a released player.
        stopRock();
        stopTick();
        clearLayersInternal();
        if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        if (player != null) { player.release(); player = null; }
        if (io != null) { io.shutdown(); io = null; }
        // Финальный emit: слушатель увидит playing=false.
        StateListener l = listener;
        if (l != null) {
            l.onPlaybackState(false, null, 0, new JSONArray(), "stopped", "destroyed");
        }
        super.onDestroy();
    }

    // ───────────────────── Internal playback ─────────────────────

    /**
     *   source="file"  → file:// URI of assetPath
     *   otherwise      → asset:///<assetPath>
     */
    private static String mediaUri(String source, String assetPath) {
        if ("file".equals(source)) {
            return Uri.fromFile(new File(assetPath)).toString();
        }
        return "asset:///" + assetPath;
    }

    void playInternal(String source, String assetPath, String soundId, String title, double trimDb) {
        // Without a path nothing can play; a null soundId falls back to the path, and a null title
        // to the id.
        if (player == null || assetPath == null) return;
        // Layers belong to the previous sound and are released at once, without a fade.
        clearLayersInternal();
        if (currentSoundId != null && player.getPlayWhenReady()) {
            heartbeatLine("stop;" + currentSoundId);
        }
        currentSoundId = soundId != null ? soundId : assetPath;
        currentTitle = title != null ? title : currentSoundId;
        lastReason = "user_play";
        trimGain = Math.pow(10.0, trimDb / 20.0);

        MediaItem item = new MediaItem.Builder()
                .setUri(mediaUri(source, assetPath))
                .setMediaId(currentSoundId)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Играет: " + currentTitle)
                        .setArtist(getString(R.string.app_name))
                        .build())
                .build();

        // The slider gain is snapped so that only the fade-in shapes the start: the envelope
        // begins at FADE_FLOOR, buffering gets 15 s, and the player is zeroed with
        // lastPrimaryApplied reset so the first tick applies its gain.
        volGainSmoothed = volToGain(volSlider);
        fadePhase = FADE_IN;
        fadeEnv = FADE_FLOOR;
        fadeStartMs = SystemClock.elapsedRealtime();
        startupDeadlineMs = fadeStartMs + STARTUP_TIMEOUT_MS;
        player.setVolume(0f);
        lastPrimaryApplied = -1f;

        player.setMediaItem(item);
        player.prepare();
        player.play();

        // lastHeartbeatMs is set so the first "playing" line comes a full minute after the "start"
        // line.
        heartbeatLine("start;" + currentSoundId);
        lastHeartbeatMs = SystemClock.elapsedRealtime();
        startTick();
        emitPlaybackState();
    }

    void stopInternal() { stopInternal("stopped"); }

    void stopInternal(String reason) {
        // The stop line is written before currentSoundId is cleared, and only if playback was
        // intended.
        if (player != null && currentSoundId != null && player.getPlayWhenReady()) {
            heartbeatLine("stop;" + currentSoundId);
        }
        fadePhase = FADE_NONE;
        startupDeadlineMs = 0;
        timerDeadlineMs = 0L;
        // Cleared before player.stop so the isPlaying callback it triggers leaves lastReason
        // alone.
        currentSoundId = null;
        currentTitle = null;
        lastReason = reason;
        stopTick();
        clearLayersInternal();
        // Clearing the items makes isPlayingNow false, so the emit below reports "stopped", or
        // "error" for an error reason.
        if (player != null) { player.stop(); player.clearMediaItems(); }
        // lastReason уже сохранён выше, чтобы emit попал с правильным reason.
        emitPlaybackState();
        stopSelf();
    }

    void stopGentle(double seconds) {
        // With nothing meant to play there is no audible fade to run, so it stops at once with the
        // stored reason, unless a fade-out is already counting down.
        if (player == null || !player.getPlayWhenReady()) {
            if (fadePhase != FADE_OUT) stopInternal(lastReason);
            return;
        }
        // A second request during a fade is ignored, so the first deadline stands.
        if (fadePhase == FADE_OUT) return;
        // Length is at least 0.1 s and tau is a quarter of it with a 0.05 floor: 3 s gives tau
        // 0.75 and a deadline 3000 ms away.
        double sec = Math.max(0.1, seconds);
        fadePhase = FADE_OUT;
        fadeOutTau = Math.max(0.05, sec / 4.0);
        fadeOutDeadlineMs = SystemClock.elapsedRealtime() + (long) (sec * 1000);
        // Ensures the tick runs to drive the envelope and the final stop.
        startTick();
    }

    /**
     * Мягкая остановка по команде пользователя. Reason: "user".
     */
    void stopGentleUser(double seconds) {
        lastReason = "user";
        stopGentle(seconds);
    }

    void setVolumeSlider(double slider) {
        volSlider = SoundSafety.clampVolume(slider);
        // Wakes the tick only when a sound is loaded or fading; otherwise the value is just stored
        // for the next play.
        startTickIfActive();
    }

    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    void addLayer(String soundId, String source, String assetPath, double trimDb, double volume) {
        if (player == null || soundId == null || assetPath == null) return;
        // Layers attach only to a loaded primary sound.
        if (!isPlayingNow()) return;
        LayerPlayer existing = extraLayers.get(soundId);
        // Re-adding an existing id, even one that is fading out, revives it with the new volume
        // instead of creating a second player.
        if (existing != null) {
            existing.volSlider = clamp01(volume);
            existing.fadingOut = false;
            existing.fadeOutEnv = 1;
            startTick();
            emitPlaybackState();
            return;
        }
        // The cap counts the primary plus non-fading layers, so layers on their way out don't
        // block a new one.
        if (mixCount() >= SoundSafety.MAX_MIX_LAYERS) return;
        // The false argument leaves audio focus to the primary; this layer follows it through
        // syncLayerPlayback.
        ExoPlayer lp = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build();
        lp.setRepeatMode(Player.REPEAT_MODE_ONE);
        lp.setVolume(0f);
        lp.setMediaItem(new MediaItem.Builder()
                .setUri(mediaUri(source, assetPath)).setMediaId(soundId).build());
        lp.prepare();
        // Starts only if the primary is audible right now; otherwise it waits for the next
        // isPlaying change.
        lp.setPlayWhenReady(player.isPlaying());
        // Volume is clamped to 0..1 and the trim converted from decibels with the same formula as
        // the primary.
        extraLayers.put(soundId, new LayerPlayer(lp, soundId,
                clamp01(volume), Math.pow(10.0, trimDb / 20.0)));
        startTick();
        refreshMixNotification();
        emitPlaybackState();
    }

    void removeLayer(String soundId) {
        if (soundId == null) return;
        LayerPlayer l = extraLayers.get(soundId);
        if (l == null || l.fadingOut) return;
        // The tick finishes the removal: it decays fadeOutEnv and releases the player after 400
        // ms; a repeated call during the fade is ignored.
        l.fadingOut = true;
        l.fadeOutDeadlineMs = SystemClock.elapsedRealtime() + (long) LAYER_FADE_OUT_MS;
        startTick();
        emitPlaybackState();
    }

    void setLayerVolume(String soundId, double volume) {
        if (soundId == null) return;
        LayerPlayer l = extraLayers.get(soundId);
        if (l == null) return;
        // Clamped to 0..1; the tick eases the layer toward it.
        l.volSlider = clamp01(volume);
        startTick();
    }

    /**
     * Removes all layers at once without a fade, then updates the notification and listener.
     */
    void clearLayers() { clearLayersInternal(); refreshMixNotification(); emitPlaybackState(); }

    private void clearLayersInternal() {
        if (extraLayers.isEmpty()) return;
        for (LayerPlayer l : extraLayers.values()) {
            // A failing player is skipped so the rest are still released and the map is still
            // cleared.
            try { l.player.stop(); l.player.release(); } catch (Exception ignored) {}
        }
        extraLayers.clear();
    }

    private void syncLayerPlayback(boolean primaryIsPlaying) {
        for (LayerPlayer l : extraLayers.values()) {
            // Fading layers stay paused even when the primary resumes.
            try { l.player.setPlayWhenReady(primaryIsPlaying && !l.fadingOut); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Active mix size for UI + notification: the primary sound plus every
     * extra layer that is not fading out.
     */
    private int mixCount() {
        int n = (isPlayingNow() && currentSoundId != null) ? 1 : 0;
        for (LayerPlayer l : extraLayers.values()) if (!l.fadingOut) n++;
        return n;
    }

    /**
     * Snapshot of the audio stack — primary first, then extras
     * (fading layers skipped).
     */
    JSONArray layersJson() {
        JSONArray out = new JSONArray();
        // Empty when nothing is loaded, even if layers remain; the primary entry reports the
        // service slider, each layer its own.
        if (!isPlayingNow() || currentSoundId == null) return out;
        try {
            JSONObject primary = new JSONObject();
            primary.put("soundId", currentSoundId);
            primary.put("volume", volSlider);
            out.put(primary);
        } catch (Exception ignored) {}
        for (LayerPlayer l : extraLayers.values()) {
            if (l.fadingOut) continue;
            try {
                JSONObject o = new JSONObject();
                o.put("soundId", l.soundId);
                o.put("volume", l.volSlider);
                out.put(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Updates the notification title: mix size when extra layers are active,
     * otherwise the current sound title. Failures are swallowed.
     */
    private void refreshMixNotification() {
        if (player == null || currentSoundId == null) return;
        try {
            MediaItem item = player.getCurrentMediaItem();
            if (item == null) return;
            String title = null;
            // Any non-fading layer switches to the mix title: primary plus two layers gives n = 3.
            for (LayerPlayer l : extraLayers.values()) {
                if (!l.fadingOut) {
                    int n = mixCount();
                    title = "Микс: " + n + " " + pluralZvukov(n);
                    break;
                }
            }
            if (title == null) {
                title = "Играет: " + (currentTitle != null ? currentTitle : currentSoundId);
            }
            MediaItem patched = item.buildUpon()
                    .setMediaMetadata(item.mediaMetadata.buildUpon().setTitle(title).build())
                    .build();
            // Replacing the current item with patched metadata is what makes the media
            // notification show the new title.
            player.replaceMediaItem(player.getCurrentMediaItemIndex(), patched);
        } catch (Exception ignored) {}
    }

    /** "1 звук" / "2 звука" / "5 звуков" — Russian plurals for the notification. */
    private static String pluralZvukov(int n) {
        // 11 ends in 1 but has mod100 = 11, so it takes the last form; 22 takes the middle form,
        // while 12..14 are excluded from it.
        int mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return "звук";
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return "звука";
        return "звуков";
    }

    void setTimerMinutes(int minutes) {
        // Multiplying by 60_000L keeps the product in long; zero or negative minutes clear the
        // timer.
        timerDeadlineMs = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60_000L : 0L;
        emitPlaybackState();
    }

    boolean isPlayingNow() {
        // Means a sound is loaded, not that it is audible: paused or buffering also count.
        return player != null && currentSoundId != null && player.getMediaItemCount() > 0;
    }

    /**
     * Current playback status for the UI.
     *   "playing"     — ExoPlayer is rendering
     *   "suppressed"  — play pressed but audio focus stolen (phone call)
     *   "paused"      — user/system pause
     *   "starting"    — buffering / not yet ready
     *   "stopped"     — no sound selected
     *   "error"       — ExoPlayer errored or startup timed out
     */
    String playbackStatus() {
        if (!isPlayingNow()) {
            return ("error".equals(lastReason) || "startup_timeout".equals(lastReason))
                    ? "error" : "stopped";
        }
        // Buffering is checked before isPlaying so a stall reads as "starting".
        if (player.getPlaybackState() == Player.STATE_BUFFERING) return "starting";
        if (player.isPlaying()) return "playing";
        if (player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
            return "suppressed";
        return "paused";
    }

    String playbackReason() { return lastReason; }

    long timerLeftSec() {
        if (timerDeadlineMs == 0L) return 0;
        long ms = timerDeadlineMs - SystemClock.elapsedRealtime();
        // Integer division floors: 59 999 ms left reports 59, and an overdue deadline reports 0
        // until the tick acts on it.
        return Math.max(0, ms / 1000);
    }

    String currentSound() { return currentSoundId; }
    double currentVolume() { return volSlider; }
    boolean isRockActive() { return rockActive; }
    boolean isRockLocked() { return rockLocked; }
    int currentBpm()        { return rockBpm; }

    /** True when Rock can observe device motion on this hardware. */
    boolean isRockSupported() {
        // Falls back to a fresh system lookup when Rock has never started.
        SensorManager sm = sensorManager != null ? sensorManager
                : (SensorManager) getSystemService(SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    // ───────────────────── Volume math ─────────────────────

    private static double volToGain(double slider) {
        return SoundSafety.volumeToGain(slider);
    }

    private boolean needsFastTick() {
        // Fast while a fade or Rock runs, or while any eased gain is more than 0.0005 from its
        // target; Rock always needs it because its target moves with every sensor event.
        if (fadePhase != FADE_NONE) return true;
        if (rockActive) return true;
        if (Math.abs(volToGain(volSlider) - volGainSmoothed) > 0.0005) return true;
        if (Math.abs(rockGainTarget - rockGainSmoothed) > 0.0005) return true;
        for (LayerPlayer l : extraLayers.values()) {
            if (l.fadingOut) return true;
            if (Math.abs(volToGain(l.volSlider) - l.volSmoothed) > 0.0005) return true;
        }
        return false;
    }

    private void startTick() {
        if (tickRunning) return;
        tickRunning = true;
        // lastTickMs = 0 makes the first run use the nominal 33 ms step instead of the whole time
        // since the last stop.
        lastTickMs = 0;
        handler.post(tick);
    }

    private void startTickIfActive() {
        if (!isPlayingNow() && fadePhase == FADE_NONE) return;
        startTick();
    }

    private void stopTick() { tickRunning = false; handler.removeCallbacks(tick); }

    private void emitPlaybackState() {
        // Stamped here so any emit restarts the 10 s periodic emit interval.
        lastEmitMs = SystemClock.elapsedRealtime();
        StateListener l = listener;
        if (l != null) {
            l.onPlaybackState(isPlayingNow(), currentSoundId, timerLeftSec(), layersJson(),
                playbackStatus(), lastReason);
        }
    }

    private void emitRockState() {
        // Stamped here for the 250 ms throttle in onSensorChanged.
        rockLastEmitMs = SystemClock.elapsedRealtime();
        StateListener l = listener;
        if (l != null) {
            l.onRockState(rockActive, rockLocked, rockBpm);
        }
    }

    private void heartbeatLine(String what) {
        // Line format is epoch millis, ";", then the event; it is appended to
        // heartbeat/hb-yyyyMMdd.log for the local date at the time of the call.
        String line = System.currentTimeMillis() + ";" + what + "\n";
        File dir = new File(getFilesDir(), "heartbeat");
        String fileName = "hb-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        ExecutorService executor = io;
        // After onDestroy the executor is gone and the line is dropped.
        if (executor == null) return;
        executor.execute(() -> {
            try {
                // Directory and write failures are swallowed, so logging never affects playback.
                if (!dir.exists() && !dir.mkdirs()) return;
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(new File(dir, fileName), true),
                        StandardCharsets.UTF_8)) {
                    writer.write(line);
                }
            } catch (Exception ignored) {}
        });
    }

    private void rotateHeartbeatLogs() {
        File dir = new File(getFilesDir(), "heartbeat");
        ExecutorService executor = io;
        if (executor == null) return;
        executor.execute(() -> {
            try {
                File[] files = dir.listFiles();
                if (files == null) return;
                // Seven days before now; a file is deleted when the date in its hb-yyyyMMdd.log
                // name, taken at local midnight, is older, otherwise by its modification time.
                long cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
                for (File f : files) {
                    String n = f.getName();
                    boolean delete;
                    try {
                        // substring(3, length - 4) strips "hb-" and ".log"; names that fail to
                        // parse fall back to the modification time.
                        Date day = n.startsWith("hb-") && n.endsWith(".log")
                                ? fmt.parse(n.substring(3, n.length() - 4)) : null;
                        delete = day != null ? day.getTime() < cutoff : f.lastModified() < cutoff;
                    } catch (Exception parseFailure) {
                        delete = f.lastModified() < cutoff;
                    }
                    if (delete) f.delete();
                }
            } catch (Exception ignored) {}
        });
    }

    // ───────────────────── Rock-режим ─────────────────────

    void startRock(String mode) {
        // A null or unknown mode keeps the previous one; calling while active only updates the
        // mode and re-emits.
        if (mode != null && (mode.equals("breathe") || mode.equals("pulse"))) rockMode = mode;
        if (rockActive) { emitRockState(); return; }
        if (sensorManager == null) sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without a sensor manager or accelerometer Rock stays off and nothing is emitted.
        if (sensorManager == null) return;
        if (accelSensor == null)
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelSensor == null) return;
        // Clears filters and period history so an earlier session's motion does not carry over.
        rockReset();
        rockActive = true;
        // SENSOR_DELAY_GAME хватает на определение качки в 0.4..2.6с периода.
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        emitRockState();
    }

    void stopRock() {
        if (sensorManager != null) {
            try { sensorManager.unregisterListener(this); } catch (Exception ignored) {}
        }
        boolean wasActive = rockActive;
        rockActive = false;
        rockLocked = false;
        rockBpm = 0;
        // Target back to 1; the tick eases the audio back to unmodulated.
        rockGainTarget = 1.0;
        // Emits only on a real transition from active.
        if (wasActive) emitRockState();
    }

    private void rockReset() {
        for (int i = 0; i < 3; i++) { rockSlow[i] = 0; rockFast[i] = 0; rockAmpSq[i] = 0; }
        rockLastT = 0; rockPrevS = 0; rockLastCross = 0; rockPeriodsN = 0;
        rockSeeded = false; rockLocked = false; rockBpm = 0; rockGainTarget = 1.0;
        rockLastSensorMs = 0;
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (!rockActive || e.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        long nowMs = SystemClock.elapsedRealtime();
        // Throttled by elapsed realtime; the same stamp feeds the tick's stale-sensor check.
        if (nowMs - rockLastSensorMs < SENSOR_THROTTLE_MS) return;
        rockLastSensorMs = nowMs;
        // Фильтрация сенсора (медленный фильтр убирает гравитацию), детектор
        // периода по переходам через ноль и модуляция громкости.
        double tNow = e.timestamp / 1e9;
        // dt comes from the event's nanosecond timestamp, capped at 0.1 s; the first or a
        // non-increasing step uses 0.016.
        double dt = rockLastT > 0 ? Math.min(0.1, tNow - rockLastT) : 0.016;
        if (dt <= 0) dt = 0.016;
        rockLastT = tNow;
        double[] x = new double[] { e.values[0], e.values[1], e.values[2] };
        // Seeding the slow filter with the first reading avoids a long transient while it would
        // otherwise climb from 0 to gravity.
        if (!rockSeeded) {
            rockSlow[0] = x[0]; rockSlow[1] = x[1]; rockSlow[2] = x[2];
            rockSeeded = true;
        }
        // Filter weights from the measured dt: with dt 0.02, slow ≈ 0.012, fast ≈ 0.22 and
        // amplitude ≈ 0.017.
        double aSlow = 1 - Math.exp(-dt / TC_SLOW);
        double aFast = 1 - Math.exp(-dt / TC_FAST);
        double aAmp  = 1 - Math.exp(-dt / TC_AMP);
        int dom = 0; double domAmpSq = -1;
        // Per axis, subtracting the slow average removes gravity, the fast filter smooths what is
        // left, and its square is averaged; the axis with the largest mean square is taken as the
        // rocking direction.
        for (int i = 0; i < 3; i++) {
            rockSlow[i] += aSlow * (x[i] - rockSlow[i]);
            double hp = x[i] - rockSlow[i];
            rockFast[i] += aFast * (hp - rockFast[i]);
            rockAmpSq[i] += aAmp * (rockFast[i] * rockFast[i] - rockAmpSq[i]);
            if (rockAmpSq[i] > domAmpSq) { domAmpSq = rockAmpSq[i]; dom = i; }
        }
        // s is the signed filtered motion on that axis, amp its RMS.
        double s = rockFast[dom];
        double amp = Math.sqrt(rockAmpSq[dom]);

        int bpm = 0;
        // An upward zero crossing counts only with RMS above 0.7 × 0.32 = 0.224; the interval
        // since the previous one is kept if it lies in 0.4..2.6 s, dropping the oldest once six
        // are stored.
        if (rockPrevS < 0 && s >= 0 && amp > AMP_MIN * 0.7) {
            if (rockLastCross > 0) {
                double p = tNow - rockLastCross;
                if (p >= PERIOD_MIN && p <= PERIOD_MAX) {
                    if (rockPeriodsN == PERIODS_MAX) {
                        System.arraycopy(rockPeriods, 1, rockPeriods, 0, PERIODS_MAX - 1);
                        rockPeriodsN--;
                    }
                    rockPeriods[rockPeriodsN++] = p;
                }
            }
            // Updated on every counted crossing, accepted or not, so an out-of-range interval
            // restarts the measurement.
            rockLastCross = tNow;
        }
        rockPrevS = s;

        boolean locked = false;
        // A lock needs RMS above 0.32, at least three periods, spread (RMS deviation from the
        // median divided by the median) under 0.32, and a crossing within the last 3 s; a median
        // of 1.5 s gives 40 bpm.
        if (amp > AMP_MIN && rockPeriodsN >= 3) {
            double med = median(rockPeriods, rockPeriodsN);
            double varSum = 0;
            for (int i = 0; i < rockPeriodsN; i++) {
                double d = rockPeriods[i] - med; varSum += d * d;
            }
            double std = med > 0 ? Math.sqrt(varSum / rockPeriodsN) / med : 1;
            if (std < 0.32 && (tNow - rockLastCross) < 3.0) {
                locked = true;
                bpm = (int) Math.round(60.0 / med);
            }
        }
        if (locked) {
            // pulse: the target runs from 0.66 when s is near zero up to 1.0 once |s| reaches 1.4
            // × amp.
            if ("pulse".equals(rockMode)) {
                double transientLevel = Math.max(0, Math.min(1, Math.abs(s) / Math.max(1e-9, amp * 1.4)));
                rockGainTarget = (1 - DEPTH) + DEPTH * transientLevel;
            } else {
                // breathe: s is mapped onto 0..1, so s = -1.6·amp gives 0.66, s = 0 gives 0.83 and
                // s = +1.6·amp gives 1.0.
                double phase = Math.max(0, Math.min(1, s / Math.max(1e-9, amp * 1.6) * 0.5 + 0.5));
                rockGainTarget = 1 - (1 - phase) * DEPTH;
            }
        } else rockGainTarget = 1.0;

        // State is stored on every event, but the listener hears of it only through the throttled
        // emit below.
        if (locked != rockLocked || bpm != rockBpm) {
            rockLocked = locked; rockBpm = bpm;
        }
        // Throttle: эмитим не чаще ~4 раз/с.
        if (nowMs - rockLastEmitMs > 250) emitRockState();
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    private static double median(double[] src, int n) {
        if (n == 0) return 0;
        double[] a = new double[n];
        System.arraycopy(src, 0, a, 0, n);
        Arrays.sort(a);
        // Sorts a copy so the window's order stays intact; an even count averages the middle two,
        // e.g. [0.9, 1.0, 1.1, 1.3] gives 1.05.
        return n % 2 == 1 ? a[(n - 1) / 2] : (a[n / 2 - 1] + a[n / 2]) / 2;
    }
}
