/*
 * Maps a 0..1 volume onto a -50..-12 dB gain curve and caps the output gain.
 */
package ru.cydazo.sleepsounds;

final class SoundSafety {
  static final double DB_MIN = -50.0;
  static final double DB_MAX = -12.0;
  /**
   * This cap is 10^(-12/20), about 0.251, the gain at DB_MAX.
   */
  static final double MAX_GAIN = Math.pow(10.0, -0.6);
  static final double DEFAULT_VOLUME = 0.30;
  static final int MAX_MIX_LAYERS = 4;

  private SoundSafety() {}

  static double clampVolume(double volume) {
    if (!Double.isFinite(volume)) return DEFAULT_VOLUME;
    return Math.max(0.0, Math.min(1.0, volume));
  }

  static double volumeToGain(double volume) {
    double v = clampVolume(volume);
    if (v <= 0.001) return 0.0;
    // Volume 0.5 gives -31 dB, about 0.028 gain.
    return Math.pow(10.0, (DB_MIN + v * (DB_MAX - DB_MIN)) / 20.0);
  }

  static double clampOutputGain(double gain) {
    if (!Double.isFinite(gain)) return 0.0;
    return Math.max(0.0, Math.min(MAX_GAIN, gain));
  }
}
