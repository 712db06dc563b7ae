package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cydazo.sleepsounds.example.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithTheFourPluginsAndAnswersTheWebLayer() throws Exception {
        ExampleHost host = new ExampleHost().start();
        Bridge bridge = host.activity().getBridge();
        for (String name : new String[] { "SleepAudio", "VoiceRecorder", "OemSettings", "RuStorePay" }) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        String reply = host.line("SleepAudio.getState {}").get(0);
        assertTrue(reply, reply.startsWith("< SleepAudio.getState {\"playing\":false,"));
        host.finish();
    }
}
