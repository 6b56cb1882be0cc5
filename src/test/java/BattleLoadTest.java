import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BattleLoadTest {
    @Test
    public void newGameLoadsChapterOneAndReachesThePlayersTurn() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        GameCanvas c;
        BattleScene b;
        try {
            c = Game.boot();
            Game.waitState(7);
            Game.fireUntil("the difficulty screen", () -> c.currentState == 14); // title entry 0: new game
            Game.waitState(14);
            Game.fireUntil("the battle", () -> c.currentState == 2); // 普通
            Game.waitFor("the battle scene", () -> BattleScene.instance != null);
            b = BattleScene.instance;
            // The loading steps, then the chapter intro scrolling the line of m/1s; a key skips
            // the rest of it. Then the chapter title and the round banner.
            Game.waitFor("the chapter intro", () -> b.phase == 14 && b.introLines != null);
            Thread.sleep(300);
            short top = b.introOffset;
            Game.waitFor("the intro to scroll", () -> b.introOffset < top - 4);
            Game.fireUntil("the chapter title", () -> b.phase != 14);
            Game.waitFor("the chapter title", () -> b.phase == 11);
            Game.waitFor("the player's turn", () -> b.phase == 0);
            // The game still runs: right moves the cursor.
            short x = b.curX;
            Game.press(54);
            Game.waitFor("the cursor to move", () -> b.curX > x);
        } finally {
            System.setOut(out);
            System.out.print(log.toString("UTF-8"));
        }
        String text = log.toString("UTF-8");
        assertFalse(text, text.contains("阶段出错"));
        assertFalse(text, text.contains("事件出错"));
        assertEquals(0, b.phase);
        assertEquals(1, b.chapter);
        assertEquals(2, b.round); // round 1 on the banner

        // The map: 12 x 12 cells, the heroes, the bandits and their chief, the objects.
        assertEquals(12, b.gridCols);
        assertEquals(12, b.gridRows);
        for (int i = 1; i <= 3; i++) {
            assertTrue(b.units[i].deployed);
            assertEquals(i, b.unitGrid[b.units[i].row][b.units[i].col]);
        }
        assertEquals(2, b.units[15].side);
        assertEquals(3, b.units[15].level); // level from the event table
        assertEquals(2, b.blockGrid[6][2]); // chest
        assertEquals(3, b.blockGrid[7][5]); // gold mine
        assertEquals(4, b.blockGrid[10][5]); // lumber mill
        assertEquals(1, b.blockGrid[7][3]); // rock
        assertEquals(1, b.getZoneAt(1, 10)); // base
        assertEquals(8, b.events.length);
        for (int i = 0; i < b.events.length; i++) {
            assertNotNull(b.events[i]);
        }
        assertNotNull(b.players[1]);
        assertNotNull(b.players[2]);
        assertEquals(1, b.players[1].baseLevel);
    }
}
