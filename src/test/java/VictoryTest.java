/*
 * Removes every enemy through removeUnit and follows the battle through the victory screen, the
 * hero save in GAME_HERO and the load of chapter 2. It checks that Ryan keeps his level, item,
 * learned skill and stats, is fully healed and is placed on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class VictoryTest {
    @Test
    public void lastEnemyGoneShowsVictorySavesTheHeroesAndCarriesThemIntoTheNextChapter() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        // Ryan as play leaves him: a level up, boots in his bag and a second skill learned.
        Game.betweenFrames(() -> {
            b.levelUp((byte) 1);
            assertTrue(b.addItem((byte) 1, (byte) 21));
            b.units[1].skills[1][1] = 1;
        });
        // Max HP and move bonus are taken after the level up and item, so chapter 2 must keep them
        // unchanged.
        short maxHp = b.units[1].maxHp;
        int move = b.units[1].moveBonus;

        // The last enemies fall, through the game's removeUnit as in a kill.
        Game.betweenFrames(() -> {
            // Indices 15 to 34 are the enemy slots cleared here; empty slots are skipped.
            for (byte i = 15; i < 35; i++) {
                if (b.units[i] != null) {
                    b.removeUnit(i, b.units[i].side, b.units[i].row, b.units[i].col);
                }
            }
        });
        Game.waitFor("the victory screen", () -> b.resultImage != null);
        // Phase 18 comes after the victory image, and the hero record has to be written by then.
        Game.waitFor("the next chapter to load", () -> b.phase == 18);
        RecordStore heroes = RecordStore.openRecordStore("GAME_HERO", false);
        assertNotNull(heroes.getRecord(1));
        heroes.closeRecordStore();

        Game.waitFor("chapter 2's intro", () -> b.chapter == 2 && b.phase == 14);
        assertEquals(2, b.units[1].level);
        assertEquals(21, b.units[1].equipIds[0]);
        assertNotNull(b.units[1].equips[0]);
        assertEquals(1, b.units[1].skills[1][1]);
        assertEquals(maxHp, b.units[1].maxHp);
        assertEquals(move, b.units[1].moveBonus);
        // HP is expected back at max HP, whatever it was at the end of chapter 1.
        assertEquals(b.units[1].maxHp, b.units[1].hp);
        assertTrue(b.units[1].deployed);
        // The grid cell at Ryan's new row and column must hold his unit index, 1.
        assertEquals(1, b.unitGrid[b.units[1].row][b.units[1].col]);
    }
}
