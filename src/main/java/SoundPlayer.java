import com.nokia.mid.sound.Sound;

/**
 * Static player of tones using the Nokia Mobile API of sound support.
 * Plays a note of given frequency and duration.
 */
public class SoundPlayer {
  private static Sound sound = null;
  
  private SoundPlayer() { }

  /**
   * Plays a tone unless one is still playing.
   */
  public static void playTone(int frequency, int duration) {
    try {
      // state 0: a sound is playing
      if (sound == null || sound.getState() != 0) {
        sound = new Sound(frequency, duration);
        sound.setGain(128);
        // The argument 1 plays the tone once.
        sound.play(1);
      }  
    } catch(Exception e) { }
  }

}
