/*
 * Moves the title cursor with '4', presses the key code -6, and waits until the emulator drops the
 * MIDlet's context and its canvas field is null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void entrySixEndsTheMidlet() throws Exception {
        Game.boot();
        Game.waitState(7);
        Game.tap('4');
        Game.tap(-6);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
        assertNull(GameMIDlet.instance.gameCanvas);
    }
}
