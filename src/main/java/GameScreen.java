/*
 * Runs the game's main canvas. The loop in run steps the SokobanGame engine once per frame with
 * the OR of the held key bits, paints the engine's back buffer and paces frames to frameDelay. The
 * softkeys switch between the room menu that buildMenu builds and a single leave command that is
 * shown while a room is played. Command callbacks only set pendingRoom or leaveRequested, and the
 * loop acts on them in its next pass, so rooms are entered and finished only inside the loop.
 * Progress and play time are written through SaveData when a room ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Hlavní herní obrazovka
class GameScreen extends Canvas implements Runnable, Refreshable {

    // Příkazy v hlavním menu
    Command roomCommand;
    Command goToRoomCommand = new Command("Jiná místnost", Command.SCREEN, 1);
    Command statsCommand;
    Command aboutCommand = new Command("O hře", Command.SCREEN, 1);
    Command registerCommand = new Command("Registrace", Command.SCREEN, 1);
    Command settingsCommand = new Command("Nastavení", Command.SCREEN, 1);
    Command exitCommand = new Command("Konec", Command.SCREEN, 1);
    Command leaveCommand = new Command("Opustit místnost", Command.SCREEN, 1);

    /**
     * Set by the platform's show and hide notifications; while the canvas is hidden the loop does
     * no game work.
     */
    private volatile boolean visible = true;

    public void showNotify() {
        visible = true;
    }

    public void hideNotify() {
        visible = false;
    }

    // Herní engine
    SokobanGame game = new SokobanGame();

    int currentRoom; // Aktuální místnost (0 až 199)
    boolean leaveRequested; // Požadován návrat do herního menu
    int pendingRoom; // Očekává přechod do místnosti (-1 = žádná)

    // Dočasný indikátor potřeby překreslení příkazů v hlavním menu hry
    boolean commandsStale = false;

    // Základní režimy hry
    final int startRoom = 0; // První místnost
    final int magic = 147258;

    /**
     * Only a starting value. enterRoom overwrites it from the speed setting: speed 0, 1 or 2 gives
     * 120, 90 or 60 ms.
     */
    int frameDelay = 50; // Zpoždění mezi snímky v ms (nastaví se až s voleb)

    // Stavové konstanty pro stavový automat
    final byte stateNone = 0; // Postup v místnostech se neukládá
    final byte stateBasic = 1; // Lze volit jen už dosažené místnosti
    final byte stateFull = 2; // Lze volit libovolnou místnost

    // Mobil a instance aplikace
    MIDlet midlet;
    Display display;

    /**
     * Removes every menu command so that buildMenu or showLeaveMenu starts from an empty softkey
     * set. roomCommand and statsCommand are checked for null because they only exist after
     * buildMenu has made them, and roomCommand is reset so that commandAction cannot match an old
     * instance.
     */
    void clearCommands() {
        if (roomCommand != null) {
            removeCommand(roomCommand);
        }
        removeCommand(goToRoomCommand);
        if (statsCommand != null) {
            removeCommand(statsCommand);
        }
        removeCommand(aboutCommand);
        removeCommand(registerCommand);
        removeCommand(settingsCommand);
        removeCommand(exitCommand);
        removeCommand(leaveCommand);
        roomCommand = null;
    }

    /**
     * Only copies the engine's back buffer, because all drawing happens in SokobanGame; nothing is
     * painted before that buffer exists.
     */
    public void paint(Graphics g) {
        if (game.backBuffer != null) {
            g.drawImage(game.backBuffer, 0, 0, 0);
        }
    }

    // Vytvoří příkazy k dispozici v hlavním menu hry
    void buildMenu() {
        clearCommands();
        SaveData.getSavedRoom();
        // The label counts from 1, so currentRoom 4 gives "5. místnost"; choosing it sets
        // pendingRoom to start that room.
        addCommand(roomCommand = new Command(String.valueOf(currentRoom + 1) + ". místnost", Command.SCREEN, 1));
        // Because && binds tighter than ||, the command appears in stateBasic once at least one
        // room is reached, and always in stateFull.
        if (currentRoom > 0 && getState() == stateBasic || getState() == stateFull) {
            addCommand(goToRoomCommand);
        }
        statsCommand = new Command("Statistika", Command.SCREEN, 1);
        addCommand(statsCommand);
        addCommand(aboutCommand);
        // getState returns stateBasic, so the registration command is left out.
        if (getState() != stateBasic) {
            addCommand(registerCommand);
        }
        addCommand(settingsCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Draws the title into the engine's back buffer, which the loop then paints.
        game.drawTitle();
    }

    // Ukáže možnost opustit hru
    void showLeaveMenu() {
        clearCommands();
        addCommand(leaveCommand);
        setCommandListener(this);
    }

    /**
     * Each key sets its own bit (left 1, right 2, up 4, down 8, fire 16) so the loop can OR them
     * together; holding 4 and 2 gives 5.
     */
    public void keyPressed(int keycode) {
        // Každé tlačítko má vlastní proměnnou, lze jich držet více najednou
        switch (keycode) {
            case Canvas.KEY_NUM2:
                keyUp = 4;
                break;
            case Canvas.KEY_NUM4:
                keyLeft = 1;
                break;
            case Canvas.KEY_NUM5:
                keyFire = 16;
                break;
            case Canvas.KEY_NUM6:
                keyRight = 2;
                break;
            case Canvas.KEY_NUM8:
                keyDown = 8;
                break;
        }
    }

    /**
     * Clears only the released key's bit, so other keys that are still held stay active.
     */
    public void keyReleased(int keycode) {
        switch (keycode) {
            case Canvas.KEY_NUM2:
                keyUp = 0;
                break;
            case Canvas.KEY_NUM4:
                keyLeft = 0;
                break;
            case Canvas.KEY_NUM5:
                keyFire = 0;
                break;
            case Canvas.KEY_NUM6:
                keyRight = 0;
                break;
            case Canvas.KEY_NUM8:
                keyDown = 0;
                break;
        }
    }

    // Přepne aplikaci do režimu čekání na vstupy od uživatele
    public void refresh() {
        // Rebuilds the menu only when commandsStale is set, then takes the display back from a
        // form and registers itself as the listener again.
        if (commandsStale) {
            commandsStale = false;
            clearCommands();
            buildMenu();
        }
        display.setCurrent(this);
        setCommandListener(this);
    }

    /**
     * Picks the index into the Labels word-form arrays: 1 gives 0, 2 to 4 give 1, and every other
     * value, including 0, 5 and 22, gives 2. So 3 gives "hodiny" and 5 gives "hodin".
     */
    int wordForm(int i) {
        switch (i) {
            case 1:
                return 0;
            case 2:
            case 3:
            case 4:
                return 1;
            default:
                return 2;
        }
    }

    // Vrátí slovní popis času strávného hraním
    String describeTime() {
        // Splits the saved seconds into days, hours, minutes and seconds and skips the zero parts.
        // It joins the parts with commas and puts " a " before the last one. For example, 90061 s
        // gives "1 den, 1 hodinu, 1 minutu a 1 vteřinu", and 3600 s gives "1 hodinu".
        String r = "";
        String[] t = new String[4];
        int c = 0;
        int totalTime = SaveData.getTotalTime();
        int nDays = totalTime / (24 * 60 * 60);
        totalTime -= nDays * (24 * 60 * 60);
        if (nDays > 0) {
            t[c++] = String.valueOf(nDays) + " " + Labels.dayForms[wordForm(nDays)];
        }
        int nHours = totalTime / (60 * 60);
        totalTime -= nHours * (60 * 60);
        if (nHours > 0) {
            t[c++] = String.valueOf(nHours) + " " + Labels.hourForms[wordForm(nHours)];
        }
        int nMinutes = totalTime / 60;
        totalTime -= nMinutes * 60;
        if (nMinutes > 0) {
            t[c++] = String.valueOf(nMinutes) + " " + Labels.minuteForms[wordForm(nMinutes)];
        }
        int nSeconds = totalTime;
        if (nSeconds > 0) {
            t[c++] = String.valueOf(nSeconds) + " " + Labels.secondForms[wordForm(nSeconds)];
        }
        for (int k = 0; k < c; k++) {
            r += t[k];
            if (c > 1 && k < c - 1) {
                r += k == c - 2 ? " a " : ", ";
            }
        }
        // When no part is nonzero, as with a total of 0 s, the text falls back to "0 minut".
        if (r == "") {
            r = "0 " + Labels.minuteForms[2];
        }
        return r;
    }

    /**
     * Runs as a UI callback. Room changes are only requested here through pendingRoom and
     * leaveRequested, and the loop in run carries them out.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            midlet.notifyDestroyed();
        } else if (c == roomCommand) {
            pendingRoom = currentRoom;
        } else if (c == leaveCommand) {
            leaveRequested = true;
        } else if (c == goToRoomCommand) {
            // The highest room that can be chosen is index 199 in stateFull and the current room
            // otherwise; the prompt shows it counted from 1.
            int maxAllowedRoom = getState() == stateFull ? 199 : currentRoom;
            OptionsForm f = new OptionsForm("Jiná místnost");
            f.append("Zadejte číslo místnosti(1-" +
                    String.valueOf(maxAllowedRoom + 1) + "):\n");
            f.prepareRoomField();
            f.show(display, this);
        } else if (c == statsCommand) {
            OptionsForm f = new OptionsForm("Statistika");
            // A progress of 200 means every room is done, and it selects the congratulating
            // wording.
            f.append(
                    (SaveData.getRoomProgress() == 200 ? "Projití všech 200 místností Vám trvalo " :
                        "U této hry jste zatím strávili ") + describeTime() + ". " +
                        (SaveData.getRoomProgress() == 200 ? "Blahopřejeme!" : "Vydržte až do konce!"));
            f.show(display, this);
        } else if (c == aboutCommand) {
            OptionsForm f = new OptionsForm("O hře");
            f.append("Proveďte Tlappyho přes 200 místností.\n \n" +
                    	 	"V každé musíte přesunout správný kámen na určené místo.\n \n" +
                            "Dodavatelem hry je Vzorová firma s.r.o.\n \n" +
                            "www.vzorova-firma.example\n \n" +
                            "     Ovládání:\n" +
                            "4-vlevo\n" +
                            "6-vpravo\n" +
                            "2-nahoru\n" +
                            "8-dolu\n" +
                            "5-výstřel\n \n" +
                            "Verze: 1.1.0 CZ-T");
            f.show(display, this);
        } else if (c == settingsCommand) {
            OptionsForm f = new OptionsForm("Nastavení");
            f.prepareSettings();
            f.show(display, this);
        }
    }

    // Zaváděcí funkce pro přechod mezi místnostmi
    // Po jejich zavedení začít hru

    void enterRoom(int roomNumber) {
        // Swaps the menu for the leave command before loading the room. The delay comes from the
        // speed bits as 120 - 30 * (settings & 3), so the default setting 1 gives 90 ms.
        // roomStartTime marks the moment from which finishRoom counts play time.
        showLeaveMenu();
        game.loadLevel(roomNumber);
        game.frameDelay = frameDelay = 120 - 30 * (SaveData.getSettings() & 3);
        roomStartTime = System.currentTimeMillis();
    }

    // Funkce volaná po dokončení místnosti
    // Neprobíhá každý snímek, lze ji tedy dát do tohoto prostoru

    void finishRoom(int progress) {
        // Play time is added only while fewer than 200 rooms are done, so the statistics keep the
        // time it took to finish all of them. Elapsed milliseconds are cut to whole seconds.
        if (SaveData.getRoomProgress() <= 199) {
            SaveData.setTotalTime(SaveData.getTotalTime() + (int) ((System.currentTimeMillis() - roomStartTime) / 1000));
        }
        // Progress only ever rises. When it does, currentRoom follows it, and 200 (all rooms done)
        // is clamped to index 199 so the menu still names a playable room.
        if (progress > SaveData.getRoomProgress() && getState() >= stateBasic) {
            SaveData.setRoomProgress(currentRoom = game.levelNumber);
            if (currentRoom == 200) {
                currentRoom = 199;
            }
        }
        buildMenu();
    }

    // Bity právě zmáčknutých tlačítek
    int keyUp, keyLeft, keyRight, keyDown, keyFire;

    long savedTime = 0;
    long roomStartTime;

    /**
     * Fixed at stateBasic, which decides the menu commands and room choices that are offered.
     */
    byte getState() {
        return stateBasic;
    }

    // Herní smyčka
    public void run() {
        // Sizes the engine to the canvas and its color count before anything is drawn.
        game.init(this.getWidth(), this.getHeight(), display.numColors());
        if (getState() >= stateBasic) {
            // Resumes from the stored progress and clamps 200 to 199, as finishRoom does.
            if ((currentRoom = SaveData.getRoomProgress()) == 200) {
                currentRoom = 199;
            }
        } else {
            currentRoom = 0;
        }
        leaveRequested = false;
        boolean inside = false;
        pendingRoom = -1;

        buildMenu();

        long now = System.currentTimeMillis();
        long dt = now - savedTime;

        while (true) {
            if (visible) {
                // The combined key bits; holding right and fire gives 18.
                int buttons = keyLeft | keyRight | keyUp | keyDown | keyFire;

                if (inside) {
                    // update returns false once the room is finished. The last frame is then shown
                    // and held for ten frame delays before the menu returns.
                    if (!(inside = game.update(buttons))) {   // uzivatel prave dokoncil aktualni mistnost
                        repaint();
                        try {
                            Thread.sleep(10 * frameDelay);
                        } catch (InterruptedException ie) {
                        }
                        finishRoom(game.levelNumber);
                    } else if (leaveRequested) {   // uzivatel chce opustit nedohranenou misnost
                        leaveRequested = false;
                        inside = false;
                        finishRoom(game.levelNumber);
                    }
                } else if (pendingRoom != -1) {   // uzivatel startuje misnost 'pendingRoom'
                    enterRoom(pendingRoom);
                    pendingRoom = -1;
                    inside = true;
                }

                this.repaint();
                this.serviceRepaints();

                // Sleeps only for what is left of the frame budget, so a slow frame is not delayed
                // further. For example, 30 ms of work with a 90 ms delay sleeps 60 ms.
                dt = System.currentTimeMillis() - now;
                if (dt < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - dt);
                    } catch (InterruptedException ie) {
                    }
                }
                now = System.currentTimeMillis();
            }
        }
    } // run funkce

} // GameScreen
