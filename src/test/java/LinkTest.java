/*
 * Boots to the title, moves its menu to entry 5 and fires it, then checks that the emulator
 * reported the link and the MIDlet ended with its canvas released.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class LinkTest {
    @Test
    public void entryFiveOpensTheLinkAndEndsTheMidlet() throws Exception {
        // Registered before the key presses so the emulator's message carrying the link is
        // collected.
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.boot();
        Game.waitState(7);
        // 0 wraps left to 6, then 5.
        Game.tap('4');
        Game.tap('4');
        // '5' is key code 53, the fire key.
        Game.tap('5');
        // A null context means the emulator no longer runs the MIDlet.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
        assertTrue(messages.toString().contains("http://portal.example/forward.jsp?from=kjavagame&bid=4"));
        assertNull(GameMIDlet.instance.gameCanvas);
    }
}
