import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The level-up screen (phase 7), reached here with the level-up scroll from Ryan's bag. */
public class UnitDetailTest {
    @Test
    public void levelUpScreenShowsTheHeroAndLearningASkillLevelSpendsThePoint() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        // Ryan is level 2 with 200 of the 250 points level 3 needs, and carries the scroll.
        Game.betweenFrames(() -> {
            b.levelUp((byte) 1);
            b.units[1].experience = 200;
            assertTrue(b.addItem((byte) 1, (byte) 70));
        });
        Game.actionMenu(b, 8, 2, 8, 2);
        Game.menuEntry(b, 2, 0);
        Game.hold(53, "the use/discard box", () -> b.phase == 17);
        Game.hold(53, "the use", () -> b.phase != 17);
        Game.waitFor("the level-up screen", () -> b.phase == 7 && b.levelUpFrame == 0);
        assertEquals(1, b.focusUnit);
        assertEquals(3, b.units[1].level);
        assertEquals(-1, b.units[1].equipIds[0]);
        byte progress = b.getProgress((byte) 1); // the exp bar keeps its place in the new level
        assertTrue("progress " + progress, progress >= 0 && progress < 100);

        // Down selects war cry (not learned yet) and shows its text; fire learns its first level.
        Game.hold(56, "the second skill", () -> b.skillCursor == 1);
        assertEquals(Arrays.toString(GameCanvas.wrapText(b.skillDescriptions[4], 150)), Arrays.toString(b.descLines));
        Game.hold(53, "the skill to be learned", () -> GameCanvas.dialogActive);
        assertEquals("已学会战吼I", Game.message());
        assertEquals(1, b.units[1].skills[1][1]);
        Game.closeMessage();
        Game.waitFor("the map", () -> b.phase == 0);
        assertEquals(1, b.units[1].skills[1][1]);
    }
}
