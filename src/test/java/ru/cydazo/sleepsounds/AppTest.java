/*
 * Starts the app through the shared host, then checks that the bridge registers all four plugins
 * and that a SleepAudio.getState call gets a resolved reply reporting that nothing is playing.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class AppTest extends WithHost {
    @Test
    public void startsWithTheFourPluginsAndAnswersTheWebLayer() throws Exception {
        Bridge bridge = host.activity().getBridge();
        for (String name : new String[] { "SleepAudio", "VoiceRecorder", "OemSettings", "RuStorePay" }) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        String reply = host.line("SleepAudio.getState {}").get(0);
        assertTrue(reply, reply.startsWith("< SleepAudio.getState {\"playing\":false,"));
    }
}
