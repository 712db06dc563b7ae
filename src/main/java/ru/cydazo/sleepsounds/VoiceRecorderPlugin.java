/*
 * Records the microphone into a mono 16-bit PCM WAV file under the app's files directory, one take
 * at a time. startRecording checks the volatile recording flag and the microphone permission (a
 * grant re-enters it through the permission callback), writes a zero-size header, starts
 * AudioRecord and hands both to a capture thread before resolving with the path. The capture
 * thread appends PCM until the flag drops, drains what is still buffered, then rewrites the header
 * with the final size. stopRecording and handleOnDestroy end a take through endTake, which clears
 * the flag and joins that thread before releasing the recorder.
 */
package ru.cydazo.sleepsounds;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Запись голоса с микрофона в WAV-файл приложения (mono, 16-bit PCM). Путь из
 * startRecording/stopRecording играет SleepAudio.play с source "file".
 */
@CapacitorPlugin(
    name = "VoiceRecorder",
    permissions = @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
)
public class VoiceRecorderPlugin extends Plugin {

    private static final int SAMPLE_RATE = 44100;
    private static final int WAV_HEADER_BYTES = 44;

    private AudioRecord record;
    private Thread thread;
    private File file;
    private volatile boolean recording = false;
    private long dataBytes = 0;

    @PluginMethod
    public void startRecording(PluginCall call) {
        if (recording) {
            call.reject("already recording");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        // At 44100 Hz, SAMPLE_RATE / 5 is 8820 bytes, which at 2 bytes per mono sample is 4410
        // samples; the larger of that and the platform minimum is both the AudioRecord buffer size
        // and the capture thread's read size.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        // Не меньше 100 мс звука на буфер.
        int bufferBytes = Math.max(minBuffer, SAMPLE_RATE / 5);
        // Stays null until the file is opened, so the failure path closes only a file that exists.
        RandomAccessFile out = null;
        try {
            File dir = new File(getContext().getFilesDir(), "recordings");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            file = new File(dir, "voice-" + System.currentTimeMillis() + ".wav");
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            // The header is written again with the real sizes when the take ends.
            writeWavHeader(out, 0);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("microphone unavailable");
            record.startRecording();
        } catch (Exception e) {
            // After any failure no recorder is held and the flag is still false, so a later
            // startRecording can try again.
            closeQuietly(out);
            if (record != null) record.release();
            record = null;
            call.reject("startRecording failed: " + e.getMessage());
            return;
        }
        dataBytes = 0;
        recording = true;
        // The lambda needs effectively final locals, so the stream and the recorder reach the
        // thread through these.
        RandomAccessFile target = out;
        AudioRecord source = record;
        thread = new Thread(() -> capture(source, target, bufferBytes), "VoiceRecorder");
        thread.start();
        JSObject ret = new JSObject();
        ret.put("path", file.getAbsolutePath());
        call.resolve(ret);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) startRecording(call);
        else call.reject("microphone permission denied");
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        if (!recording) {
            call.reject("not recording");
            return;
        }
        // endTake returns only after the capture thread has written its last bytes and the header,
        // so dataBytes is final here.
        endTake();
        JSObject ret = new JSObject();
        ret.put("path", file.getAbsolutePath());
        // Two bytes per sample: 88200 data bytes give 44100 samples, and 44100 * 1000 / 44100 =
        // 1000 ms; integer division drops any part of a millisecond.
        ret.put("durationMs", dataBytes / 2 * 1000 / SAMPLE_RATE);
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        if (recording) endTake();
        super.handleOnDestroy();
    }

    /** The capture thread sees the flag, writes what is left, completes the header and exits. */
    private void endTake() {
        // Clearing the flag first lets the capture loop leave after its current read; join then
        // waits for the drain and the header.
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }
        record.release();
        record = null;
        thread = null;
    }

    private void capture(AudioRecord source, RandomAccessFile out, int bufferBytes) {
        byte[] buf = new byte[bufferBytes];
        try {
            int n = 0;
            // A negative read is an error code: it ends the loop, and Math.max keeps it out of the
            // byte count.
            while (recording && n >= 0) {
                n = source.read(buf, 0, buf.length);
                if (n > 0) out.write(buf, 0, n);
                dataBytes += Math.max(0, n);
            }
            source.stop();
            // What the microphone heard before the stop is still buffered: keep it too.
            while ((n = source.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
                dataBytes += n;
            }
            writeWavHeader(out, dataBytes);
        } catch (IOException ignored) {
        } finally {
            // Also reached on an I/O error, so the flag drops whenever the thread ends.
            recording = false;
            closeQuietly(out);
        }
    }

    /** RIFF/WAVE header for mono 16-bit PCM at SAMPLE_RATE with dataLen bytes of samples. */
    private static void writeWavHeader(RandomAccessFile out, long dataLen) throws IOException {
        byte[] h = new byte[WAV_HEADER_BYTES];
        putAscii(h, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
        // plus the samples.
        putLe(h, 4, 36 + dataLen, 4);
        putAscii(h, 8, "WAVEfmt ");
        putLe(h, 16, 16, 4);
        putLe(h, 20, 1, 2); // PCM
        putLe(h, 22, 1, 2); // mono
        putLe(h, 24, SAMPLE_RATE, 4);
        // Bytes per second: 44100 samples * 2 bytes = 88200.
        putLe(h, 28, SAMPLE_RATE * 2L, 4); // byte rate
        putLe(h, 32, 2, 2); // block align
        putLe(h, 34, 16, 2); // bits per sample
        putAscii(h, 36, "data");
        putLe(h, 40, dataLen, 4);
        out.seek(0);
        out.write(h);
        // Back to the end so the next samples append; after the first call that is just past the
        // 44 header bytes.
        out.seek(out.length());
    }

    private static void putAscii(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void putLe(byte[] h, int at, long v, int bytes) {
        // Little-endian, low byte first: 44100 (0xAC44) in 4 bytes becomes 44 AC 00 00.
        for (int i = 0; i < bytes; i++) h[at + i] = (byte) (v >> (8 * i));
    }

    private static void closeQuietly(RandomAccessFile f) {
        if (f == null) return;
        try {
            f.close();
        } catch (IOException ignored) {
        }
    }
}
