/*
 * Checks that the canvas's drawing loop stops while the MIDlet is paused or another screen is
 * shown, and resumes afterwards without losing the title cursor. Stopped drawing is detected by
 * painting a mark into the back buffer and seeing it survive.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    /**
     * White, chosen to differ from whatever the loop draws at pixel (0, 0), so its loss shows a
     * redraw.
     */
    private static final int MARK = 0xFFFFFF;

    @Test
    public void pausedOrHiddenTheLoopStopsDrawingAndResumesWhereItWas() throws Exception {
        GameCanvas c = Game.boot();
        Game.waitState(7);
        Game.tap('6');
        // The emulator's access object calls pauseApp and startApp as the platform would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
        host.pauseApp();
        marksAndKeeps(c);
        host.startApp();
        Game.waitFor("drawing", () -> Game.pixel(0, 0) != MARK);
        // Showing a Form hides the canvas, the second way the loop must stop.
        GameMIDlet.display.setCurrent(new Form("call"));
        Game.waitFor("hidden", () -> c.paused);
        marksAndKeeps(c);
        GameMIDlet.display.setCurrent(c);
        Game.waitFor("drawing", () -> Game.pixel(0, 0) != MARK);
        // Still on the title, on entry 1.
        Game.hold('5', "the save slots", () -> c.currentState == 6);
    }

    /** Paints a white mark into the canvas's back buffer; with the loop stopped it stays. */
    private static void marksAndKeeps(GameCanvas c) throws InterruptedException {
        // Waits out any frame already being drawn, so the mark is not overwritten by it.
        Thread.sleep(300);
        Graphics g = c.buffer.getGraphics();
        g.setColor(MARK);
        g.fillRect(0, 0, 4, 4);
        // Long enough for a running loop to repaint pixel (0, 0), so a surviving mark means no
        // frame was drawn.
        Thread.sleep(500);
        assertEquals(MARK, Game.pixel(0, 0));
    }
}
