// Efekty zařízení, výchozí verze nic nedělá
class Effects {

    /**
     * Every effect is a no-op here, so code can call these on any device.
     */
    void setSoundEnabled(boolean b) {
    }

    void setVibraEnabled(boolean b) {
    }
    
    void vibrate(int time) {
    }

    void playTone(int freq, int time) {
    }

    void setLight(boolean in) {
    }

}
