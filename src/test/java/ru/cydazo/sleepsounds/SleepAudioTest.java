/*
 * Drives the SleepAudio plugin through the example host's command lines and checks the printed
 * replies, events and shown player state for playback, stopping, volume, the sleep timer, rock
 * detection, layered mixes, media buttons, the heartbeat log and a startup timeout. Each test gets
 * a fresh host from WithHost and first subscribes to playbackState and rockState events, so `last`
 * can pick those events out of the printed output. Time moves only through "wait" lines, which
 * lets fades and timers be checked at chosen moments.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.common.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SleepAudioTest extends WithHost {
    /**
     * Plays tone.wav as soundId rain, titled Rain, with no volume given; getState then reports 0.3
     * for this layer.
     */
    private static final String PLAY = "SleepAudio.play {\"assetPath\":\"tone.wav\",\"soundId\":\"rain\",\"title\":\"Rain\"}";

    /**
     * Without these subscriptions, no "< event" lines would be printed for the tests to search.
     */
    @Before
    public void listen() throws Exception {
        host.line("SleepAudio.addListener {\"eventName\":\"playbackState\"}");
        host.line("SleepAudio.addListener {\"eventName\":\"rockState\"}");
    }

    private static float volume(String shown) {
        // The greedy leading ".*" keeps the token after the last "volume " in the output. For
        // example, "…volume 0.01\n…" yields 0.01. With no "volume" at all, the text is left
        // unchanged and parseFloat throws.
        return Float.parseFloat(shown.replaceAll("(?s).*volume (\\S+).*", "$1"));
    }

    private JSONObject state() throws Exception {
        // Takes the final getState reply, so earlier replies in the same run are ignored.
        return last(run("SleepAudio.getState {}"), "< SleepAudio.getState");
    }

    /**
     * Joins the layer soundIds in the reported order, e.g. "rain wind fire sea". No layers gives
     * "".
     */
    private static String layers(JSONObject state) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < state.getJSONArray("layers").length(); i++) {
            ids.append(state.getJSONArray("layers").getJSONObject(i).getString("soundId")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void playsLoopingWithAFadeInToTheSliderVolumeAndANotification() throws Exception {
        // One second into the fade-in, the gain must still be under a tenth of its target.
        String early = run(PLAY, "wait 1000", "show");
        assertTrue(early, early.contains("notification Играет: Rain"));
        // "show" prints the player gain, not the slider value, so the expected gain is derived
        // from 0.3 through volumeToGain.
        float gain = (float) SoundSafety.volumeToGain(0.3);
        assertTrue(early, volume(early) < gain / 10);
        // tone.wav lasts 3 s: at 5 s it still plays, looped, at the full slider gain.
        String shown = run("wait 4000", "show");
        // This compares the float's exact text form, so any smoothing still in progress would fail
        // it.
        assertTrue(shown, shown.contains("volume " + gain));
        JSONObject state = state();
        assertEquals("playing", state.getString("status"));
        assertEquals("[{\"soundId\":\"rain\",\"volume\":0.3}]", state.getJSONArray("layers").toString());
        assertTrue(last(run("SleepAudio.isPlaying {}"), "< SleepAudio.isPlaying").getBoolean("playing"));

        // Checks the notification's small icon, that tapping it opens MainActivity, and the
        // channel's name.
        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Воспроизведение", nm.getNotificationChannel(n.getChannelId()).getName());
        // With no title, the notification names the soundId.
        assertTrue(run("SleepAudio.play {\"assetPath\":\"tone.wav\",\"soundId\":\"sea\"}", "wait 500", "show").contains("notification Играет: sea"));
    }

    @Test
    public void stopsAtOnceOrGentlyAndWithNoServiceRunning() throws Exception {
        // The stop event carries empty layers, a zero timer and reason "user".
        String stopped = run(PLAY, "wait 2000", "SleepAudio.stop {}");
        assertTrue(stopped, stopped.contains("{\"playing\":false,\"timerLeftSec\":0,\"layers\":[],\"status\":\"stopped\",\"reason\":\"user\"}"));
        assertFalse(last(run("SleepAudio.isPlaying {}"), "< SleepAudio.isPlaying").getBoolean("playing"));
        // A second stop with nothing playing still resolves, with null.
        assertTrue(run("SleepAudio.stop {}").contains("< SleepAudio.stop null"));

        // With a 1.2 s gentle stop, playback still counts as playing after 0.6 s. By 1.5 s (600 +
        // 900 ms) it has stopped.
        run(PLAY, "wait 2000", "SleepAudio.stopGentle {\"fadeSec\":1.2}", "wait 600");
        assertEquals("playing", state().getString("status"));
        assertTrue(run("wait 900").contains("\"status\":\"stopped\",\"reason\":\"user\"}"));
    }

    @Test
    public void setsTheVolumeClampedAndSmoothedIntoThePlayer() throws Exception {
        // getState reflects the new value at once. The player gain reaches volumeToGain(0.8) only
        // after a second of smoothing.
        run(PLAY, "wait 4000", "SleepAudio.setVolume {\"value\":0.8}");
        assertEquals(0.8, state().getDouble("volume"), 0);
        assertEquals(SoundSafety.volumeToGain(0.8), volume(run("wait 1000", "show")), 0.001);
        // A value above the range is clamped to 1.0.
        run("SleepAudio.setVolume {\"value\":7}");
        assertEquals(1.0, state().getDouble("volume"), 0);
        assertTrue(run("SleepAudio.setVolume {}").contains("rejected {\"message\":\"value is required\"}"));
    }

    @Test
    public void theSleepTimerFadesOutAndStopsAndZeroClearsIt() throws Exception {
        // Setting 0 minutes clears the 5-minute timer, so timerLeftSec reads 0.
        run(PLAY, "wait 3000", "SleepAudio.setTimer {\"minutes\":5}", "SleepAudio.setTimer {\"minutes\":0}");
        assertEquals(0, state().getLong("timerLeftSec"));
        // A 1-minute timer checked after 30 s has 30 s left.
        run("SleepAudio.setTimer {\"minutes\":1}", "wait 30000");
        assertEquals(30, state().getLong("timerLeftSec"));
        // At 65 s in total, the timer has fired and playback has stopped with reason "timer".
        assertTrue(run("wait 35000").contains("{\"playing\":false,\"timerLeftSec\":0,\"layers\":[],\"status\":\"stopped\",\"reason\":\"timer\"}"));
    }

    @Test
    public void rockLocksOnASteadyRockingAndLetsGoWhenTheSensorFallsSilent() throws Exception {
        run(PLAY, "wait 1000", "SleepAudio.startRock {\"mode\":\"breathe\"}");
        // `last` keeps only the final rockState event from the shake, which must be locked at 60
        // bpm.
        JSONObject rock = last(run("shake 1.0 2.0 10"), "< event rockState");
        assertTrue(rock.getBoolean("locked"));
        assertEquals(60, rock.getInt("bpm"));
        JSONObject state = state();
        assertTrue(state.getBoolean("rockActive") && state.getBoolean("rockLocked"));
        // Two seconds with no motion release the lock.
        assertFalse(last(run("wait 2000"), "< event rockState").getBoolean("locked"));
        assertFalse(last(run("SleepAudio.stopRock {}"), "< event rockState").getBoolean("active"));
    }

    @Test
    public void mixesUpToThreeLayersAndTitlesTheMix() throws Exception {
        run(PLAY, "wait 2000");
        // Four extra layers are asked for, but only the first three are kept, so birds is dropped.
        // The notification then counts four sounds, the main one included.
        for (String id : new String[] { "wind", "fire", "sea", "birds" }) {
            run("SleepAudio.addLayer {\"assetPath\":\"tone.wav\",\"soundId\":\"" + id + "\"}");
        }
        assertTrue(run("show").contains("notification Микс: 4 звука"));
        assertEquals("rain wind fire sea", layers(state()));
        run("SleepAudio.setLayerVolume {\"soundId\":\"wind\",\"value\":0.6}");
        // Index 1 is wind, because layers are reported in the order they were added after rain.
        assertEquals(0.6, state().getJSONArray("layers").getJSONObject(1).getDouble("volume"), 0);

        // Re-adding a layer while it fades out revives it.
        run("SleepAudio.removeLayer {\"soundId\":\"sea\"}", "SleepAudio.addLayer {\"assetPath\":\"tone.wav\",\"soundId\":\"sea\"}", "wait 600");
        // Re-adding sea during its fade keeps it in place. It is still listed after the 600 ms
        // wait.
        assertEquals("rain wind fire sea", layers(state()));
        // Removing fire and waiting out its fade leaves three sounds, and the notification count
        // follows.
        run("SleepAudio.removeLayer {\"soundId\":\"fire\"}", "wait 600");
        assertEquals("rain wind sea", layers(state()));
        assertTrue(run("show").contains("notification Микс: 3 звука"));
        // clearLayers drops every extra layer but keeps the main sound, so the notification goes
        // back to its title.
        run("SleepAudio.clearLayers {}");
        assertEquals("rain", layers(state()));
        assertTrue(run("show").contains("notification Играет: Rain"));
    }

    @Test
    public void mediaButtonsDriveThePlayerAndASwipeKeepsItPlaying() throws Exception {
        // A media pause must also pause the extra wind layer, not just the main player.
        run(PLAY, "wait 2000", "SleepAudio.addLayer {\"assetPath\":\"tone.wav\",\"soundId\":\"wind\"}", "media pause");
        assertEquals("paused", state().getString("status"));
        assertFalse(layerWantsToPlay("wind"));
        // After play resumes, a swipe must not stop playback or the layer.
        run("media play", "wait 500", "swipe", "wait 500");
        assertEquals("playing", state().getString("status"));
        assertTrue(layerWantsToPlay("wind"));
    }

    /** The layers are the service's own players, with no other way to see them. */
    private static boolean layerWantsToPlay(String soundId) throws Exception {
        // Reads the service's private extraLayers map by reflection, so renaming extraLayers or
        // player breaks this with NoSuchFieldException. An unknown soundId gives a null layer and
        // a NullPointerException.
        Field layers = SleepAudioService.class.getDeclaredField("extraLayers");
        layers.setAccessible(true);
        Object layer = ((Map<?, ?>) layers.get(SleepAudioService.instance)).get(soundId);
        Field player = layer.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return ((Player) player.get(layer)).getPlayWhenReady();
    }

    @Test
    public void writesAHeartbeatLogAndDeletesDaysOlderThanAWeek() throws Exception {
        // Seeds the heartbeat folder with logs dated 8 and 6 days back, at 86,400,000 ms per day.
        File dir = new File(host.app().getFilesDir(), "heartbeat");
        dir.mkdirs();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        File old = new File(dir, "hb-" + day.format(new Date(System.currentTimeMillis() - 8 * 86_400_000L)) + ".log");
        File recent = new File(dir, "hb-" + day.format(new Date(System.currentTimeMillis() - 6 * 86_400_000L)) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // A start/stop cycle must delete the 8-day log, keep the 6-day one, and print today's
        // start and stop lines for rain.
        String log = run(PLAY, "wait 2000", "SleepAudio.stop {}", "show");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        String today = "heartbeat hb-" + day.format(new Date()) + ".log ";
        assertTrue(log, log.matches("(?s).*" + today + "\\d+;start;rain\n" + today + "\\d+;stop;rain\n.*"));
    }

    @Test
    public void aSourceThatNeverDeliversEndsInAStartupTimeout() throws Exception {
        // A named pipe that no one writes to keeps the player's read blocked, so it never gets
        // data.
        File fifo = new File(host.app().getFilesDir(), "silent");
        // This needs the mkfifo command on the machine that runs the tests.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // Fourteen seconds in, playback still reports "starting".
        run("SleepAudio.play {\"source\":\"file\",\"assetPath\":\"" + fifo + "\",\"soundId\":\"silent\"}", "wait 14000");
        assertEquals("starting", state().getString("status"));
        // By 15.5 s it has ended with an error and reason "startup_timeout".
        assertTrue(run("wait 1500").contains("\"playing\":false,\"timerLeftSec\":0,\"layers\":[],\"status\":\"error\",\"reason\":\"startup_timeout\"}"));
        // A writer that opens and closes the pipe lets the blocked read end.
        Thread writer = new Thread(() -> {
            try {
                new FileOutputStream(fifo).close();
            } catch (Exception ignored) {
            }
        });
        // Opening the pipe for writing blocks until a reader is present, so the thread is a daemon
        // to keep a stuck open from holding the JVM.
        writer.setDaemon(true);
        writer.start();
    }
}
