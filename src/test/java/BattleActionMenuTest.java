import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chapter 1, first turn: the action menu after a move, wait, and back before moving. */
public class BattleActionMenuTest {
    @Test
    public void theMenuOpensAfterAMoveWaitEndsTheActionAndBackCancels() throws Exception {
        BattleScene b = Game.newGame();
        // Back while the move range is shown, and back from the menu opened on the hero's own
        // cell: Lia (9,3) stays where she was, free to act.
        Game.cursorTo(b, 9, 3);
        Game.hold(53, "the move range", () -> b.phase == 1);
        Game.back();
        Game.waitFor("the map", () -> b.phase == 0);
        Game.hold(53, "the move range", () -> b.phase == 1);
        Game.hold(53, "the menu", () -> b.phase != 1);
        Game.waitFor("the action menu", () -> b.phase == 5);
        Game.back();
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(2, b.unitGrid[9][3]);
        assertFalse(b.units[2].moved);
        assertFalse(b.units[2].acted);

        // Ryan walks to (7,1): the menu opens on his skill (with its text) and wait; no enemy is
        // in reach, so no attack. After the move, back keeps the menu open.
        Game.actionMenu(b, 8, 2, 7, 1);
        assertArrayEquals(new byte[] {1, 3}, b.menuOptions);
        assertEquals(0, b.menuCursor);
        assertEquals("重击I", b.skillNames[b.units[1].skills[0][0]]);
        assertTrue(b.descLines.length > 0);
        Game.back();
        Thread.sleep(500);
        assertEquals(5, b.phase);

        // Wait: Ryan has moved and acted, and is drawn as a still figure.
        int x = 28 + 14 - b.cameraX;
        int y = 7 * 28 + 16 + 14 - b.cameraY;
        int moving = Game.pixel(x, y);
        Game.menuEntry(b, 3, 0);
        Game.hold(53, "the wait", () -> b.phase != 5);
        Game.waitFor("the map", () -> b.phase == 0);
        Thread.sleep(300);
        assertTrue(b.units[1].acted);
        assertTrue(b.units[1].moved);
        assertNotEquals(moving, Game.pixel(x, y));
        // Fire on him again does nothing now.
        Game.cursorTo(b, 7, 1);
        Game.press(53);
        Thread.sleep(300);
        assertEquals(0, b.phase);
    }
}
