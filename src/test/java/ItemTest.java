import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The action menu's item entry and the use/discard box (phase 17). */
public class ItemTest {
    static String[] text(BattleScene b, int item) {
        return GameCanvas.wrapText(b.itemDescriptions[item], b.uiImages[12].getWidth() - 35);
    }

    @Test
    public void bagItemsAreUsedEquippedAndDiscardedAndAFullBagRefusesAnItem() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        // Kai's bag (3 slots) is full; Ryan, wounded, carries a small potion and a long sword.
        Game.betweenFrames(() -> {
            for (byte item : new byte[] {10, 11, 36}) {
                assertTrue(b.addItem((byte) 3, item));
            }
            assertTrue(b.addItem((byte) 1, (byte) 38));
            assertTrue(b.addItem((byte) 1, (byte) 1));
            b.units[1].hp = 100;
        });
        short attack = b.units[1].attackBonus;

        // Kai on the chest at (6,6): the chest keeps its item, with the bag-full message.
        Game.moveAndWait(b, 8, 4, 6, 6);
        Game.readDialog(b);
        assertTrue(Game.message().startsWith("道具栏已满"));
        assertEquals("[10, 11, 36, -1, -1, -1]", Arrays.toString(b.units[3].equipIds));
        assertEquals(2, b.blockGrid[6][6]);
        assertNotNull(b.events[2]);
        Game.closeMessage();

        // Ryan's item entry lists his bag; the potion restores 80 HP and leaves the bag.
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 2, 1);
        assertEquals(Arrays.toString(text(b, 1)), Arrays.toString(b.descLines));
        Game.menuEntry(b, 2, 0);
        assertEquals(Arrays.toString(text(b, 38)), Arrays.toString(b.descLines));
        Game.hold(53, "the use/discard box", () -> b.phase == 17);
        Game.hold(53, "the use", () -> b.phase != 17);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(180, b.units[1].hp);
        assertEquals(-1, b.units[1].equipIds[0]);

        // Discarding the sword empties its slot and takes its attack away.
        assertEquals(attack, b.units[1].attackBonus);
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 2, 0);
        assertEquals(Arrays.toString(text(b, 1)), Arrays.toString(b.descLines));
        Game.hold(53, "the use/discard box", () -> b.phase == 17);
        Game.hold(54, "丢弃", () -> b.choice == 1);
        Game.hold(53, "the discard", () -> b.phase != 17);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals("[-1, -1, -1, -1, -1, -1]", Arrays.toString(b.units[1].equipIds));
        assertEquals(attack - 10, b.units[1].attackBonus);

        // Ryan picks up the chest's equipment at (6,2): worn at once, it raises his stats.
        int move = b.units[1].moveBonus;
        short maxHp = b.units[1].maxHp;
        Game.moveAndWait(b, 8, 2, 6, 2);
        Game.readDialog(b);
        Game.waitFor("the item", () -> b.units[1].equipIds[0] != -1);
        if (b.units[1].equipIds[0] == 21) {
            assertEquals(move + 1, b.units[1].moveBonus); // 疾风靴
        } else {
            assertEquals(maxHp + 60, b.units[1].maxHp); // 生命戒指
        }
        Game.closeMessage();

        // Kai still stands on the chest with a full bag: the enemy turn's first attack fires the
        // chest again (道具栏已满 again), and the enemy turn still runs on to the next round.
        int round = b.round;
        Game.nextTurn(b);
        assertEquals(round + 1, b.round);
        assertTrue(b.playerTurn);
    }
}
