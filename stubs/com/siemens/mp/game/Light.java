// Náhrada (stand-in) herního rozhraní telefonů Siemens, které žádný registr nenabízí.
// Nesvítí, jen vypíše volání, jak by je telefon provedl. Do JAR hry nejde.
package com.siemens.mp.game;

public class Light {

    /**
     * Only prints; on a Siemens phone this switches the backlight on.
     */
    public static void setLightOn() {
        System.out.println("Siemens Light.setLightOn()");
    }

    public static void setLightOff() {
        System.out.println("Siemens Light.setLightOff()");
    }

}
