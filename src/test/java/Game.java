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
        press(keyCode, 125);
    }

    /** Holds a key for the given time, then releases it. */
    static void press(int keyCode, int millis) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(millis);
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

    /** Sets the game loop's frame time (125 ms in play) to make long waits shorter. */
    static void frameTime(int millis) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("frameInterval");
        f.setAccessible(true);
        f.setInt(GameCanvas.instance, millis);
    }

    /** Presses fire again, as a player would, until the screen has moved on. */
    static void fireUntil(String what, Check moved) throws InterruptedException {
        for (int i = 0; i < 5 && !moved.met(); i++) {
            press(53);
            Thread.sleep(300);
        }
        waitFor(what, moved);
    }

    /** From the title: new game, the first difficulty, past the intro to the player's first turn. */
    static BattleScene newGame() throws Exception {
        GameCanvas c = boot();
        waitState(7);
        fireUntil("the difficulty screen", () -> c.currentState == 14);
        waitState(14);
        fireUntil("the battle", () -> c.currentState == 2);
        waitFor("the battle scene", () -> BattleScene.instance != null);
        BattleScene b = BattleScene.instance;
        waitFor("the chapter intro", () -> b.phase == 14 && b.introLines != null);
        fireUntil("the chapter title", () -> b.phase != 14);
        waitFor("the player's turn", () -> b.phase == 0);
        return b;
    }

    /** Moves the map cursor cell by cell with the arrow keys. */
    static void cursorTo(BattleScene b, int row, int col) throws InterruptedException {
        while (b.curY / 28 != row || b.curX / 28 != col) {
            int r = b.curY / 28;
            int c = b.curX / 28;
            if (r != row) {
                hold(r > row ? 50 : 56, "the cursor row", () -> b.curY / 28 != r);
            } else {
                hold(c > col ? 52 : 54, "the cursor column", () -> b.curX / 28 != c);
            }
        }
    }

    /** Selects the unit at (row, col), moves it to (toRow, toCol) and waits for its action menu. */
    static void actionMenu(BattleScene b, int row, int col, int toRow, int toCol) throws InterruptedException {
        cursorTo(b, row, col);
        hold(53, "the move range", () -> b.phase == 1);
        cursorTo(b, toRow, toCol);
        hold(53, "the move", () -> b.phase != 1);
        waitFor("the action menu", () -> b.phase == 5);
    }

    /** In the open action menu, goes to the entry of the given code and to its slot-th line. */
    static void menuEntry(BattleScene b, int code, int slot) throws InterruptedException {
        while (b.menuOptions[b.menuCursor] != code) {
            byte at = b.menuCursor;
            hold(54, "the next entry", () -> b.menuCursor != at);
            waitFor("the menu", () -> b.phase == 5);
        }
        while (b.slotCursor != slot) {
            byte at = b.slotCursor;
            hold(b.slotCursor < slot ? 56 : 50, "the next line", () -> b.slotCursor != at);
        }
    }

    /** Moves a unit and picks 待机 (code 3) in its action menu. */
    static void moveAndWait(BattleScene b, int row, int col, int toRow, int toCol) throws InterruptedException {
        actionMenu(b, row, col, toRow, toCol);
        menuEntry(b, 3, 0);
        hold(53, "the wait", () -> b.phase != 5);
    }

    /** Pages the open event dialog with fire; returns "speaker:name:first line" for each page. */
    static java.util.List<String> readDialog(BattleScene b) throws InterruptedException {
        java.util.List<String> pages = new java.util.ArrayList<>();
        waitFor("the event dialog", () -> b.dialogActive && b.pageLines != null);
        while (b.dialogActive) {
            pages.add(b.speaker + ":" + (b.speaker < 0 ? "" : b.unitTypeNames[b.speaker]) + ":" + b.pageLines[0]);
            String[] page = b.pageLines;
            hold(53, "the next page", () -> !b.dialogActive || b.pageLines != page);
        }
        return pages;
    }

    /** Waits for the canvas's message box and returns its first line. */
    static String message() throws InterruptedException {
        waitFor("a message", () -> GameCanvas.dialogActive);
        return GameCanvas.dialogLines[0];
    }

    /** Closes the canvas's message box with a key. */
    static void closeMessage() throws InterruptedException {
        hold(53, "the message to close", () -> !GameCanvas.dialogActive);
    }

    /** Ends the turn from the map menu (fire on an empty cell) and confirms. */
    static void endTurn(BattleScene b, int emptyRow, int emptyCol) throws InterruptedException {
        cursorTo(b, emptyRow, emptyCol);
        hold(53, "the menu", () -> b.phase == 6);
        hold(53, "the confirm box", () -> b.confirmOpen);
        hold(53, "the enemy turn", () -> !b.confirmOpen);
    }

    /** Runs a change of the game's state between frames, with the game loop held. */
    static void betweenFrames(Runnable change) throws InterruptedException {
        GameCanvas.instance.paused = true;
        Thread.sleep(300);
        try {
            change.run();
        } finally {
            GameCanvas.instance.paused = false;
        }
    }

    /** Opens the battle's pause menu with the left soft key, goes down to the entry and fires. */
    static void pauseEntry(BattleScene b, int entry) throws InterruptedException {
        hold(-6, "the pause menu", () -> b.phase == 6);
        while (b.menuCursor != entry) {
            int at = b.menuCursor;
            hold(at < entry ? 56 : 50, "the menu cursor", () -> b.menuCursor != at);
        }
        tap(53);
    }

    /**
     * Waits for the canvas's message box with this first line and closes it with fire. A frame
     * that opens the box and then changes state (or the action menu, which clears the key every
     * frame) drops a key pressed meanwhile, so a press the box did not take is repeated.
     */
    static void dismiss(String text) throws InterruptedException {
        waitFor(text, () -> GameCanvas.dialogActive && GameCanvas.dialogLines != null
                && text.equals(GameCanvas.dialogLines[0]));
        for (int i = 0; GameCanvas.dialogActive; i++) {
            if (i == 10) {
                throw new AssertionError("the message box did not close");
            }
            GameCanvas.instance.keyPressed(53);
            for (int t = 0; t < 40 && GameCanvas.dialogActive; t++) {
                Thread.sleep(10);
            }
            GameCanvas.instance.keyReleased(53);
            Thread.sleep(130);
        }
    }

    /** Moves unit id to (row, col) on the map; call it between frames. */
    static void moveUnit(BattleScene b, int id, int row, int col) {
        RoleData u = b.units[id];
        b.unitGrid[u.row][u.col] = 0;
        u.row = (byte) row;
        u.col = (byte) col;
        b.unitGrid[row][col] = (byte) id;
    }

    /** Ends the turn from the pause menu and waits for the next player's turn, past any event. */
    static void nextTurn(BattleScene b) throws Exception {
        int round = b.round;
        pauseEntry(b, 0);
        hold(53, "the enemy turn", () -> !b.confirmOpen);
        do {
            waitFor("the player's turn", () -> b.round > round && b.phase == 0 || b.dialogActive);
            if (b.dialogActive) {
                readDialog(b);
            }
        } while (b.phase != 0);
    }

    /** The colour of one pixel of the canvas's last drawn frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.instance.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
