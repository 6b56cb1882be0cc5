import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Chapter 1: ending the turn, the enemy turn unit by unit, and the next round. */
public class BattleTurnTest {
    private static boolean whiteTextTopRight() {
        int[] rgb = new int[90 * 16];
        GameCanvas.instance.buffer.getRGB(rgb, 0, 90, 150, 16, 90, 16);
        for (int p : rgb) {
            if ((p & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    private static boolean text; // "敌军行动中..." seen at the top right in the enemy turn

    /** Runs the enemy turn to the next round's banner; returns the units that acted, in order. */
    private static List<Integer> enemyTurn(BattleScene b, List<String> attacks) throws Exception {
        List<Integer> acted = new ArrayList<>();
        byte[] last = {0};
        Game.frameTime(40);
        Game.waitFor("the enemy turn", () -> b.phase == 12);
        Game.waitFor("the next round", () -> {
            if (b.phase == 12) {
                if (acted.isEmpty() || acted.get(acted.size() - 1) != b.aiUnit) {
                    acted.add((int) b.aiUnit);
                }
                text |= whiteTextTopRight();
            }
            if (b.phase == 9 && b.animState == 2 && b.attackingUnit != last[0]) {
                last[0] = b.attackingUnit;
                attacks.add(b.attackingUnit + ">" + b.targets[0]);
            }
            return b.phase == 11;
        });
        Game.frameTime(125);
        return acted;
    }

    @Test
    public void theEnemyTurnMovesAndAttacksAndANewRoundBegins() throws Exception {
        BattleScene b = Game.newGame();
        Game.moveAndWait(b, 8, 2, 8, 3); // out of the villager's reach
        assertTrue(b.units[1].acted);
        // Bandit 20 stands in the units' last slot, as a map unit with id 61 would.
        Game.betweenFrames(() -> {
            b.units[61] = b.units[20];
            b.units[20] = null;
            b.unitGrid[b.units[61].row][b.units[61].col] = 61;
        });

        // The map menu's first entry asks first; "no" leaves the turn running.
        Game.cursorTo(b, 7, 7);
        Game.hold(53, "the menu", () -> b.phase == 6);
        assertEquals(0, b.menuCursor);
        Game.hold(53, "the confirm box", () -> b.confirmOpen);
        assertEquals("是否回合结束", b.confirmText);
        Game.hold(54, "no", () -> b.choice == 1);
        Game.hold(53, "the box to close", () -> !b.confirmOpen);
        assertEquals(6, b.phase);
        Game.hold(53, "the confirm box", () -> b.confirmOpen);
        Game.hold(53, "the enemy turn", () -> !b.confirmOpen);

        // Round 1: the chief, the three bandits and the villager each take their step, and the
        // round still ends after the last slot; none has a hero in reach, so no one moves.
        List<String> attacks = new ArrayList<>();
        assertEquals("[15, 18, 19, 35, 61]", enemyTurn(b, attacks).toString());
        assertEquals("[]", attacks.toString());
        assertEquals(2, b.units[18].row);
        assertEquals(8, b.units[18].col);
        // The round 2 banner (BattleMoveTest checks its income), the units ready again.
        assertEquals(3, b.round);
        assertFalse(b.units[1].acted);
        assertFalse(b.units[1].moved);
        Game.readDialog(b); // the round 2 event: a bandit at (5,5), an archer at (5,3)
        Game.waitFor("the player's turn", () -> b.phase == 0);

        // Round 2: the two new bandits have someone in reach; each walks up and attacks. The
        // archer's target is the villager, who strikes back at it in its own step.
        byte bandit = b.unitGrid[5][5];
        byte archer = b.unitGrid[5][3];
        Game.endTurn(b, 7, 7);
        enemyTurn(b, attacks);
        assertEquals(3, attacks.size());
        assertTrue(attacks.toString(), attacks.get(0).startsWith(bandit + ">"));
        assertTrue(attacks.toString(), attacks.get(1).startsWith(archer + ">"));
        for (String a : attacks.subList(0, 2)) {
            byte target = Byte.parseByte(a.substring(a.indexOf('>') + 1));
            assertTrue(a, target < 15 || target >= 35); // a player unit or the villager
        }
        assertEquals("35>" + archer, attacks.get(2));
        assertTrue(b.units[bandit].row != 5 || b.units[bandit].col != 5);
        assertEquals(4, b.round);
        assertTrue("敌军行动中...", text);
    }

}
