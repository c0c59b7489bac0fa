import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet jar headless in MicroEmulator, as its Headless launcher does (record stores in
 * memory), picks the game in MicroEmulator's launcher, and lets tests press keys and read the
 * game's state while the game's own thread paints.
 */
final class GameHost {
    /**
     * Negative codes stand for the arrows, fire and the two soft keys; digit keys are pressed as
     * their characters, as in press('2').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Common common;
    /**
     * Headless display; shot reads the painted screen from its image.
     */
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private Class<?> game;

    GameHost() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so names resolve inside
                // the game jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // Record stores are kept in memory at a 128 by 160 screen. The jar is looked up from the
        // working directory and must be built before these tests run.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--resizableDevice", "128", "160", new File("target/battleship.jar").getAbsolutePath()));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Opens the jar and picks the game in MicroEmulator's launcher, as a user does. */
    void start() throws Exception {
        // Called again after close to start the game a second time, with the record stores left as
        // they were.
        common.initMIDlet(true);
        DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable list = launcher.getCurrent();
        launcher.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The class must come from the MIDlet's own loader, because a copy loaded by the test's
        // loader would have separate static fields.
        game = midlet.getClass().getClassLoader().loadClass("BattleshipCanvas");
        // Either field being set shows the game has begun painting.
        waitFor("the canvas", () -> get("screenGraphics") != null || get("titleImage") != null, 10000);
    }

    /**
     * Reads static fields only; an instance field, a wrong name or a null unboxed by a caller
     * fails the test.
     */
    Object get(String field) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String field) { return ((Number) get(field)).intValue(); }

    boolean b(String field) { return (Boolean) get(field); }

    String text(int index) { return ((String[]) get("textTable"))[index]; }

    /** The message the current message screen shows. */
    String message() { return ((String[]) get("messages"))[0]; }

    String hintText(int index) { return ((String[]) get("hintTexts"))[index]; }

    /** Calls one of the game's own methods. */
    Object call(String method, Object... args) {
        try {
            for (Method m : game.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key and holds it until the game has taken it (or a few frames have passed). */
    void press(int... keys) {
        for (int key : keys) {
            displayAccess().keyPressed(key);
            // blinkTimer serves as the painted-frame counter. The key stays down until inputFlags
            // is back to 0 and two frames have passed, or for at most 3 s. A timeout here does not
            // fail the test.
            long frame = ((Long) get("blinkTimer")).longValue();
            long end = System.currentTimeMillis() + 3000;
            while ((i("inputFlags") != 0 || ((Long) get("blinkTimer")).longValue() < frame + 2)
                    && System.currentTimeMillis() < end) {
                sleep(10);
            }
            displayAccess().keyReleased(key);
            // One frame after the release, so that the next press is a new one.
            frames(1);
        }
    }

    /** Waits for n painted frames. */
    void frames(int n) {
        long frame = ((Long) get("blinkTimer")).longValue();
        // The limit is 1 s per frame plus 2 s; when it runs out, the method simply returns.
        long end = System.currentTimeMillis() + 1000L * n + 2000;
        while (((Long) get("blinkTimer")).longValue() < frame + n && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c, long millis) throws Exception {
        // the screen as it was when the wait ran out goes to target/timeout.png
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // A timeout leaves target/timeout.png and names the screen and sub-state in the
                // failure.
                shot("target/timeout.png");
                throw new AssertionError("timed out waiting for " + what + " (screen " + get("screenState")
                        + ", sub-state " + get("subState") + ")");
            }
            sleep(20);
        }
    }

    void waitScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> i("screenState") == screen, 20000);
        // Two more frames give the new screen time to paint before keys go in.
        frames(2);
    }

    /** The interruption a call makes: another screen comes up, then the game's canvas again. */
    void interrupt() {
        // The canvas is kept so the same Displayable can be shown again after the Form.
        Displayable canvas = displayAccess().getCurrent();
        displayAccess().setCurrent(new javax.microedition.lcdui.Form("Call"));
        frames(2);
        displayAccess().setCurrent(canvas);
    }

    void set(String field, Object value) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the first start's language menu, through the sound question and title, to the main menu. */
    void toMenu() throws Exception {
        waitScreen(13);
        press(FIRE);
        waitScreen(11);
        press(SOFT_LEFT);
        waitScreen(6);
        press(FIRE);
        waitScreen(2);
    }

    /** Main menu: one player, Classic, the first name of the list, confirmed; up to the game. */
    void newClassicGame() throws Exception {
        press(FIRE, FIRE, FIRE);
        waitScreen(9);
        press(SOFT_RIGHT);
        waitScreen(1);
        press(SOFT_RIGHT);
        waitScreen(3);
    }

    /** Waits until the game is quiet in sub-state n: no slide running, no shot in flight. */
    void waitSub(int n) throws Exception {
        // Screen 3 is the one newClassicGame waits for.
        waitFor("sub-state " + n, () -> i("screenState") == 3 && i("subState") == n && !b("boardSliding")
                && !b("shotInFlight"), 60000);
        frames(2);
    }

    /** Dismisses the placement hints and places the five ships in columns 0 to 4. */
    void placeFleet() throws Exception {
        waitSub(4);
        press(FIRE);
        waitSub(0);
        for (int ship = 0; ship < 5; ship++) {
            press(FIRE);
            if (ship < 4) {
                press(RIGHT);
            }
        }
    }

    /** Moves the shot target to (row, col) with the arrows. */
    void aim(int row, int col) {
        // The cap of 40 presses stops an unreachable target from looping forever, and the check
        // below then fails. UP is sent while aimRow is below the target, so UP raises aimRow.
        for (int n = 0; n < 40 && (i("aimRow") != row || i("aimCol") != col); n++) {
            press(i("aimRow") != row ? (i("aimRow") < row ? UP : DOWN) : (i("aimCol") < col ? RIGHT : LEFT));
        }
        if (i("aimRow") != row || i("aimCol") != col) {
            throw new AssertionError("cannot aim at " + row + "," + col);
        }
    }

    /** The first cell of the given board that holds one of the values, as {row, col}. */
    int[] find(String board, int low, int high) {
        // Boards are read as 10 by 10.
        short[][] cells = (short[][]) get(board);
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                if (cells[r][c] >= low && cells[r][c] <= high) {
                    return new int[] {r, c};
                }
            }
        }
        // Callers index the result straight away, so having no matching cell fails with a
        // NullPointerException.
        return null;
    }

    /** Keeps the game away from its own paint: screen 99 draws nothing, so rules can be called alone. */
    void park() {
        set("screenState", 99);
        frames(2);
    }

    /** Ends the game's thread the way its run loop ends, at screen 4. */
    void close() {
        set("screenState", 4);
        // Nothing waits for the game's thread to end; the 300 ms is only time given for it to
        // stop.
        sleep(300);
    }

    /** The named record store, or null when there is none. */
    RecordStore store(String name) throws Exception {
        try {
            // With false, no store is created, and a missing store throws
            // RecordStoreNotFoundException. The store that is returned is left open.
            return MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    void shot(String file) throws Exception {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        ImageIO.write((BufferedImage) image.getImage(), "png", new File(file));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an AssertionError so that callers need not declare InterruptedException.
            throw new AssertionError(e);
        }
    }
}
