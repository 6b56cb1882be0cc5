import org.microemu.app.Headless;

/**
 * Boots GameMIDlet once per test JVM in MicroEmulator's headless host (large 240x320 device,
 * records in memory) and drives its canvas with keys, as a player would.
 */
final class Game {
    private static boolean booted;

    static synchronized GameCanvas boot() throws InterruptedException {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            booted = true;
        }
        waitFor("the canvas", () -> GameCanvas.instance != null);
        return GameCanvas.instance;
    }

    interface Check {
        boolean met();
    }

    /** Waits up to 20 s of game frames for the condition. */
    static void waitFor(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Holds a key for about one frame (125 ms), as a player's tap, then releases it. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(125);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(130);
    }

    /** Holds a key until the game has answered it, as a player holds a key until the screen moves. */
    static void hold(int keyCode, String what, Check answered) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        try {
            waitFor(what, answered);
        } finally {
            GameCanvas.instance.keyReleased(keyCode);
        }
        Thread.sleep(130);
    }

    /** Holds a key until a one-step-per-press screen (title, difficulty) has taken it. */
    static void tap(int keyCode) throws InterruptedException {
        hold(keyCode, "the key to be taken", () -> GameCanvas.instance.command == 0);
    }

    /** Taps the bottom-right corner of the screen, the "back" zone. */
    static void back() throws InterruptedException {
        GameCanvas.instance.pointerPressed(230, 310);
        Thread.sleep(255);
    }

    /** Waits until the canvas runs the given state (its init step done). */
    static void waitState(int state) throws InterruptedException {
        GameCanvas c = GameCanvas.instance;
        waitFor("state " + state, () -> c.currentState == state && c.stateStep == 1);
    }
}
