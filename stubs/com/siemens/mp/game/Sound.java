// Náhrada (stand-in) herního rozhraní telefonů Siemens, které žádný registr nenabízí.
// Tón nezahraje, jen vypíše volání a jeho hodnoty, jak by je telefon provedl. Do JAR hry nejde.
package com.siemens.mp.game;

public class Sound {

    /**
     * Only prints; the Siemens class plays the tone for time milliseconds.
     */
    public static void playTone(int freq, int time) {
        System.out.println("Siemens Sound.playTone(" + freq + ", " + time + ")");
    }

}
