import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The base screen (canvas state 3), opened from chapter 1's base zone (rows 10-11, columns 1-2)
 * as a player would. One game runs through the methods in name order; each job builds on the
 * last, and the test code only hands the player gold and wood.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseScreenTest {
    private static GameCanvas c;
    private static BattleScene b;
    private static StatsData p;

    /**
     * Gives the player gold and wood, moves the cursor to the base cell (11, 2) and fires. The
     * base, opened again, takes no key until one is pressed in it and shows tab 0's text.
     */
    private static void openBase(int gold, int wood) throws Exception {
        if (b == null) {
            b = Game.newGame();
            c = GameCanvas.instance;
            p = b.players[1];
        }
        p.gold = (short) gold;
        p.wood = (short) wood;
        Game.cursorTo(b, 11, 2);
        c.keyPressed(53); // held past the base's first frame, as a player's press is
        Game.waitFor("the base", () -> c.currentState == 3 && c.stateStep == 1);
        Thread.sleep(300);
        c.keyReleased(53);
        assertFalse("a key was taken on opening", GameCanvas.dialogActive);
        assertEquals(s().buildDescriptions[0], String.join("", s().description));
    }

    /** Back to the battle, whose cursor stays on the base cell. */
    private static void leave() throws InterruptedException {
        short x = b.curX, y = b.curY;
        Game.back();
        Game.waitFor("the battle", () -> c.currentState == 2);
        assertEquals(x, b.curX);
        assertEquals(y, b.curY);
    }

    /**
     * Presses a key until the screen answers. A key pressed while a frame is being drawn is lost
     * (the screen clears the command at the end of the frame), so a player presses it again.
     */
    private static void act(int code, Game.Check answered) throws InterruptedException {
        for (int i = 0; i < 10 && !answered.met(); i++) {
            c.keyPressed(code);
            for (int t = 0; t < 25 && !answered.met(); t++) {
                Thread.sleep(20);
            }
            c.keyReleased(code);
            Thread.sleep(130);
        }
        Game.waitFor("the screen to answer", answered);
    }

    private static BaseScreen s() {
        return BaseScreen.instance;
    }

    private static void tab(int t) throws InterruptedException {
        while (s().tab != t) {
            int was = s().tab;
            act(t > was ? 54 : 52, () -> s().tab != was);
        }
    }

    private static void row(int r) throws InterruptedException {
        while (s().scroll + s().cursor != r) {
            int was = s().scroll + s().cursor;
            act(r > was ? 56 : 50, () -> s().scroll + s().cursor != was);
        }
    }

    /** Fires on row r of the current tab and returns the message shown, closing it. */
    private static String fire(int r) throws InterruptedException {
        row(r);
        act(53, () -> GameCanvas.dialogActive);
        String text = String.join("", GameCanvas.dialogLines);
        act(48, () -> !GameCanvas.dialogActive);
        return text;
    }

    @Test
    public void a_buildChargesAndMarksBuiltAndUpgradesTheBase() throws Exception {
        openBase(100, 0);
        assertEquals("金钱不足", fire(0)); // barracks 150 gold, 50 wood
        assertEquals("建造条件不满足", fire(1)); // archery range needs the barracks
        assertEquals("基地等级太低", fire(5)); // stable needs base level 2
        assertEquals("金钱不足", fire(7)); // the base upgrade 500 gold, 200 wood
        leave();
        openBase(2000, 0);
        assertEquals("木材不足", fire(0));
        leave();
        openBase(2000, 2000);
        assertEquals("建造完成", fire(0));
        assertEquals(1, p.built[0]);
        assertEquals(1850, p.gold);
        assertEquals(1950, p.wood);
        // One building a round: the smithy (200 / 100, needs the barracks) waits for the next.
        assertEquals("本回合已建造过建筑", fire(4));
        assertEquals(1850, p.gold);
        leave();
        nextRound();
        openBase(2000, 2000);
        assertEquals("此建筑已建造", fire(0));
        assertEquals("基地升级完成", fire(7)); // an upgrade is no building
        assertEquals(2, p.baseLevel);
        assertEquals(1500, p.gold);
        assertEquals(1800, p.wood);
        assertEquals("建造完成", fire(4));
        assertEquals(1300, p.gold);
        assertEquals(1700, p.wood);
        leave();
        nextRound();
    }

    private static void nextRound() throws Exception {
        Game.frameTime(40);
        Game.nextTurn(b);
        Game.frameTime(125);
    }

    @Test
    public void b_upgradeNeedsTheTierBeforeAndTheBaseLevel() throws Exception {
        openBase(5000, 5000);
        tab(3);
        RoleData priest = b.units[4]; // attack 12/14/16/18, defence 4/6/8/10 by upgrade level
        assertEquals(12, priest.attackPower[b.players[priest.side].attackLevel]);
        assertEquals("不可升级", fire(9)); // iron sword before bronze
        assertEquals("升级成功", fire(7));
        assertEquals(1, p.attackLevel);
        assertEquals(4800, p.gold);
        assertEquals(4950, p.wood);
        assertEquals(14, priest.attackPower[b.players[priest.side].attackLevel]);
        assertEquals("已升级", fire(7));
        assertEquals("升级成功", fire(8));
        assertEquals(1, p.defenseLevel);
        assertEquals(6, priest.defensePower[b.players[priest.side].defenseLevel]);
        assertEquals("升级成功", fire(9)); // base level 2
        assertEquals(2, p.attackLevel);
        assertEquals("基地等级太低", fire(11)); // steel needs base level 3
        tab(0);
        assertEquals("基地升级完成", fire(7));
        assertEquals(3, p.baseLevel);
        assertEquals("基地已最高级", fire(7));
        tab(3);
        assertEquals("升级成功", fire(11));
        assertEquals(3, p.attackLevel);
        assertEquals(18, priest.attackPower[b.players[priest.side].attackLevel]);
        leave();
    }

    @Test
    public void c_trainPlacesTheUnitByTheBaseUpToThePopulationCap() throws Exception {
        openBase(5000, 5000);
        tab(1);
        assertEquals(8, p.population); // three heroes and the priest, 2 each
        assertEquals("建造完成", fire(0)); // infantry: 60 gold, 10 wood, 1 population
        assertEquals(4940, p.gold);
        assertEquals(4990, p.wood);
        assertEquals(9, p.population);
        int placed = 0;
        for (int u = 5; u < 15; u++) {
            RoleData r = b.units[u];
            if (r == null) continue;
            placed++;
            assertEquals(4, r.unitType);
            assertEquals(1, r.side);
            assertTrue(Math.abs(r.row - 10) + Math.abs(r.col - 1) <= 1);
            assertEquals(u, b.unitGrid[r.row][r.col]);
        }
        assertEquals(1, placed);
        assertEquals("无法建造", fire(7)); // hero 1 is on the map
        for (int i = 0; i < 3; i++) {
            assertEquals("建造完成", fire(2)); // catapult, 3 population
        }
        assertEquals(18, p.population);
        assertEquals("人口超过上限", fire(2)); // 21 > 20
        assertEquals("周围无空间", fire(0)); // the four free cells by the base are taken
        assertEquals(18, p.population);
        leave();
    }

    @Test
    public void d_shopGivesTheItemToTheNearestHero() throws Exception {
        openBase(5000, 5000);
        tab(2);
        assertEquals("商店未建造", fire(0));
        tab(0);
        assertEquals("建造完成", fire(2));
        tab(2);
        int gold = p.gold, wood = p.wood;
        int free = 0;
        for (int i = 0; i < b.bagSize; i++) {
            if (b.units[1].equipIds[i] == -1) free++;
        }
        assertTrue(free > 0);
        for (int i = 0; i < free; i++) {
            assertEquals("购买成功", fire(0)); // item 1: 160 gold, 20 wood; hero 1 is 3 cells away
        }
        assertEquals(gold - 160 * free, p.gold);
        assertEquals(wood - 20 * free, p.wood);
        assertEquals(1, b.units[1].equipIds[b.bagSize - 1]);
        assertTrue(fire(0).startsWith("道具栏已满"));
        assertEquals(gold - 160 * free, p.gold);
        leave();
    }

    @Test
    public void e_theBaseOpensAgainInAGameStartedAfterReturningToTheTitle() throws Exception {
        int x = b.curX;
        act(54, () -> b.curX != x); // (11, 3): no unit, no base
        act(53, () -> b.phase == 6);
        while (b.menuCursor < 5) {
            int m = b.menuCursor;
            act(56, () -> b.menuCursor != m);
        }
        act(53, () -> b.confirmOpen);
        act(52, () -> b.choice == 0); // 是
        act(53, () -> c.currentState == 7);
        b = null;
        openBase(0, 0);
        assertEquals(0, s().tab);
        assertEquals("金钱不足", fire(0));
        leave();
    }
}
