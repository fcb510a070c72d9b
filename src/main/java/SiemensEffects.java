/*
 * Plays tones and triggers vibration through the Siemens game classes only when the matching flag
 * is enabled; backlight switching has no flag. Both flags start off, so nothing sounds or vibrates
 * until a setter turns it on.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

// Implementačná metóda pre efekty na Siemensech
class SiemensEffects extends Effects {
    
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
        Sound.playTone(freq, time);
    }

    void vibrate(int time) {
        if (!vibraEnabled) {
            return;
        }
        Vibrator.triggerVibrator(time);
    }

    void setLight(boolean in) {
        if (in) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

}
