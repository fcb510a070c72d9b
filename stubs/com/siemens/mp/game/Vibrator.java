// Náhrada (stand-in) herního rozhraní telefonů Siemens, které žádný registr nenabízí.
// Nevibruje, jen vypíše volání a jeho hodnotu, jak by je telefon provedl. Do JAR hry nejde.
package com.siemens.mp.game;

public class Vibrator {

    /**
     * Only prints; the Siemens class vibrates for time milliseconds.
     */
    public static void triggerVibrator(int time) {
        System.out.println("Siemens Vibrator.triggerVibrator(" + time + ")");
    }

}
