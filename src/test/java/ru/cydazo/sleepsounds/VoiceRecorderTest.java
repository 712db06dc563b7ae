/*
 * Checks VoiceRecorder on the example host. With the microphone granted and fed a 440 Hz tone, a
 * two-second take becomes a 16-bit WAV whose header sizes and pitch are verified, and SleepAudio
 * then plays it as a file. The second test covers stopping with no take, a denied permission, and
 * a second start during a take.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class VoiceRecorderTest extends WithHost {
    @Test
    public void recordsTheMicrophoneIntoAWavThatSleepAudioPlays() throws Exception {
        host.line("grant android.permission.RECORD_AUDIO");
        host.line("mic 440");
        String path = last(run("VoiceRecorder.startRecording {}"), "< VoiceRecorder.startRecording").getString("path");
        host.line("wait 2000");
        JSONObject stopped = last(run("VoiceRecorder.stopRecording {}"), "< VoiceRecorder.stopRecording");
        assertEquals(path, stopped.getString("path"));
        // The reported duration may differ from the 2000 ms waited by up to 100 ms.
        assertEquals(2000, stopped.getLong("durationMs"), 100);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size at offset 4 counts every byte after the first 8.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        // Offset 24 holds the sample rate and offset 40 the data size in bytes. At 2 bytes a
        // sample, the data must fill the file past its 44-byte header.
        int rate = wav.getInt(24);
        int samples = wav.getInt(40) / 2;
        assertEquals(wav.capacity() - 44, samples * 2);
        int crossings = 0;
        // Each rise from negative to non-negative marks one cycle. For example, 880 crossings over
        // 88,200 samples at 44,100 Hz is 880 / 2 s = 440 Hz.
        for (int i = 1; i < samples; i++) {
            if (wav.getShort(44 + 2 * (i - 1)) < 0 && wav.getShort(44 + 2 * i) >= 0) crossings++;
        }
        assertEquals(440.0, crossings / (samples / (double) rate), 5.0);

        host.line("SleepAudio.play {\"source\":\"file\",\"assetPath\":\"" + path + "\",\"soundId\":\"voice\",\"title\":\"Voice\"}");
        host.line("wait 2000");
        assertEquals("playing", last(run("SleepAudio.getState {}"), "< SleepAudio.getState").getString("status"));
    }

    @Test
    public void rejectsASecondTakeAStopWithNoTakeAndARefusedMicrophone() throws Exception {
        // Stopping before any take is rejected.
        assertTrue(host.line("VoiceRecorder.stopRecording {}").get(0).endsWith("rejected {\"message\":\"not recording\"}"));

        host.line("VoiceRecorder.startRecording {}");
        // Without a grant, starting asks for RECORD_AUDIO. The test answers that request with a
        // denial.
        ShadowActivity.IntentForResult asked = shadowOf(host.activity()).getNextStartedActivityForResult();
        String[] permissions = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals("android.permission.RECORD_AUDIO", permissions[0]);
        host.activity().onRequestPermissionsResult(asked.requestCode, permissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        // "wait 0" lets the pending rejection print.
        assertTrue(host.line("wait 0").get(0).endsWith("rejected {\"message\":\"microphone permission denied\"}"));

        host.line("grant android.permission.RECORD_AUDIO");
        host.line("mic 440");
        host.line("VoiceRecorder.startRecording {}");
        // A second start during a take is rejected.
        assertTrue(host.line("VoiceRecorder.startRecording {}").get(0).endsWith("rejected {\"message\":\"already recording\"}"));
    }
}
