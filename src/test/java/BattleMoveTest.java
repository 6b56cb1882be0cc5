import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Chapter 1: a hero's reachable cells, the walk along the drawn path, a mine and a mill taken. */
public class BattleMoveTest {
    private static String cellOf(BattleScene b, int unit) {
        for (int r = 0; r < b.gridRows; r++) {
            for (int c = 0; c < b.gridCols; c++) {
                if (b.unitGrid[r][c] == unit) {
                    return r + "," + c;
                }
            }
        }
        return "-";
    }

    @Test
    public void aHeroWalksItsPathAndTakesTheMineAndTheMill() throws Exception {
        BattleScene b = Game.newGame();
        // Kai (8,4), move 5: four steps; the rock (7,3) and Ryan's cell (8,2) are not reachable.
        Game.cursorTo(b, 8, 4);
        Game.hold(53, "the move range", () -> b.phase == 1);
        assertEquals(1, b.attackRange[8][4]);
        assertEquals(1, b.attackRange[4][4]);
        assertEquals(1, b.attackRange[7][5]);
        assertEquals(0, b.attackRange[3][4]); // five steps
        assertEquals(0, b.attackRange[7][3]);
        assertEquals(0, b.attackRange[8][2]);

        // The cursor on the gold mine (7,5) draws the path; fire walks it cell by cell.
        Game.cursorTo(b, 7, 5);
        Thread.sleep(200);
        List<String> path = new ArrayList<>();
        for (int i = 1; i < b.movePath.length && b.movePath[i][2] != 0; i++) {
            path.add(b.movePath[i][0] + "," + b.movePath[i][1]);
        }
        assertEquals("[8,5, 7,5]", path.toString());
        List<String> walked = new ArrayList<>();
        GameCanvas.instance.keyPressed(53);
        try {
            Game.waitFor("the walk", () -> {
                String at = cellOf(b, 3);
                if (!at.equals("8,4") && (walked.isEmpty() || !walked.get(walked.size() - 1).equals(at))) {
                    walked.add(at);
                }
                return b.phase == 5 || GameCanvas.dialogActive;
            });
        } finally {
            GameCanvas.instance.keyReleased(53);
        }
        assertEquals(path, walked);
        assertEquals(7, b.units[3].row);
        assertEquals(5, b.units[3].col);
        assertTrue(b.units[3].moved);
        assertFalse(b.units[3].acted);
        assertEquals(1, b.goldMines);
        assertEquals(0, b.blockGrid[7][5]); // taken once: stepping on it again adds nothing
        Game.dismiss("金矿已占领");
        Game.waitFor("the action menu", () -> b.phase == 5);
        Game.menuEntry(b, 3, 0);
        Game.hold(53, "the wait", () -> b.phase != 5);

        // Lia takes the lumber mill (10,5).
        Game.actionMenu(b, 9, 3, 10, 5);
        assertEquals(1, b.lumberMills);
        Game.dismiss("伐木场已占领");
        Game.menuEntry(b, 3, 0);
        Game.hold(53, "the wait", () -> b.phase != 5);

        // The next round's income: base level 1 gives 100 gold and 30 wood, the mine 100 gold,
        // the mill 20 wood.
        Game.frameTime(40);
        Game.endTurn(b, 7, 7);
        Game.waitFor("round 2", () -> b.round == 3);
        assertEquals(200, b.players[1].gold);
        assertEquals(50, b.players[1].wood);
    }
}
