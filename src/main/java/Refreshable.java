import javax.microedition.lcdui.CommandListener;

// Komponenta, kterou lze aktivovat po volání funkce .show(display)
interface Refreshable extends CommandListener {

    /**
     * Makes the implementor current on the display again. Forms call this on their owner after OK.
     */
    void refresh();

}
