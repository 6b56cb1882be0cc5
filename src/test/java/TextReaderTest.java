/*
 * Opens title entries 3 and 4, each showing a text of more than twelve lines in state 4, and
 * checks its first line, that scrolling stays between offset 0 and lineCount - 12, and that back
 * returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextReaderTest {
    @Test
    public void helpAndAboutScrollTwelveLinesAndGoBack() throws Exception {
        GameCanvas c = Game.boot();
        Game.waitState(7);
        // Each pass taps '6' entry times, so it expects the title cursor to be at entry 0 again
        // after going back.
        for (int entry = 3; entry <= 4; entry++) {
            for (int i = 0; i < entry; i++) {
                Game.tap('6');
            }
            Game.tap('5');
            Game.waitState(4);
            assertEquals(new StringTable(entry == 3 ? "2009" : "2010").readLines()[0], c.lines[0]);
            assertTrue(c.lineCount > 12);
            // Up at the top leaves the offset at 0.
            Game.press('2');
            assertEquals(0, c.lineOffset);
            // Down scrolls while lines remain below the twelve shown, then stops; up goes back.
            Game.hold('8', "the last page", () -> c.lineOffset == c.lineCount - 12);
            // One more down at the last page leaves the offset where it was.
            Game.press('8');
            assertEquals(c.lineCount - 12, c.lineOffset);
            Game.hold('2', "the first page", () -> c.lineOffset == 0);
            Game.back();
            Game.waitState(7);
        }
    }
}
