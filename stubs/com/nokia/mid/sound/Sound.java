// Náhrada (stand-in) rozhraní Nokia UI API pro telefony Nokia, které žádný registr nenabízí.
// Tón nezahraje, jen vypíše volání a jeho hodnoty, jak by je telefon provedl. Do JAR hry nejde.
package com.nokia.mid.sound;

public class Sound {

    private int freq;
    private long duration;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
    }

    /**
     * Only prints the call; the Nokia class plays the tone, repeating it loop times.
     */
    public void play(int loop) {
        System.out.println("Nokia Sound.play(" + loop + "): " + freq + " Hz, " + duration + " ms");
    }

}
