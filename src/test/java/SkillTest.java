import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The action menu's skill entry: casting, MP, cooldown, and each kind of effect. */
public class SkillTest {
    /** Confirms the selected skill, puts the cursor on (row, col) and confirms the target. */
    static void castOn(BattleScene b, int row, int col) throws Exception {
        Game.hold(53, "the cast range", () -> b.phase == 3);
        Game.cursorTo(b, row, col);
        Game.hold(53, "the cast", () -> b.phase != 3);
    }

    @Test
    public void skillsSpendMpStartTheirCooldownAndApplyTheirEffect() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        // A bandit (120 HP) next to Ryan; Ryan is wounded and almost out of MP; Lia has learned
        // fireball, Ryan war cry.
        Game.betweenFrames(() -> {
            Game.moveUnit(b, 18, 7, 2);
            b.units[1].hp = 100;
            b.units[1].mp = 5;
            b.units[2].skills[2][1] = 1;
            b.units[1].skills[1][1] = 1;
            assertTrue(b.addItem((byte) 1, (byte) 38)); // a small potion
        });
        RoleData bandit = b.units[18];

        // Ryan's skill entry lists strike and war cry; strike costs 10 MP, so it is refused.
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 1, 0);
        assertEquals("[1, 2, 0, 0]", Arrays.toString(b.skillSlots));
        assertEquals(10, b.unitSkills[0].mpCost);
        assertEquals(Arrays.toString(GameCanvas.wrapText(b.skillDescriptions[0], b.uiImages[12].getWidth() - 35)),
                Arrays.toString(b.descLines));
        Game.hold(53, "the refusal", () -> GameCanvas.dialogActive);
        assertEquals("ＭＰ不足", Game.message());
        Game.closeMessage();

        // With MP back, strike hits the bandit for 60, spends 10 MP and cools down 2 turns.
        Game.betweenFrames(() -> b.units[1].mp = 80);
        castOn(b, 7, 2);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(60, bandit.hp);
        assertEquals(70, b.units[1].mp);
        assertEquals(2, b.units[1].skills[0][3]);

        // Lia's fireball hits the cross around the bandit: the bandit, not Ryan beside it.
        Game.actionMenu(b, 9, 3, 9, 3);
        Game.menuEntry(b, 1, 1);
        castOn(b, 7, 2);
        Game.waitFor("the area", () -> b.phase == 15);
        Game.hold(53, "the cast", () -> b.phase != 15);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(10, bandit.hp);
        assertEquals(100, b.units[1].hp);
        assertEquals(170 - 15, b.units[2].mp);

        // The priest weakens the bandit for 2 turns (defense -10, attack -5).
        Game.actionMenu(b, 9, 1, 9, 1);
        Game.menuEntry(b, 1, 2);
        castOn(b, 7, 2);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(-10, bandit.defenseBonus);
        assertEquals(-5, bandit.attackBonus);
        assertEquals("[33, 2]", Arrays.toString(bandit.buffSlots[3]));

        // Kai summons a fire spirit beside himself.
        Game.actionMenu(b, 8, 4, 8, 4);
        Game.menuEntry(b, 1, 0);
        Game.hold(53, "the summon", () -> b.phase != 5);
        Game.waitFor("the map", () -> b.phase == 0);
        byte spirit = b.unitGrid[7][4];
        assertEquals(11, b.units[spirit].unitType);
        assertEquals(1, b.units[spirit].side);
        assertEquals(100, b.units[3].mp);

        // Next turn: the weakening has one turn less, strike is still cooling down, and Ryan's
        // war cry raises his attack by 10 for 2 turns.
        Game.endTurn(b, 7, 7);
        Game.readDialog(b);
        Game.waitFor("the player's turn", () -> b.phase == 0);
        assertEquals(1, bandit.buffSlots[3][1]);
        assertEquals(-10, bandit.defenseBonus);
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 1, 0);
        Game.hold(53, "the refusal", () -> GameCanvas.dialogActive);
        assertEquals("技能未冷却", Game.message());
        Game.closeMessage();
        short attack = b.units[1].attackBonus;
        Game.menuEntry(b, 1, 1);
        Game.hold(53, "the war cry", () -> b.phase != 5);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(attack + 10, b.units[1].attackBonus);
        assertEquals("[5, 2]", Arrays.toString(b.units[1].buffSlots[2]));

        // Lia heals Ryan by 80, up to his full HP.
        int hp = Math.min(b.units[1].hp + 80, b.units[1].maxHp);
        Game.actionMenu(b, 9, 3, 9, 3);
        Game.menuEntry(b, 1, 0);
        castOn(b, 8, 2);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(hp, b.units[1].hp);

        // Next turn Ryan drinks the potion: his stats are recalculated and the war cry stays until
        // it ends, two turns later; then his attack is back where it was.
        Game.nextTurn(b);
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 2, 0);
        Game.hold(53, "the use/discard box", () -> b.phase == 17);
        Game.hold(53, "the use", () -> b.phase != 17);
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(-1, b.units[1].equipIds[0]);
        assertEquals(attack + 10, b.units[1].attackBonus);
        Game.nextTurn(b);
        assertEquals(attack + 10, b.units[1].attackBonus);
        Game.nextTurn(b);
        assertEquals(0, b.units[1].buffSlots[2][0]);
        assertEquals(attack, b.units[1].attackBonus);
    }
}
