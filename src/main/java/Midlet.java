import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    static int platform; // 0 = J2ME, 1 = Siemens, 2 = Nokia

    // Hlavní obrazovka hry
    GameScreen screen = new GameScreen();

    // Hra uz bezi (po navratu z pauzy se nespousti znovu)
    boolean started;

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void startApp() {
        // startApp runs again after a pause. This guard keeps a second game loop from starting.
        if (started) {
            return;
        }
        started = true;
        Display.getDisplay(this).setCurrent(screen);
        screen.midlet = this;
        screen.display = Display.getDisplay(this);

        // Zjisti typ zarizeni
        platform = 0;
        // Probes by class name, and a missing class throws. Nokia is checked last, so it wins if
        // both classes exist.
        try {
            Class.forName("com.siemens.mp.game.Sound");
            platform = 1;
        } catch (Exception e) {
        }
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            platform = 2;
        } catch (Exception e) {
        }

        // Start herni smycky
        if (platform == 1) {
            // On Siemens the endless loop runs inside startApp itself, so this call never returns.
            screen.run();
        } else {
            new Thread(screen).start();
        }
    }

}
