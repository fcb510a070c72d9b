/*
 * Sends tones, vibration and backlight changes to Nokia's sound and device-control classes. Tones
 * and vibration only happen when their flags, which start off, have been enabled. Every call
 * catches its own exceptions, so a failing effect never reaches the caller.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

// Efekty na telefonech Nokia
class NokiaEffects extends Effects {

    /**
     * A single Sound object is reused, and init gives it the new frequency and duration before
     * each play.
     */
    Sound s = new Sound(0, 1L); // Frekvence, doba
    
    boolean soundEnabled = false;
    boolean vibraEnabled = false;

    void setSoundEnabled(boolean b) {
        soundEnabled = b;
    }

    void setVibraEnabled(boolean b) {
        vibraEnabled = b;
    }

    void playTone(int freq, int time) {
        if (!soundEnabled) {
            return;
        }
        try {
            s.init(freq, time);
            s.play(1);
        } catch (Exception e) {
        }
    }

    void vibrate(int time) {
        if (!vibraEnabled) {
            return;
        }
        try {
            // Vibrates at intensity 100 for the given duration.
            DeviceControl.startVibra(100, time);
        } catch (Exception e) {
        }
    }

    void setLight(boolean in) {
        try {
            DeviceControl.setLights(0, in ? 100 : 0);
        } catch (Exception e) {
        }
    }
    
}
