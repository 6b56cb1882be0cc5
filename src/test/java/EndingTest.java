import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every chapter ends when its enemies are gone; chapter 10's intro ends the game. */
public class EndingTest {
    @Test
    public void winningChapterNineLeadsThroughChapterTenToTheGameOverScreenAndTheTitle() throws Exception {
        BattleScene b = Game.newGame();
        Game.frameTime(30);
        for (int chapter = 1; chapter < 10; chapter++) {
            int c = chapter;
            Game.waitFor("chapter " + c, () -> b.chapter == c && b.phase == 0);
            Game.betweenFrames(() -> {
                for (byte i = 15; i < 35; i++) {
                    if (b.units[i] != null) {
                        b.removeUnit(i, b.units[i].side, b.units[i].row, b.units[i].col);
                    }
                }
            });
            Game.waitFor("chapter " + (c + 1) + "'s intro", () -> b.chapter == c + 1 && b.phase == 14);
            if (c < 9) {
                Game.fireUntil("chapter " + (c + 1) + "'s title", () -> b.phase != 14);
            }
        }
        // Chapter 10's intro cannot be skipped; it runs to the game-over screen.
        Game.press(53);
        assertEquals(14, b.phase);
        Game.waitFor("the game-over screen", () -> b.phase == 99);
        Game.press(56);
        Game.waitState(7);
    }
}
