import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class BattleMenuTest {
    private static int music(BattleScene b) throws Exception {
        Field f = BattleScene.class.getDeclaredField("bgmPlayer");
        f.setAccessible(true);
        return ((Player) f.get(b)).getState();
    }

    /** Opens the service menu (entry 3), picks 资源补给 and answers the 是否花费2元 question. */
    private static void buySupplies(BattleScene b, boolean yes) throws InterruptedException {
        Game.pauseEntry(b, 3);
        Game.waitFor("the service menu", () -> b.phase == 87);
        assertEquals("资源补给", b.shopTexts[2]);
        for (int at = 0; at < 2; at++) { // a held key moves one entry
            Game.press(56, 300);
            assertEquals(at + 1, b.shopCursor);
        }
        Game.tap(53);
        Game.waitFor("the question", () -> b.phase == 88);
        assertEquals("获得金钱1000和木材300", b.message);
        if (!yes) {
            Game.hold(54, "否", () -> b.dialogChoice == 2);
        }
        Game.hold(53, "the answer", () -> b.phase != 88);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        GameCanvas c = Game.boot();
        BattleScene b = Game.newGame();

        // Fire on the empty cell right of hero 1 opens the menu; back closes it.
        short x = b.curX;
        Game.hold(54, "the cursor", () -> b.curX > x);
        Thread.sleep(200);
        assertEquals(0, b.cursorUnit);
        Game.tap(53);
        Game.waitFor("the pause menu", () -> b.phase == 6);
        Game.press(56, 300); // held, it moves one entry
        assertEquals(1, b.menuCursor);
        Game.back();
        Game.waitFor("the map", () -> b.phase == 0);

        // 任务日志: the first line of m/1t in the dialog box; any key closes it.
        Game.pauseEntry(b, 1);
        String goal = new StringTable("m/1t").readLines()[0];
        Game.message();
        assertArrayEquals(GameCanvas.wrapText(goal, 160), GameCanvas.dialogLines);
        assertEquals(0, b.phase);
        Game.hold(48, "the log to close", () -> !GameCanvas.dialogActive);

        // 特殊服务: the stand-in answers unpaid, so the wait ends in 购买失败 and nothing is granted.
        short gold = b.players[1].gold;
        short wood = b.players[1].wood;
        buySupplies(b, true);
        assertEquals(89, b.phase);
        Game.frameTime(40);
        assertEquals("购买失败", Game.message());
        Game.frameTime(125);
        assertEquals(0, b.phase);
        assertEquals(gold, b.players[1].gold);
        assertEquals(wood, b.players[1].wood);
        Game.closeMessage();
        // 否 returns to the map.
        buySupplies(b, false);
        assertEquals(0, b.phase);
        assertEquals(gold, b.players[1].gold);
        // Paid (set from here), the supplies come.
        buySupplies(b, true);
        b.audio.succeeded = true;
        assertEquals("购买成功", Game.message());
        assertEquals(gold + 1000, b.players[1].gold);
        assertEquals(wood + 300, b.players[1].wood);
        Game.closeMessage();

        // 音乐: entry 2 stops the battle music and starts it again.
        assertEquals(Player.STARTED, music(b));
        Game.pauseEntry(b, 2);
        Game.waitFor("music off", () -> c.musicState == 1);
        Thread.sleep(300);
        assertNotEquals(Player.STARTED, music(b));
        Game.tap(53);
        Game.waitFor("music on", () -> c.musicState == 0);
        Thread.sleep(300);
        assertEquals(Player.STARTED, music(b));
        Game.tap(53);
        Game.waitFor("music off", () -> c.musicState == 1);

        // 回主菜单 asks first, then the title, whose music entry shows the battle's setting.
        Game.back();
        Game.pauseEntry(b, 5);
        Game.waitFor("the question", () -> b.confirmOpen);
        assertEquals("是否确认回主菜单", b.confirmText);
        Game.tap(53);
        Game.waitState(7);
        assertNotEquals(Player.STARTED, music(b));
        assertNotEquals(Player.STARTED, c.player.getState());
        Game.tap(54);
        Game.tap(54);
        Thread.sleep(300);
        assertEquals(5, c.menuOffsets[2]); // 音乐 关
        Game.tap(52);
        Game.tap(52);

        // A new game keeps the music off, and the old battle has been freed.
        BattleScene next = Game.newGame();
        assertNull(b.uiImages);
        assertEquals(1, next.audioSetting);
        assertNotEquals(Player.STARTED, music(next));
    }
}
