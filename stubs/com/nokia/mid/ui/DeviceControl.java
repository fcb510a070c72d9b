// Náhrada (stand-in) rozhraní Nokia UI API pro telefony Nokia, které žádný registr nenabízí.
// Nevibruje ani nesvítí, jen vypíše volání a jeho hodnoty, jak by je telefon provedl. Do JAR hry nejde.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("Nokia DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }

    public static void setLights(int num, int level) {
        System.out.println("Nokia DeviceControl.setLights(" + num + ", " + level + ")");
    }

}
