import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DefeatTest {
    @Test
    public void ryanFallingRunsTheDefeatEventAndReturnsToTheTitle() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(40);
        // A bandit stands next to a badly wounded Ryan, who cannot dodge.
        Game.betweenFrames(() -> {
            Game.moveUnit(b, 18, 7, 2);
            b.units[1].hp = 1;
            b.units[1].dodgeRate = 0;
        });
        // End the turn: the bandit kills Ryan, and the defeat event shows its line.
        Game.endTurn(b, 7, 7);
        Game.waitFor("the defeat line", () -> b.dialogActive && b.pageLines != null);
        assertFalse(b.units[1].deployed);
        assertEquals("雷恩倒下了……", b.pageLines[0]);
        Game.hold(53, "the line to close", () -> !b.dialogActive);
        Game.waitFor("the defeat screen", () -> b.resultImage != null);
        Game.waitState(7);
    }
}
