import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void entryZeroPicksTheDifficultyAndStartsTheBattle() throws Exception {
        GameCanvas c = Game.boot();
        Game.waitState(7);
        // The title has no back: a tap there must not send the next screen back.
        Game.back();
        // Left from entry 0 wraps to 6, right from 6 wraps to 0.
        Game.tap(c.getKeyCode(Canvas.LEFT));
        Game.tap('6');
        Game.tap(c.getKeyCode(Canvas.FIRE));
        Game.waitState(14);
        Thread.sleep(500);
        assertEquals(14, c.currentState);
        Game.back();
        Game.waitState(7);
        Game.tap('5');
        Game.waitState(14);
        // One entry a press: 普通 -> 恶梦 -> 地狱, where down stops, then up to 恶梦.
        Game.tap('8');
        Game.tap('8');
        Game.tap('8');
        Game.tap(c.getKeyCode(Canvas.UP));
        Game.hold(-6, "the battle", () -> c.currentState == 2);
        assertEquals(1, BattleScene.difficulty);
    }
}
