/*
 * Checks pure rules directly, without the host: the volume-to-gain curve and its clamps, the sleep
 * timer's decisions, and the Russian plural in the mix title.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class RulesTest {
    @Test
    public void theVolumeCurveClampsAndMutesNearZero() {
        // NaN is treated as volume 0.3; 0.5 maps to -31 dB, a gain of about 0.028; an infinite
        // output gain clamps to 0.
        assertEquals(SoundSafety.volumeToGain(0.3), SoundSafety.volumeToGain(Double.NaN), 0);
        assertEquals(0.0, SoundSafety.volumeToGain(0), 0);
        assertEquals(SoundSafety.MAX_GAIN, SoundSafety.volumeToGain(1.5), 1e-12);
        assertEquals(Math.pow(10, -31 / 20.0), SoundSafety.volumeToGain(0.5), 1e-12);
        assertEquals(0.0, SoundSafety.clampOutputGain(Double.POSITIVE_INFINITY), 0);
        assertEquals(SoundSafety.MAX_GAIN, SoundSafety.clampOutputGain(2), 0);
    }

    @Test
    public void theTimerFiresAtItsDeadlineWithAFadeOnlyWhilePlaying() {
        // The timer fires once now reaches the deadline (5000 at 5000, not at 4999), fading only
        // while playing; a deadline of 0 never fires.
        assertEquals(PlaybackPolicy.TimerAction.NONE, PlaybackPolicy.timerAction(5000, 4999, true));
        assertEquals(PlaybackPolicy.TimerAction.FADE_AND_STOP, PlaybackPolicy.timerAction(5000, 5000, true));
        assertEquals(PlaybackPolicy.TimerAction.STOP_NOW, PlaybackPolicy.timerAction(5000, 5000, false));
        assertEquals(PlaybackPolicy.TimerAction.NONE, PlaybackPolicy.timerAction(0, 5000, true));
        assertTrue(PlaybackPolicy.startupTimedOut(15000, 15000, true));
        assertFalse(PlaybackPolicy.startupTimedOut(15000, 20000, false));
    }

    @Test
    public void theMixTitleTakesTheRussianPlural() throws Exception {
        // Private and static, so it is reached by reflection; 21 and 22 follow their last digit,
        // while 11 takes the same form as 5.
        Method plural = SleepAudioService.class.getDeclaredMethod("pluralZvukov", int.class);
        plural.setAccessible(true);
        String[] expected = { "1 звук", "2 звука", "5 звуков", "11 звуков", "21 звук", "22 звука" };
        for (String e : expected) {
            int n = Integer.parseInt(e.split(" ")[0]);
            assertEquals(e, n + " " + plural.invoke(null, n));
        }
    }
}
