import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadGameTest {
    @Test
    public void slotsShowTheirSaveAndOnlyASavedSlotLoads() throws Exception {
        GameCanvas c = Game.boot();
        // Before the title lists the slots: slot 1 empty, slot 2 saved at chapter 3, round 7,
        // difficulty 1, with an empty stage.
        RecordStore rs = RecordStore.openRecordStore("GAME_WR3", true);
        byte[] save = {3, 7, 1, 0, 0, 0, 0};
        rs.addRecord(save, 0, save.length);
        rs.addRecord(save, 0, save.length);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        assertEquals(1, c.currentState);
        Game.waitState(7);
        Game.tap('6');
        Game.tap('5');
        Game.waitState(6);
        assertEquals(0, c.chapterNumbers[0]);
        assertEquals(3, c.chapterNumbers[1]);
        assertEquals("渡河", c.chapterTitles[c.chapterNumbers[1] - 1]);
        // Confirm on the empty slot does nothing; back returns to the title.
        Game.press('5');
        Thread.sleep(500);
        assertEquals(6, c.currentState);
        Game.back();
        Game.waitState(7);
        Game.tap('6');
        Game.tap('5');
        Game.waitState(6);
        long start = System.currentTimeMillis();
        Game.hold('8', "a held key", () -> System.currentTimeMillis() - start > 400);
        Game.hold('5', "the battle", () -> c.currentState == 2);
        assertTrue(GameCanvas.savePending);
        assertEquals(1, GameCanvas.selectedSlot);
    }
}
