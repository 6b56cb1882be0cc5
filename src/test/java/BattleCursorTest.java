import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Chapter 1, first turn: the map cursor, the camera, the info panel, the top bar and the fog. */
public class BattleCursorTest {
    @Test
    public void arrowsMoveTheCursorAndThePanelShowsWhatIsUnderIt() throws Exception {
        BattleScene b = Game.newGame();
        // The cursor starts on Ryan (8,2): the panel shows him, the top bar gold, wood, people.
        assertEquals(8 * 28 + 14, b.curY);
        assertEquals(2 * 28 + 14, b.curX);
        Game.waitFor("Ryan in the panel", () -> b.cursorUnit == 1);
        assertEquals(0, b.players[1].gold);
        assertEquals(0, b.players[1].wood);
        assertEquals(8, b.players[1].population); // 2 + 2 + 2 heroes and the priest's 2
        assertEquals(20, b.players[1].populationCap);

        // One tap, one cell; an empty cell shows its terrain.
        Game.hold(54, "the cursor", () -> b.curX != 2 * 28 + 14);
        assertEquals(3 * 28 + 14, b.curX);
        Game.waitFor("the terrain", () -> b.cursorUnit == 0);
        assertEquals(b.terrainGrid[8][3], b.tileTerrain);

        // Never off the map; the camera follows to the map's corners.
        Game.cursorTo(b, 0, 0);
        Game.press(50);
        Game.press(52);
        assertEquals(14, b.curY);
        assertEquals(14, b.curX);
        assertEquals(0, b.cameraX);
        assertEquals(0, b.cameraY);
        Game.cursorTo(b, 11, 11);
        Game.press(56);
        Game.press(54);
        assertEquals(11 * 28 + 14, b.curY);
        assertEquals(11 * 28 + 14, b.curX);
        assertEquals(12 * 28 - 240, b.cameraX);
        assertEquals(12 * 28 - 252, b.cameraY);

        // The bandit chief at (1,10) is out of every player unit's sight: the panel shows the
        // terrain, and his cell is drawn like the empty fogged cell beside it.
        Game.cursorTo(b, 1, 10);
        Thread.sleep(300);
        assertEquals(15, b.unitGrid[1][10]);
        assertEquals(0, b.visibleGrid[1][10]);
        assertEquals(0, b.cursorUnit);
        int x = 10 * 28 - b.cameraX + 14;
        int y = 28 + 16 + 14;
        assertEquals(Game.pixel(x + 28, y), Game.pixel(x, y));
        // Fog darkens: a grass cell in Kai's sight (3,4) against one out of sight (3,9).
        assertEquals(b.terrainGrid[3][4], b.terrainGrid[3][9]);
        assertEquals(1, b.visibleGrid[3][4]);
        assertEquals(0, b.visibleGrid[3][9]);
        assertNotEquals(Game.pixel(4 * 28 - b.cameraX + 14, 3 * 28 + 30), Game.pixel(9 * 28 - b.cameraX + 14, 3 * 28 + 30));
    }
}
