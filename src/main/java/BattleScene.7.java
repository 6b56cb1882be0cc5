import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 战斗场景类 - 负责完整游戏的包括了剧情动画，动态动画，菜单。。等等所有和在游戏关卡界面（地图+单位+菜单)中出现的游戏元素的状态,
 *  逻辑和数据处理，绘制等工作。
 */
public final class BattleScene {
    public static BattleScene instance;
/**
 * 地图数据
 */
    public MapData stage;
    public byte mainState;
    public byte turnStep;
    public boolean running;
    public byte selectRow;
    public byte selectColumn;
    public byte[] unitOrder;
    public short[] unitValues;
    public byte chapter;
    /**
     * Runs one ahead of the round shown on screen. Value 1 is the opening curtain, so the banner
     * and the event scan use round - 1.
     */
    public byte round;
    private Player musicPlayer;
    /**
     * Parallel to eventStates; removeEvent clears both slots together, so the two arrays must keep
     * the same length.
     */
    public MapEvent[] events;
    public byte[] eventStates;
    public byte currentEvent;
    public String[] itemNames;
    public String[] speakerNames;
    public byte menuIndex;
    public byte itemSlot;
    public Image[] images;
    public byte eventStep;
    public byte selectedUnit;
    /**
     * Slots 1 to 3 are scanned as the player's units and slots 15 to 34 as enemies; the scans here
     * skip slot 0 and slots 4 to 14.
     */
    public Unit[] units;
    public boolean dialogActive;
    public byte speaker;
    public String[] dialogTexts;
    public String[] dialogLines;
    public byte[][] terrain;
    public byte[][] unitMap;
    public byte[][] itemMap;
    public byte tileWidth;
    public byte tileHeight;
    public short cameraRow;
    public short cameraColumn;
    public short offsetX;
    public short offsetY;
    public byte menuState;
    public byte menuLevel;
    public byte menuCursor;
    public Image transitionImage;
    public Image transitionCover;
    public boolean playerTurn;
    public boolean noEnemies;
    public boolean confirmVisible;
    public String confirmText;
    public byte choice;
    public byte confirmAction;
    public byte[][] spawnParams;
    public byte scriptStep;
    public byte[] slotItems;
    public boolean spawnReady;
    public Animation spawnAnim;
    public short animFrame;
    public byte lineOffset;
    /**
     * Shared frame counter for the curtain, the round banner, the chapter title and end-of-turn
     * handling, so every switch between them resets it.
     */
    public short timer;
    public byte enemyIndex;
    public static final short[] LAYOUT;
    public byte bagLevel;

    /**
     * 查找本回合触发的回合事件
     * @param currentRound 当前回合
     * @return 事件下标，没有则返回 -1
     */
    public final byte findRoundEvent(byte currentRound) {
        GameCanvas.log(new StringBuffer("\uff0a\uff0a\uff0a\u76d1\u6d4b\u56de\u5408 ").append(round - 1)
                .append(" \u7684\u6240\u6709\u56de\u5408\u4e8b\u4ef6\uff0a\uff0a\uff0a").toString());
        // Returns the first match in array order, so a lower index wins when several events apply
        // in the same round.
        for (byte index = 0; index < events.length; index++) {
            if (events[index] != null) {
                switch (events[index].type) {
                    case 1:
                        // Type 1 fires only on the exact round; a round that is skipped never
                        // triggers it.
                        if (currentRound == events[index].round) {
                            return index;
                        }
                        break;
                    case 2://我方单位进入范围
                        // A limit of 0 means the area trigger never expires. Distance is
                        // Manhattan: a unit at (3,5) and an event at (1,6) are 2 + 1 = 3 apart,
                        // which fires when range is 3 or more.
                        if (events[index].round == 0) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].column - events[index].column) <= events[index].range) {
                                    return index;
                                }
                            }
                            break;
                        }
                        if (currentRound <= events[index].round) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].column - events[index].column) <= events[index].range) {
                                    return index;
                                }
                            }
                            break;
                        }
                        // Past its last round the event is dropped from the array during the scan,
                        // so later scans no longer see it.
                        removeEvent(index);
                        break;
                    case 4://敌方单位进入范围
                        if (events[index].round == 0) {
                            for (byte unit = 15; unit < 35; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].column - events[index].column) + Math.abs(units[unit].row - events[index].row) <= events[index].range) {
                                    return index;
                                }
                            }
                            break;
                        }
                        if (currentRound <= events[index].round) {
                            for (byte unit = 15; unit < 35; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].column - events[index].column) + Math.abs(units[unit].row - events[index].row) <= events[index].range) {
                                    return index;
                                }
                            }
                            break;
                        }
                        removeEvent(index);
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * 查找本回合触发的攻击事件
     * @return 事件下标，没有则返回 -1
     */
    public final byte findAttackEvent() {
        GameCanvas.log(new StringBuffer("\uff0a\uff0a\uff0a\u76d1\u6d4b\u56de\u5408 ").append(round - 1)
                .append(" \u7684\u6240\u6709\u653b\u51fb\u4e8b\u4ef6\uff0a\uff0a\uff0a").toString());
        // Uses the field round rather than a parameter, unlike findRoundEvent.
        for (byte index = 0; index < events.length; index++) {
            // An exception while testing one event only prints its index, and the scan goes on
            // with the next event.
            try {
                if (events[index] == null) {
                    continue;
                }
                switch (events[index].type) {
                    case 2:
                        if (events[index].round == 0) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].column - events[index].column) <= events[index].range) {
                                    return index;
                                }
                            }
                            continue;
                        }
                        if (round <= events[index].round) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].column - events[index].column) <= events[index].range) {
                                    return index;
                                }
                            }
                            continue;
                        }
                        removeEvent(index);
                        continue;
                    case 3://目标单位状态变化
                        // Condition 0 fires when the target is gone: a player slot below 4 that is
                        // not alive, or any slot that is null. Any other condition fires once hp
                        // differs from maxHp.
                        if (events[index].condition == 0) {
                            if (events[index].targetUnit < 4 && !units[events[index].targetUnit].alive) {
                                return index;
                            }
                            if (units[events[index].targetUnit] == null) {
                                return index;
                            }
                            continue;
                        }
                        if (units[events[index].targetUnit].hp != units[events[index].targetUnit].maxHp) {
                            return index;
                        }
                        continue;
                    default:
                        continue;
                }
            } catch (Exception e) {
                System.out.println(index);
            }
        }
        return -1;
    }

    /**
     * Safe to call on an already empty slot; it does nothing then.
     */
    public final void removeEvent(byte index) {
        if (events[index] != null) {
            events[index] = null;
            eventStates[index] = 0;
        }
    }

    /**
     * 执行事件
     * @param index 事件下标
     * @param graphics 画笔
     */
    public final void runEvent(byte index, Graphics graphics) {
        // Every branch that ends the event removes it first and then leaves state 10, going to 0
        // on the player's turn or 12 on the enemy's. Branches that return false wait and retry on
        // the next call.
        switch (events[index].action) {
            case 1:
                removeEvent(index);
                if (playerTurn) {
                    setState((byte) 0);
                } else {
                    setState((byte) 12);
                }
                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                return;
            case 2://按脚本依次出现单位
                // Each spawns row holds row, column, unit slot and a flag. The flag goes to
                // spawnUnit and also picks the animation path below.
                if (scriptStep < events[index].spawns.length) {
                    // Two-phase step: while spawnReady is true the unit is placed; on later calls
                    // its appear animation plays until it finishes.
                    if (spawnReady) {
                        // The animation is loaded once, on first use, and then reused by later
                        // spawns.
                        if (spawnAnim == null) {
                            spawnAnim = new Animation("s/105.ani");
                            spawnAnim.loadImages("s/");
                        }
                        animFrame = 0;
                        spawnReady = false;
                        // An occupied cell skips this spawn entirely, with no unit and no
                        // animation.
                        if (unitMap[events[index].spawns[scriptStep][0]][events[index].spawns[scriptStep][1]] == 0) {
                            spawnUnit(events[index].spawns[scriptStep][2], events[index].spawns[scriptStep][3], events[index].spawns[scriptStep][0], events[index].spawns[scriptStep][1], false);
                            return;
                        }
                        spawnReady = true;
                        scriptStep++;
                        return;
                    }
                    if (events[index].spawns[scriptStep][3] == 1) {
                        if (drawSpawnAnim(graphics, events[index].spawns[scriptStep][0], events[index].spawns[scriptStep][1], spawnAnim)) {
                            spawnReady = true;
                            scriptStep++;
                            return;
                        }
                        break;
                    }
                    // Terrain value 1 plays the animation and then applies any spawnParams rows
                    // whose first byte matches the spawned slot, setting that unit's behavior.
                    // Other terrain advances at once with no animation.
                    if (terrain[events[index].spawns[scriptStep][0]][events[index].spawns[scriptStep][1]] == 1) {
                        if (drawSpawnAnim(graphics, events[index].spawns[scriptStep][0], events[index].spawns[scriptStep][1], spawnAnim)) {
                            for (byte param = 0; param < spawnParams.length; param++) {
                                if (spawnParams[param][0] == events[index].spawns[scriptStep][2]) {
                                    units[events[index].spawns[scriptStep][2]].behavior = spawnParams[param][1];
                                    refreshUnit(events[index].spawns[scriptStep][2], true, false);
                                }
                            }
                            spawnReady = true;
                            scriptStep++;
                            return;
                        }
                        break;
                    }
                    spawnReady = true;
                    scriptStep++;
                    return;
                }
                // spawnReady and scriptStep must be reset here, or the next spawn event would
                // start mid-script without placing its first unit.
                spawnReady = true;
                removeEvent(index);
                scriptStep = 0;
                if (playerTurn) {
                    setState((byte) 0);
                } else {
                    setState((byte) 12);
                }
                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                return;
            case 3:
                if (drawResult(graphics, 'g')) {
                    removeEvent(index);
                    finishChapter();
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                break;
            case 4:
                if (drawResult(graphics, 'o')) {
                    removeEvent(index);
                    GameCanvas.instance.setState((byte) 7);
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                break;
            case 5://获得物品
                // The receiver is whichever unit slot unitMap holds at the event cell. On success
                // the item is also cleared from itemMap.
                if (giveItem(unitMap[events[index].row][events[index].column], events[index].item)) {
                    itemMap[events[index].row][events[index].column] = 0;
                    GameCanvas.showMessage(new StringBuffer("\u83b7\u5f97").append(itemNames[events[index].item]).toString());
                    GameCanvas.log(new StringBuffer("\u83b7\u5f97").append(itemNames[events[index].item]).toString());
                    removeEvent(index);
                    setState((byte) 0);
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                // On failure the event is kept, so it fires again the next time its condition
                // holds. The message text depends on whether bagLevel is 6.
                if (bagLevel != 6) {
                    GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1!\u8bf7\u5230\uff02\u7279\u6b8a\u670d\u52a1\uff02\u9009\u9879\u4e2d\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5b9d\u7269\u680f\u4f7f\u6240\u6709\u82f1\u96c4\u53ef\u4ee5\u643a\u5e26\u66f4\u591a\u7684\u7269\u54c1");
                    GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                } else {
                    GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1");
                    GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                }
                setState((byte) 0);
                return;
            case 6:
                // The recruited unit joins with its current type and position.
                joinUnit(events[index].recruit, units[events[index].recruit].type, units[events[index].recruit].row, units[events[index].recruit].column);
                removeEvent(index);
                if (playerTurn) {
                    setState((byte) 0);
                } else {
                    setState((byte) 12);
                }
                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                break;
            default:
                break;
        }
    }

    /**
     * 在指定格子上播放出现动画
     * @return 动画播放完毕返回 true
     */
    public final boolean drawSpawnAnim(Graphics graphics, byte row, byte column, Animation anim) {
        boolean done = false;
        // The on-screen test uses the cell centre in 28-pixel map units; column 3 gives x = 98. A
        // cell off screen never reports done, so a spawn step waiting on it does not advance.
        if (isOnScreen((short) (column * 28 + 14), (short) (row * 28 + 14))) {
            short x = (short) ((column - cameraColumn) * tileWidth + offsetX + 20);
            short y = (short) ((row - cameraRow) * tileHeight + offsetY);
            graphics.setClip(0, 0, 240, 320);
            // Drawn 6 pixels left of and 28 below the cell origin. A returned frame of 0 is taken
            // as the end of the animation, so callers must set animFrame to 0 before the first
            // call.
            animFrame = anim.draw(graphics, (byte) 0, animFrame, (short) (x - 6), (short) (y + 28));
            if (animFrame == 0) {
                done = true;
            }
        }
        return done;
    }

    /**
     * 准备事件的下一段对话，全部结束后进入事件处理
     */
    public final void nextDialog(byte index) {
        lineOffset = 0;
        // Each script row holds speaker + 1 and a text index. A stored 0 becomes speaker -1, which
        // is narration.
        if (scriptStep < events[index].script.length) {
            speaker = (byte) (events[index].script[scriptStep][0] - 1);
            if (speaker == -1) {
                // Narration has no portrait, so it wraps to 180 pixels instead of 140.
                dialogLines = GameCanvas.wrapText(dialogTexts[events[index].script[scriptStep][1]], 180);
            } else {
                dialogLines = GameCanvas.wrapText(dialogTexts[events[index].script[scriptStep][1]], 140);
            }
            // Each text is released after wrapping, so a text index can be shown only once per
            // stage.
            dialogTexts[events[index].script[scriptStep][1]] = null;
            return;
        }
        // Clears the script on currentEvent, not index, so callers must pass currentEvent.
        // scriptStep is reset here for the event action that follows in state 10.
        events[currentEvent].script = null;
        dialogLines = null;
        scriptStep = 0;
        dialogActive = false;
        GameCanvas.log(new StringBuffer("\u56de\u5408 ").append(round - 1).append(" \u8fdb\u5165 ").append(currentEvent + 1)
                .append(" \u53f7\u4e8b\u4ef6").toString());
        setState((byte) 10);
        System.gc();
    }

    /**
     * 绘制对话框并处理翻页
     */
    public final void drawDialog(Graphics graphics, byte key) {
        // Three 20-pixel text rows filled in 20-pixel cells, with frame tiles drawn one row above
        // the first row and one row below the last.
        for (byte line = 0; line < 3; line++) {
            for (short x = 0; x < 240; x += 20) {
                short y = (short) (LAYOUT[61] + line * 20);
                graphics.setColor(0);
                graphics.setClip(x, y, 20, 20);
                graphics.fillRect(x, y, 20, 20);
                if (line == 0) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 3, x, y - 20);
                }
                if (line == 2) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 5, x, y + 20);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        if (speaker == -1) {//旁白
            // Shows the three wrapped lines starting at lineOffset; paging adds 3 each time.
            for (byte line = this.lineOffset; line < this.lineOffset + 3; line++) {
                if (line < dialogLines.length) {
                    graphics.drawString(dialogLines[line], 10, LAYOUT[61] + (line - this.lineOffset) * 20, 20);
                }
            }
        } else {
            for (byte line = this.lineOffset; line < this.lineOffset + 3; line++) {
                if (line < dialogLines.length) {
                    graphics.drawString(dialogLines[line], LAYOUT[60], LAYOUT[61] + (line - this.lineOffset) * 20, 20);
                }
            }
            graphics.setColor(15383808);
            graphics.drawString(speakerNames[speaker], 32, LAYOUT[61] + 32, 17);
            short portraitX;
            short portraitY;
            // The portrait sheet images[14] is a grid of 32x32 cells, three per row. Speakers
            // above 4 are shifted down by 11 first: speaker 13 gives column 2, row 0, offset (64,
            // 0); speaker 4 gives (32, 32).
            if (speaker > 4) {
                portraitX = (short) ((speaker - 11) % 3 * 32);
                portraitY = (short) ((speaker - 11) / 3 * 32);
            } else {
                portraitX = (short) (speaker % 3 * 32);
                portraitY = (short) (speaker / 3 * 32);
            }
            graphics.setClip(16, LAYOUT[61], 32, 32);
            graphics.drawImage(images[14], 16 - portraitX, LAYOUT[61] - portraitY, 20);
        }
        switch (key) {
            case 2:
            case 5:
                this.lineOffset += 3;
                // Clears the key so one press turns only one page.
                GameCanvas.instance.keyCode = 0;
                if (this.lineOffset >= dialogLines.length) {
                    scriptStep++;
                    nextDialog(currentEvent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制章节过场
     */
    public final void drawChapterTitle(Graphics graphics) {
        int x = 0;
        int y = 0;
        // At timer 0 both images load. From 1 to 19 the clip widens 12 pixels a tick (timer 10
        // shows 120 pixels) and the cover slides along its edge. At 20 the images are released and
        // round moves on.
        switch (timer) {
            case 0:
                transitionImage = Resources.loadImage("guochang2.ps");
                transitionCover = Resources.loadImage("guochang1.ps");
                break;
            case 20:
                round++;
                // Set to 35 and then incremented to 36 below, so this tick does not repeat.
                timer = 35;
                transitionImage = null;
                transitionCover = null;
                break;
            default:
                graphics.setClip(0, 0, timer * 12, 320);
                graphics.drawImage(transitionImage, 0, 12, 20);
                graphics.setColor(0);
                GameCanvas.drawOutlinedString(graphics, new StringBuffer("\u7b2c").append(chapter).append("\u7ae0").toString(), 120, 19, (byte) 17, 0,
                        15383808);
                // chapter is 1-based here; chapter 1 reads chapterTitles[0].
                GameCanvas.drawOutlinedString(graphics, GameCanvas.instance.chapterTitles[chapter - 1], 120, 40, (byte) 17, 0, 15383808);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(transitionCover, timer * 12, 8, 20);
                break;
        }
        timer++;
    }

    /**
     * 绘制是/否确认框并处理选择
     */
    public final void drawConfirm(Graphics graphics, byte key) {
        int x = 0;
        for (byte line = 0; line < 2; line++) {
            for (short left = 0; left < 240; left += 20) {
                graphics.setColor(0);
                graphics.setClip(left, 140 + line * 20, 20, 20);
                graphics.fillRect(left, 140 + line * 20, 20, 20);
                if (line == 0) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 3, left, 120);
                }
                if (line == 1) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 5, left, 180);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(confirmText, 120, 140, 17);
        graphics.drawString("\u662f", 70, 160, 17);
        graphics.drawString("\u5426", 170, 160, 17);
        graphics.setColor(16711680);
        if (choice == 0) {
            graphics.drawString("\u662f", 70, 160, 17);
        } else {
            graphics.drawString("\u5426", 170, 160, 17);
        }
        switch (key) {
            // Key 3 selects yes, on the left, and key 4 selects no; keys 5 and 21 confirm.
            case 3:
                choice = 0;
                return;
            case 4:
                choice = 1;
                return;
            case 5:
            case 21:
                switch (choice) {
                    case 0:
                        switch (confirmAction) {
                            case 0://结束回合
                                endTurn((byte) 1);
                                turnStep = 0;
                                timer = 0;
                                enemyIndex = 0;
                                // Hands the turn to the first occupied enemy slot from 15. If all
                                // of 15 to 34 are empty, noEnemies is set instead and the state is
                                // left unchanged.
                                for (byte unit = 15; unit < 35; unit++) {
                                    if (units[unit] != null) {
                                        enemyIndex = unit;
                                        menuIndex = 0;
                                        playerTurn = false;
                                        setState((byte) 12);
                                        break;
                                    }
                                    if (unit == 34) {
                                        noEnemies = true;
                                        timer = 0;
                                    }
                                }
                                break;
                            case 1://存档
                                // menuIndex is used as the save slot, and it is reset to 0 below
                                // after any yes.
                                if (GameCanvas.instance.saveGame(menuIndex)) {
                                    GameCanvas.showMessage("\u4fdd\u5b58\u6210\u529f");
                                    GameCanvas.log("\u4fdd\u5b58\u6210\u529f");
                                } else {
                                    GameCanvas.showMessage("\u4fdd\u5b58\u5931\u8d25");
                                    GameCanvas.log("\u4fdd\u5b58\u5931\u8d25");
                                }
                                setState((byte) 0);
                                break;
                            case 2://退出
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.stop();
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                GameCanvas.instance.setState((byte) 7);
                                break;
                            default:
                                break;
                        }
                        // Resetting to 0 makes ending the turn the default action of the next
                        // confirm box.
                        confirmAction = 0;
                        menuIndex = 0;
                        confirmVisible = false;
                        break;
                    case 1:
                        confirmVisible = false;
                        break;
                    default:
                        break;
                }
                // The next box always opens on yes, and the key is cleared so the same press is
                // not handled twice.
                choice = 0;
                GameCanvas.instance.keyCode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * 绘制物品菜单(使用/丢弃)并处理选择
     */
    public final void drawItemMenu(Graphics graphics, byte key) {
        int x = 0;
        for (byte line = 0; line < 1; line++) {
            for (short left = 0; left < 240; left += 20) {
                graphics.setColor(0);
                graphics.setClip(left, 140 + line * 20, 20, 20);
                graphics.fillRect(left, 140 + line * 20, 20, 20);
                if (line == 0) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 3, left, 120);
                }
                if (line == 0) {
                    GameCanvas.instance.drawFrameTile(graphics, (byte) 5, left, 160);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u4f7f\u7528", 70, 140, 17);
        graphics.drawString("\u4e22\u5f03", 170, 140, 17);
        graphics.setColor(16711680);
        if (choice == 0) {
            graphics.drawString("\u4f7f\u7528", 70, 140, 17);
        } else {
            graphics.drawString("\u4e22\u5f03", 170, 140, 17);
        }
        switch (key) {
            case 3:
                choice = 0;
                break;
            case 4:
                choice = 1;
                break;
            case 5:
            case 21:
                switch (choice) {
                    case 0:
                        // slotItems stores item index + 1, so 1 is subtracted before the call.
                        if (useItem(selectedUnit, (byte) (slotItems[itemSlot] - 1))) {
                            menuLevel = 1;
                            menuState = 6;
                            setState((byte) 9);
                        } else {
                            GameCanvas.showMessage("\u65e0\u6cd5\u4f7f\u7528");
                            GameCanvas.log("\u65e0\u6cd5\u4f7f\u7528");
                        }
                        choice = 0;
                        break;
                    case 1:
                        dropItem(selectedUnit, (byte) (slotItems[itemSlot] - 1));
                        menuLevel = 1;
                        // The cursor is reset after a drop, but not after a use.
                        menuCursor = 0;
                        menuState = 6;
                        setState((byte) 9);
                        choice = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Back returns to state 5 and clears the flag so the press is consumed once.
        if (GameCanvas.backPressed) {
            choice = 0;
            setState((byte) 5);
            GameCanvas.backPressed = false;
        }
    }

    /**
     * 绘制回合开始画面，第一回合时绘制开场幕布
     * @param color 幕布颜色
     * @param direction 'd' 展开，'u' 收起
     */
    public final void drawRoundStart(Graphics graphics, int color, char direction) {
        if (round == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(color);
            // Thirteen 24-pixel stripes, each of height timer - 2 × index, so the upper stripes
            // lead. At timer 20 stripe 0 is 20 high, stripe 5 is 10 high and stripe 10 is 0, which
            // draws nothing.
            for (short stripe = 12; stripe >= 0; stripe--) {
                graphics.fillRect(0, stripe * 24, 240, timer - stripe * 2);
            }
            switch (direction) {
                case 'd':
                    timer += 4;
                    // At 48 even stripe 12 is 24 high, so the screen is fully covered. timer must
                    // start at a multiple of 4, or it never equals 48 or -12 and round never
                    // advances.
                    if (timer == 48) {
                        round++;
                    }
                    return;
                case 'u':
                    timer -= 4;
                    // At -12 stripe 0 has height -12, so every stripe is gone.
                    if (timer == -12) {
                        round++;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // While paused nothing is drawn and timer holds still, so the banner waits.
        if (!GameCanvas.paused) {
            timer++;
            int y = 0;
            for (short x = 0; x < 240; x += 20) {
                graphics.setColor(0);
                graphics.setClip(x, 150, 20, 20);
                graphics.fillRect(x, 150, 20, 20);
                GameCanvas.instance.drawFrameTile(graphics, (byte) 3, x, 130);
                GameCanvas.instance.drawFrameTile(graphics, (byte) 5, x, 170);
            }
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(new StringBuffer("\u7b2c").append(round - 1).append("\u56de").toString(), 120, 150, 17);
            // The round events are checked once, on the fourth tick of the banner. If one is
            // found, state 10 runs it from script step 0; otherwise play returns to state 0.
            if (timer == 4) {
                currentEvent = findRoundEvent((byte) (round - 1));
                if (currentEvent > -1) {
                    scriptStep = 0;
                    eventStep = 0;
                    GameCanvas.log(new StringBuffer("\u56de\u5408 ").append(round - 1).append(" \u8fdb\u5165 ").append(currentEvent + 1)
                            .append(" \u53f7\u4e8b\u4ef6").toString());
                    setState((byte) 10);
                } else {
                    setState((byte) 0);
                }
                timer = 0;
            }
            return;
        }
    }
}
