/*
 * Drives the title menu's entry 2 to switch the background music off and on through the canvas's
 * player, and checks that the choice reaches the SYS_SET record store and is read back by a
 * freshly built canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MusicTest {
    @Test
    public void entryTwoTogglesTheMusicAndTheNextStartKeepsIt() throws Exception {
        GameCanvas c = Game.boot();
        Game.waitState(7);
        // Music is playing once the title (state 7) is up, before any key is pressed.
        assertEquals(Player.STARTED, c.player.getState());
        // Two taps of '6' move the title cursor from entry 0 to entry 2; '5' confirms it.
        Game.tap('6');
        Game.tap('6');
        Game.tap('5');
        Game.waitFor("music off", () -> c.musicState == 1);
        // The pause gives the player time to change state after musicState flips.
        Thread.sleep(300);
        assertEquals(Player.PREFETCHED, c.player.getState());
        // The entry's offset changes with the music state: 5 while off, 6 while on.
        assertEquals(5, c.menuOffsets[2]);
        Game.tap('5');
        Game.waitFor("music on", () -> c.musicState == 0);
        Thread.sleep(300);
        assertEquals(Player.STARTED, c.player.getState());
        assertEquals(6, c.menuOffsets[2]);
        // A third confirm leaves music off, so the stored record and the new canvas must both show
        // 1.
        Game.tap('5');
        Game.waitFor("music off", () -> c.musicState == 1);
        // The record holds music off and the default options; a new start reads it back.
        RecordStore rs = RecordStore.openRecordStore("SYS_SET", false);
        assertArrayEquals(new byte[] {1, 5, 0, 3}, rs.getRecord(1));
        rs.closeRecordStore();
        assertEquals(1, new GameCanvas().musicState);
    }
}
