import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Chapter 1's events: two hero-in-range events after a wait, and the round-2 event. */
public class EventTest {
    @Test
    public void roundAndHeroInRangeEventsShowTheirDialogAndRunTheirAction() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);

        // Kai walks onto the chest at (6,2): a line, then the chest's item goes into his bag.
        Game.moveAndWait(b, 8, 4, 6, 2);
        assertEquals("[-1::发现了一个宝箱！]", Game.readDialog(b).toString());
        Game.waitFor("the item", () -> b.units[3].equipIds[0] != -1);
        assertTrue(b.units[3].equipIds[0] == 21 || b.units[3].equipIds[0] == 22);
        assertEquals(0, b.blockGrid[6][2]);
        assertTrue(Game.message().startsWith("获得"));
        Game.closeMessage();
        Game.waitFor("the player's turn", () -> b.phase == 0);

        // Ryan stops next to the villager: narration, Ryan (name and portrait 0), the villager,
        // then the villager joins side 1 on his cell.
        Game.moveAndWait(b, 8, 2, 6, 1);
        List<String> pages = Game.readDialog(b);
        assertEquals(3, pages.size());
        assertTrue(pages.get(0), pages.get(0).startsWith("-1::"));
        assertTrue(pages.get(1), pages.get(1).startsWith("0:雷恩:"));
        assertTrue(pages.get(2), pages.get(2).startsWith("36:村民:"));
        Game.waitFor("the recruit", () -> b.units[35] == null && b.phase == 0);
        byte slot = b.unitGrid[5][1];
        assertTrue("slot " + slot, slot >= 4 && slot < 15);
        assertEquals(37, b.units[slot].unitType);
        assertEquals(1, b.units[slot].side);
        // Recruited, the villager moves and waits like the other side-1 units.
        Game.moveAndWait(b, 5, 1, 5, 0);
        assertEquals(slot, b.unitGrid[5][0]);
        assertTrue(b.units[slot].acted);
        assertEquals(0, b.side3Count); // no side-3 unit left

        // At the round-2 banner the round event shows its line and two bandits appear in sight,
        // each with the spawn animation on its cell.
        byte enemies = b.side2Count;
        Game.endTurn(b, 7, 7);
        assertEquals("[-1::山里又冒出了一队山贼！]", Game.readDialog(b).toString());
        Game.waitFor("the spawn animation", () -> b.spawnAnim != null && !b.spawnReady && b.spawnFrame > 0);
        assertEquals(5 * 28 + 14, b.curY); // the cursor went to the spawn cell
        Game.waitFor("the player's turn", () -> b.phase == 0);
        assertEquals(enemies + 2, b.side2Count);
        assertEquals(18, b.units[b.unitGrid[5][5]].unitType);
        assertEquals(19, b.units[b.unitGrid[5][3]].unitType);
        assertNull(b.events[0]);
    }
}
