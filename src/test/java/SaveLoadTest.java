/*
 * Saves a battle that has been changed by hand into slot 2, checks the stored record's header,
 * then returns to the title, loads slot 2 and compares a text dump of the loaded battle with the
 * saved one. It then plays on into another chapter, overwrites slot 2 after a confirmation
 * question, and loads it once more. The dump from state is the only thing compared, so a field
 * that it leaves out is not checked by the save and load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {
    /** What a load has to bring back: chapter, round, difficulty, units, the player, events, map. */
    private static String state(BattleScene b) {
        StringBuilder s = new StringBuilder("chapter " + b.chapter + " round " + b.round + " difficulty "
            + BattleScene.difficulty + " bag " + b.bagSize + " mines " + b.goldMines + "," + b.lumberMills + "\n");
        // Index 0 is skipped; null entries are unused unit slots.
        for (int i = 1; i < b.units.length; i++) {
            RoleData u = b.units[i];
            if (u == null) {
                continue;
            }
            // The deployed flag is put in the dump only for indices 1 to 3; any other index always
            // prints false.
            s.append("unit " + i + " type " + u.unitType + " side " + u.side + " at " + u.row + "," + u.col
                + " on " + (i < 4 && u.deployed) + " hp " + u.hp + "/" + u.maxHp + " mp " + u.mp + "/" + u.maxMp
                + " done " + u.acted + u.moved + " level " + u.level + " exp " + u.experience + " stats " + u.strength
                + "," + u.intellect + "," + u.stamina + " power " + Arrays.toString(u.attackPower)
                + Arrays.toString(u.defensePower) + " buffs " + Arrays.deepToString(u.buffSlots) + " bonus " + u.attackBonus
                + "," + u.defenseBonus + "," + u.moveBonus + "," + u.stateA + u.immobile + u.invincible + " skills "
                + Arrays.deepToString(u.skills) + " items " + Arrays.toString(u.equipIds));
            // Units without an equips array add nothing here; an empty slot prints "-".
            for (int k = 0; u.equips != null && k < u.equips.length; k++) {
                EquipData e = u.equips[k];
                s.append(e == null ? " -" : " " + e.type + ":" + e.power + ":" + e.stamina + ":" + e.hp);
            }
            s.append('\n');
        }
        // Only the stats at players[1] are dumped.
        StatsData p = b.players[1];
        s.append("player " + p.baseLevel + " " + p.attackLevel + " " + p.defenseLevel + " gold " + p.gold + " wood " + p.wood + " "
            + Arrays.toString(p.built) + Arrays.toString(p.bytes10) + Arrays.toString(p.upgraded) + " " + p.population
            + " " + p.heroCount + "\nauras " + Arrays.toString(b.auraIds));
        for (Army a : b.auras) {
            s.append(a == null ? " -" : " " + a.mpRegenUp);
        }
        s.append("\nevents " + Arrays.toString(b.eventFlags));
        for (SpriteData e : b.events) {
            s.append(e == null ? " -" : " " + e.trigger);
        }
        // The grids go in last, so a difference in any unit or block cell shows up in the compared
        // text.
        return s + "\nunits " + Arrays.deepToString(b.unitGrid) + "\nmap " + Arrays.deepToString(b.blockGrid);
    }

    /** Entry 4, the second slot, fire; the message that follows. */
    private static String saveInSlot2(BattleScene b) throws InterruptedException {
        Game.pauseEntry(b, 4);
        Game.waitFor("the save slots", () -> b.phase == 13);
        // Key 56 ('8') is held until the slot cursor is on index 1, the second slot; 53 ('5')
        // confirms.
        Game.hold(56, "slot 2", () -> b.menuCursor == 1);
        Game.tap(53);
        return Game.message();
    }

    /** Back to the title (entry 5, yes) and its load-game entry on slot 2. */
    private static BattleScene loadSlot2(GameCanvas c, BattleScene b) throws InterruptedException {
        // The save message has to be closed before the pause menu takes keys again.
        Game.closeMessage();
        Game.pauseEntry(b, 5);
        Game.waitFor("the question", () -> b.confirmOpen);
        Game.tap(53);
        Game.waitState(7);
        // On the title, '6' then '5' opens the slot list (state 6).
        Game.tap(54);
        Game.tap(53);
        Game.waitState(6);
        // Slot 1 was never written, so it shows chapter number 0; slot 2 shows the chapter that
        // was saved.
        assertEquals(0, c.chapterNumbers[0]); // 无 记 录
        assertEquals(b.chapter, c.chapterNumbers[1]);
        // One press of '8' moves to slot 2 before the held '5' loads it.
        Game.press(56);
        Game.hold(53, "the battle", () -> c.currentState == 2);
        // A load builds a new BattleScene, so the wait is for an instance other than the one
        // passed in.
        Game.waitFor("the battle scene", () -> BattleScene.instance != null && BattleScene.instance != b);
        BattleScene loaded = BattleScene.instance;
        Game.waitFor("the player's turn", () -> loaded.phase == 0);
        return loaded;
    }

    @Test
    public void aSavedBattleLoadsBackFromTheTitle() throws Exception {
        GameCanvas c = Game.boot();
        Game.waitState(7);
        // Fire is repeated because one press may be missed while the title is still settling.
        Game.fireUntil("the difficulty screen", () -> c.currentState == 14);
        Game.waitState(14);
        // One step down from the first entry selects difficulty 1, which the record header must
        // later hold.
        Game.tap(56); // 恶梦
        Game.fireUntil("the battle", () -> c.currentState == 2);
        Game.waitFor("the battle scene", () -> BattleScene.instance != null);
        BattleScene b = BattleScene.instance;
        Game.waitFor("the chapter intro", () -> b.phase == 14 && b.introLines != null);
        Game.fireUntil("the chapter title", () -> b.phase != 14);
        Game.waitFor("the player's turn", () -> b.phase == 0);
        // A few turns' worth of play.
        Game.betweenFrames(() -> {
            b.unitGrid[8][2] = 0; // hero 1 walked up a cell, hurt, with an item and war cry on
            b.unitGrid[7][2] = 1;
            b.units[1].row = 7;
            b.units[1].moved = true;
            b.units[1].experience = 50;
            b.addItem((byte) 1, (byte) 7);
            b.units[1].hp = 100;
            b.units[1].mp = 20;
            b.applyBuff((byte) 1, new Army((byte) 5), true);
            b.units[1].buffSlots[2] = new byte[] {5, 2};
            b.units[2].skills[2][1] = 1; // hero 2 learned fireball
            b.removeUnit((byte) 3, (byte) 1, (byte) 8, (byte) 4); // hero 3 fell
            b.removeUnit((byte) 18, (byte) 2, (byte) 2, (byte) 8); // so did a bandit
            b.applyBuff((byte) 19, new Army((byte) 33), true); // another one is weakened
            b.units[19].buffSlots[3] = new byte[] {33, 2};
            b.units[19].hp = 60;
            b.setAura((byte) 1, (byte) 9); // meditation aura
            b.players[1].gold = 1234;
            b.players[1].wood = 567;
            b.players[1].baseLevel = 2;
            b.players[1].attackLevel = 1;
            b.players[1].built[2] = 1;
            b.players[1].upgraded[0] = 1;
            b.removeEvent((byte) 1); // the first chest is open
            b.blockGrid[6][2] = 0;
            b.round = 4;
            b.bagSize = 6;
            b.goldMines = 1; // a gold mine taken
        });
        // Into slot 2 of the empty store: it lands in slot 2.
        assertEquals("保存成功", saveInSlot2(b));
        // The slot-2 save is record 2 of GAME_WR3, since the store held no records before.
        RecordStore rs = RecordStore.openRecordStore("GAME_WR3", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
        rs.closeRecordStore();
        // The header holds chapter 1, the round set to 4 above and difficulty 1, one byte each.
        assertArrayEquals(new byte[] {1, 4, 1}, new byte[] {in.readByte(), in.readByte(), in.readByte()});
        // available() is read before the int, so the int must equal the bytes after it: with a
        // 3-byte header, a 4-byte int and N more bytes, available() is 4 + N and the int must be
        // N.
        assertEquals(in.available() - 4, in.readInt());
        String saved = state(b);
        BattleScene b2 = loadSlot2(c, b);
        assertEquals(saved, state(b2));

        // Play goes on: chapter 7 won, chapter 8, whose enemy hero has level 10 from the event table.
        Game.betweenFrames(() -> {
            // The chapter is set to 7 before resetStage, and the stage that follows is chapter
            // 8's.
            b2.chapter = 7;
            b2.resetStage();
        });
        Game.waitFor("the chapter intro", () -> b2.phase == 14 && b2.introLines != null);
        Game.fireUntil("the chapter title", () -> b2.phase != 14);
        Game.waitFor("the player's turn", () -> b2.phase == 0);
        // Unit 16 is the enemy hero whose level 10 comes from the chapter's event table.
        assertEquals(10, b2.units[16].level);
        // Slot 2 is taken: saving over it asks first.
        Game.pauseEntry(b2, 4);
        Game.waitFor("the save slots", () -> b2.phase == 13);
        // The slot list still shows chapter 1 for slot 2, because the chapter-8 play is not saved
        // yet.
        assertArrayEquals(new byte[] {0, 1}, c.chapterNumbers); // 无 记 录, 第 1 章
        Game.hold(56, "slot 2", () -> b2.menuCursor == 1);
        Game.tap(53);
        Game.waitFor("the overwrite question", () -> b2.confirmOpen);
        assertEquals("是否覆盖此记录", b2.confirmText);
        // Yes to the overwrite question; the load that follows must give back the chapter-8 state.
        Game.tap(53);
        assertEquals("保存成功", Game.message());
        saved = state(b2);
        assertEquals(saved, state(loadSlot2(c, b2)));
    }
}
