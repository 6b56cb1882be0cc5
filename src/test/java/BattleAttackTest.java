import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chapter 1, round 2: attacks on the two bandits that appear, a kill, exp and a level-up. */
public class BattleAttackTest {
    /** Fires on the target and records the number shown over it; returns it once play is back. */
    private static int attack(BattleScene b, int row, int col) throws Exception {
        Game.waitFor("the target choice", () -> b.phase == 2);
        Game.cursorTo(b, row, col);
        byte t = b.unitGrid[row][col];
        int[] shown = {-1};
        Game.hold(53, "the attack", () -> b.phase == 9);
        Game.waitFor("the attack to end", () -> {
            if (b.phase == 9 && b.animState == 2 && b.stepIndex > 0) { // the number is up
                shown[0] = b.units[t].damage;
            }
            return b.phase != 9 || b.animState == 7;
        });
        return shown[0];
    }

    @Test
    public void attacksDealTableDamageAKillGivesExpAndAHeroLevelsUp() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        Game.endTurn(b, 7, 7);
        Game.readDialog(b); // round 2: a bandit appears at (5,5), an archer at (5,3)
        Game.waitFor("the player's turn", () -> b.phase == 0);
        Game.frameTime(125);
        byte bandit = b.unitGrid[5][5];
        byte archer = b.unitGrid[5][3];

        // Kai (range 2) steps onto the mine (7,5): the bandit is in reach, so the menu offers
        // the attack, which marks the cells in range.
        Game.actionMenu(b, 8, 4, 7, 5);
        Game.dismiss("金矿已占领");
        assertEquals(3, b.menuStage); // all panels open on the skill entry
        for (int i = 0; i < 2; i++) {
            Game.menuEntry(b, 0, 0);
            Game.hold(53, "the attack entry", () -> b.phase != 5);
            Game.waitFor("the target choice", () -> b.phase == 2);
            assertEquals(2, b.attackRange[5][5]);
            assertEquals(2, b.attackRange[7][5]);
            assertEquals(0, b.attackRange[4][5]);
            if (i == 0) { // back: the menu as it was after the move
                Game.back();
                Game.waitFor("the action menu", () -> b.phase == 5);
                assertEquals(0, b.menuCursor);
                assertEquals(3, b.menuStage);
            }
        }
        short hp = b.units[bandit].hp;
        int shown = attack(b, 5, 5);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(hp - shown, b.units[bandit].hp);
        assertTrue(b.units[3].acted);
        // Bow (type 2) against light armour (type 1) is 150 % in table 2021, less the bandit's
        // defence in percent, and up to 9 % either way; or a dodge.
        int raw = 150 * b.units[3].attackPower[b.players[1].attackLevel] / 100;
        int hit = raw - raw * b.units[bandit].defensePower[b.players[2].defenseLevel] / 100;
        assertTrue("shown " + shown + " for " + hit, shown == 0 || Math.abs(shown - hit) <= hit * 9 / 100);

        // Ryan (90 exp, level 1) finishes the wounded archer: it dies with its animation, every
        // hero on the map gets its 30 exp, and Ryan reaches 100 and levels up.
        Game.betweenFrames(() -> {
            b.units[archer].hp = 1;
            b.units[archer].dodgeRate = 0; // no dodge
            b.units[1].experience = 90;
        });
        Game.actionMenu(b, 8, 2, 6, 3);
        Game.menuEntry(b, 0, 0);
        Game.hold(53, "the attack entry", () -> b.phase != 5);
        attack(b, 5, 3);
        assertEquals(7, b.animState);
        assertEquals(archer, b.deadRoles[0]);
        Game.waitFor("the level-up screen", () -> b.phase == 7);
        assertNull(b.units[archer]);
        assertEquals(0, b.unitGrid[5][3]);
        assertEquals(120, b.units[1].experience);
        assertEquals(30, b.units[2].experience);
        assertEquals(30, b.units[3].experience);
        assertEquals(1, b.focusUnit);
        assertEquals(2, b.units[1].level);
        assertEquals(20 + b.units[1].strengthGrowth, b.units[1].strength);
        assertEquals(100 + (30 + b.units[1].staminaGrowth) * 6, b.units[1].maxHp);
        Game.waitFor("the skill list", () -> b.levelUpFrame == 0);
        Game.hold(53, "the skill to be learned", () -> GameCanvas.dialogActive);
        Game.dismiss("已学会重击II");
        Game.waitFor("the map", () -> b.phase == 0);
    }
}
