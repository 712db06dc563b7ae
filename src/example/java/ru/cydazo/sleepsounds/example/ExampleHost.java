package ru.cydazo.sleepsounds.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import ru.cydazo.sleepsounds.MainActivity;

/**
 * Example host: starts MainActivity under Robolectric the way Android does, with the real Capacitor
 * bridge, and feeds it web-layer calls from a file, one a line:
 * <pre>
 *   Plugin.method {json options}   posted to the bridge's "androidBridge" interface; "$path" in
 *                                  the options stands for the last path that a reply gave
 *   wait MS                        lets fake time and ExoPlayer's thread run
 *   grant PERMISSION               the user allows a permission
 *   mic FREQ_HZ                    the microphone hears a sine at that frequency
 *   shake PERIOD_S AMPLITUDE SECS  the accelerometer reports a rocking on one axis
 *   media pause|play               a headset or notification button
 *   swipe                          the user removes the app's task
 *   show                           media notification title, player volume, heartbeat lines
 *   device MANUFACTURER BRAND      the maker and brand that Build reports
 *   install PACKAGE/ACTIVITY       another app's exported activity is present
 * </pre>
 * Every reply and listener event that comes back through window.Capacitor.fromNative is printed,
 * in order. It does Android's part and no more; robolectric.properties names its two shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final List<String> evaluated = new ArrayList<>();

    /** The WebView's evaluateJavascript, recorded in order: that is how replies reach the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (evaluated) {
                evaluated.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider, so ServiceWorkerController.getInstance() would throw. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private ActivityController<MainActivity> activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Set<String> replied = new HashSet<>();
    private final List<String> out = new ArrayList<>();
    private final Map<AudioRecord, Sine> sources = new ConcurrentHashMap<>();
    private String lastPath = "";
    private int nextCallback = 1;
    private int nextStartId = 1;

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result r = new JUnitCore().run(Request.method(ExampleHost.class, "run"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            for (String printed : line(line)) System.out.println(printed);
        }
        finish();
        System.out.flush();
    }

    /** The app's process ends: its services and the activity are destroyed. */
    public void finish() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        activity.pause().stop().destroy();
    }

    public Application app() {
        return activity.get().getApplication();
    }

    public MainActivity activity() {
        return activity.get();
    }

    /** What a phone has before the app starts: a WebView package and an accelerometer. */
    public ExampleHost start() throws JSONException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        synchronized (evaluated) {
            evaluated.clear();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return this;
    }

    /** Runs one line of the calls file and returns what it printed. */
    public List<String> line(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        switch (w[0]) {
            case "wait": advance(Long.parseLong(a[0])); break;
            case "grant": shadowOf(app()).grantPermissions(a[0]); break;
            case "mic": microphone(Double.parseDouble(a[0])); break;
            case "shake": shake(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])); break;
            case "media": mediaButton("play".equals(a[0]) ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE); break;
            case "swipe":
                for (ServiceController<? extends Service> s : services.values()) s.get().onTaskRemoved(new Intent());
                break;
            case "show": show(); break;
            case "device": ShadowBuild.setManufacturer(a[0]); ShadowBuild.setBrand(a[1]); break;
            case "install": install(a[0]); break;
            default: call(w[0], w.length > 1 ? w[1] : "{}");
        }
        settle();
        List<String> printed = new ArrayList<>(out);
        out.clear();
        return printed;
    }

    /** Posts a call as the web layer does and waits for its first reply (listeners get none). */
    private void call(String target, String options) throws Exception {
        int dot = target.indexOf('.');
        String id = String.valueOf(nextCallback++);
        // "$path" stands for the last path that a reply gave, such as a recording's.
        JSONObject opts = new JSONObject(options.replace("$path", lastPath));
        boolean listener = "addListener".equals(target.substring(dot + 1));
        callbacks.put(id, listener ? "event " + opts.optString("eventName") : target);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", target.substring(0, dot))
            .put("methodName", target.substring(dot + 1)).put("options", opts).put("type", "message");
        WebView webView = activity.get().getBridge().getWebView();
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, msg.toString());
        long until = System.currentTimeMillis() + 3000;
        while (!listener && !replied.contains(id) && System.currentTimeMillis() < until) {
            settle();
            Thread.sleep(2);
        }
        // A moment of real time for the threads that the call started, as a user's next tap has.
        Thread.sleep(20);
    }

    /** Runs what is due now on the main looper, hands on started services and prints replies. */
    private void settle() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = app();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            deliver(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
        Intent shown;
        while ((shown = shadowOf(app).getNextStartedActivity()) != null) {
            out.add("started " + (shown.getComponent() != null ? shown.getComponent().flattenToShortString()
                : shown.getAction() + " " + shown.getData()));
        }
        List<String> scripts;
        synchronized (evaluated) {
            scripts = new ArrayList<>(evaluated);
            evaluated.clear();
        }
        for (String script : scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
            String id = reply.optString("callbackId");
            replied.add(id);
            if (reply.has("data")) lastPath = reply.getJSONObject("data").optString("path", lastPath);
            String label = callbacks.getOrDefault(id, reply.optString("pluginId") + "." + reply.optString("methodName"));
            out.add(reply.optBoolean("success")
                ? "< " + label + " " + reply.optJSONObject("data")
                : "< " + label + " rejected " + reply.optJSONObject("error"));
        }
    }

    /** startService is only recorded under Robolectric: start the service or hand the intent on. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> running = services.get(cls);
            if (running == null) {
                running = Robolectric.buildService(cls, intent).create();
                services.put(cls, running);
            }
            running.withIntent(intent).startCommand(0, nextStartId++);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fake time moves in 50 ms steps; each waits (in real time) for the app's other threads. */
    private void advance(long ms) throws Exception {
        for (long done = 0; done < ms; done += 50) {
            step(Math.min(50, ms - done));
        }
    }

    private void step(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (int i = 0; i < 200; i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLooper.getAllLoopers().stream().allMatch(l -> !l.getThread().isAlive() || shadowOf(l).isIdle())
                && sources.values().stream().allMatch(Sine::caughtUp)) break;
        }
        settle();
    }

    /** A microphone that delivers the sine at the recording's rate against the app's clock. */
    private void microphone(double hz) {
        // The provider is asked on every read: each recording keeps its own source.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Sine(hz, r.getSampleRate())));
    }

    private static final class Sine implements ShadowAudioRecord.AudioRecordSource {
        final double hz;
        final int rate;
        final long startMs = SystemClock.uptimeMillis();
        volatile long delivered;

        Sine(double hz, int rate) {
            this.hz = hz;
            this.rate = rate;
        }

        long due() {
            return (SystemClock.uptimeMillis() - startMs) * rate / 1000 - delivered;
        }

        boolean caughtUp() {
            return due() <= 0;
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            long due = 0;
            for (int tries = 0; tries < 20 && due <= 0; tries++) {
                due = due();
                if (due <= 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
            }
            int samples = (int) Math.max(0, Math.min(due, size / 2));
            for (int i = 0; i < samples; i++) {
                short v = (short) Math.round(12000 * Math.sin(2 * Math.PI * hz * (delivered + i) / rate));
                buf[offset + 2 * i] = (byte) v;
                buf[offset + 2 * i + 1] = (byte) (v >> 8);
            }
            delivered += samples;
            return samples * 2;
        }
    }

    /** Rocking on the x axis over gravity on z, at SENSOR_DELAY_GAME's 20 ms. */
    private void shake(double periodSec, double amplitude, double seconds) throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long start = SystemClock.elapsedRealtime();
        for (long t = 0; t < seconds * 1000; t += 20) {
            step(20);
            double phase = 2 * Math.PI * (SystemClock.elapsedRealtime() - start) / 1000.0 / periodSec;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel)
                .setValues(new float[] { (float) (amplitude * Math.sin(phase)), 0f, 9.81f })
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        }
    }

    private void mediaButton(int keyCode) {
        for (ServiceController<? extends Service> s : services.values()) {
            if (!(s.get() instanceof MediaSessionService)) continue;
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app(), s.get().getClass()))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            s.withIntent(button).startCommand(0, nextStartId++);
        }
    }

    private void show() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        out.add("notification " + (posted.isEmpty() ? "none"
            : posted.get(posted.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        for (ServiceController<? extends Service> s : services.values()) {
            if (s.get() instanceof MediaSessionService) {
                for (androidx.media3.session.MediaSession session : ((MediaSessionService) s.get()).getSessions()) {
                    out.add("volume " + session.getPlayer().getVolume());
                }
            }
        }
        File[] logs = new File(app().getFilesDir(), "heartbeat").listFiles();
        if (logs == null) return;
        Arrays.sort(logs);
        for (File log : logs) {
            for (String l : Files.readAllLines(log.toPath())) out.add("heartbeat " + log.getName() + " " + l);
        }
    }

    private void install(String component) {
        ComponentName name = ComponentName.unflattenFromString(component);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name.getPackageName();
        shadowOf(app().getPackageManager()).installPackage(pkg);
        ActivityInfo info = new ActivityInfo();
        info.packageName = name.getPackageName();
        info.name = name.getClassName();
        info.exported = true;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
    }
}
