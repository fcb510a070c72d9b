/*
 * Runs the game inside a windowless MicroEmulator and checks its menus, forms, saved progress and
 * engine behaviour. The static start launches the MIDlet once, and every test shares its Midlet
 * and GameScreen, so each name-ordered job test relies on the state the earlier ones left: room
 * progress, total time and settings. The describeTime and engine tests sort before the jobs and
 * run first. Because the game loop runs on its own thread, UI helpers poll with waitFor, while
 * drive steps a separate SokobanGame synchronously, one frame per update call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Hra v MicroEmulatoru bez okna (Headless, RecordStore v paměti). Náhrady ze stubs/ jsou na cestě tříd,
// takže Midlet najde telefon Nokia. Úlohy z jobs.md jdou v pořadí názvů, každá navazuje na uložený postup té předchozí.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Shared by all tests; set once in start and never replaced.
     */
    static Midlet midlet;
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        // The system class loader lets the game see the Nokia and Siemens replacement classes on
        // the test class path; "Midlet" is the MIDlet class to run.
        Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        // Tests may only begin once the menu's room command exists and the game screen is actually
        // shown.
        waitFor(() -> screen.roomCommand != null && screen.display.getCurrent() == screen);
    }

    /**
     * Polls every 20 ms and fails the calling test after 30 s; an interrupt is swallowed and
     * polling simply continues.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("vypršel čas", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    static String labels(Displayable d) {
        try {
            // The command list is read reflectively through Displayable's declared getCommands,
            // with access forced open.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            StringBuffer r = new StringBuffer();
            for (Object c : (Vector) m.invoke(d)) {
                // Labels are joined in list order with ", ", so a screen holding only the leave
                // command yields "Opustit místnost".
                r.append(r.length() > 0 ? ", " : "").append(((Command) c).getLabel());
            }
            return r.toString();
        } catch (Exception e) {
            // Wraps checked reflection exceptions so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static OptionsForm open(Command c) {
        // Sends the command as though the game screen fired it, then waits until the options form
        // has replaced the screen.
        screen.commandAction(c, screen);
        waitFor(() -> screen.display.getCurrent() instanceof OptionsForm);
        return (OptionsForm) screen.display.getCurrent();
    }

    static String text(OptionsForm f) {
        // Assumes the form's first item is the StringItem carrying its text.
        return ((StringItem) f.get(0)).getText();
    }

    // OK formuláře vrací na herní obrazovku
    static void ok(OptionsForm f) {
        // A null command is what this helper uses to trigger the form's OK handling.
        f.commandAction(null, f);
        waitFor(() -> screen.display.getCurrent() == screen);
    }

    // Herní smyčka spustí nabízenou místnost (enterRoom nakonec nastaví roomStartTime)
    static void enterOffered() {
        enter(screen.roomCommand, screen);
    }

    static void enter(Command c, Displayable d) {
        // A changed roomStartTime marks the room as started; afterwards the screen must offer only
        // the leave command.
        long started = screen.roomStartTime;
        ((CommandListener) d).commandAction(c, d);
        waitFor(() -> screen.roomStartTime != started);
        assertEquals("Opustit místnost", labels(screen));
    }

    static void awaitMenu() {
        // The menu counts as back only when a room command exists and the final label is "Konec".
        waitFor(() -> screen.roomCommand != null && labels(screen).endsWith("Konec"));
    }

    // Volá engine snímek po snímku, dokud neplatí podmínka; vrací poslední výsledek update
    static boolean drive(SokobanGame g, int keys, BooleanSupplier until) {
        // Starts true so that, if the condition already holds, no frame runs and true is returned.
        boolean r = true;
        // Caps the run at 400 frames; the assertion below fails if the condition still does not
        // hold.
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            r = g.update(keys);
        }
        assertTrue(until.getAsBoolean());
        return r;
    }

    static SokobanGame room(int n) {
        SokobanGame g = new SokobanGame();
        // Uses the real screen size and colour count so the standalone engine is laid out as it
        // would be in play.
        g.init(screen.getWidth(), screen.getHeight(), screen.display.numColors());
        g.loadLevel(n);
        return g;
    }

    @Test
    public void describeTimeUsesCzechWordForms() {
        // 86401 s is 1 day plus 1 s; 2*86400+5*3600+180 = 190980 s, i.e. 2 days, 5 hours and 3
        // minutes; 0 s gives "0 minut".
        int[] seconds = {0, 86401, 2 * 86400 + 5 * 3600 + 180};
        String[] words = {"0 minut", "1 den a 1 vteřinu", "2 dny, 5 hodin a 3 minuty"};
        for (int i = 0; i < seconds.length; i++) {
            SaveData.setTotalTime(seconds[i]);
            assertEquals(words[i], screen.describeTime());
        }
    }

    @Test
    public void engine_brownStoneBreaksWhenPushedDownAndMushroomIsThrown() {
        SokobanGame g = room(0);
        drive(g, 2, () -> g.playerX == 20);
        drive(g, 8, () -> g.playerY == 15);
        drive(g, 8, () -> g.tileGrid[20][17] == 0);
        drive(g, 8, () -> g.playerY == 17);
        // A second fresh copy of room 0 checks collecting one mushroom and then using key mask 16,
        // which leaves no mushrooms and a fillCount of 1.
        SokobanGame h = room(0);
        drive(h, 8, () -> h.playerY == 17);
        drive(h, 2, () -> h.mushroomCount == 1);
        drive(h, 16, () -> h.mushroomCount == 0 && h.fillCount == 1);
    }

    @Test
    public void engine_touchOrTimeOutEndsPlay() {
        SokobanGame g = room(0);
        // Moving the player onto the first enemy's cell must make the very next update return
        // false.
        g.playerX = g.enemyCols[0];
        g.playerY = g.enemyRows[0];
        assertFalse(g.update(0));
        SokobanGame t = room(0);
        // With only 2 time units left, the frames run out into gameOver and the last update
        // reports false.
        t.timeLeft = 2;
        assertFalse(drive(t, 0, () -> t.gameOver));
    }

    @Test
    public void job01_startShowsMenuOnNokiaPhone() throws Exception {
        // Platform 2 is the one that yields NokiaEffects (see job08).
        assertEquals(2, Midlet.platform);
        assertEquals("1. místnost, Statistika, O hře, Nastavení, Konec", labels(screen));
        // pauza a návrat volají startApp znovu, herní smyčka ale běží dál jen jedna
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Gives any second game loop time to start before thread stacks are sampled.
        Thread.sleep(500);
        int loops = 0;
        // Counts GameScreen.run frames across all threads; exactly one means the second startApp
        // reused the running loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                loops += e.getClassName().equals("GameScreen") && e.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, loops);
    }

    @Test
    public void job02_roomIsPlayedThroughByItsKeysAndTheNextFollows() {
        enterOffered();
        SokobanGame g = screen.game;
        // The first offered room is level index 0.
        assertEquals(0, g.levelNumber);
        screen.keyPressed(Canvas.KEY_NUM8);
        waitFor(() -> g.playerY == 17);
        screen.keyReleased(Canvas.KEY_NUM8);
        screen.keyPressed(Canvas.KEY_NUM6);
        // Level index 1 with the player back at row 1 shows the next room was loaded
        // automatically.
        waitFor(() -> g.levelNumber == 1 && g.playerY == 1);
        screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals("Opustit místnost", labels(screen));
    }

    @Test
    public void job03_leavingAndLosingSaveTheFarthestRoomAndTime() {
        int time = SaveData.getTotalTime();
        // Backdating the start by 65 s guarantees that leaving adds at least 65 s to the saved
        // total.
        screen.roomStartTime -= 65000;
        screen.commandAction(screen.leaveCommand, screen);
        awaitMenu();
        assertEquals("2. místnost", screen.roomCommand.getLabel());
        assertTrue(SaveData.getTotalTime() >= time + 65);

        enterOffered();
        // One time unit left ends the room in a loss; the offered room must stay the same.
        screen.game.timeLeft = 1;
        awaitMenu();
        assertEquals("2. místnost", screen.roomCommand.getLabel());

        // Po novém spuštění se postup čte z RecordStore "Flappy"
        time = SaveData.getTotalTime();
        // Setting the cached values to -1 forces the getters to reload from the RecordStore;
        // stored progress 1 corresponds to the "2. místnost" label.
        SaveData.roomProgress = SaveData.totalTime = -1;
        assertEquals(1, SaveData.getRoomProgress());
        assertEquals(time, SaveData.getTotalTime());
    }

    @Test
    public void job04_otherRoomOnlyUpToTheFarthestReached() {
        assertTrue(labels(screen).contains("Jiná místnost"));
        // An empty entry, 0 and 3 all lie outside 1-2, so no room is queued and pendingRoom stays
        // -1.
        for (String typed : new String[] {"", "0", "3"}) {
            OptionsForm f = open(screen.goToRoomCommand);
            f.roomField.setString(typed);
            ok(f);
            assertEquals(-1, screen.pendingRoom);
        }
        OptionsForm f = open(screen.goToRoomCommand);
        assertEquals("Zadejte číslo místnosti(1-2):\n", text(f));
        f.roomField.setString("1");
        // Typed room 1 opens level index 0, so the entry is one-based.
        enter(null, f);
        assertEquals(0, screen.game.levelNumber);
        screen.commandAction(screen.leaveCommand, screen);
        awaitMenu();
    }

    @Test
    public void job05_statisticsTellTheTimeInCzech() {
        // 3725 s = 1 hour, 2 minutes and 5 seconds.
        SaveData.setTotalTime(3725);
        OptionsForm f = open(screen.statsCommand);
        assertEquals("Statistika", f.getTitle());
        assertEquals("U této hry jste zatím strávili 1 hodinu, 2 minuty a 5 vteřin. Vydržte až do konce!", text(f));
        ok(f);
    }

    @Test
    public void job06_aboutTellsTheKeys() {
        OptionsForm f = open(screen.aboutCommand);
        assertEquals("O hře", f.getTitle());
        assertTrue(text(f).contains("5-výstřel"));
        assertTrue(text(f).endsWith("Verze: 1.1.0 CZ-T"));
        ok(f);
    }

    @Test
    public void job07_settingsSetTheNextRoom() {
        OptionsForm f = open(screen.settingsCommand);
        // On the Nokia platform the settings form holds three choice groups.
        assertEquals(3, f.size());
        f.speedGroup.setSelectedIndex(2, true);
        f.graphicsGroup.setSelectedIndex(1, true);
        f.effectsGroup.setSelectedIndex(0, true);
        ok(f);
        // The three selections are saved as the single bit set 64|4|2, i.e. 70.
        assertEquals(64 | 4 | 2, SaveData.getSettings());

        enterOffered();
        // New settings apply only to the next room entered, here giving a 60 ms frame delay and
        // scale 3.
        assertEquals(60, screen.frameDelay);
        assertEquals(3, screen.game.scale);
        screen.commandAction(screen.leaveCommand, screen);
        awaitMenu();
    }

    @Test
    public void job08_effectsFollowThePhoneAndTheTicks() {
        // 64|16|1 must give sound on and vibration off for both phone effect classes.
        SaveData.setSettings(64 | 16 | 1);
        try {
            NokiaEffects n = (NokiaEffects) room(0).effects;
            assertTrue(n.soundEnabled);
            assertFalse(n.vibraEnabled);
            Midlet.platform = 1;
            SiemensEffects s = (SiemensEffects) room(0).effects;
            assertTrue(s.soundEnabled);
            assertFalse(s.vibraEnabled);
            Midlet.platform = 0;
            assertSame(Effects.class, room(0).effects.getClass());
            OptionsForm f = new OptionsForm("Nastavení");
            f.prepareSettings();
            // With platform 0 the settings form has one item fewer than on the Nokia.
            assertEquals(2, f.size());
        } finally {
            // Restores the Nokia platform for the tests that follow, even after a failure.
            Midlet.platform = 2;
        }
    }

    @Test
    public void job09_theLastRoomEndsTheGame() {
        // 199 is the last level index; stepping past it sets levelNumber to 200 and update returns
        // false.
        screen.enterRoom(199);
        SokobanGame g = screen.game;
        drive(g, 8, () -> g.playerY == 17);
        assertFalse(drive(g, 2, () -> g.levelNumber == 200));
        // finishRoom is called directly here to record completion of the final room.
        screen.finishRoom(g.levelNumber);
        assertEquals(200, SaveData.getRoomProgress());
        assertEquals("200. místnost", screen.roomCommand.getLabel());
        OptionsForm f = open(screen.statsCommand);
        assertTrue(text(f).startsWith("Projití všech 200 místností Vám trvalo "));
        assertTrue(text(f).endsWith("Blahopřejeme!"));
        ok(f);
    }

    @Test
    public void job10_exitEndsTheMidlet() {
        screen.commandAction(screen.exitCommand, screen);
        // The MIDlet counts as ended once the emulator no longer reports it as the current one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
