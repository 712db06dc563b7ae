/*
 * Forwards calls from the JavaScript layer to SleepAudioService and relays the service's events
 * back to it. If a service instance is running, commands run on it directly on the main thread;
 * otherwise they are sent as Intents through startService. State reads run on the main thread and
 * wait at most 400 ms. The static listener set in load and cleared in handleOnDestroy turns
 * service callbacks into "playbackState" and "rockState" events. The last volume and rock mode are
 * kept here so they can be passed when the service is started later.
 */
package ru.cydazo.sleepsounds;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

@CapacitorPlugin(name = "SleepAudio")
public class SleepAudioPlugin extends Plugin {
  /**
   * Holds the last clamped value from setVolume. Every play Intent sends it, and getState reports
   * it when no service is running or the main thread does not answer in time.
   */
  private double lastVolume = SoundSafety.DEFAULT_VOLUME;
  /**
   * Holds the rock mode across calls, so a startRock without "mode" reuses the previous one.
   */
  private String lastRockMode = "breathe";
  private final Handler main = new Handler(Looper.getMainLooper());

  // Выполняет задачу на main-треде: сразу, если уже на нём, иначе через Handler.
  private void onMain(Runnable r) {
    // Running the task inline on the main thread avoids a deadlock in isPlaying and getState. A
    // task posted from the main thread could not run while that same thread waits on the latch.
    if (Looper.myLooper() == Looper.getMainLooper()) r.run();
    else main.post(r);
  }

  @Override
  public void load() {
    // The listener is a single static field, so only one plugin gets events; a later load replaces
    // the earlier listener.
    SleepAudioService.listener = new SleepAudioService.StateListener() {
      @Override
      public void onPlaybackState(boolean playing, String soundId, long timerLeftSec, JSONArray layers,
                                  String status, String reason) {
        JSObject data = new JSObject();
        data.put("playing", playing);
        data.put("soundId", soundId);
        data.put("timerLeftSec", timerLeftSec);
        // A null layer list is sent as an empty array, so listeners always receive an array.
        data.put("layers", layers == null ? new JSONArray() : layers);
        data.put("status", status);
        data.put("reason", reason);
        notifyListeners("playbackState", data);
      }

      @Override
      public void onRockState(boolean active, boolean locked, int bpm) {
        JSObject data = new JSObject();
        data.put("active", active);
        data.put("locked", locked);
        data.put("bpm", bpm);
        notifyListeners("rockState", data);
      }
    };
  }

  @Override
  protected void handleOnDestroy() {
    // Dropping the static reference detaches this destroyed plugin from further service callbacks.
    SleepAudioService.listener = null;
    super.handleOnDestroy();
  }

  @PluginMethod
  public void play(PluginCall call) {
    String assetPath = call.getString("assetPath");
    if (assetPath == null || assetPath.isEmpty()) {
      call.reject("assetPath is required");
      return;
    }
    try {
      Intent intent = new Intent(getContext(), SleepAudioService.class);
      intent.setAction(SleepAudioService.ACTION_PLAY);
      intent.putExtra(SleepAudioService.EXTRA_ASSET_PATH, assetPath);
      intent.putExtra(SleepAudioService.EXTRA_SOURCE, call.getString("source", "asset"));
      // The soundId defaults to the asset path. For example, assetPath "rain.ogg" with no soundId
      // is sent as soundId "rain.ogg".
      intent.putExtra(SleepAudioService.EXTRA_SOUND_ID, call.getString("soundId", assetPath));
      // With no title, the service titles the notification with the soundId.
      intent.putExtra(SleepAudioService.EXTRA_TITLE, call.getString("title"));
      intent.putExtra(SleepAudioService.EXTRA_TRIM_DB, call.getDouble("trimDb", 0.0));
      // The volume comes from lastVolume, not from the call. A play before any setVolume uses
      // DEFAULT_VOLUME, 0.30.
      intent.putExtra(SleepAudioService.EXTRA_VOLUME, lastVolume);
      // Play always goes through an Intent, even when the service is already running. Resolving
      // only means the Intent was handed over, not that sound started.
      getContext().startService(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("play failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (SleepAudioService.instance != null) {
      onMain(() -> {
        // The instance is read again inside the task because the service may have gone between the
        // check and the run. The call resolves either way.
        SleepAudioService s = SleepAudioService.instance;
        if (s != null) s.stopInternal("user");
        call.resolve();
      });
      return;
    }
    // Сервис не запущен — передаём STOP через Intent.
    try {
      Intent intent = new Intent(getContext(), SleepAudioService.class);
      intent.setAction(SleepAudioService.ACTION_STOP);
      getContext().startService(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("stop failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void stopGentle(PluginCall call) {
    // The same fade length, 1.2 s by default, goes either to the live instance or into the Intent
    // extra.
    double fadeSec = call.getDouble("fadeSec", 1.2);
    if (SleepAudioService.instance != null) {
      onMain(() -> {
        SleepAudioService s = SleepAudioService.instance;
        if (s != null) s.stopGentleUser(fadeSec);
        call.resolve();
      });
      return;
    }
    try {
      Intent intent = new Intent(getContext(), SleepAudioService.class);
      intent.setAction(SleepAudioService.ACTION_STOP_GENTLE);
      intent.putExtra(SleepAudioService.EXTRA_FADE_SEC, fadeSec);
      getContext().startService(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("stop failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    Double raw = call.getDouble("value");
    if (raw == null) {
      call.reject("value is required");
      return;
    }
    // The value is clamped before it is stored, so 1.7 becomes 1.0 and NaN becomes 0.30. It is
    // remembered even with no service running, and the next play uses it.
    double v = lastVolume = SoundSafety.clampVolume(raw);
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      if (s != null) s.setVolumeSlider(v);
      call.resolve();
    });
  }

  @PluginMethod
  public void setTimer(PluginCall call) {
    int minutes = call.getInt("minutes", 0);
    if (SleepAudioService.instance != null) {
      onMain(() -> {
        SleepAudioService s = SleepAudioService.instance;
        if (s != null) s.setTimerMinutes(minutes);
        call.resolve();
      });
      return;
    }
    // With no service running, only a positive timer starts one; setTimer(0) just resolves. A
    // failure to start is ignored and the call still resolves.
    if (minutes > 0) {
      try {
        Intent intent = new Intent(getContext(), SleepAudioService.class);
        intent.setAction(SleepAudioService.ACTION_SET_TIMER);
        intent.putExtra(SleepAudioService.EXTRA_MINUTES, minutes);
        getContext().startService(intent);
      } catch (Exception ignored) {}
    }
    call.resolve();
  }

  @PluginMethod
  public void isPlaying(PluginCall call) {
    JSObject ret = new JSObject();
    SleepAudioService s = SleepAudioService.instance;
    if (s == null) {
      ret.put("playing", false);
      call.resolve(ret);
      return;
    }
    // A one-element array lets the lambda hand its result back across threads.
    final boolean[] val = {false};
    CountDownLatch latch = new CountDownLatch(1);
    onMain(() -> {
      try { val[0] = s.isPlayingNow(); } finally { latch.countDown(); }
    });
    // If the latch times out or the wait is interrupted, the answer is false. A late task then
    // writes to val unseen.
    try { latch.await(400, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
    ret.put("playing", val[0]);
    call.resolve(ret);
  }

  // ---- Rock ----

  @PluginMethod
  public void startRock(PluginCall call) {
    String mode = call.getString("mode", lastRockMode);
    // Only a non-null mode replaces the stored one; otherwise the previous mode is reused.
    if (mode != null) lastRockMode = mode;
    if (SleepAudioService.instance != null) {
      onMain(() -> {
        SleepAudioService s = SleepAudioService.instance;
        if (s != null) s.startRock(lastRockMode);
        call.resolve();
      });
      return;
    }
    try {
      Intent intent = new Intent(getContext(), SleepAudioService.class);
      intent.setAction(SleepAudioService.ACTION_START_ROCK);
      intent.putExtra(SleepAudioService.EXTRA_MODE, lastRockMode);
      getContext().startService(intent);
    } catch (Exception e) {
      call.reject("startRock failed: " + e.getMessage());
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void stopRock(PluginCall call) {
    // stopRock never starts the service; with no instance it just resolves.
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      if (s != null) s.stopRock();
      call.resolve();
    });
  }

  @PluginMethod
  public void getState(PluginCall call) {
    JSObject ret = new JSObject();
    // The instance is read once, and the main-thread task uses this same reference.
    SleepAudioService s = SleepAudioService.instance;
    if (s == null) {
      ret.put("playing", false);
      ret.put("soundId", null);
      ret.put("timerLeftSec", 0);
      ret.put("volume", lastVolume);
      ret.put("rockActive", false);
      ret.put("rockLocked", false);
      ret.put("bpm", 0);
      ret.put("layers", new JSONArray());
      ret.put("status", "stopped");
      ret.put("reason", "idle");
      // Without a service, rock support is judged only by whether the device has an accelerometer.
      ret.put("rockSupported", getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
      call.resolve(ret);
      return;
    }
    // Состояние читаем на main-треде и ждём не дольше 400 мс.
    CountDownLatch latch = new CountDownLatch(1);
    onMain(() -> {
      try {
        // "playing" is written first, so its absence means the block failed before reading any
        // state.
        ret.put("playing", s.isPlayingNow());
        ret.put("soundId", s.currentSound());
        ret.put("timerLeftSec", s.timerLeftSec());
        ret.put("volume", s.currentVolume());
        ret.put("rockActive", s.isRockActive());
        ret.put("rockLocked", s.isRockLocked());
        ret.put("bpm", s.currentBpm());
        ret.put("rockSupported", s.isRockSupported());
        ret.put("layers", s.layersJson());
        ret.put("status", s.playbackStatus());
        ret.put("reason", s.playbackReason());
      } finally {
        latch.countDown();
      }
    });
    // done stays false on a timeout or an interrupted wait.
    boolean done = false;
    try { done = latch.await(400, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
    // A block that runs late still writes ret, so the default answer is an object of its own. Only
    // playing, volume and layers are filled here; the other keys stay absent.
    JSObject out = done ? ret : new JSObject();
    if (!out.has("playing")) { // main-тред не успел — отвечаем дефолтом
      out.put("playing", false);
      out.put("volume", lastVolume);
      out.put("layers", new JSONArray());
    }
    call.resolve(out);
  }

  // ---- Layers ----

  @PluginMethod
  public void addLayer(PluginCall call) {
    String asset = call.getString("assetPath");
    String id = call.getString("soundId");
    if (asset == null || asset.isEmpty() || id == null || id.isEmpty()) {
      call.reject("assetPath and soundId are required");
      return;
    }
    double trimDb = call.getDouble("trimDb", 0.0);
    // A new layer defaults to DEFAULT_VOLUME, not lastVolume, and its volume is not clamped here.
    double volume = call.getDouble("volume", SoundSafety.DEFAULT_VOLUME);
    String source = call.getString("source", "asset");
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      // Layers need a running service; unlike play, there is no Intent fallback, so the call is
      // rejected.
      if (s == null) { call.reject("audio service not active"); return; }
      s.addLayer(id, source, asset, trimDb, volume);
      call.resolve();
    });
  }

  @PluginMethod
  public void removeLayer(PluginCall call) {
    String id = call.getString("soundId");
    // An empty soundId passes this check, unlike in addLayer.
    if (id == null) { call.reject("soundId is required"); return; }
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      if (s == null) { call.reject("audio service not active"); return; }
      s.removeLayer(id);
      call.resolve();
    });
  }

  @PluginMethod
  public void setLayerVolume(PluginCall call) {
    String id = call.getString("soundId");
    Double raw = call.getDouble("value");
    if (id == null || raw == null) { call.reject("soundId and value are required"); return; }
    // The value is passed on unclamped, unlike in setVolume.
    double v = raw;
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      if (s == null) { call.reject("audio service not active"); return; }
      s.setLayerVolume(id, v);
      call.resolve();
    });
  }

  @PluginMethod
  public void clearLayers(PluginCall call) {
    onMain(() -> {
      SleepAudioService s = SleepAudioService.instance;
      // With no service running, clearing layers counts as success.
      if (s == null) { call.resolve(); return; }
      s.clearLayers();
      call.resolve();
    });
  }
}
