/*
 * Runs one chapter of a turn-based tile battle, from asset loading through player moves, enemy
 * turns, events and the result screen, with one shared scene object driven by the canvas every
 * frame. render picks the work for the current phase, passes the frame's key either to handleInput
 * or to whichever overlay is open, and draws dialogs and prompts on top of the map. Units sit in
 * one units array, and separate slot ranges hold each side's units. unitGrid, blockGrid,
 * visibleGrid and attackRange are parallel per-cell grids that movement, pathfinding, attacks,
 * skills and the enemy routine all read and write. Timed sequences such as walking, damage
 * numbers, deaths and the menu slides run in phase 9 through animState and return through
 * nextState. The save block written by saveStageBytes must keep the same field order that
 * restoreSave reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class BattleScene {
    /**
     * Static handle to the scene; release sets it back to null.
     */
    public static BattleScene instance;
    /**
     * Map data for the chapter, read from m/<chapter>.map in load step 0; layer 0, frames, attrs
     * and unitCells are released during loading once the grids hold their contents.
     */
    public MapData stage;
    /**
     * Key code for this frame: 1 to 4 move up, down, left and right, 5 and 21 confirm, and 0 means
     * no key. render sets it to 0 while an overlay takes the key.
     */
    public byte inputKey;
    /**
     * Step of runEnemyStep for the unit in aiUnit; 1 starts a unit's turn, 24 attacks and 25 hands
     * over to the next unit.
     */
    public byte aiStep;
    /**
     * Set in enemy step 1 when any non-invincible opposing unit is in reach; step 2 then looks for
     * a cell from which one of aiCandidates can be hit.
     */
    public boolean hasFallbackTarget;
    /**
     * Set in enemy step 1 when the unit's aiTargetRule picked aiTarget; step 2 tries that target
     * first and drops the fallback if a cell is found.
     */
    public boolean hasAttackTarget;
    /**
     * Move plus attack range, both with bonuses, of the acting enemy; step 1 keeps only units
     * whose Manhattan distance is below it.
     */
    public byte aiReach;
    /**
     * Slot of the unit the enemy step will attack in step 24.
     */
    public byte aiTarget;
    /**
     * Cell chosen in step 2 from which aiTarget is within attack reach; step 3 compares the unit's
     * cell with it and step 11 moves the cursor there.
     */
    public byte aiDestRow;
    public byte aiDestCol;
    /**
     * Slots of opposing units in reach gathered in enemy step 1, newest first because prependByte
     * puts each at the front.
     */
    public byte[] aiCandidates;
    /**
     * Percent damage table from string table 2021, six entries per attack type; getDamagePercent
     * reads it.
     */
    public short[] damageMultipliers;
    /**
     * expThresholds[k - 1] to expThresholds[k] is the experience range of level k, where k is
     * level.
     */
    public int[] expThresholds; // 各等级的经验阈值
    /**
     * Chapter number starting at 1. It names the map, intro and dialogue files, selects event row
     * chapter - 1, and resetStage raises it by one.
     */
    public byte chapter;
    /**
     * Round counter. 0 means the chapter title still has to play; drawChapterTitle and
     * drawRoundStart each raise it, and the banner and logs show round - 1.
     */
    public byte round;
    /**
     * Index of the next loadStage step; render raises it after every loading frame and uses
     * loadStep * 11 as the bar width.
     */
    public byte loadStep;
    /**
     * Static, so it outlives the scene; load step 4 passes it to the StatsData of sides 2 and 3.
     */
    public static byte difficulty;
    /**
     * Background music player, created in load step 10 and replaced by the result tune in
     * drawResultScreen; audioSetting 0 means it plays.
     */
    private Player bgmPlayer;
    /**
     * Parallel to eventFlags; removeEvent clears both slots together, so the two arrays must keep
     * the same length.
     */
    public SpriteData[] events;
    /**
     * 1 for an event still pending, 0 once removeEvent dropped it. It is saved, so load step 8
     * rebuilds only the pending SpriteData after a load.
     */
    public byte[] eventFlags;
    /**
     * Index into events of the event being run in phase 10; the find methods return -1 when no
     * event applies.
     */
    public byte currentEvent;
    /**
     * Skill and item descriptions, names and unit type names come from string tables 2013, 2014,
     * 2016, 2017 and 2018 in load step 6.
     */
    public String[] skillDescriptions;
    public String[] itemDescriptions;
    /**
     * Wrapped lines of the description now shown by the action menu, the level-up panel or phase
     * 16.
     */
    public String[] descLines;
    public String[] skillNames;
    public String[] itemNames;
    public String[] unitTypeNames;
    /**
     * Several places set the cursor to col * 28 + 14, the centre of a 28-pixel cell, so curX /
     * tileWidth gives its column.
     */
    public short curX; // 光标X像素坐标
    public short curY; // 光标Y像素坐标
    /**
     * Top-left cell of the two-by-two base zone from the event header. getZoneAt reports 1 inside
     * it, and 100 in either coordinate stops round income in tickSide.
     */
    public byte baseCol;
    public byte baseRow;
    /**
     * Top-left cell of the second two-by-two zone; getZoneAt reports 2 inside it.
     */
    public byte zone2Col;
    public byte zone2Row;
    /**
     * Shared cursor: entry of menuOptions in the action menu, line of the pause menu in phase 6,
     * and save slot in phase 13 and in the overwrite prompt.
     */
    public byte menuCursor;
    /**
     * Index into skillSlots or bagSlots, depending on which menu entry is selected.
     */
    public byte slotCursor;
    /**
     * Frame counters for the three death animations; summonUnit and drawAttack reset one to 0
     * before a death plays.
     */
    public short[] deathAnimFrames;
    public Animation[] deathAnims;
    /**
     * Four cursor and range animations. drawUiAnim maps types 3, 4, 1 and 2 to indexes 0 to 3, and
     * drawAttackOverlay draws indexes 2 and 3 on marked cells.
     */
    public Animation[] uiAnims;
    public Animation[] anims; // 各单位的动画
    public Animation castAnim; // 技能动画
    public Animation effectAnim; // 被攻击时动画
    public short castFrame; // 放技能的动画帧
    public short effectFrame; // 被攻击的动画帧
    public Army[] unitSkills; // 技能数据
    /**
     * Aura effects by kind: index 0 adds mp regen to slots 1 to 14, 1 adds defense to defenders
     * below 15, and 2 adds hp regen to slots 15 to 34.
     */
    public Army[] auras;
    /**
     * Raw aura ids next to auras, kept because the save stores ids rather than Army objects.
     */
    public byte[] auraIds;
    public byte[] targets; // 目标单位索引数组
    /**
     * Slots whose hp reached 0 or below after the damage numbers; drawDeath plays their deaths and
     * zeroes each entry once the unit is removed.
     */
    public byte[] deadRoles;
    /**
     * Frame counter per entry of deadRoles, allocated to the same length.
     */
    public short[] deathFrames;
    /**
     * Frame counters and groups of uiAnims, passed to Animation.draw and stored back for the next
     * frame.
     */
    public short[] uiAnimFrames;
    public byte[] uiAnimGroups;
    public Image[] uiImages;
    public Image windowSkin;
    public int cameraX;
    public int cameraY;
    /**
     * Unit slot under the cursor, or 0 when the cell is empty or not visible; updateCursorInfo
     * refreshes it.
     */
    public byte cursorUnit;
    public byte activeUnit; // 当前行动单位索引
    public byte focusUnit; // 升级单位的索引
    public byte attackingUnit; //正在攻击的单位
    /**
     * Terrain image index under the cursor, shown by drawInfoPanel when no unit is selected.
     */
    public byte tileTerrain;
    /**
     * Current screen state read by render's switch. Most changes go through setState, but the shop
     * code and resetStage write it directly and so skip setState's resets.
     */
    public byte phase;
    public byte side1Count; // 阵营1单位数
    public byte side2Count; // 阵营2单位数
    public byte side3Count; // 阵营3单位数
    /**
     * Slots 1 to 3 are scanned as the player's units and slots 15 to 34 as enemies; the event scans
     * skip slot 0 and slots 4 to 14.
     */
    public RoleData[] units; // 所有单位统一表
    /**
     * Index 0 is unused; 1 holds the player's resources and levels, and 2 and 3 are built from the
     * difficulty.
     */
    public StatsData[] players; // 各阵营统计数据
    /**
     * Path nodes of [row, column, drawing code]. findPath allocates moveRange entries, and
     * updatePathNodes writes the start into entry 0.
     */
    public byte[][] movePath;
    /**
     * True while an event's dialogue is on screen; render then sends the key to drawDialog.
     */
    public boolean dialogActive;
    /**
     * Dialogue speaker minus one. -1 is a line without speaker; other values index unitTypeNames
     * and the portrait sheet.
     */
    public byte speaker;
    /**
     * Chapter dialogue from table m/<chapter>t; nextDialog sets each line to null after wrapping
     * it.
     */
    public String[] dialogLines;
    /**
     * The current dialogue entry wrapped into lines; drawDialog shows three at a time from
     * lineOffset.
     */
    public String[] pageLines;
    /**
     * Terrain image index per cell, 0 for no tile, built in load step 2.
     */
    public byte[][] terrainGrid;
    /**
     * 1 where a unit in slots 1 to 14 sees the cell or the cell is in zone 1, else 0. Fog is drawn
     * on 0 cells, and units from slot 15 up only on 1 cells.
     */
    public byte[][] visibleGrid;
    public byte[][] attackRange; // 攻击范围表[行][列]
    public byte[][] unitGrid; // 单位矩阵表[行][列]，0=无单位，否则为单位索引
    public byte[][] blockGrid; // 阻挡矩阵表[行][列]，0=可走
    public Image[] terrainImages;
    /**
     * Map size in pixels from the stage; moveCursorByKey and centerCamera clamp against it.
     */
    public short mapPixelWidth;
    public short mapPixelHeight;
    /**
     * gridCols is pixel width over tile width and gridRows pixel height over tile height; the
     * per-cell grids are allocated with these two as dimensions.
     */
    public short gridCols;
    public short gridRows;
    public byte tileWidth; // 瓦片像素宽
    public byte tileHeight; // 瓦片像素高
    public short cameraRow; // 当前视图行偏移量
    public short cameraCol; // 当前视图列偏移量
    public short offsetX; // 视图像素X偏移量
    public short offsetY; // 视图像素Y偏移量
    /**
     * Sub-state of phase 9 for drawAnimState: 1 walk, 2 damage numbers, 4 skill cast, 5 menu
     * opening, 6 menu closing, 7 deaths.
     */
    public byte animState;
    /**
     * Number of action-menu panels open, 0 to 3; drawMenuPanels draws the given stage and every
     * stage below it.
     */
    public byte menuStage;
    /**
     * Stage at which drawMenuClosing stops and returns to phase 5. 2 and 3 stop there; 0 and 1
     * close every panel and enter nextState.
     */
    public byte menuCloseTarget;
    /**
     * Phase to enter when a phase 9 sequence finishes. setState to any other phase clears it, so
     * it must be set after moving into phase 9 or be carried there.
     */
    public byte nextState;
    /**
     * Option codes of the action menu: 0 attack, 1 skill, 2 item menu, 3 end the unit's action.
     * buildActionMenu rebuilds it for each unit.
     */
    public byte[] menuOptions = new byte[]{0, 1, 2, 3};
    public Image fogImage;
    public Image smallDigitsImage; // 小号数字图片
    public Image largeDigitsImage; // 大号数字图片
    public Image imgLoad;
    public Image loadingBarImage;
    public Image resultImage;
    public Image headerImage;
    public Image transitionImage;
    public Image transitionCover;
    public Image imgChest;
    public Image levelUpPanelImage;
    public Image levelUpImage;
    public Image flagImage;
    /**
     * Captured cells with block values 3 and 4. Each round tickSide adds 100 gold per mine and 20
     * wood per mill.
     */
    public byte goldMines;
    public byte lumberMills;
    /**
     * True during the player's turn. It gates experience in checkLevelUp, decides whether scanLine
     * may pass through units, and chooses phase 0 or 12 after events.
     */
    public boolean playerTurn;
    /**
     * Set when side 2 has no units left. render then plays the result screen and resetStage moves
     * on to the next chapter.
     */
    public boolean enemiesDefeated;
    public boolean confirmOpen;
    /**
     * Text and action of the yes/no prompt drawn by drawConfirm while confirmOpen is set.
     */
    public String confirmText;
    /**
     * 0 selects yes and 1 no in the prompt and item menu; both reset it to 0 after a choice.
     */
    public byte choice;
    public byte confirmAction;
    public Image[] unitImages; // 各单位的图片资源
    public String[] introLines;
    public short introX;
    public short introTop;
    public short introOffset;
    public Animation levelUpAnim;
    public short levelUpFrame;
    /**
     * 0 plays music and 1 keeps it stopped; copied from the canvas and toggled from the pause
     * menu.
     */
    public byte audioSetting;
    /**
     * First line of descLines shown in phase 16.
     */
    public byte statusScroll;
    public static Random random = new Random(System.currentTimeMillis()); // 静态全局变量，游戏统一使用此对象生成随机数
    /**
     * Set when the last chapter's intro ends; phase 99 shows the end text until a key is pressed.
     */
    public boolean gameOverOpen = false;
    /**
     * Rows of [unit slot, level] from the event header. They are applied while loading and again
     * when a spawn event places a matching slot.
     */
    public byte[][] unitLevels;
    /**
     * Shared step counter: path node while walking, dialogue entry during events, spawn row in
     * spawn events and jumpOffsets index for damage numbers. Each user sets it back to 0 when
     * done.
     */
    public byte stepIndex = 0;
    /**
     * Frame of the menu-opening slide. buildActionMenu also uses it as a fill index and resets it
     * to 0 afterwards.
     */
    public byte menuOpenFrame = 0;
    public byte lastHoverUnit = 0;
    public byte menuCloseOffset = 0;
    /**
     * 1-based indexes into the active unit's skill rows for castable skills; entries after the
     * last are 0.
     */
    public byte[] skillSlots;
    /**
     * 1-based indexes of occupied equipment slots of the active hero; entries after the last are
     * -1. Six entries, the larger bag size.
     */
    public byte[] bagSlots = new byte[6];
    public boolean deferSummon = false; // 为真时新召唤单位延后写入单位矩阵
    public byte[] pendingSummon; // 延后写入的 [行, 列, 单位索引]
    /**
     * True when the next spawn row may be placed; false while its appearance animation plays.
     */
    public boolean spawnReady = true;
    public Animation spawnAnim;
    public short spawnFrame;
    /**
     * First line of pageLines on screen. Each confirm moves it by three, and nextDialog sets it
     * back to 0.
     */
    public byte lineOffset = 0;
    public short frameTimer = 0; // 通用定时器,用于记录帧数
    /**
     * Vertical offset of the scrolling description on the level-up panel; it counts down and is a
     * byte.
     */
    public byte listScroll;
    /**
     * Selected skill row on the level-up panel.
     */
    public byte skillCursor;
    /**
     * Set after a skill is learned on the level-up panel and cleared while the level-up animation
     * plays.
     */
    public boolean mustConfirm;
    /**
     * Slot of the unit whose turn runEnemyStep is running in phase 12.
     */
    public byte aiUnit = 0;
    /**
     * Height driver of the closing blinds in drawResultScreen; it grows 4 per frame up to 48.
     */
    public short blindsTimer;
    /**
     * Screen positions and sizes of the HUD pieces, read by index across the draw methods. For
     * example, entry 37 is the y of the bottom panel, and entries 62 to 65 give the pause box
     * position and its tile counts.
     */
    public static final short[] layout = {42, 26, 305, 42, 26, 311, 28, 306, 52, 303, 75, 306, 79, 303, 101, 306, 60, 294, 178, 295, 8, 273, 97, 303, 76, 156, 212, 234, 3, 115, 140, 165, 279, 137, 162, 187, 282, 265, 3, 305, 8, 273, 51, 273, 130, 16, 186, 17, 142, 35, 200, 73, 70, 266, 192, 40, 234, 80, 80, 276, 64, 126, 0, 20, 6, 9, 162, 17, 23, 11, 192, 35, 9, 6};
    /**
     * Command created by enterScene; drawWaitScreen polls its finished and succeeded flags.
     */
    public Command audio;
    /**
     * Shop screen level: 1 is the service list, 2 the item list, 3 the hero choice.
     */
    public byte shopLevel;
    /**
     * Number of equipment slots addItem may fill, 3 or 6; copied from the canvas and saved with
     * the stage.
     */
    public byte bagSize = 3;
    public byte levelCap = 5; // 可获得经验的等级上限
    public byte expMultiplier = 0; // 经验倍率，0表示不加倍
    /**
     * Hint lines from table 2023 shown in the shop's scrolling top line; hintIndex picks one.
     */
    public String[] hintTexts;
    public byte hintIndex;
    public byte shopCursor;
    public byte dialogChoice;
    /**
     * Shop texts from table 2022; drawMenuAndInput shows the first five as the service list.
     */
    public String[] shopTexts;
    /**
     * Phase restored by exitScene when the shop closes.
     */
    public byte returnPhase;
    public String message;
    /**
     * Item ids offered in the shop item list; shopItemIndex indexes it.
     */
    public byte[] itemIds = new byte[]{29, 30, 31, 32, 35};
    /**
     * Hero slot, 1 to 3, that receives the bought item.
     */
    public byte recipientUnit;
    public byte shopItemIndex;
    /**
     * x of the scrolling shop message; it starts at the right edge, 240, and moves left.
     */
    public short slideX = 240;
    /**
     * Frame counter of the wait screen; the purchase result is checked every eighth frame.
     */
    public short maxTicks;
    /**
     * Counts checks on the wait screen that found no success. It sets the number of dots, and at
     * 10 the wait ends with the failure text.
     */
    public byte debugLevel;
    /**
     * Static value flipped between 0 and 1 after each successful purchase.
     */
    public static byte memSlot = 0;

    /**
     * Requires GameCanvas.instance to exist, because the music setting, levelCap, expMultiplier
     * and bagSize are copied from it. Later changes to those canvas values do not reach this scene.
     */
    public BattleScene() {
        // Phase 18 is the loading screen, so the first frames run loadStage one step at a time.
        this.phase = 18;
        this.loadStep = 0;
        // Starts at 3 for the heroes created in slots 1 to 3 during load step 5.
        this.side1Count = 3;
        this.side2Count = 0;
        this.side3Count = 0;
        this.choice = 0;
        this.confirmAction = 0;
        this.audioSetting = GameCanvas.instance.musicState;
        // 1 is the first enemy step, so the first enemy turn begins cleanly.
        this.aiStep = 1;
        this.dialogActive = false;
        this.playerTurn = true;
        this.enemiesDefeated = false;
        this.confirmOpen = false;
        this.goldMines = 0;
        this.lumberMills = 0;
        this.levelCap = GameCanvas.instance.levelCap;
        this.expMultiplier = GameCanvas.instance.expMultiplier;
        this.bagSize = GameCanvas.instance.bagSize;
        // -1 means no hit effect is pending; drawAttack tests for it.
        this.effectFrame = -1;
        GameCanvas.instance.battleCreated = 1;
        // Four slots each for skill Army objects, auras and aura ids; the skill slots are indexed
        // by a unit's skill row.
        this.unitSkills = new Army[4];
        this.auras = new Army[4];
        this.auraIds = new byte[4];
        this.imgLoad = ResourceUtil.loadSprite("load");
        this.loadingBarImage = ResourceUtil.loadSprite("load2");
        this.imgChest = ResourceUtil.loadSprite("baoxiang.ps");
        this.flagImage = ResourceUtil.loadSprite("yang.ps");
        // When a save is pending, chapter, round and the static difficulty come from the
        // selected slot. Otherwise play starts at chapter 1 with round 0, and difficulty
        // keeps whatever value it already held.
        if (GameCanvas.savePending) {
            // Save slot values are per slot arrays on the canvas, indexed by selectedSlot.
            this.chapter = GameCanvas.instance.chapterNumbers[GameCanvas.selectedSlot];
            this.round = GameCanvas.instance.roundNumbers[GameCanvas.selectedSlot];
            difficulty = GameCanvas.instance.difficulties[GameCanvas.selectedSlot];
        } else {
            this.chapter = 1;
            this.round = 0;
        }
        // As in BaseScreen, the scene ends the canvas's init step itself.
        GameCanvas.instance.stateStep = 1;
    }

    /**
     * The key for this frame is stored in inputKey, which the handlers read. overlayKey is the copy
     * passed to detail views and overlays.
     */
    public final void render(Graphics graphics, byte key) {
        this.inputKey = key;
        // The whole screen is cleared to black before the phase draws anything.
        GameCanvas.clearScreen(graphics, 0);
        byte overlayKey;
        // Only the unit-detail phase passes the key down. In every other phase drawLevelUpScreen is
        // not called, so overlayKey stays 0 unless an overlay is open.
        if (this.phase == 7) {
            overlayKey = this.inputKey;
        } else {
            overlayKey = 0;
        }

        // While an overlay is open it takes the key; the scene below gets none.
        if (this.dialogActive || this.confirmOpen || this.enemiesDefeated) {
            overlayKey = this.inputKey;
            this.inputKey = 0;
        }

        // Each case draws its layers bottom-up (terrain, overlays, units, cursor, info panel,
        // resource bar), then handles input, then recentres the camera on the cursor for the next
        // frame.
        switch(this.phase) {
            case 0:
                // Phase 0 is free cursor movement over the map; confirm on a unit starts a move or
                // opens its menu.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)3);
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.moveCursorByKey();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                break;
            case 1:
                // Phase 1 previews a move: reachable cells from attackRange and the path arrows
                // are drawn under the units.
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawPathIndicator(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)3);
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.moveCursorByKey();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                // The draw methods narrow the clip, so it is reset to the full screen before the
                // corner animation at (216, 312).
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 2:
                // Phase 2 picks an attack target among cells marked 2, with the red cursor type 4.
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)4);
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.moveCursorByKey();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 3:
                // Phase 3 picks a skill target; it draws the same layers as phase 2.
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)4);
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.moveCursorByKey();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 5:
                // Phase 5 is the open action menu; the panels are drawn for menuStage and the info
                // panel follows the acting unit.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.handleInput();
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.activeUnit);
                this.drawMenuPanels(graphics, this.menuStage);
                this.drawPlayerStats(graphics);
                break;
            case 6:
                // Phase 6 is the pause menu over the map; the cursor keys move the menu selection
                // instead of the map cursor.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)3);
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.drawPauseMenu(graphics);
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 7:
                // Phase 7 is the level-up panel of focusUnit; it is the only phase that gets the
                // key through overlayKey.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawInfoPanel(graphics, this.focusUnit);
                this.drawPlayerStats(graphics);
                this.drawLevelUpScreen(graphics, this.focusUnit, overlayKey);
                break;
            case 9:
                // Phase 9 runs the timed sequence selected by animState.
                this.drawAnimState(this.animState, graphics);
                break;
            case 10:
                // Phase 10 runs currentEvent one frame at a time after its dialogue.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.handleInput();
                try {
                    runEvent(this.currentEvent, graphics);
                } catch (Exception ex) {
                    // A failing event only prints its index; the phase stays at 10, so the event
                    // is tried again next frame.
                    System.out.println("event" + this.currentEvent);
                }
                this.centerCamera(this.curX, this.curY);
                break;
            case 11:
                // With round 0 this phase shows only the chapter transition. The map is drawn
                // here only when round is non-zero.
                if (this.round == 0) {
                    this.drawChapterTitle(graphics);
                    break;
                }
                // With a round above 0, phase 11 draws the map under the round banner, which also
                // checks the round's events.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.drawRoundStart(graphics, 0, 'u');
                this.centerCamera(this.curX, this.curY);
                break;
            case 12:
                try {
                    // A null entry for aiUnit skips the step, but the enemy-turn text is
                    // still drawn. It is anchored at the top right, so the text ends at the right
                    // screen edge.
                    if (this.units[this.aiUnit] != null) {
                        this.runEnemyStep(this.aiUnit, graphics);
                    }
                } catch (Exception ex) {
                    System.out.println("Sp:" + this.aiUnit);
                    System.out.println("type:" + this.aiStep);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("敌军行动中...", 240, 16, Graphics.TOP | Graphics.RIGHT);
                break;
            case 13:
                // Phase 13 is the save-slot list.
                this.drawSaveSlots(graphics);
                this.handleInput();
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 14:
                // drawChapterIntro returns true when the text has finished. The text lines and
                // header image are then released, and chapter 10 ends in phase 99 instead of phase
                // 11.
                if (this.drawChapterIntro(graphics, inputKey)) {
                    this.introLines = null;
                    this.headerImage = null;
                    if (this.chapter == 10) {
                        this.gameOverOpen = true;
                        this.setState((byte)99);
                    } else {
                        this.setState((byte)11);
                    }
                }
                break;
            case 15:
                // Phase 15 waits for confirmation of an area skill whose cells markRange has
                // marked.
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawUiAnim(graphics, this.curX - this.cameraX, this.curY - this.cameraY, (byte)4);
                this.updateCursorInfo();
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 16:
                // Phase 16 shows descLines as a scrolling status page.
                this.drawStatusLines(graphics);
                this.handleInput();
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 17:
                // Phase 17 is the use-or-drop menu for the selected item.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawInfoPanel(graphics, this.activeUnit);
                this.drawPlayerStats(graphics);
                this.drawItemMenu(graphics, this.inputKey);
            break;
            case 18:
                try {
                    // loadStage runs once per frame while in phase 18, and loadStep counts the
                    // frames. A load error is only logged with that step, and loadStep still
                    // advances.
                    loadStage(GameCanvas.savePending);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GameCanvas.log("读取 " + this.loadStep + " 阶段出错");
                }

                // The step counter advances even after step 11 changes the phase, so it ends past
                // the last step.
                ++this.loadStep;
                graphics.drawImage(this.imgLoad, 120, 152, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                // The clip reveals loadStep * 11 pixels of the bar; the frame that runs step 11
                // shows 132 pixels.
                graphics.setClip(64, 160, this.loadStep * 11, 7);
                graphics.drawImage(this.loadingBarImage, 120, 160, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("读取中", 120, 152, Graphics.TOP | Graphics.HCENTER);
                break;
            case 87: {
                // Phase 87 is the shop's list screen.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.drawMenuAndInput(graphics, inputKey);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.draw(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            }
            case 88: {
                // Phase 88 is the shop's confirmation dialog.
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawInfoPanel(graphics, this.cursorUnit);
                this.drawPlayerStats(graphics);
                this.drawConfirmDialog(graphics, this.inputKey);
                break;
            }
            case 89:
                // Phase 89 waits for the purchase result.
                this.drawWaitScreen(graphics);
                break;
            case 99:
                // Phase 99 shows the end text while gameOverOpen is set and leaves for canvas
                // state 7 on any key.
                if (this.gameOverOpen) {
                    graphics.setColor(16777215);
                    graphics.drawString("游戏结束", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    if (this.inputKey != 0) {
                        this.gameOverOpen = false;

                        try {
                            if (this.bgmPlayer != null) {
                                this.bgmPlayer.stop();
                            }
                        } catch (MediaException ex) {
                            ex.printStackTrace();
                        }

                        GameCanvas.instance.changeState((byte)7);
                    }
                }
                break;
            default:
                break;
        }

        // Overlays are drawn after the phase content so they sit on top; the dialog gets
        // overlayKey because inputKey was cleared.
        if (this.dialogActive) {
            this.drawDialog(graphics, overlayKey);
        }

        // The result screen waits for any dialog to close and is not drawn over the level-up
        // panel; when it finishes, resetStage starts loading the next chapter.
        if (this.enemiesDefeated && !this.dialogActive && this.phase != 7 && this.drawResultScreen(graphics, 'g')) {
            this.resetStage();
        }

        // The yes/no prompt is drawn last and so covers the dialog and the result screen.
        if (this.confirmOpen) {
            this.drawConfirm(graphics, overlayKey);
        }

    }

    public final void release() {
        // Releases large tables and images; the grids and units are left as they are.
        instance = null;
        this.uiAnims = null;
        this.uiImages = null;
        this.terrainImages = null;
        this.skillDescriptions = null;
        this.itemDescriptions = null;
        this.descLines = null;
        this.pageLines = null;
        this.dialogLines = null;
        this.skillNames = null;
        this.itemNames = null;
        this.unitTypeNames = null;
    }

    /**
     * Clearing the canvas command keeps a command from the old phase from being acted on in the
     * new one. Phase 9 keeps animState and nextState because drawAnimState runs on animState.
     */
    public final void setState(byte state) {
        this.phase = state;
        // Clearing the canvas command here means each phase change also drops any queued command.
        GameCanvas.instance.command = 0;
        if (this.phase != 9) {
            this.animState = 0;
            this.nextState = 0;
        }

        // Requires events[currentEvent] to be non-null. If the event has entries, a dialog is
        // opened and the phase is immediately switched to 0 by a nested call. Phase 10 therefore
        // stays only for events without entries.
        if (this.phase == 10) {
            this.frameTimer = 0;
            if (this.events[this.currentEvent].dialogue != null && this.events[this.currentEvent].dialogue.length > 0) {
                this.dialogActive = true;
                this.stepIndex = 0;
                this.nextDialog(this.currentEvent);
                this.setState((byte)0);
            }
        }

        if (this.phase == 14) {
            // Chapter 1 uses one header image and all later chapters another.
            if (this.chapter == 1) {
                this.headerImage = ResourceUtil.loadSprite("background.ps");
            } else {
                this.headerImage = ResourceUtil.loadSprite("background2.ps");
            }

            // The intro text is the first line of table m/<chapter>s, wrapped to 160 pixels.
            StringTable table = new StringTable("m/" + this.chapter + "s");
            this.introLines = GameCanvas.wrapText(table.readLines()[0], 160);
            this.introX = 20;
            // Centres a 63-pixel text block in the space below the header, using integer division.
            // For example, a header 100 high gives 100 + (320 - 163) / 2 = 178, and introOffset
            // is 241.
            this.introTop = (short)(this.headerImage.getHeight() + (320 - (this.headerImage.getHeight() + 63)) / 2);
            this.introOffset = (short)(this.introTop + 63);
        }

    }

  // Loads the stage one step at a time; the step is chosen by index.
  public final void loadStage(boolean fromSave) {
   
    switch (loadStep) {
    case 0:
      // Step 0 reads the chapter map and loads the fog image and the two digit sheets.
      stage = new MapData("m/" + chapter + ".map");
      stage.loadSprites();
      fogImage = ResourceUtil.loadSprite("2001");
      smallDigitsImage = ResourceUtil.loadSprite("2002");
      largeDigitsImage = ResourceUtil.loadSprite("2003");
      GameCanvas.log("地图基础数据处理");
      break;
    case 1:
      // Step 1 builds the renderers and sizes every per-cell grid from the map's pixel size and
      // tile size.
      stage.buildRenderers();
      tileWidth = (byte) stage.tileWidth;
      tileHeight = (byte) stage.tileHeight;
      mapPixelWidth = (short) stage.pixelWidth;
      mapPixelHeight = (short) stage.pixelHeight;
      // Example: a 476 by 336 pixel map with 28-pixel tiles gives 17 and 12.
      gridCols = (short) (mapPixelWidth / tileWidth);
      gridRows = (short) (mapPixelHeight / tileHeight);
      GameCanvas.log("载入地图图片");
      unitGrid = new byte[gridCols][gridRows];
      visibleGrid = new byte[gridCols][gridRows];
      attackRange = new byte[gridCols][gridRows];
      blockGrid = new byte[gridCols][gridRows];
      // Index 0 stays unused, so side numbers 1 to 3 index players directly.
      players = new StatsData[4];
      break;
    case 2:
      {
        // Step 2 copies layer 0 of the map into terrainGrid as 1-based image indexes.
        int imgCount = MapRenderer.images.length;
        // Slot 0 stays null so that tile type 0 means no tile. findTileImageIndex returns 1-based
        // positions to match.
        terrainImages = new Image[imgCount + 1];

        for (int i = 1; i < imgCount + 1; i++) {
          terrainImages[i] = MapRenderer.images[i - 1];
        }

        terrainGrid = new byte[gridCols][gridRows];

        for (short col = 0; col < gridCols; ++col) {
          for (short row = 0; row < gridRows; ++row) {
            // The mask reads the cell byte as 0 to 255. cellBuffer is indexed [row][col] and
            // copied transposed into terrainGrid.
            terrainGrid[col][row] = findTileImageIndex(stage.renderers[0].cellBuffer[row][col] & 0xFF);
          }
        }

        // Layer 0 is released only after its contents have been copied into terrainGrid.
        stage.renderers[0].cellBuffer = null;
        stage.renderers[0].release();
        stage.renderers[0] = null;
        GameCanvas.log("地图图片资源整理");
      }
      break;
    case 3:
      // Step 3 loads the four cursor and range animations and the window skin used by drawMenuBox.
      uiAnims = new Animation[4];
      uiAnimFrames = new short[4];
      uiAnimGroups = new byte[4];

      for (int i = 0; i < 4; i++) {
        uiAnims[i] = new Animation("ui/" + i + ".ani");
        uiAnims[i].loadImages("ui/");
      }

      windowSkin = ResourceUtil.loadSprite("1011");
      break;
    case 4:
      // Block values come from the map only on a fresh start; a save restores blockGrid in step 5.
      if (!fromSave) {
        int length = stage.blocks[0].length;
        for (int i = 0; i < length; i++) {
          blockGrid[stage.blocks[0][i].row][stage.blocks[0][i].col] = stage.blocks[0][i].value;
        }
      }

      // Step 4 creates the player's stats and the stats of sides 2 and 3, which take the
      // difficulty.
      players[1] = new StatsData();
      players[2] = new StatsData(difficulty);
      players[3] = new StatsData(difficulty);
      break;
    case 5:
      // 62 slots: 0 stays empty, 1 to 3 are the heroes, and the rest are filled from the map or by
      // placeUnit.
      units = new RoleData[62];

      // Heroes start off the map at row and column -10 and undeployed until the map or a save
      // places them.
      for (int i = 1; i < 4; i++) {
        units[i] = new RoleData((byte) i, isHero((byte) i));
        units[i].side = 1;
        units[i].unitType = (byte) i;
        units[i].deployed = false;
        units[i].row = -10;
        units[i].col = -10;
      }

      if (!fromSave) {
        for (int i = 0; i < stage.unitCells[0].length; i++) {
          byte idx = 0;
          // Map entries with id above 3 create a new unit whose side and type come from the keys
          // zy and sx; ids 1 to 3 place an existing hero.
          if ((idx = (byte) Integer.parseInt(stage.unitCells[0][i].getString("id"))) > 3) {
            GameCanvas.log("精灵 " + idx + " 号已初始化");
            unitGrid[stage.unitCells[0][i].y / tileWidth][stage.unitCells[0][i].x / tileHeight] = idx;
            byte side = (byte) stage.unitCells[0][i].getInt("zy");
            byte unitType = (byte) stage.unitCells[0][i].getInt("sx");
            units[idx] = new RoleData(unitType, isHero(unitType));
            units[idx].side = side;
            units[idx].unitType = unitType;
            units[idx].row = (byte) (stage.unitCells[0][i].y / tileHeight);
            units[idx].col = (byte) (stage.unitCells[0][i].x / tileWidth);
            // Each consumed unitCells entry is dropped, and step 11 drops the whole array.
            stage.unitCells[0][i] = null;

            // Per-side counters rise for each map unit; heroes are already in side1Count's initial
            // 3.
            switch (side) {
            case 1:
              side1Count++;
              break;
            case 2:
              side2Count++;
              break;
            case 3:
              side3Count++;
              break;
            default:
              break;
            }
          } else {
            // A hero listed on the map is deployed, fresh for the turn, and gets full hp and mp
            // through applyGrowth.
            units[idx].deployed = true;
            units[idx].acted = false;
            units[idx].moved = false;
            unitGrid[stage.unitCells[0][i].y / tileWidth][stage.unitCells[0][i].x / tileHeight] = idx;
            units[idx].row = (byte) (stage.unitCells[0][i].y / tileHeight);
            units[idx].col = (byte) (stage.unitCells[0][i].x / tileWidth);
            stage.unitCells[0][i] = null;

            applyGrowth(idx, true, false);
          }
        }
      }

      // loadHeroes runs only when the canvas flag freshHeroes is false.
      if (!GameCanvas.freshHeroes) {
        GameCanvas.instance.loadHeroes();
      }

      // The save is restored after the units array exists, and before step 6 sets the event
      // table's levels on its units.
      if (fromSave) {
        restoreSave(GameCanvas.instance.saveBuffer);
        GameCanvas.instance.saveBuffer = null;
      }
      break;
    case 6:
      {
        // Step 6 reads the text tables, the experience and damage tables and the chapter's event
        // row.
        StringTable table = new StringTable("2013");
        skillDescriptions = table.readLines();
        table = new StringTable("2014");
        itemDescriptions = table.readLines();
        table = new StringTable("2016");
        skillNames = table.readLines();
        table = new StringTable("2017");
        itemNames = table.readLines();
        table = new StringTable("2018");
        unitTypeNames = table.readLines();

        table = new StringTable("2020");
        expThresholds = table.readInts((byte) 0);
        table = new StringTable("2021");
        damageMultipliers = table.readShorts((byte) 0);

        table = new StringTable("event");
        // The event table holds one row per chapter, so chapter 1 reads row 0.
        short[] eventData = table.readShorts((byte) (chapter - 1));

        // The event row is laid out as four header values, the event count, a pair count
        // pairCount, then pairCount pairs of unit id and level, then the cursor column and row.
        // Example: 1,0,2,0,5,2, 4,1, 6,3, 3,2 gives five events, two pairs, and cursor cell
        // column 3, row 2.
        int pos = 0;
        baseCol = (byte) eventData[pos++];
        baseRow = (byte) eventData[pos++];
        zone2Col = (byte) eventData[pos++];
        zone2Row = (byte) eventData[pos++];
        events = new SpriteData[eventData[pos++]];
        byte pairCount = (byte) eventData[pos++];
        unitLevels = new byte[pairCount][2];

        // A save does not keep these levels, so they are set on a load too; a loaded unit keeps
        // its saved HP and MP.
        for (int i = 0;  i < pairCount; i++) {
          byte unitId = (byte) eventData[pos++];
          byte slot = (byte) eventData[pos++];
          unitLevels[i][0] = unitId;
          unitLevels[i][1] = slot;
          // The level is set only when that slot already holds a unit; other slots are applied
          // when a spawn event places them.
          if (units[unitId] != null) {
            units[unitId].level = slot;
            applyGrowth(unitId, !fromSave, false);
          }
        }

        // The cursor starts 14 pixels into the cell from the event row.
        curX = (short) (14 + eventData[pos++] * tileWidth);
        curY = (short) (14 + eventData[pos++] * tileHeight);
        table.close();
      }
      break;
    case 7:
      // Step 7 loads one animation and portrait per unit type that appears, plus the death and
      // level-up animations.
      anims = new Animation[40];
      unitImages = new Image[40];

      // Animations and portraits are shared by unitType and loaded once per distinct value. unitType
      // must stay below 40.
      for (int i = 1; i < units.length; i++) {
        if (units[i] != null) {
          byte spdType = units[i].unitType;
          if (anims[spdType] == null) {
            anims[spdType] = new Animation("c/" + spdType + ".ani");
            anims[spdType].loadImages("c/");
            unitImages[spdType] = ResourceUtil.loadSprite("c/" + spdType + ".ps");
          }
        }
      }

      deathAnims = new Animation[3];
      deathAnimFrames = new short[3];

      for (int i = 0; i < deathAnims.length; i++) {
        deathAnims[i] = new Animation("c/dead" + (i + 1) + ".ani");
        deathAnims[i].loadImages("c/");
      }

      // levelUpFrame starts at 1 so that the level-up panel first plays this animation.
      levelUpAnim = new Animation("s/lvup.ani");
      levelUpAnim.loadImages("s/");
      levelUpFrame = 1;
      break;
    case 8:
      // A fresh start builds every event and marks it pending. After a save only events flagged 1
      // are rebuilt; the rest stay null and never fire.
      if (!fromSave) {
        eventFlags = new byte[events.length];
        for (int i = 0; i < events.length; i++) {
          try {
            events[i] = new SpriteData((byte) i);
            eventFlags[i] = 1;
          } catch (Exception e) {
            // An event that fails to build is skipped with a message and stays null.
            System.out.println((i + 1) + "号事件出错");
          }
        }

        StringTable table = new StringTable("m/" + chapter + "t");
        dialogLines = table.readLines();
        table.close();
      } else {
        for (int i = 0; i < events.length; i++) {
          try {
            if (eventFlags[i] == 1) {
              events[i] = new SpriteData((byte) i);
            }
          } catch (Exception e) {
            System.out.println((i + 1) + "号事件出错");
          }
        }

        StringTable table = new StringTable("m/" + chapter + "t");
        dialogLines = table.readLines();
        table.close();
      }
      break;
    case 9:
      // Step 9 loads the 19 UI images 3001 to 3019 by name.
      uiImages = new Image[19];

      for (int i = 0; i < 19; i++) {
        uiImages[i] = ResourceUtil.loadSprite("" + (3001 + i));
      }
      break;
    case 10:
      // Step 10 starts the chapter music; a loop count of -1 makes the player repeat it
      // indefinitely.
      if (bgmPlayer != null) {
        bgmPlayer.close();
        bgmPlayer = null;
      }

      try {
        bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5002"), "audio/midi");
        if (audioSetting == 0) {
          bgmPlayer.setLoopCount(-1);
          bgmPlayer.start();
        }
      } catch (Exception e) {
        GameCanvas.log("music:" + e.toString());
      }
      break;
    case 11:
      // Step 11 computes visibility and the player's population, then releases the map data that
      // is no longer needed.
      updateVisibility();
      players[1].population = sumUnitValues();
      stage.frames = null;
      stage.attrs = null;
      stage.unitCells = null;

      // A loaded save skips the intro and goes to phase 11, while a new chapter first shows the
      // intro in phase 14.
      if (fromSave) {
        setState((byte) 11);
      } else {
        setState((byte) 14);
      }
      // The pending-save flag is cleared here, so later chapters in this scene start fresh.
      GameCanvas.savePending = false;
      centerCamera(curX, curY);
      break;
    }
 
    // Each step ends with a garbage-collection request, so memory freed by one step is reclaimed
    // before the next.
    System.gc();
  }

  /**
   * Returns the 1-based position of tileId in imageIds, or 0 when it is absent.
   */
  public final byte findTileImageIndex(int tileId) {
    int length = MapRenderer.imageIds.length;
    // Example: if imageIds is {7, 12}, tileId 12 returns 2 and tileId 5 returns 0.
    for (short i = 0; i < length; i++) {
      if (tileId == MapRenderer.imageIds[i]) {
        return (byte) (i + 1);
      }
    }
    return 0;
  }

  /**
   * Draws the visible tiles, fog and chests, starting from cameraRow and cameraCol at the sub-tile
   * offset.
   */
  public final void drawTerrain(Graphics g) {
    short row = cameraRow;

    // Rows continue until screenY reaches 252 and columns until screenX reaches 240, so a partly
    // visible last tile is still drawn.
    for (int screenY = offsetY; screenY < 240 + 12; screenY += tileHeight) {
      short col = cameraCol;
      for (int screenX = offsetX; screenX < 225 + 15; screenX += tileWidth) {
        // The bounds follow the array dimensions: the first index is checked against gridCols, the
        // second against gridRows.
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte tileType = 0;
            if ((tileType = terrainGrid[row][col]) > 0) {
              g.drawImage(terrainImages[tileType], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }

            if (visibleGrid[row][col] == 0) {
              g.drawImage(fogImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }

            // Block value 2 is drawn as a chest, and only on visible cells.
            if (getMineType(blockGrid[row][col]) == 2 && visibleGrid[row][col] == 1) {
              g.drawImage(imgChest, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }

        ++col;
      }

      ++row;
    }
  }

  /**
   * Draws each unit on the visible cells in row order, so lower rows overlap upper ones.
   */
  public final void drawUnits(Graphics g) {
    short screenX = offsetX;
    short col = cameraCol;
    // screenY starts one tile lower because unit animations are anchored at the bottom of their
    // cell.
    short screenY = (short) (offsetY + tileHeight);
    short row = cameraRow;

    for (; screenY < 234 + 46; screenY += tileHeight) {
      for (; screenX < 225 + 15; screenX += tileWidth) {
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte unitId = 0;
            // Slots 1 to 14 are drawn whether or not the cell is visible.
            if ((unitId = unitGrid[row][col]) > 0 && unitId < 15) {
              // Units that have not acted animate; acted units show their still image, types for
              // which isHero holds 5 pixels up and left.
              if (!units[unitId].acted) {
                // draw returns the next frame counter, so it is stored back into animFrame for
                // the next paint.
                units[unitId].animFrame = anims[units[unitId].unitType].draw(g, units[unitId].facing, units[unitId].animFrame, (short) (screenX + tileWidth / 2), screenY);
              } else if (isHero(units[unitId].unitType)) {
                g.drawImage(unitImages[units[unitId].unitType], screenX - 5, screenY - tileHeight - 5, Graphics.TOP | Graphics.LEFT);
              } else {
                g.drawImage(unitImages[units[unitId].unitType], screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
              }
            }

            // Ids of 15 and above are drawn only on cells marked in visibleGrid, unless
            // buffSlots[3][0] is 81, which draws flagImage instead.
            if (unitId >= 15 && unitId < units.length) {
              if (units[unitId].buffSlots[3][0] == 81) {
                g.drawImage(flagImage, screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
              } else if (visibleGrid[row][col] != 0) {
                if (!units[unitId].acted) {
                  units[unitId].animFrame = anims[units[unitId].unitType].draw(g, units[unitId].facing, units[unitId].animFrame, (short) (screenX + tileWidth / 2), screenY);
                } else if (isHero(units[unitId].unitType)) {
                  g.drawImage(unitImages[units[unitId].unitType], screenX - 5, screenY - tileHeight - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                  g.drawImage(unitImages[units[unitId].unitType], screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }
        }

        ++col;
      }

      ++row;
      // x and column restart at the left edge for each new row.
      screenX = offsetX;
      col = cameraCol;
    }
  }

  /**
   * inputKey 1 to 4 moves the cursor one tile up, down, left or right, and never past the map edges.
   */
  public final void moveCursorByKey() {
    switch (inputKey) {
    case 1:
      // curY > tileHeight keeps the cursor in row 0: with 28-pixel tiles and curY 14, key 1 does
      // nothing.
      if (curY > tileHeight) {
        curY -= tileHeight;
      }
      break;
    case 2:
      if (curY + tileHeight < mapPixelHeight) {
        curY += tileHeight;
      }
      break;
    case 3:
      if (curX > tileWidth) {
        curX -= tileWidth;
      }
      break;
    case 4:
      if (curX + tileWidth < mapPixelWidth) {
        curX += tileWidth;
      }
    }
  }

  /**
   * Centres a 240 x 252 view on the point and clamps it to the map edges. Example: on a 480-wide
   * map, x = 400 gives cameraX = 240 and x = 200 gives 80.
   */
  public final void centerCamera(short x, short y) {
    // The view is 240 wide and 252 high, so half-widths of 120 and 126 centre it on the point.
    if (x < 0) {
      cameraX = 0;
    } else if (x <= 120) {
      cameraX = 0;
    } else if (x + 120 >= mapPixelWidth) {
      cameraX = mapPixelWidth - 240;
    } else {
      cameraX = x - 120;
    }

    if (y < 0) {
      cameraY = 0;
    } else if (y <= 126) {
      cameraY = 0;
    } else if (y + 126 >= mapPixelHeight) {
      cameraY = mapPixelHeight - 252;
    } else {
      cameraY = y - 126;
    }

    // The tile under the view's top-left corner becomes the first row and column the draw loops
    // visit.
    cameraCol = (short) (cameraX / tileWidth);
    cameraRow = (short) (cameraY / tileHeight);
    // offsetX is the sub-tile shift, zero or negative. Example: 24-pixel tiles and cameraX = 80
    // give cameraCol 3 and offsetX -8. offsetY adds 16 for the top band.
    offsetX = (short) (cameraCol * tileWidth - cameraX);
    offsetY = (short) (cameraRow * tileHeight - cameraY + 16);
  }


  /**
   * Draws one of the four cursor animations at a screen point, offset 16 pixels down for the top
   * band, and stores the advanced frame.
   */
  public final void drawUiAnim(Graphics g, int x, int y, byte type) {
    y += 16;
    switch (type) {
    case 1:
      uiAnimFrames[2] = uiAnims[2].draw(g, uiAnimGroups[2], uiAnimFrames[2], (short) x, (short) y);
      break;
    case 2:
      uiAnimFrames[3] = uiAnims[3].draw(g, uiAnimGroups[3], uiAnimFrames[3], (short) x, (short) y);
      break;
    case 3:
      uiAnimFrames[0] = uiAnims[0].draw(g, uiAnimGroups[0], uiAnimFrames[0], (short) x, (short) y);
      break;
    case 4:
      uiAnimFrames[1] = uiAnims[1].draw(g, uiAnimGroups[1], uiAnimFrames[1], (short) x, (short) y);
    }
  }

  /**
   * Draws the range animation on each visible cell marked 1 (uiAnims[2]) or 2 (uiAnims[3]), 14
   * pixels into the cell, with the shared frame counters.
   */
  public final void drawAttackOverlay(Graphics g) {
    short x = offsetX;
    short col = cameraCol;
    short y = offsetY;
    short row = cameraRow;

    for (; y < 240 + 12; y += tileHeight) {
      for (; x < 225 + 15; x += tileWidth) {
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte overlay = 0;
            // The frame counters are not stored back here, so all marked cells show the same
            // frame.
            if ((overlay = attackRange[row][col]) == 1) {
              uiAnims[2].draw(g, uiAnimGroups[2], uiAnimFrames[2], (short) (x + 14), (short) (y + 14));
            } else if (overlay == 2) {
              uiAnims[3].draw(g, uiAnimGroups[3], uiAnimFrames[3], (short) (x + 14), (short) (y + 14));
            }
          }
        }

        ++col;
      }

      ++row;
      x = offsetX;
      col = cameraCol;
    }

    // The two frame counters are advanced up to 2 and then held there.
    if (uiAnimFrames[2] < 2) {
      ++uiAnimFrames[2];
    }

    if (uiAnimFrames[3] < 2) {
      ++uiAnimFrames[3];
    }

  }

  public final boolean advanceMove() {
    // Moves the active unit one node of the movePath path per call. Each node is [x, y, flag]. It
    // returns false while moving and true once the unit has stopped.
    if (stepIndex + 1 == movePath.length) {
      units[activeUnit].row = movePath[stepIndex][0];
      units[activeUnit].col = movePath[stepIndex][1];
      // stepIndex is reset to 0 so the next path starts from its first node.
      stepIndex = 0;
      clearPathNodes();
      units[activeUnit].moved = true;

      if (units[activeUnit].side == 1) {
        collectResource(blockGrid[units[activeUnit].row][units[activeUnit].col]);
      }

      return true;
    } else if (movePath[stepIndex + 1][2] != 0) {
      // A node with a nonzero code is part of the path, but the unit enters it only when its cell
      // is empty. unitGrid moves one cell per call, while row and col are written only when the
      // walk stops.
      if (unitGrid[movePath[stepIndex + 1][0]][movePath[stepIndex + 1][1]] == 0) {
        unitGrid[movePath[stepIndex][0]][movePath[stepIndex][1]] = 0;
        unitGrid[movePath[stepIndex + 1][0]][movePath[stepIndex + 1][1]] = activeUnit;
        ++stepIndex;
        return false;
      } else {
        // An occupied next cell ends the walk on the current node.
        units[activeUnit].row = movePath[stepIndex][0];
        units[activeUnit].col = movePath[stepIndex][1];
        stepIndex = 0;
        clearPathNodes();
        units[activeUnit].moved = true;

        if (units[activeUnit].side == 1) {
          collectResource(blockGrid[units[activeUnit].row][units[activeUnit].col]);
        }

        return true;
      }
    } else {
      // A zero code marks the end of the written path, so the unit stops on the current node.
      units[activeUnit].row = movePath[stepIndex][0];
      units[activeUnit].col = movePath[stepIndex][1];
      stepIndex = 0;
      clearPathNodes();
      units[activeUnit].moved = true;

      if (units[activeUnit].side == 1) {
        collectResource(blockGrid[units[activeUnit].row][units[activeUnit].col]);
      }

      return true;
    }
  }

  /**
   * Rebuilds visibleGrid from scratch; every cell is tested against all fourteen player slots on
   * each call.
   */
  public final void updateVisibility() {
    for (byte row = 0; row < visibleGrid.length; row++) {
      for (byte col = 0; col < visibleGrid[row].length; col++) {
        visibleGrid[row][col] = 0;
        // Only units 1 to 14 reveal cells. Ids of 15 and above never mark visibleGrid.
        for (byte i = 1; i < 15; i++) {
          if (units[i] != null) {
            // Manhattan distance strictly below sightRange. With sightRange 3, cells at distance 0 to 2
            // from the unit are marked 1 and distance 3 is not.
            if (Math.abs(row - units[i].row) + Math.abs(col - units[i].col) < units[i].sightRange) {
              visibleGrid[row][col] = 1;
            }
          }
        }
        // getZoneAt takes the column first, the reverse of the array indices.
        int zone = getZoneAt(col, row);
        if (zone == 1) {
          visibleGrid[row][col] = 1;
        }
      }
    }
  }

  /**
   * Fills attackRange around a start cell and returns whether a unit of another side stands on a
   * marked cell. Mode 1 marks the whole diamond up to moveRange with 2, mode 2 only the ring at
   * exactly moveRange on unblocked cells, and mode 3 marks with 1 the cells closer than moveRange
   * that findPath reaches. Example: moveRange 2 in mode 2 marks up to 8 cells.
   */
  public final boolean computeAttackRange(byte moveRange, byte startRow, byte startCol, byte mode) {
    boolean found = false;
    switch (mode) {
    case 1:
      for (byte row = 0; row < attackRange.length; row++) {
        for (byte col = 0; col < attackRange[row].length; col++) {
          attackRange[row][col] = 0;
          if (Math.abs(row - startRow) + Math.abs(col - startCol) <= moveRange) {
            attackRange[row][col] = 2;
            // units[0] is never assigned here, so an empty cell (id 0) reads null and never
            // counts. found is set only when a unit with a different side is in range.
            if (units[unitGrid[row][col]] != null && units[activeUnit].side != units[unitGrid[row][col]].side) {
              found = true;
            }
          }
        }
      }
      break;
    case 2:
      for (byte row = 0; row < attackRange.length; row++) {
        for (byte col = 0; col < attackRange[row].length; col++) {
          attackRange[row][col] = 0;
          if (Math.abs(row - startRow) + Math.abs(col - startCol) == moveRange && blockGrid[row][col] != 1) {
            attackRange[row][col] = 2;
            if (units[unitGrid[row][col]] != null && units[activeUnit].side != units[unitGrid[row][col]].side) {
              found = true;
            }
          }
        }
      }
      break;
    case 3:
      for (byte row = 0; row < attackRange.length; row++) {
        for (byte col = 0; col < attackRange[row].length; col++) {
          attackRange[row][col] = 0;
          if (Math.abs(row - startRow) + Math.abs(col - startCol) < moveRange && blockGrid[row][col] != 1) {
            // Each findPath call reallocates movePath, so the last path tried is left in it.
            if (findPath(activeUnit, row, col, moveRange)) {
              attackRange[row][col] = 1;
            }
          }
        }
      }
    }

    // Path nodes are cleared after every mode because mode 3 leaves them set through findPath.
    clearPathNodes();
    return found;
  }

	/**
	 * Prompt selector field; the shown code never reads it.
	 */
	public byte confirmDialog;

	/**
	 * Number of path cells written after entry 0; scanLine appends from pathLength + 1 and resets
	 * it to 0 on failure.
	 */
	public byte pathLength;
	
/**
 * Handles one input per call. phase selects the screen and inputKey the input code. In most phases
 * backTapped is checked after the code and backs out of the screen; the flag is cleared so it
 * acts only once.
 */
public final void handleInput()
{
    switch (phase)
    {
        case 6:
            // Keys 1 and 2 move between entries 0 and 5, and confirm acts on the selected entry.
            switch (inputKey)
            {
            case 1:
                if (menuCursor > 0)
                    menuCursor--;
                GameCanvas.instance.command = 0;
                break;

            case 2:
                if (menuCursor < 5)
                    menuCursor++;
                GameCanvas.instance.command = 0;
                break;

            case 5:
                switch (menuCursor)
                {
                case 0:
                    confirmText = "\u662F\u5426\u56DE\u5408\u7ED3\u675F";
                    // Confirmation prompts open through confirmOpen; confirmAction 0, 1 and 2 tell
                    // them apart.
                    confirmAction = 0;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                    break;

                // Entry 1 returns to the map and shows dialogLines[0] in a canvas dialog.
                case 1:
                    menuCursor = 0;
                    setState((byte)0);
                    GameCanvas.instance.showDialog(dialogLines[0]);
                    GameCanvas.instance.command = 0;
                    break;

                // Entry 3 opens the shop's service list.
                case 3:
                    enterScene((byte)1, (byte)0);
                    break;

                // Entry 4 calls loadGame for slots 0 and 1 before showing the save screen, which
                // reads their chapter numbers.
                case 4:
                    menuCursor = 0;
                    for (byte i = 0; i < 2; i++)
                        GameCanvas.instance.loadGame(i, true);

                    setState((byte)13);
                    GameCanvas.instance.command = 0;
                    break;

                case 5:
                    confirmText = "\u662F\u5426\u786E\u8BA4\u56DE\u4E3B\u83DC\u5355";
                    confirmAction = 2;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                    break;

                // Entry 2 toggles music. If bgmPlayer is null the call throws, only the log line
                // runs, and the new setting is still stored and saved.
                case 2:
                    try
                    {
                        if (audioSetting == 0)
                        {
                            GameCanvas.instance.musicState = 1;
                            audioSetting = 1;
                            bgmPlayer.stop();
                        } else
                        {
                            GameCanvas.instance.musicState = 0;
                            audioSetting = 0;
                            bgmPlayer.setLoopCount(-1);
                            bgmPlayer.start();
                        }
                    }
                    catch (Exception e)
                    {
                    	GameCanvas.instance.log((new StringBuffer()).append("music:").append(e.toString()).toString());
                    }
                    // As on the title, the setting is written at once; the next battle reads it.
                    GameCanvas.instance.saveSettings();
                    GameCanvas.instance.command = 0;
                    break;
                }
                break;
            }
            // Back closes the pause menu and returns to the map with the cursor at the first
            // entry.
            if (GameCanvas.instance.backTapped)
            {
                menuCursor = 0;
                setState((byte)0);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 7:
            break;
        default:
            break;

        case 0:
            switch (inputKey)
            {
            case 5:
                // cursorUnit 0 is decided by the zone under the cursor. Values 1 to 14 are
                // selectable units; higher values are ignored here.
                if (cursorUnit == 0)
                {
                    // With no unit under the cursor, confirm in the base zone switches the canvas
                    // to state 3; anywhere else it opens the pause menu.
                    if (getZoneAt(curX / tileWidth, curY / tileHeight) == 1)
                    {
                        GameCanvas.instance.changeState((byte)3);
                        return;
                    } else
                    {
                        setState((byte)6);
                        return;
                    }
                }
                if (cursorUnit > 0 && cursorUnit < 15)
                {
                    // An unmoved unit gets its reachable cells and the move preview; a moved unit
                    // that has not acted opens its action menu directly.
                    if (!units[cursorUnit].moved)
                    {
                        if (!units[cursorUnit].immobile)
                        {
                            uiAnimFrames[2] = 0;
                            activeUnit = cursorUnit;
                            setState((byte)1);
                            // The move search uses mode 3 with move plus its bonus, so cells
                            // closer than that sum and reachable by findPath become 1.
                            computeAttackRange((byte)(units[activeUnit].move + units[activeUnit].moveBonus), units[activeUnit].row, units[activeUnit].col, (byte)3);
                            GameCanvas.instance.command = 0;
                        }
                    } else
                    if (!units[cursorUnit].acted)
                    {
                        activeUnit = cursorUnit;
                        buildActionMenu(activeUnit);
                        animState = 5;
                        setState((byte)9);
                    }
                }
                break;

            // Key 21 opens the pause menu from the map.
            case 21:
                setState((byte)6);
                break;
            }
            break;

        case 1:
            // The cursor cell is row curY / tileHeight and column curX / tileWidth. On any input
            // other than 0, a cell marked 1 gets a fresh path preview. Unreachable cells, and
            // occupied cells whose visibleGrid value is 1, clear the preview.
            if (inputKey != 0 && attackRange[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 1)
            {
                clearPathNodes();
                findPath(activeUnit, (byte)(curY / tileHeight), (byte)(curX / tileWidth), (byte)(units[activeUnit].move + units[activeUnit].moveBonus));
                updatePathNodes();
            }
            if (attackRange[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 0)
                clearPathNodes();
            if (unitGrid[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] != 0 && visibleGrid[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 1)
                clearPathNodes();
            switch (inputKey)
            {
            // Confirm on the unit's own cell skips the walk and opens the menu; any other marked
            // cell starts the walk in animation state 1 along the path previewed for it.
            case 5:
                if (attackRange[curY / tileHeight][curX / tileWidth] == 1)
                {
                    if (unitGrid[curY / tileHeight][curX / tileWidth] == activeUnit)
                    {
                        buildActionMenu(activeUnit);
                        animState = 5;
                        setState((byte)9);
                    } else
                    {
                        animState = 1;
                        setState((byte)9);
                    }
                }
                break;
            }
            if (GameCanvas.instance.backTapped)
            {
                setState((byte)0);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 2:
            switch (inputKey)
            {
            // Only slots 15 and up can be attacked here, and only on a cell marked 2 that is not
            // invincible; the attack plays in state 2 and returns to phase 0.
            case 5:
            case 21:
                if (cursorUnit >= 15)
                    if (attackRange[units[cursorUnit].row][units[cursorUnit].col] == 2)
                        if (!units[cursorUnit].invincible)
                        {
                            nextState = 0;
                            attackUnit(activeUnit, cursorUnit);
                            animState = 2;
                            setState((byte)9);
                        } else
                        {
                            GameCanvas.instance.showDialog("\u65E0\u6CD5\u653B\u51FB");
                            GameCanvas.instance.log("\u65E0\u6CD5\u653B\u51FB");
                        }
                    else
                    {
                        GameCanvas.instance.showDialog("\u8D85\u51FA\u8303\u56F4");
                        GameCanvas.instance.log("\u8D85\u51FA\u8303\u56F4");
                    }
                break;
            }
            if (GameCanvas.instance.backTapped)
            {
                // Back moves the cursor to the centre of the attacker's cell and reopens its
                // action menu.
                curX = (short)(units[activeUnit].col * 28 + 14);
                curY = (short)(units[activeUnit].row * 28 + 14);
                buildActionMenu(activeUnit);
                animState = 5;
                setState((byte)9);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 15:
            switch (inputKey)
            {
            case 5:
            case 21:
                // skillSlots holds 1-based skill numbers, so skillSlots[slotCursor] - 1 indexes
                // armies.
                if (castSkill(activeUnit, cursorUnit, (byte)(skillSlots[slotCursor] - 1)))
                {
                    animState = 4;
                    setState((byte)9);
                }
                break;
            }
            // Back redraws the skill's cast range and returns to choosing a target in phase 3.
            if (GameCanvas.instance.backTapped)
            {
                computeAttackRange(unitSkills[skillSlots[slotCursor] - 1].castRange, units[activeUnit].row, units[activeUnit].col, (byte)1);
                setState((byte)3);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 3:
            switch (inputKey)
            {
            case 5:
            case 21:
                // Skill targets must sit on a cell marked 2. With cursorUnit 0, only skills with
                // groundTarget 1 apply. targetSide 0 needs a unit of the caster's team; any other
                // targetSide needs a non-invincible unit of another team. A positive radius
                // marks the area and waits for confirmation in state 15; otherwise the skill is
                // cast at once.
                if (attackRange[curY / tileHeight][curX / tileWidth] == 2)
                {
                    if (cursorUnit == 0)
                    {
                        if (unitSkills[(byte)(skillSlots[slotCursor] - 1)].groundTarget == 1)
                        {
                            if (unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius > 0)
                            {
                                markRange(activeUnit, unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, cursorUnit, (byte)(skillSlots[slotCursor] - 1)))
                            {
                                animState = 4;
                                setState((byte)9);
                            }
                        } else
                        {
                            GameCanvas.instance.showDialog("\u9519\u8BEF\u76EE\u6807");
                            GameCanvas.instance.log("\u9519\u8BEF\u76EE\u6807");
                        }
                    } else
                    if (unitSkills[(byte)(skillSlots[slotCursor] - 1)].targetSide == 0)
                    {
                        if (units[activeUnit].side == units[cursorUnit].side)
                        {
                            if (unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius > 0)
                            {
                                markRange(activeUnit, unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, cursorUnit, (byte)(skillSlots[slotCursor] - 1)))
                            {
                                animState = 4;
                                setState((byte)9);
                            }
                        } else
                        {
                            GameCanvas.instance.showDialog("\u9519\u8BEF\u76EE\u6807");
                            GameCanvas.instance.log("\u9519\u8BEF\u76EE\u6807");
                        }
                    } else
                    if (!units[cursorUnit].invincible)
                    {
                        if (units[activeUnit].side != units[cursorUnit].side)
                        {
                            if (unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius > 0)
                            {
                                markRange(activeUnit, unitSkills[(byte)(skillSlots[slotCursor] - 1)].radius);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, cursorUnit, (byte)(skillSlots[slotCursor] - 1)))
                            {
                                animState = 4;
                                setState((byte)9);
                            }
                        } else
                        {
                            GameCanvas.instance.showDialog("\u9519\u8BEF\u76EE\u6807");
                            GameCanvas.instance.log("\u9519\u8BEF\u76EE\u6807");
                        }
                    } else
                    {
                        GameCanvas.instance.showDialog("\u65E0\u6CD5\u653B\u51FB");
                        GameCanvas.instance.log("\u65E0\u6CD5\u653B\u51FB");
                    }
                } else
                {
                    GameCanvas.instance.showDialog("\u8D85\u51FA\u8303\u56F4");
                    GameCanvas.instance.log("\u8D85\u51FA\u8303\u56F4");
                }
                break;
            }
            if (GameCanvas.instance.backTapped)
            {
                curX = (short)(units[activeUnit].col * 28 + 14);
                curY = (short)(units[activeUnit].row * 28 + 14);
                buildActionMenu(activeUnit);
                animState = 5;
                setState((byte)9);
                GameCanvas.instance.backTapped = false;
            }
            break;

        // Keys scroll the status page one line at a time; twelve lines are visible.
        case 16:
            switch (inputKey)
            {
            case 1:
                if (statusScroll > 0)
                    statusScroll--;
                break;

            case 2:
                if (statusScroll + 12 < descLines.length)
                    statusScroll++;
                break;
            }
            if (GameCanvas.instance.backTapped)
            {
                statusScroll = 0;
                descLines = null;
                setState((byte)6);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 4:
            break;

        case 5:
            switch (inputKey)
            {
            case 1:
                // menuOptions lists the menu's entry codes, menuCursor indexes it, and slotCursor
                // indexes the slots of the current entry. Left and right stop at the first empty
                // slot.
                switch (menuOptions[menuCursor])
                {
                // Moving up to a slot rebuilds its description so the detail panel matches.
                case 1:
                    if (slotCursor > 0 && skillSlots[slotCursor - 1] != 0)
                    {
                        slotCursor--;
                        // A skill's text is skillDescriptions[skills[k][0] + skills[k][1] - 1], where k is
                        // the skill index. With values 4 and 2 that is skillDescriptions[5]. Lines wrap at
                        // the width of uiImages[12] minus 35 pixels.
                        descLines = GameCanvas.instance.wrapText(skillDescriptions[units[activeUnit].skills[skillSlots[slotCursor] - 1][0] + units[activeUnit].skills[skillSlots[slotCursor] - 1][1] - 1], uiImages[12].getWidth() - 35);
                    }
                    break;

                case 2:
                    // A bag slot above the cursor counts only when it holds a 1-based index, not
                    // -1.
                    if (slotCursor > 0 && bagSlots[slotCursor - 1] != -1)
                    {
                        slotCursor--;
                        descLines = GameCanvas.instance.wrapText(itemDescriptions[units[activeUnit].equipIds[bagSlots[slotCursor] - 1]], uiImages[12].getWidth() - 35);
                    }
                    break;
                }
                break;

            case 2:
                switch (menuOptions[menuCursor])
                {
                case 1:
                    if (slotCursor < skillSlots.length - 1 && skillSlots[slotCursor + 1] != 0)
                    {
                        slotCursor++;
                        descLines = GameCanvas.instance.wrapText(skillDescriptions[units[activeUnit].skills[skillSlots[slotCursor] - 1][0] + units[activeUnit].skills[skillSlots[slotCursor] - 1][1] - 1], uiImages[12].getWidth() - 35);
                    }
                    break;

                case 2:
                    if (slotCursor < bagSlots.length - 1 && bagSlots[slotCursor + 1] != -1)
                    {
                        slotCursor++;
                        descLines = GameCanvas.instance.wrapText(itemDescriptions[units[activeUnit].equipIds[bagSlots[slotCursor] - 1]], uiImages[12].getWidth() - 35);
                    }
                    break;
                }
                break;

            case 4:
                slotCursor = 0;
                // Codes 4 and 3 step menuCursor forward and back with wrap-around; with 4 entries,
                // stepping forward from 3 gives 0. slotCursor returns to the first slot.
                if (menuCursor < menuOptions.length - 1)
                    menuCursor++;
                else
                if (menuCursor == menuOptions.length - 1)
                    menuCursor = 0;
                switch (menuOptions[menuCursor])
                {
                // Switching to entry 0 or 3 with three panels open slides the detail panels back
                // to stage 2; switching to 1 or 2 with one panel open slides them out.
                case 3:
                    if (menuStage == 3)
                    {
                        menuCloseTarget = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;

                case 2:
                    if (menuStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(itemDescriptions[units[activeUnit].equipIds[bagSlots[slotCursor] - 1]], uiImages[12].getWidth() - 35);
                    break;

                case 1:
                    if (menuStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(skillDescriptions[units[activeUnit].skills[skillSlots[slotCursor] - 1][0] + units[activeUnit].skills[skillSlots[slotCursor] - 1][1] - 1], uiImages[12].getWidth() - 35);
                    break;

                case 0:
                    if (menuStage == 3)
                    {
                        menuCloseTarget = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;
                }
                break;

            case 3:
                slotCursor = 0;
                if (menuCursor > 0)
                    menuCursor--;
                else
                if (menuCursor == 0)
                    menuCursor = (byte)(menuOptions.length - 1);
                switch (menuOptions[menuCursor])
                {
                case 0:
                    if (menuStage == 3)
                    {
                        menuCloseTarget = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;

                case 1:
                    if (menuStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(skillDescriptions[units[activeUnit].skills[skillSlots[slotCursor] - 1][0] + units[activeUnit].skills[skillSlots[slotCursor] - 1][1] - 1], uiImages[12].getWidth() - 35);
                    break;

                case 2:
                    if (menuStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(itemDescriptions[units[activeUnit].equipIds[bagSlots[slotCursor] - 1]], uiImages[12].getWidth() - 35);
                    break;

                case 3:
                    if (menuStage == 3)
                    {
                        menuCloseTarget = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;
                }
                break;

            case 5:
                switch (menuOptions[menuCursor])
                {
                // Attack: the range is marked, the menu closes in state 6, and phase 2 follows.
                case 0:
                    // rangeType 3 computes the attack reach in mode 2 and all other types in mode
                    // 1. The target is then picked in phase 2.
                    if (units[activeUnit].rangeType == 3)
                    {
                        computeAttackRange((byte)(units[activeUnit].range + units[activeUnit].rangeBonus), units[activeUnit].row, units[activeUnit].col, (byte)2);
                    } else
                    {
                        computeAttackRange((byte)(units[activeUnit].range + units[activeUnit].rangeBonus), units[activeUnit].row, units[activeUnit].col, (byte)1);
                    }
                    nextState = 2;
                    animState = 6;
                    setState((byte)9);
                    break;

                // A skill needs enough mp and a zero cooldown in skills[k][3]. A positive
                // castRange asks for a target in phase 3; otherwise the skill is cast on the
                // caster at once.
                case 1:
                    if (units[activeUnit].mp >= unitSkills[skillSlots[slotCursor] - 1].mpCost)
                    {
                        if (units[activeUnit].skills[skillSlots[slotCursor] - 1][3] == 0)
                        {
                            if (unitSkills[skillSlots[slotCursor] - 1].castRange > 0)
                            {
                                computeAttackRange(unitSkills[skillSlots[slotCursor] - 1].castRange, units[activeUnit].row, units[activeUnit].col, (byte)1);
                                nextState = 3;
                                animState = 6;
                                menuCloseTarget = 1;
                                setState((byte)9);
                            } else
                            if (castSkill(activeUnit, activeUnit, (byte)(skillSlots[slotCursor] - 1)))
                            {
                                animState = 4;
                                menuCloseTarget = 1;
                                setState((byte)9);
                            } else
                            {
                                GameCanvas.instance.showDialog("\u65E0\u6CD5\u4F7F\u7528");
                                GameCanvas.instance.log("\u65E0\u6CD5\u4F7F\u7528");
                            }
                        } else
                        {
                            GameCanvas.instance.showDialog("\u6280\u80FD\u672A\u51B7\u5374");
                            GameCanvas.instance.log("\u6280\u80FD\u672A\u51B7\u5374");
                        }
                    } else
                    {
                        GameCanvas.instance.showDialog("\uFF2D\uFF30\u4E0D\u8DB3");
                        GameCanvas.instance.log("\uFF2D\uFF30\u4E0D\u8DB3");
                    }
                    break;

                // The item entry moves straight to the use-or-drop menu of phase 17.
                case 2:
                    setState((byte)17);
                    break;

                case 3:
                    // This entry marks the unit both moved and acted. On a solid tile, an event
                    // from findAttackEvent (any value above -1) leads to nextState 10 with
                    // cursorUnit and stepIndex reset. Otherwise play returns to state 0.
                    units[activeUnit].acted = true;
                    units[activeUnit].moved = true;
                    if(this.isHero(activeUnit)){
	                    currentEvent = findAttackEvent();
	                    if (currentEvent > -1)
	                    {
	                        stepIndex = 0;
	                        cursorUnit = 0;
	                        GameCanvas.instance.log((new StringBuffer()).append("\u56DE\u5408").append(round - 1).append("\u8FDB\u5165").append(currentEvent + 1).append("\u53F7\u4E8B\u4EF6").toString());
	                        nextState = 10;
	                    } else
	                    {
	                        nextState = 0;
	                    }
                    }else{
                    	nextState = 0;
                    }
                    animState = 6;
                    setState((byte)9);
                    break;
                }
                break;
            }
            // Back closes the menu only before the unit has moved; after a move the menu stays
            // open.
            if (GameCanvas.instance.backTapped)
            {
                if (!units[activeUnit].moved)
                {
                    menuCloseTarget = 0;
                    nextState = 0;
                    animState = 6;
                    setState((byte)9);
                }
                GameCanvas.instance.backTapped = false;
            }
            // The command is cleared every frame in this phase, so a held key does not repeat an
            // action.
            GameCanvas.instance.command = 0;
            break;

        case 13:
            switch (inputKey)
            {
            case 1:
                menuCursor = 0;
                break;

            case 2:
                menuCursor = 1;
                break;

            case 5:
            case 21:
                // If chapterNumbers is 0 for the slot, the game saves at once and reports the
                // result. Any other value first asks to overwrite, with confirmAction 1.
                if (GameCanvas.instance.chapterNumbers[menuCursor] == 0)
                {
                    if (GameCanvas.instance.saveGame(menuCursor))
                    {
                        GameCanvas.instance.showDialog("\u4FDD\u5B58\u6210\u529F");
                        GameCanvas.instance.log("\u4FDD\u5B58\u6210\u529F");
                    } else
                    {
                        GameCanvas.instance.showDialog("\u4FDD\u5B58\u5931\u8D25");
                        GameCanvas.instance.log("\u4FDD\u5B58\u5931\u8D25");
                    }
                    setState((byte)0);
                    menuCursor = 0;
                    GameCanvas.instance.command = 0;
                } else
                {
                    confirmText = "\u662F\u5426\u8986\u76D6\u6B64\u8BB0\u5F55";
                    confirmAction = 1;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                }
                break;
            }
            if (GameCanvas.instance.backTapped)
            {
                menuCursor = 0;
                setState((byte)6);
                GameCanvas.instance.backTapped = false;
            }
            break;

        case 8:
            break;

        case 18:
            break;
        }
}

/**
 * Finds a route of at most three straight segments from the unit to (targetY, targetX). The route
 * is left in movePath[1..pathLength], one entry per cell after the start, each {row, col,
 * direction}; movePath[0] is never written. Returns false when no route it tries fits.
 */
public final boolean findPath(byte unit, byte targetY, byte targetX, byte moveRange)
{
    // Entries run from 1 to moveRange - 1, so callers pass cells closer than moveRange;
    // computeAttackRange mode 3 and the enemy step do.
    movePath = new byte[moveRange][3];
    pathLength = 0;
	// rowDist is the row difference and colDist the column difference.
	byte rowDist = (byte) Math.abs(units[unit].row - targetY);
	byte colDist = (byte) Math.abs(units[unit].col - targetX);
	// Same row or same column: one straight segment.
	if(units[unit].row == targetY) {
		if(scanLine(targetY, units[unit].col, targetX, 'x'))
			return true;
	} else if(units[unit].col == targetX) {
		if (scanLine(targetX, units[unit].row, targetY, 'y'))
			return true;
	} else {
		// Otherwise two L-shapes are tried: across to the target column then along it, and down to
		// the target row then across.
		if (scanLine(units[unit].row, units[unit].col, targetX, 'x'))
			if (scanLine(targetX, units[unit].row, targetY, 'y'))
				return true;
		// A failed first L-shape has already set pathLength back to 0, so the second starts at
		// entry 1.
		if (scanLine(units[unit].col, units[unit].row, targetY, 'y'))
			if (scanLine(targetY, units[unit].col, targetX, 'x'))
				return true;
	}
	
	// 优先寻找小拐点的路
	
	for (byte i = 1; i <= movePath.length >> 1; i++) {
		// Detours step i cells sideways first, then across, then onto the target, for i up to half
		// the move range, in the order row + i, row - i, col + i, col - i. A detour is tried only
		// when its total length stays below movePath.length, so its last cell lands at index
		// moveRange - 1 at most. Example: move range 6, i = 1, column difference 2, target on the
		// start row: 1 + 2 + 1 = 4 cells, at indices 1 to 4.
		if((i + colDist + Math.abs(targetY - (units[unit].row + i))< movePath.length)){
			// The row + i detour needs its side row inside the grid before any segment is walked.
			if(units[unit].row + i< attackRange.length)
				if(scanLine(units[unit].col, units[unit].row, (short) (units[unit].row + i), 'y'))
					if(scanLine((short) (units[unit].row + i), units[unit].col, targetX, 'x'))
						if(scanLine(targetX, (short) (units[unit].row + i), targetY, 'y'))
							return true;
		} if ((i + colDist + Math.abs(targetY - (units[unit].row - i))< movePath.length)){  
			if(units[unit].row - i> -1)
				if(scanLine(units[unit].col, units[unit].row,(short) (units[unit].row - i), 'y'))
					if(scanLine((short) (units[unit].row - i), units[unit].col, targetX, 'x'))
						if(scanLine(targetX, (short) (units[unit].row - i), targetY, 'y'))
							return true;
		} if ((i + rowDist + Math.abs(targetX - (units[unit].col + i)) < movePath.length)){  
			if(units[unit].col + i < attackRange[0].length)
				if(scanLine(units[unit].row, units[unit].col, (short) (units[unit].col + i), 'x'))
					if(scanLine((short) (units[unit].col + i), units[unit].row, targetY, 'y'))
						if(scanLine(targetY, (short) (units[unit].col + i), targetX, 'x'))
							return true;
		} if ((i + rowDist + Math.abs(targetX - (units[unit].col - i)) < movePath.length)){  
			if(units[unit].col - i> -1)
				if(scanLine(units[unit].row, units[unit].col, (short) (units[unit].col - i), 'x'))
					if(scanLine((short) (units[unit].col - i), units[unit].row, targetY, 'y'))
						if(scanLine(targetY, (short) (units[unit].col - i), targetX, 'x'))
							return true;
		} //end if
	}//end for
	return false;
}

/**
 * Walks one straight segment and appends it to movePath after index pathLength. For 'x',
 * fixedLine is the row held fixed and the column runs from from toward to; for 'y', fixedLine is
 * the fixed column and the row runs. The cell at from is not written; the cell at to is. Example:
 * 'x', fixedLine 2, from 5, to 3 writes (2,4) and (2,3), each with direction 1.
 */
public final boolean scanLine(short fixedLine, short from, short to,char orientation){
	switch(orientation){
	case 'x':
	{
		// When from equals to the loop never runs, and the segment succeeds without adding cells.
		byte absStartEnd = (byte) Math.abs(from - to);
		if(from > to){
			for (byte i = 1; i <= absStartEnd; i++) {
				movePath[pathLength + i][0] = (byte) fixedLine;
				movePath[pathLength + i][1] = (byte) (from - i);
				movePath[pathLength + i][2] = 1;
				// A blocked cell, or an occupied cell that cannot be crossed, resets pathLength to
				// 0 and fails the whole route. Cells already written stay in movePath until the
				// next attempt overwrites them from index 1.
				if(blockGrid[fixedLine][from - i] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else { // test whether is a team
					// An occupied cell can be crossed only when playerTurn is set and its visibleGrid
					// value is not 1. Without playerTurn, any unit blocks the way.
					if(unitGrid[fixedLine][from - i] == 0){
						// non team pass
					} else if(playerTurn) {
						if(visibleGrid[fixedLine][from - i] == 1) {
							pathLength = 0;
							return false;
						}
					} else { // not the player's turn
						pathLength = 0;
						return false;
					} // end if all
				} // end if is a team 
			} // end for
			pathLength += absStartEnd;
		} else {
			for (byte i = 1; i <= absStartEnd; i++) {
				movePath[pathLength + i][0] = (byte) fixedLine;
				movePath[pathLength + i][1] = (byte) (from + i);
				movePath[pathLength + i][2] = 1;
				if(blockGrid[fixedLine][from + i] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else {// test whether is a team
					if(unitGrid[fixedLine][from + i] == 0){
						// no team pass
					} else if(playerTurn){
						if(visibleGrid[fixedLine][from + i] == 1) {
							pathLength = 0;
							return false;
						}
					} else { // not the player's turn
						pathLength = 0;
						return false;
					} // end if all
				} // end if is a team 
			} // end for
			pathLength += absStartEnd;
		} // end else
	}
		break;
	// The 'y' branch mirrors 'x' with row and column swapped and direction code 2.
	case 'y':
	{
		byte absStartEnd = (byte) Math.abs(from - to);
		if(from > to) {
			for (byte i = 1; i <= absStartEnd; i++) {
				movePath[pathLength + i][0] = (byte) (from - i);
				movePath[pathLength + i][1] = (byte) fixedLine;
				movePath[pathLength + i][2] = 2;
				if(blockGrid[from - i][fixedLine] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else if(unitGrid[from - i][fixedLine] == 0) {
					// pass
				} else if(playerTurn) {
					if(visibleGrid[from - i][fixedLine] == 1) {
						pathLength = 0;
						return false;
					}
				} else { // not the player's turn
					pathLength = 0;
					return false;
				} // end if all
			} // end for
			// pathLength grows only after the whole segment passed, so a failure leaves no partial
			// length.
			pathLength += absStartEnd;
		} else {
			for (byte i = 1; i <= absStartEnd; i++) {
				movePath[pathLength + i][0] = (byte) (from + i);
				movePath[pathLength + i][1] = (byte) fixedLine;
				movePath[pathLength + i][2] = 2;
				if(blockGrid[from + i][fixedLine] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else if(unitGrid[from + i][fixedLine] == 0) {
					// pass
				} else if(playerTurn) {
					if(visibleGrid[from + i][fixedLine] == 1) {
						pathLength = 0;
						return false;
					}
				} else { // not the player's turn
					pathLength = 0;
					return false;
				} // end if all
			} // end for
			pathLength += absStartEnd;
		} // end else
	}
		break;
	}
	return true;
}

// Picks a direction code (3..6) from three grid points.
public final byte pickDirection(byte prevRow, byte prevCol, byte row, byte col, byte nextRow, byte nextCol)
{
	// Corner codes 3 to 6 depend on how the path enters and leaves the cell. Example: entering
	// from the left on the same row and leaving upward gives 5.
	if(prevRow == row){
		if(prevCol < col) {
			if(row > nextRow)
				return 5;
			return 4;
		}
		if(row > nextRow)
			return 6;
		return 3;
	}
	if(prevRow < row) {
		if(col > nextCol)
			return 5;
		return 6;
	}
	if(col > nextCol)
		return 4;
	return 3;
}

	// 相邻两格之间的箭头类型
	public final byte stepDirection(byte fromRow, byte fromCol, byte toRow, byte toCol) {
		// Straight arrow codes: 10 moving left, 9 right, 7 up, 8 down.
		if (fromRow == toRow) {
			if (fromCol > toCol) {
				return 10;
			}
			return 9;
		}
		if (fromRow > toRow) {
			return 7;
		}
		return 8;
	}

	public final void updatePathNodes() {
		// movePath needs at least two entries, because node 1 is read to orient the start node.
		movePath[0][0] = units[activeUnit].row;
		movePath[0][1] = units[activeUnit].col;
		// 起点只画半格
		movePath[0][2] = (byte) (stepDirection(movePath[0][0], movePath[0][1], movePath[1][0], movePath[1][1]) + 4);
		// Nodes carry the codes 1 and 2 from scanLine; here they become corner codes where the
		// direction turns, and the last node gets a straight arrow.
		for (byte i = 1; i < movePath.length - 1; i++) {
			if (movePath[i][2] != 0) {
				// 拐角
				if (movePath[i][0] == movePath[i - 1][0] && movePath[i][1] == movePath[i + 1][1]) {
					movePath[i][2] = pickDirection(movePath[i - 1][0], movePath[i - 1][1], movePath[i][0], movePath[i][1], movePath[i + 1][0], movePath[i + 1][1]);
				}
				if (movePath[i][1] == movePath[i - 1][1] && movePath[i][0] == movePath[i + 1][0]) {
					movePath[i][2] = pickDirection(movePath[i - 1][0], movePath[i - 1][1], movePath[i][0], movePath[i][1], movePath[i + 1][0], movePath[i + 1][1]);
				}
				// 终点
				if (movePath[i + 1][0] == 0 && movePath[i + 1][1] == 0) {
					movePath[i][2] = stepDirection(movePath[i - 1][0], movePath[i - 1][1], movePath[i][0], movePath[i][1]);
				}
				// When the path fills the array there is no zero entry after it, so the final
				// entry gets its arrow here.
				if (i == movePath.length - 2 && (movePath[i + 1][0] != 0 || movePath[i + 1][1] != 0)) {
					movePath[i + 1][2] = stepDirection(movePath[i][0], movePath[i][1], movePath[i + 1][0], movePath[i + 1][1]);
				}
			}
		}
	}

	/**
	 * Zeroes every node; drawPathSegment ignores code 0, so nothing is drawn afterwards.
	 */
	public final void clearPathNodes() {
		for (byte i = 0; i < movePath.length; i++) {
			movePath[i][0] = 0;
			movePath[i][1] = 0;
			movePath[i][2] = 0;
		}
	}

	public final void drawPathIndicator(Graphics g) {
		for(byte i=0; i<movePath.length; i++) {
			// 转换为屏幕坐标
			short sx = (short)(offsetX + (movePath[i][1] - cameraCol) * 28);
			short sy = (short)(offsetY + (movePath[i][0] - cameraRow) * 28);
			// 检查是否在视野内
			if(sy <offsetY || sy >= 268) continue;
			drawPathSegment(g, sx, sy, movePath[i][2]);
		}
		g.setClip(0,0,240,320);
	}

	public final void drawPathSegment(Graphics g, short sx, short sy, byte dir) {
		switch(dir) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// uiImages[13] is a strip of 28 px frames and codes 1 to 10 pick frame dir-1. For
				// example dir 9 shifts the strip left by 224.
				g.setClip(sx, sy, 28, 28);
				g.drawImage(uiImages[13], sx - (dir - 1) * 28, sy, Graphics.TOP | Graphics.LEFT);
				return;
			// Codes 11 to 14 draw half of a frame for the start cell: 11 and 12 the top or bottom
			// half of frame 1, 13 and 14 the right or left half of frame 0.
			case 11:
				g.setClip(sx, sy, 28, 14);
				g.drawImage(uiImages[13], sx - 28, sy, Graphics.TOP | Graphics.LEFT);
				return;
			case 12:
				g.setClip(sx, sy + 14, 28, 14);
				g.drawImage(uiImages[13], sx - 28, sy, Graphics.TOP | Graphics.LEFT);
				return;
			case 13:
				g.setClip(sx + 14, sy, 14, 28);
				g.drawImage(uiImages[13], sx, sy, Graphics.TOP | Graphics.LEFT);
				return;
			case 14:
				g.setClip(sx, sy, 14, 28);
				g.drawImage(uiImages[13], sx, sy, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

	public final void updateCursorInfo() {
		// The terrain index is read even under fog, so the info panel always shows the ground.
		tileTerrain = terrainGrid[curY / tileHeight][curX / tileWidth];
		// cursorUnit comes from unitGrid only on cells marked 1 in visibleGrid, and is 0 everywhere
		// else.
		if(visibleGrid[curY / tileHeight][curX / tileWidth]==1){
			cursorUnit = unitGrid[curY / tileHeight][curX / tileWidth];
			// lastHoverUnit only mirrors the last visible unit under the cursor.
			if(cursorUnit!=lastHoverUnit){
				lastHoverUnit = cursorUnit;
			}
		}
		else{
			cursorUnit = 0;
		}
	}

	// unit 为 0 时显示光标所在地形
	public final void drawInfoPanel(Graphics g, byte unit) {
		// Unit 0 shows the terrain image between the panel background uiImages[15] and its frame
		// uiImages[0]; any other value shows that unit's stats.
		switch (unit) {
			case 0:
				g.setClip(0, 0, 240, 320);
				g.drawImage(uiImages[15], 0, layout[37], Graphics.TOP | Graphics.LEFT);
				g.drawImage(terrainImages[tileTerrain], layout[20], layout[21], Graphics.TOP | Graphics.LEFT);
				g.drawImage(uiImages[0], 0, layout[37], Graphics.TOP | Graphics.LEFT);
				return;
			default:
				g.setClip(0, 0, 240, 320);
				g.drawImage(uiImages[15], 0, layout[37], Graphics.TOP | Graphics.LEFT);
				drawUnitStatus(g, unit);
				drawAttack(g, unit);
				drawDefense(g, unit);
				// The level, stat and portrait block is drawn only for types for which isHero
				// holds.
				if (isHero(units[unit].unitType)) {
					drawLevelInfo(g, unit);
				}
				g.setClip(0, 0, 240, 320);
				g.drawImage(uiImages[0], 0, layout[37], Graphics.TOP | Graphics.LEFT);
				return;
		}
	}

	public final void drawPlayerStats(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(uiImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
		// Colour 0 selects the digit row 20 pixels down in drawSmallNumber.
		drawSmallNumber(g, players[1].gold, 0, layout[24], layout[28]);
		drawSmallNumber(g, players[1].wood, 0, layout[25], layout[28]);
		drawSmallNumber(g, players[1].population, 0, layout[26], layout[28]);
		drawSmallNumber(g, players[1].populationCap, 0, layout[27], layout[28]);
	}

	public final void drawUnitStatus(Graphics g, byte unit) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(uiImages[5], layout[38], layout[39], Graphics.TOP | Graphics.LEFT);
		// uiImages[6] is drawn twice, 6 pixels apart, behind the hp and mp numbers.
		g.drawImage(uiImages[6], layout[6], layout[7], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[6], layout[6], layout[7] + 6, Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].hp, 0xff0000, layout[0], layout[2]);
		drawSmallNumber(g, units[unit].maxHp, 0xff0000, layout[1], layout[2]);
		// 0x638bc0 equals 6523840, which drawSmallNumber maps to the digit row 10 pixels down.
		drawSmallNumber(g, units[unit].mp, 0x638bc0, layout[3], layout[5]);
		drawSmallNumber(g, units[unit].maxMp, 0x638bc0, layout[4], layout[5]);
		// The clip limits the unit image to one tile; only types for which isHero is false are
		// animated, at fixed frame 5.
		g.setClip(layout[40], layout[41], tileWidth, tileHeight);
		if (!isHero(units[unit].unitType)) {
			anims[units[unit].unitType].draw(g, units[unit].facing, (short) 5, (short) (layout[40] + 14), (short) (layout[41] + tileHeight));
		}
		g.setClip(layout[42], layout[43], 90, 22);
		g.setColor(0xffffff);
		// unitType starts at 1, so the name table is read at unitType - 1.
		g.drawString(unitTypeNames[units[unit].unitType - 1], layout[42], layout[43], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAttack(Graphics g, byte unit) {
		g.setClip(layout[8], layout[9], 11, 11);
		// Attack icons are 11 px frames in uiImages[1]. attackType 1 gives offset 0, and 3 gives 22.
		short iconOffset = (short) ((units[unit].attackType - 1) * 11);
		g.drawImage(uiImages[1], layout[8] - iconOffset, layout[9], Graphics.TOP | Graphics.LEFT);
		// The shown power is the attackPower entry chosen by the side's attackLevel plus
		// attackBonus.
		drawSmallNumber(g, units[unit].attackPower[players[units[unit].side].attackLevel] + units[unit].attackBonus, 0, layout[10], layout[11]);
	}

	public final void drawDefense(Graphics g, byte unit) {
		g.setClip(layout[12], layout[13], 11, 11);
		// Defense icons start at frame 4 + armorType in the same strip. For example armorType
		// 1 gives offset 55.
		short iconOffset = (short) ((4 + units[unit].armorType) * 11);
		// Units below 15 add auras[1].defenseUp when it is set and are not clamped. Units
		// from 15 up show 0 for a negative sum.
		if (unit < 15) {
			if (auras[1] != null) {
				g.drawImage(uiImages[1], layout[12] - iconOffset, layout[13], Graphics.TOP | Graphics.LEFT);
				drawSmallNumber(g, units[unit].defensePower[players[units[unit].side].defenseLevel] + units[unit].defenseBonus + auras[1].defenseUp, 0, layout[14], layout[15]);
				return;
			}
			g.drawImage(uiImages[1], layout[12] - iconOffset, layout[13], Graphics.TOP | Graphics.LEFT);
			drawSmallNumber(g, units[unit].defensePower[players[units[unit].side].defenseLevel] + units[unit].defenseBonus, 0, layout[14], layout[15]);
			return;
		}
		// 防御为负时显示 0
		if (units[unit].defensePower[players[units[unit].side].defenseLevel] + units[unit].defenseBonus < 0) {
			g.drawImage(uiImages[1], layout[12] - iconOffset, layout[13], Graphics.TOP | Graphics.LEFT);
			drawSmallNumber(g, 0, 0, layout[14], layout[15]);
			return;
		}
		g.drawImage(uiImages[1], layout[12] - iconOffset, layout[13], Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].defensePower[players[units[unit].side].defenseLevel] + units[unit].defenseBonus, 0, layout[14], layout[15]);
	}

	public final void drawLevelInfo(Graphics g, byte unit) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(uiImages[3], layout[16], layout[17], Graphics.TOP | Graphics.LEFT);
		// The experience bar is a 5 px tall fill. Its width comes from getProgress and is clipped
		// inside a 1 px border.
		g.setClip(layout[16] + 1, layout[17] + 1, getProgress(unit), 5);
		// getProgress returns a percent and is used directly as a width, so a full bar is 100
		// pixels wide.
		g.drawImage(uiImages[4], layout[16] + 1, layout[17] + 1, Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].level, 0, layout[18], layout[19]);
		g.setClip(layout[29], layout[32], 11, 11);
		// uiImages[2] holds 11 px stat icons: power uses the frame at 11, skill the frame at 22,
		// luck the frame at 0.
		g.drawImage(uiImages[2], layout[29] - 11, layout[32], Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].strength + units[unit].strengthBonus, 0, layout[33], layout[36]);
		g.setClip(layout[30], layout[32], 11, 11);
		g.drawImage(uiImages[2], layout[30] - 22, layout[32], Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].intellect + units[unit].intellectBonus, 0, layout[34], layout[36]);
		g.setClip(layout[31], layout[32], 11, 11);
		g.drawImage(uiImages[2], layout[31], layout[32], Graphics.TOP | Graphics.LEFT);
		drawSmallNumber(g, units[unit].stamina + units[unit].staminaBonus, 0, layout[35], layout[36]);
		// 头像在 3 列网格中的序号
		byte portrait;
		// Portraits of slots 15 and up start at sheet cell 3: slot 15 gives column 0, row 1,
		// offset (0, 32). Slots below 15 use slot - 1.
		if (unit >= 15) {
			portrait = (byte) (unit - 12);
		} else {
			portrait = (byte) (unit - 1);
		}
		g.setClip(layout[40] - 2, layout[41], 32, 32);
		short px = (short) (portrait % 3 * 32);
		short py = (short) (portrait / 3 * 32);
		g.drawImage(uiImages[14], layout[40] - 2 - px, layout[41] - py, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawMenuPanels(Graphics g, byte stage) {
		g.setClip(0, 0, 240, 320);
		// 依次向下穿透, 画出已展开的各层面板
		switch (stage) {
			case 3:
				g.drawImage(uiImages[12], layout[52], layout[53], Graphics.TOP | Graphics.LEFT);
				g.drawImage(uiImages[11], layout[50], layout[51], Graphics.TOP | Graphics.LEFT);
			case 2:
				g.drawImage(uiImages[10], layout[48], layout[49], Graphics.TOP | Graphics.LEFT);
			case 1:
				g.drawImage(uiImages[9], layout[44], layout[45], Graphics.TOP | Graphics.LEFT);
				drawMenuIcons(g);
				break;
			default:
				break;
		}
		// menuOptions is never empty after buildActionMenu, because option 3 is always appended.
		drawSubmenu(g, menuOptions[menuCursor]);
	}

	public final void drawSubmenu(Graphics g, byte option) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		// Detail text is drawn only when animState is 0, so nothing shows while panels slide in
		// phase 9.
		if (animState == 0) {
			switch (option) {
				case 1:
					// skillSlots holds 1-based slot numbers, and 0 marks an empty entry.
					if (units[activeUnit].skills[skillSlots[slotCursor] - 1][1] != 0) {
						for (byte i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], layout[58], layout[59] + i * 21, Graphics.TOP | Graphics.LEFT);
						}
						// The item name index is the sum of both skills fields minus 1.
						g.drawString(skillNames[units[activeUnit].skills[skillSlots[slotCursor] - 1][0] + units[activeUnit].skills[skillSlots[slotCursor] - 1][1] - 1], layout[54], layout[55],
								Graphics.TOP | Graphics.HCENTER);
						g.setClip(layout[56] - 22, layout[57], 10, 5);
						g.drawImage(uiImages[5], layout[56] - 22, layout[57] - 5, Graphics.TOP | Graphics.LEFT);
						// The skill's mp cost is drawn in the blue digit row.
						drawSmallNumber(g, unitSkills[skillSlots[slotCursor] - 1].mpCost, 0x638bc0, layout[56], layout[57]);
						// 上翻箭头
						if (slotCursor != 0) {
							g.setClip(layout[70], layout[71], layout[72], layout[73]);
							g.drawImage(uiImages[17], layout[70], layout[71], Graphics.TOP | Graphics.LEFT);
						}
						// 下翻箭头
						if (slotCursor != skillSlots.length - 1 && skillSlots[slotCursor + 1] != 0) {
							g.setClip(layout[70], layout[71] + 26, layout[72], layout[73]);
							g.drawImage(uiImages[17], layout[70], layout[71] + 26 - layout[73], Graphics.TOP | Graphics.LEFT);
							return;
						}
					}
					break;
				case 2:
					if (units[activeUnit].equipIds[bagSlots[slotCursor] - 1] != -1) {
						for (byte i = 0; i < descLines.length; i++) {
							g.setColor(0xffffff);
							g.drawString(descLines[i], layout[58], layout[59] + i * 21, Graphics.TOP | Graphics.LEFT);
						}
						g.setColor(0xffffff);
						g.drawString(itemNames[units[activeUnit].equipIds[bagSlots[slotCursor] - 1]], layout[54], layout[55], Graphics.TOP | Graphics.HCENTER);
						// The clip shows one 23 by 11 label frame from uiImages[18].
						g.setClip(layout[56] - 21, layout[57] - 4, 23, 11);
						// Usable skills draw the top 11 px frame of uiImages[18]. Unusable skills
						// draw the frame below it.
						if (isConsumable(units[activeUnit].equipIds[bagSlots[slotCursor] - 1])) {
							g.drawImage(uiImages[18], layout[56] - 21, layout[57] - 4, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(uiImages[18], layout[56] - 21, layout[57] - 4 - 11, Graphics.TOP | Graphics.LEFT);
						}
						if (slotCursor != 0) {
							g.setClip(layout[70], layout[71], layout[72], layout[73]);
							g.drawImage(uiImages[17], layout[70], layout[71], Graphics.TOP | Graphics.LEFT);
						}
						// The bag's down arrow sits 20 pixels below, the skill list's 26.
						if (slotCursor != bagSlots.length - 1 && bagSlots[slotCursor + 1] != -1) {
							g.setClip(layout[70], layout[71] + 20, layout[72], layout[73]);
							g.drawImage(uiImages[17], layout[70], layout[71] + 20 - layout[73], Graphics.TOP | Graphics.LEFT);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	// 菜单展开动画
	public final void drawMenuOpening(Graphics g, byte stage) {
		g.setClip(0, 0, 240, 320);
		switch (stage) {
			case 0:
				{
					byte[] offsets = {-2, -1};
					// menuOpenFrame indexes offsets, so it must be 0 when a stage begins. Each stage
					// lasts two frames, sliding -2 then -1 px.
					g.drawImage(uiImages[9], layout[44], layout[45] + offsets[menuOpenFrame], Graphics.TOP | Graphics.LEFT);
					menuOpenFrame++;
					drawMenuPanels(g, stage);
					if (menuOpenFrame == offsets.length) {
						menuOpenFrame = 0;
						// Stage 0 ends in phase 5 with one panel. Stage 1 only sets menuStage to 2
						// and stays in phase 9, so the next frame runs stage 2, which ends in
						// phase 5 with three panels.
						setState((byte) 5);
						menuStage = 1;
						return;
					}
					break;
				}
			case 1:
				{
					byte[] offsets = {-2, -1};
					g.drawImage(uiImages[10], layout[48], layout[49] + offsets[menuOpenFrame], Graphics.TOP | Graphics.LEFT);
					menuOpenFrame++;
					drawMenuPanels(g, stage);
					if (menuOpenFrame == offsets.length) {
						menuOpenFrame = 0;
						menuStage = 2;
						return;
					}
					break;
				}
			case 2:
				{
					byte[] offsets = {-2, -1};
					// The lower panel slides the opposite way, +2 then +1 pixels.
					byte[] lowerOffsets = {2, 1};
					g.drawImage(uiImages[11], layout[50], layout[51] + offsets[menuOpenFrame], Graphics.TOP | Graphics.LEFT);
					g.drawImage(uiImages[12], layout[52], layout[53] + lowerOffsets[menuOpenFrame], Graphics.TOP | Graphics.LEFT);
					menuOpenFrame++;
					drawMenuPanels(g, stage);
					if (menuOpenFrame == offsets.length) {
						menuOpenFrame = 0;
						setState((byte) 5);
						menuStage = 3;
						return;
					}
					break;
				}
			case 3:
				// With every panel open there is nothing to slide, so stage 3 only draws.
				menuOpenFrame = 0;
				drawMenuPanels(g, stage);
				break;
			default:
				break;
		}
	}

	// 菜单收起动画
	public final void drawMenuClosing(Graphics g, byte stage, byte target) {
		g.setClip(0, 0, 240, 320);
		// menuCloseOffset is a byte. It steps 0, -55, -110, then wraps to 91 on the next step.
		menuCloseOffset -= 55;
		switch (stage) {
			case 1:
				g.drawImage(uiImages[9], layout[44], layout[45] + menuCloseOffset, Graphics.TOP | Graphics.LEFT);
				drawMenuPanels(g, (byte) (stage - 1));
				// Stage 1 ends once the offset's magnitude passes the panel height; menu state
				// resets and nextState is entered.
				if (Math.abs(menuCloseOffset) > uiImages[9].getHeight()) {
					menuCloseOffset = 0;
					menuStage = 0;
					menuCursor = 0;
					setState(nextState);
				}
				break;
			case 2:
				g.drawImage(uiImages[10], layout[48], layout[49] + menuCloseOffset, Graphics.TOP | Graphics.LEFT);
				drawMenuPanels(g, (byte) (stage - 1));
				if (Math.abs(menuCloseOffset) > uiImages[10].getHeight()) {
					menuCloseOffset = 0;
					menuStage = 1;
					// With target 2 the slide stops here in phase 5. Otherwise menuStage is now 1
					// and the next frame continues with stage 1.
					if (target == 2) {
						setState((byte) 5);
						return;
					}
				}
				break;
			case 3:
				g.drawImage(uiImages[12], layout[52], layout[53] - menuCloseOffset, Graphics.TOP | Graphics.LEFT);
				g.drawImage(uiImages[11], layout[50], layout[51] + menuCloseOffset, Graphics.TOP | Graphics.LEFT);
				drawMenuPanels(g, (byte) (stage - 1));
				// Both detail panels must have moved past their heights before stage 3 ends.
				if (Math.abs(menuCloseOffset) > uiImages[11].getHeight() && Math.abs(menuCloseOffset) > uiImages[12].getHeight()) {
					menuCloseOffset = 0;
					menuStage = 2;
					if (target == 3) {
						setState((byte) 5);
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	public final void buildActionMenu(byte unitId) {
		// 根据当前单位确定可用的行动
		menuCursor = 0;
		// hasItems and hasSkills below are set from castable skills and equipped items
		// respectively, and gate options 1 and 2.
		menuOpenFrame = 0;
		boolean hasItems = false;
		boolean hasSkills = false;
		// This is filled from the front with 1-based slot numbers of kind 1, 2 and 5 items. The
		// rest stay 0, and menuOpenFrame serves as the fill index.
		skillSlots = new byte[units[unitId].skills.length];
		for (byte i = 0; i < units[unitId].skills.length; i++) {
			skillSlots[i] = 0;
			// -1 in skills[i][0] marks an empty skill row.
			if (units[unitId].skills[i][0] != -1) {
				// When isHero(unitId) is false every defined skill row is built; otherwise only
				// rows with a nonzero learned level.
				if (!isHero(unitId)) {
					// armies is indexed by the item-list slot, not by the packed position.
					unitSkills[i] = new Army((byte) (units[unitId].skills[i][0] + units[unitId].skills[i][1]));
					// Only types 1, 2 and 5, the kinds castSkill handles, become menu slots.
					switch (unitSkills[i].type) {
						case 1:
						case 2:
						case 5:
							hasItems = true;
							skillSlots[menuOpenFrame++] = (byte) (i + 1);
							break;
						default:
							break;
					}
				} else if (units[unitId].skills[i][1] != 0) {
					unitSkills[i] = new Army((byte) (units[unitId].skills[i][0] + units[unitId].skills[i][1]));
					switch (unitSkills[i].type) {
						case 1:
						case 2:
						case 5:
							hasItems = true;
							skillSlots[menuOpenFrame++] = (byte) (i + 1);
							break;
						default:
							break;
					}
				}
			}
		}
		// bagSlots is reset only for heroes and must be at least as long as equipIds.
		if (isHero(unitId)) {
			menuOpenFrame = 0;
			for (byte i = 0; i < units[unitId].equipIds.length; i++) {
				bagSlots[i] = -1;
				if (units[unitId].equipIds[i] != -1) {
					hasSkills = true;
					bagSlots[menuOpenFrame++] = (byte) (i + 1);
				}
			}
		}
		// The option list is rebuilt from empty for each unit.
		menuOptions = new byte[0];
		if (hasItems && !units[unitId].acted) {
			menuOptions = append(menuOptions, (byte) 1);
		}
		if (hasSkills && isHero(unitId) && !units[unitId].acted) {
			menuOptions = append(menuOptions, (byte) 2);
		}
		// Option 3 is always added, so menuOptions[0] exists for the switch below.
		menuOptions = append(menuOptions, (byte) 3);
		// Attack is offered only when the range search finds a unit of another side; the search
		// also leaves attackRange filled for phase 2.
		if (!units[unitId].acted) {
			// rangeType 3 searches with mode 2, and every other type with mode 1.
			if (units[unitId].rangeType == 3) {
				if (computeAttackRange((byte) (units[unitId].range + units[unitId].rangeBonus), units[unitId].row, units[unitId].col, (byte) 2)) {
					menuOptions = append(menuOptions, (byte) 0);
				}
			} else if (computeAttackRange((byte) (units[unitId].range + units[unitId].rangeBonus), units[unitId].row, units[unitId].col, (byte) 1)) {
				menuOptions = append(menuOptions, (byte) 0);
			}
		}
		// The first option sets the opening: skills or items open straight to stage 2 with the
		// first description prepared; attack and end start from stage 0.
		switch (menuOptions[0]) {
			case 0:
			case 3:
				menuStage = 0;
				break;
			case 1:
				menuStage = 2;
				descLines = GameCanvas.wrapText(skillDescriptions[units[unitId].skills[skillSlots[0] - 1][0] + units[unitId].skills[skillSlots[0] - 1][1] - 1], uiImages[12].getWidth() - 35);
				break;
			case 2:
				menuStage = 2;
				descLines = GameCanvas.wrapText(itemDescriptions[units[unitId].equipIds[bagSlots[0] - 1]], uiImages[12].getWidth() - 35);
				break;
			default:
				break;
		}
		menuOpenFrame = 0;
		menuCursor = 0;
		slotCursor = 0;
	}

	// Returns a new array holding array followed by b at the end. array itself is not changed.
	public final byte[] append(byte[] array, byte b) {
		byte[] result = new byte[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = b;
		return result;
	}

	public final void drawMenuIcons(Graphics g) {
		for (byte i = 0; i < menuOptions.length; i++) {
			// Icons sit 13 pixels apart, each clipped to 11 by 11.
			g.setClip(layout[46] + i * 13, layout[47], 11, 11);
			if (menuCursor == i) {
				// The selected icon uses the top row of uiImages[8]. Others use the row 11 px lower.
				// Option code n shifts the strip by n*11.
				g.drawImage(uiImages[8], layout[46] + i * 13 - menuOptions[i] * 11, layout[47], Graphics.TOP | Graphics.LEFT);
				// The selected option's label comes from uiImages[16], one row of layout[69]
				// pixels per option code.
				g.setClip(layout[66], layout[67], layout[68], layout[69]);
				g.drawImage(uiImages[16], layout[66], layout[67] - menuOptions[i] * layout[69], Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(uiImages[8], layout[46] + i * 13 - menuOptions[i] * 11, layout[47] - 11, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawPauseMenu(Graphics g) {
		// 绘制选项
		drawMenuBox(g,layout[64], layout[65],layout[62],layout[63]);
		g.setClip(0, 0, 240, 320);
		String[] options = {"回合结束", "任务日志", "音乐　开",
				"特殊服务", "保存游戏", "回主菜单", "音乐　关"};
		// 最后一项是音乐关闭时的文字, 不单独列出
		for(byte i = 0; i < options.length-1; i++) {
			// Menu lines are 21 pixels apart, starting 8 pixels inside the box.
			short x = (short)( layout[62] +5);
			short y = (short)( layout[63] +8+i*21) ;
			// 高亮显示当前选择的选项
			if(menuCursor == i) {
				if(i==2){
					switch(audioSetting){
						case 0:
							g.setColor(0xff0000);
							g.drawString(options[2], x, y, Graphics.LEFT | Graphics.TOP);
							break;
						case 1:
							g.setColor(0xff0000);
							g.drawString(options[6], x, y, Graphics.LEFT | Graphics.TOP);
							break;
					}
				}
				else{
					g.setColor(0xff0000); // 红色高亮
					g.drawString(options[i], x, y, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				if(i==2){
					switch(audioSetting){
						case 0:
							g.setColor(0xffffff); // 白色
							g.drawString(options[2], x, y, Graphics.LEFT | Graphics.TOP);
							break;
						case 1:
							g.setColor(0xffffff); // 白色
							g.drawString(options[6], x, y, Graphics.LEFT | Graphics.TOP);
							break;
					}
				}
				else{
					g.setColor(0xffffff); // 白色
					g.drawString(options[i], x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	public final void drawSaveSlots(Graphics g) {
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER.
		g.drawImage(GameCanvas.instance.saveScreenImages[3],120,5,17);
		for(byte i = 0; i < 2; i++) {
			// Two slots, 60 pixels apart from y 58.
			short y = (short)(58 + i * 60);
			// 绘制槽位背景
			g.drawImage(GameCanvas.instance.saveScreenImages[2], 0, y, Graphics.TOP | Graphics.LEFT);
			// 高亮显示当前选择的存档槽
			if(i == menuCursor) {
				g.setColor(0xff0000); // 红色高亮
			} else {
				g.setColor(0); // 黑色
			}
			// A chapter number of 0 marks an empty slot.
			if(GameCanvas.instance.chapterNumbers[i] == 0) {
				g.drawString("无 记 录", 120, y+15, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("第 "+GameCanvas.instance.chapterNumbers[i]+" 章", 40, y+15, Graphics.TOP | Graphics.LEFT);
				// chapterTitles is indexed by chapter number minus one.
				g.drawString(GameCanvas.instance.chapterTitles[GameCanvas.instance.chapterNumbers[i]-1], 135, y+15, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawStatusLines(Graphics g) {
		if(descLines == null)
			return;
		g.setColor(0xffffff);
		// descLines must hold at least statusScroll + 12 entries.
		for(byte i = 0; i < 12; i++) {
			g.drawString(descLines[statusScroll+i], 10, 5 + i * 21, Graphics.LEFT | Graphics.TOP);
		}
	}

    /**
     * Draws a frame colNum tiles wide and rowNum tiles high from windowSkin, laid out as 2 x 3 tiles of
     * 16 pixels. Every column except the last uses the image's left column and the last uses its
     * right column. The first row uses the image's top row, the last row its bottom row and the
     * others its middle row. The clip is left set to the last tile drawn.
     */
    public final void drawMenuBox( Graphics g,short colNum, short rowNum,  short baseX, short baseY) {
        byte i;
        // When rowNum is 1 only the top piece is drawn, because the j == 0 test comes first.
        for (i = 0; i < colNum - 1; i++) {
            for (byte j = 0; j < rowNum; j++) {
                short x = (short) (baseX + i * 16);
                short y = (short) (baseY + j * 16);
                g.setClip(x, y, 16, 16);
                if (j == 0) {//上面
                    g.drawImage(windowSkin, x, y, Graphics.LEFT | Graphics.TOP);
                } else if (j == rowNum - 1) {//下面
                    g.drawImage(windowSkin, x, y - 32, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(windowSkin, x, y - 16, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // 最右一列
        for (i = 0; i < rowNum; i++) {
            short x = (short) (baseX + (colNum - 1) * 16);
            short y = (short) (baseY + i * 16);
            g.setClip(x, y, 16, 16);
            if (i == 0) {
                g.drawImage(windowSkin, x - 16, y, Graphics.LEFT | Graphics.TOP);
            } else if (i == rowNum - 1) {
                g.drawImage(windowSkin, x - 16, y - 32, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(windowSkin, x - 16, y - 16, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    //战斗过程
    public final void drawAnimState(byte state, Graphics gr) {
        switch (state) {
            case 1:
                // Once advanceMove reports that the unit stopped, the menu opens and visibility is
                // rebuilt from the new cell.
                if (advanceMove()) {
                    buildActionMenu(activeUnit);
                    animState = 5;
                    setState((byte) 9);
                    updateVisibility();
                }
                drawTerrain(gr);
                drawUnits(gr);
                drawInfoPanel(gr, cursorUnit);
                drawPlayerStats(gr);
                // The camera follows the cursor only in state 1, after the frame has been drawn.
                centerCamera(curX, curY);
                return;
            case 4:
                drawTerrain(gr);
                drawUnits(gr);
                // drawAttack without a unit argument runs the attack or cast presentation; it
                // tells states 2 and 4 apart through animState.
                drawAttack(gr);
                drawInfoPanel(gr, cursorUnit);
                drawPlayerStats(gr);
                return;
            case 5:
                drawTerrain(gr);
                drawUnits(gr);
                drawInfoPanel(gr, cursorUnit);
                // The opening slide is drawn over the info panel and under the resource bar.
                drawMenuOpening(gr, menuStage);
                drawPlayerStats(gr);
        }
        switch (state) {
            case 6:
                drawTerrain(gr);
                drawUnits(gr);
                drawInfoPanel(gr, cursorUnit);
                // The closing slide uses menuCloseTarget to know where to stop.
                drawMenuClosing(gr, menuStage, menuCloseTarget);
                drawPlayerStats(gr);
                return;
            case 2:
                drawTerrain(gr);
                drawUnits(gr);
                drawAttack(gr);
                drawInfoPanel(gr, cursorUnit);
                drawPlayerStats(gr);
                return;
        }
        switch (state) {
            case 7:
                drawTerrain(gr);
                drawUnits(gr);
                // State 7 plays the death animations over the map and hands on through drawDeath.
                drawDeath(gr);
                drawInfoPanel(gr, cursorUnit);
                drawPlayerStats(gr);
                return;
        }

    }

    // 当前等级经验进度百分比，满级为100
    public final byte getProgress(byte unit) {
        // Level 14 shows a full bar. Otherwise the result is the percent between thresholds level
        // - 1 and level: thresholds 100 and 250 with 175 experience give 50.
        return units[unit].level == 14 ? 100 : ((byte) (((units[unit].experience - expThresholds[(units[unit].level - 1)]) * 100) / (expThresholds[units[unit].level] - expThresholds[(units[unit].level - 1)])));
    }

    //小号数字
    public final void drawSmallNumber(Graphics g, int num, int color, int x, int y) {
        // Each known colour selects a row of the digit sheet, 5 pixels apart; unknown colours use
        // the top row.
        int colorOffset = 0;
        switch (color) {
            case 16711680:
                colorOffset = 0;
                break;
            case 16777215:
                colorOffset = 25;
                break;
            case 6523840:
                colorOffset = 10;
                break;
            case 5302934:
                colorOffset = 5;
                break;
            case 16776960:
                colorOffset = 15;
                break;
            case 0:
                colorOffset = 20;
                break;
            default:
                break;
        }
        // Digits are drawn right to left, 4 pixels apart. For 135 at x 50 the 5 lands at 48, the 3
        // at 44 and the 1 at 40; the loop runs at least once, so 0 draws one digit.
        x += 2;
        do {
            x -= 4;
            int digit = num % 10;
            num /= 10;
            g.setClip(x, y, 3, 5);//每个数字宽3高5
            g.drawImage(smallDigitsImage, x - 3 * digit, y - colorOffset, Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
    }

    //大号数字
    public final void drawLargeNumber(Graphics g, int num, int color, int x, int y) {
        int colorOffset = 0;
        // Only red and 0x50ea96 (5302934) have their own rows, 9 and 0; every other colour uses
        // row 0.
        switch (color) {
            case 16711680:
                colorOffset = 9;
                break;
            case 5302934:
                colorOffset = 0;
                break;
            case 16777215:
            case 6523840:
            case 16776960:
            case 0:
            default:
                break;
        }
        // Large digits are 6 pixels wide and drawn 7 pixels apart, right to left.
        x += 5;
        do {
            x -= 7;
            int digit = num % 10;
            num /= 10;
            g.setClip(x, y, 6, 9);//每个数字宽6高9
            g.drawImage(largeDigitsImage, x - 6 * digit, y - colorOffset, Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
    }

    public final byte[] prependByte(byte[] array, byte b) {

        byte i;
        // Returns a new array with b at index 0 and array's contents shifted one place right.
        byte[] result = new byte[array.length + 1];
        for (i = 1; i < result.length; i = (byte) (i + 1)) {
            result[i] = array[i - 1];
        }
        result[0] = b;
        return result;
    }

    //生成指定范围的随机数
    public static final int randomInt(int min, int max) {

        // The absolute remainder lies from 0 to max - min, so min 1 and max 6 yield 1 to 6.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Loads assets only when anims[unitType] is null, so a portrait is reloaded only together with its
     * animation. Types 11 to 14 each get their own Animation built from the same files.
     */
    public final void loadUnitAssets(byte unitType) {

        if (anims[unitType] == null) {
            if (unitType >= 11 && unitType <= 14) {
                // 11-14 共用同一套资源
                anims[unitType] = new Animation("c/11.ani");
                anims[unitType].loadImages("c/");
                unitImages[unitType] = ResourceUtil.loadSprite("c/11.ps");
            } else {
                // 其他
                anims[unitType] = new Animation(new StringBuffer()
                        .append("c/").append(unitType).append(".ani").toString());
                anims[unitType].loadImages("c/");
                unitImages[unitType] = ResourceUtil.loadSprite(new StringBuffer()
                        .append("c/")
                        .append(unitType)
                        .append(".ps")
                        .toString());
            }
        }
    }



    /**
     * Needs at least one empty, unblocked cell within distance 1 of the target, scanned in row
     * order. A summon is placed in the first such cell; any other unit is placed on the target
     * cell itself.
     */
    public final boolean placeUnit(byte unit, byte side, byte targetY, byte targetX, boolean isSummon) {
        byte placeRow = -1, placeCol = -1;
        // 围绕目标查找第一个空位
        search:
        for (byte row = 0; row < this.attackRange.length; row++) {
            for (byte col = 0; col < this.attackRange[row].length; col++) {
                if (Math.abs((row - targetY)) + Math.abs((col - targetX)) <= 1 && unitGrid[row][col] == 0 && blockGrid[row][col] == 0) {
                    placeRow = row;
                    placeCol = col;
                    break search;
                }
            }
        }
        // 没有空位返回失败
        if (placeRow < 0 || placeCol < 0) {
            return false;
        }
        // 非召唤时直接使用目标格
        if (!isSummon) {
            placeRow = targetY;
            placeCol = targetX;
        }
        // Here isHero is given the unit value passed in, not a slot.
        if (isHero(unit)) {
            // 英雄
            if (unit < 4) {
                units[unit].row = placeRow;
                units[unit].col = placeCol;
                // 添加到单位矩阵表中
                unitGrid[placeRow][placeCol] = unit;
                // 标记为在场
                units[unit].deployed = true;
                // 计算显示用的X像素坐标
                units[unit].screenX = (short) (((units[unit].col - this.cameraCol) * tileWidth) + this.offsetX + 20);
                // 计算显示用的Y像素坐标
                units[unit].screenY = (short) (((units[unit].row - this.cameraRow) * tileHeight) + this.offsetY);

                // 焦点单位
                targets = new byte[]{unit};

                // 阵营1在场英雄数加1
                this.players[1].heroCount++;

                // Copies maxHp into hp and maxMp into mp before recalcStats runs.
                units[unit].hp = units[unit].maxHp;
                units[unit].mp = units[unit].maxMp;

                // 重新计算单位属性
                recalcStats(unit, true, false);
            } else {
                // 新对象
                units[unit] = new RoleData(unit, isHero(unit));
                // 记录单位类型
                units[unit].unitType = unit;
                // 加载相关动画资源
                loadUnitAssets(units[unit].unitType);
                // 所在行
                units[unit].row = placeRow;
                // 所在列
                units[unit].col = placeCol;
                // 添加到单位矩阵表中
                unitGrid[placeRow][placeCol] = unit;

                // 计算显示用的X像素坐标
                units[unit].screenX = (short) (((units[unit].col - this.cameraCol) * tileWidth) + this.offsetX + 20);
                // 计算显示用的Y像素坐标
                units[unit].screenY = (short) (((units[unit].row - this.cameraRow) * tileHeight) + this.offsetY);

                // 焦点单位
                targets = new byte[]{unit};
            }

            // 按阵营计数
            switch (side) {
                // side decides which counter and population rise and which side the unit gets.
                case 1:
                    this.side1Count = (byte) (this.side1Count + 1);
                    units[unit].side = 1;
                    // 累加阵营战力
                    this.players[1].population += units[unit].popCost;
                    break;
                case 2:
                    this.side2Count = (byte) (this.side2Count + 1);
                    units[unit].side = 2;
                    // 累加阵营战力
                    this.players[2].population += units[unit].popCost;
                    break;
                case 3:
                    this.side3Count = (byte) (this.side3Count + 1);
                    units[unit].side = 3;
                    // 累加阵营战力
                    this.players[3].population += units[unit].popCost;
                    break;
                default:
                    break;
            }

            // 更新行动范围
            updateVisibility();
            return true;
        } else {
            // Units for which isHero is false get a fresh RoleData in the first free slot of their
            // side's range.
            if (side == 1) {
                // 阵营1的单位存放在 4~14
                byte slot = 4;
                boolean notPlaced = true;
                // 在数组中找到空位放入
                while (true) {
                    // The loop climbs through the range; past its end notPlaced stays true and
                    // false is returned.
                    if (slot < 15) {
                        if (this.units[slot] == null) {
                            // 阵营1单位数量加1
                            this.side1Count = (byte) (this.side1Count + 1);
                            // 已放入数组
                            notPlaced = false;
                            // The RoleData is stored in the free slot, but assets are loaded by
                            // unit type (unitType). As a result anims and portraits are indexed by
                            // type here, not by slot.
                            this.units[slot] = new RoleData(unit, isHero(unit));
                            units[slot].side = 1;
                            // 记录单位类型
                            this.units[slot].unitType = unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[slot].unitType);
                            // 所在行
                            this.units[slot].row = placeRow;
                            // 所在列
                            this.units[slot].col = placeCol;
                            // While deferSummon is set, the grid cell stays 0 until pendingSummon is
                            // applied, so scans of unitGrid still treat the cell as empty. The
                            // layout of pendingSummon is [row, column, slot].
                            if (deferSummon) {
                                // 延后写入单位矩阵
                                pendingSummon = new byte[3];
                                pendingSummon[0] = placeRow;
                                pendingSummon[1] = placeCol;
                                pendingSummon[2] = slot;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[placeRow][placeCol] = slot;
                            }
                            // 战斗力累加
                            this.players[1].population += units[slot].popCost;
                            // 计算显示用的X像素坐标
                            this.units[slot].screenX = (short) (((this.units[slot].col - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[slot].screenY = (short) (((this.units[slot].row - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{slot};
                            // 更新行动范围
                            updateVisibility();
                        } else {
                            slot = (byte) (slot + 1);
                            continue;
                        }
                    }
                    if (notPlaced) {
                        return false;
                    }
                    return true;
                }
            } else if (side == 2) {
                // 阵营2的单位存放在 18~35
                byte slot = 18;
                boolean notPlaced = true;
                // 在数组中找到空位放入
                while (true) {
                    if (slot <= 35) {
                        if (this.units[slot] == null) {
                            // 阵营2单位数量加1
                            this.side2Count = (byte) (this.side2Count + 1);
                            // 已放入数组
                            notPlaced = false;
                            this.units[slot] = new RoleData(unit, isHero(unit));
                            units[slot].side = 2;
                            // 记录单位类型
                            this.units[slot].unitType = unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[slot].unitType);
                            // 所在行
                            this.units[slot].row = placeRow;
                            // 所在列
                            this.units[slot].col = placeCol;
                            if (deferSummon) {
                                // 延后写入单位矩阵
                                pendingSummon = new byte[3];
                                pendingSummon[0] = placeRow;
                                pendingSummon[1] = placeCol;
                                pendingSummon[2] = slot;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[placeRow][placeCol] = slot;
                            }
                            // 战斗力累加
                            this.players[2].population += units[slot].popCost;
                            // 计算显示用的X像素坐标
                            this.units[slot].screenX = (short) (((this.units[slot].col - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[slot].screenY = (short) (((this.units[slot].row - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{slot};
                            // 更新行动范围
                            updateVisibility();
                        } else {
                            slot = (byte) (slot + 1);
                            continue;
                        }
                    }
                    if (notPlaced) {
                        return false;
                    }
                    return true;
                }
            } else if (side != 3) {
                return false;
            } else {
                // 阵营3的单位存放在 35~60
                byte slot = 35;
                boolean notPlaced = true;
                // 在数组中找到空位放入
                while (true) {
                    if (slot <= 60) {
                        if (this.units[slot] == null) {
                            // 阵营3单位数量加1
                            this.side3Count = (byte) (this.side3Count + 1);
                            // 已放入数组
                            notPlaced = false;
                            this.units[slot] = new RoleData(unit, isHero(unit));
                            units[slot].side = 3;
                            // 记录单位类型
                            this.units[slot].unitType = unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[slot].unitType);
                            // 所在行
                            this.units[slot].row = placeRow;
                            // 所在列
                            this.units[slot].col = placeCol;
                            if (deferSummon) {
                                // 延后写入单位矩阵
                                pendingSummon = new byte[3];
                                pendingSummon[0] = placeRow;
                                pendingSummon[1] = placeCol;
                                pendingSummon[2] = slot;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[placeRow][placeCol] = slot;
                            }
                            // 战斗力累加
                            this.players[3].population += units[slot].popCost;
                            // 计算显示用的X像素坐标
                            this.units[slot].screenX = (short) (((this.units[slot].col - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[slot].screenY = (short) (((this.units[slot].row - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{slot};
                            // 更新行动范围
                            updateVisibility();
                        } else {
                            slot = (byte) (slot + 1);
                            continue;
                        }
                    }
                    if (notPlaced) {
                        return false;
                    }
                    return true;
                }
            }
        }
    }

    // 从地图上移除单位：单位索引、阵营、行、列
    public final void removeUnit(byte unit, byte side, byte row, byte col) {
        // 清除单位表
        unitGrid[row][col] = 0;
        // The cell is cleared before the side-specific cleanup.
        switch (side) {
            // 阵营1
            case 1:
                // 英雄只移出地图，不删除
                if (isHero(unit)) {
                    // 阵营战力减去该单位
                    this.players[1].population -= units[unit].popCost;
                    // 标识其不在场
                    units[unit].deployed = false;
                    // 移出地图
                    units[unit].row = -10;
                    // A removed hero keeps its RoleData off the map at -10, so it can be placed
                    // again later.
                    units[unit].col = -10;
                    // 在场英雄数量-1
                    players[1].heroCount--;
                    // 阵营1单位数-1
                    this.side1Count = (byte) (this.side1Count - 1);
                } else {
                    // 阵营战力减去该单位
                    this.players[1].population -= units[unit].popCost;
                    // 删除单位
                    units[unit] = null;
                    // 阵营1单位数-1
                    this.side1Count = (byte) (this.side1Count - 1);
                }
                break;
            // 阵营2
            case 2:
                // 阵营战力减去该单位
                this.players[2].population -= units[unit].popCost;
                // 删除单位
                units[unit] = null;
                // 阵营2单位数-1
                this.side2Count = (byte) (this.side2Count - 1);
                // When faction 2 has no units left, enemiesDefeated is set and frameTimer restarts
                // from 0.
                if (isEnemyListEmpty()) {
                    enemiesDefeated = true;
                    this.frameTimer = 0;
                }
                break;
            // 阵营3
            case 3:
                // 阵营战力减去该单位
                this.players[3].population -= units[unit].popCost;
                // 删除单位
                units[unit] = null;
                // 阵营3单位数-1
                this.side3Count = (byte) (this.side3Count - 1);
                break;
            default:
                break;
        }

        // 更新行动范围
        updateVisibility();
        // Memory is reclaimed after each removal.
        System.gc();
    }

    public final void checkLevelUp(byte unit) {

        // The gain comes from the defeated unit's expReward, with extra for types for which isHero
        // holds.
        int expGain = 0;
        // 英雄单位按等级追加经验
        if (isHero(unit)) {
            expGain = units[unit].expReward;
            // Heroes add 40 + 10 * i for each level below level. For example, level 3 adds
            // 50 + 60 = 110 to expGain.
            for (int i = 1; i < units[unit].level; i++) {
                expGain += 40 + 10 * i;
            }
        } else {
            expGain = units[unit].expReward;
        }
        // 遍历三个英雄
        for (byte hero = 1; hero < 4; hero++) {

            // 在场且未到等级上限时获得经验
            if (units[hero].deployed && this.playerTurn && units[hero].level < this.levelCap) {

                if (this.expMultiplier == 0) {
                    units[hero].experience += expGain;
                } else {
                    units[hero].experience += expGain * this.expMultiplier * 2;
                }
            }
        }
        // Only the first hero found above the next threshold levels up per call; the others are
        // checked on later calls.
        for (byte hero = 1; hero < 4; hero++) {
            // 升级检查
            int expInLevel = units[hero].experience - expThresholds[(units[hero].level - 1)];
            int upScore = expThresholds[units[hero].level] - expThresholds[(units[hero].level - 1)];

            // 触发升级效果，一次只处理一个英雄
            if (units[hero].level < 14 && expInLevel >= upScore) {

                this.levelUpPanelImage = ResourceUtil.loadSprite("lvup");
                this.levelUpImage = ResourceUtil.loadSprite("lvup2");
                // 升级目标
                this.focusUnit = hero;
                this.levelUpFrame = 1;
                levelUp(hero);
                // 选取升级说明文本
                if (units[this.focusUnit].skills[0][1] < units[this.focusUnit].skills[0][2]) {
                    int idx = units[this.focusUnit].skills[0][0] + units[this.focusUnit].skills[0][1];

                    // 分割为多行
                    this.descLines = GameCanvas.wrapText(this.skillDescriptions[idx], 150);
                } else {
                    int idx = units[this.focusUnit].skills[0][0] + units[this.focusUnit].skills[0][1] - 1;
                    this.descLines = GameCanvas.wrapText(this.skillDescriptions[idx], 150);
                }
                // The description starts half the text area below layout[43] and scrolls up from
                // there.
                this.listScroll = (byte) ((320 - this.layout[43]) >> 1);
                setState((byte) 7);
                return;
            }
        }
    }

    //施放技能

    public final boolean castSkill(byte casterId, byte targetId, byte skillSlot) {

        // Type 1 applies damage and healing, type 2 adds buffs, type 5 summons. Mp, cooldown and
        // the acted flags change only when cast ends true.
        this.menuCursor = 0;
        boolean cast = false;
        switch (unitSkills[skillSlot].type) {
            case 1:
                // 有范围
                if (unitSkills[skillSlot].radius > 0) {
                    //收集目标
                    collectTargets(casterId, targetId, unitSkills[skillSlot].radius);
                    if (targets.length != 0) {
                        cast = true;

                        for (byte b = 0; b < targets.length; b = (byte) (b + 1)) {
                            applySkillEffect(casterId, targets[b], skillSlot, (byte) 1);
                        }
                    } else {
                        // With no target in the area the skill is not cast and nothing is spent.
                        GameCanvas.showDialog("范围内无目标");
                    }

                } else {
                    cast = true;
                    // 单体
                    targets = new byte[]{targetId};
                    applySkillEffect(casterId, targetId, skillSlot, (byte) 1);
                }
                break;
            case 2:
                // 有范围
                if (unitSkills[skillSlot].radius > 0) {
                    //收集目标
                    collectTargets(casterId, targetId, unitSkills[skillSlot].radius);
                    if (targets.length != 0) {
                        cast = true;
                        for (byte b = 0; b < targets.length; b = (byte) (b + 1)) {
                            applySkillEffect(casterId, targets[b], skillSlot, (byte) 2);
                        }
                    } else {
                        GameCanvas.showDialog("范围内无目标");
                    }

                } else {
                    cast = true;
                    // 单体
                    targets = new byte[]{targetId};
                    applySkillEffect(casterId, targetId, skillSlot, (byte) 2);
                }
                break;
            case 5: //召唤
                // deferSummon is set before placing, so the summoned unit goes into pendingSummon
                // instead of unitGrid. It is cleared again if placement fails.
                this.deferSummon = true;
                // summonUnit receives the army index as skillSlot, the caster's side as
                // side, and the caster's row and column as the place to summon around.
                if (summonUnit(skillSlot, units[casterId].side, units[casterId].row, units[casterId].col)) {
                    cast = true;
                } else {
                    this.deferSummon = false;
                }

        }


        // The cast animation comes from the skill's spriteId and starts at frame 0.
        if (cast) {
            // 加载技能动画
            this.castAnim = new Animation(new StringBuffer()
                    .append("s/")
                    .append(unitSkills[skillSlot].spriteId)
                    .append(".ani")
                    .toString());
            this.castAnim.loadImages("s/");
            this.castFrame = 0;
            this.attackingUnit = casterId;

            // 朝向光标所在格
            if (units[casterId].row > this.curY / tileHeight) {
                // The caster faces the cursor: 2 for a smaller cursor row, 3 larger, 4 smaller
                // column, 1 larger; the column test runs second and so wins.
                units[casterId].facing = 2;
            } else if (units[casterId].row < this.curY / tileHeight) {
                units[casterId].facing = 3;
            }
            if (units[casterId].col > this.curX / tileWidth) {
                units[casterId].facing = 4;
            } else if (units[casterId].col < this.curX / tileWidth) {
                units[casterId].facing = 1;
            }
            // A self-cast always faces 3.
            if (casterId == targetId && cast) {
                units[casterId].facing = 3;
            }
            units[casterId].animFrame = 0;
            // 减少Mp值
            units[casterId].mp -= unitSkills[skillSlot].mpCost;
            // The cooldown lasts the skill's effect turns; tickUnit counts it down.
            units[casterId].skills[skillSlot][3] = unitSkills[skillSlot].effect[1];
            // 更新已经行动标志
            units[casterId].acted = true;
            // 更新已经行动标志
            units[casterId].moved = true;
        }
        return cast;
    }

    // 移除该阵营中满足条件的单位，再在目标周围放置召唤单位
    public final boolean summonUnit(byte skillSlot, byte side, byte row, byte targetCol) {
        // Every unit in the caster's side range whose type passes isSummonType is removed, with a
        // death animation, before the new one is placed.
        switch (side) {
            case 1: //阵营1
                for (byte b = 1; b < 15; b = (byte) (b + 1)) {
                    if (
                            // 单位存在
                            this.units[b] != null
                                    && isSummonType(this.units[b].unitType)

                    ) {
                        // The death sequence is started in phase 9 with state 7.
                        this.deathAnimFrames[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        // 释放其动画资源
                        anims[b] = null;
                        unitImages[b] = null;
                        removeUnit(b, this.units[b].side, this.units[b].row, this.units[b].col);
                    }
                }
                break;
            case 2: //阵营2
                for (byte b = 15; b <= 35; b = (byte) (b + 1)) {
                    if (this.units[b] != null && isSummonType(this.units[b].unitType)) {
                        this.deathAnimFrames[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        removeUnit(b, this.units[b].side, this.units[b].row, this.units[b].col);
                    }
                }
                break;
            case 3: //阵营3
                for (byte b = 35; b <= 60; b = (byte) (b + 1)) {
                    if (this.units[b] != null && isSummonType(this.units[b].unitType)) {
                        this.deathAnimFrames[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        removeUnit(b, this.units[b].side, this.units[b].row, this.units[b].col);
                    }
                }
                break;
        }

        // 单位id   阵营   行   列
        if (placeUnit(unitSkills[skillSlot].summonId, side, row, targetCol, true)) {
            return true;
        } else {
            GameCanvas.showDialog("周围无空间");
            GameCanvas.log("周围无空间");
            return false;
        }
    }

    /**
     * Fills targets with the occupied cells around the cursor cell (curY / tileHeight, curX /
     * tileWidth). A cell only counts if it holds a unit whose side differs from the actor's.
     * Because prependByte is used, the last cell found comes first. Any radius not handled below
     * leaves targets empty.
     */
    public final void collectTargets(byte actorId, byte targetId, byte radius) {

        // targets starts empty, so a cell with no opposing unit adds nothing.
        this.targets = new byte[0];
        // Y纵 光标中心
        byte y = (byte) (this.curY / this.tileHeight);
        // X横 光标中心
        byte x = (byte) (this.curX / this.tileWidth);

        switch (radius) {
            // 四个斜角，之后继续收集十字范围
            case 2:
                // 左上
                if (y - 1 >= 0 && x - 1 >= 0 && this.unitGrid[y - 1][x - 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 1][x - 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x - 1]);
                }

                // 右下
                if (y + 1 < this.gridCols && x + 1 < this.gridRows && this.unitGrid[y + 1][x + 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 1][x + 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x + 1]);
                }

                // 右上
                if (y - 1 >= 0 && x + 1 < this.gridRows && this.unitGrid[y - 1][x + 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 1][x + 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x + 1]);
                }

                // 左下
                if (y + 1 < this.gridCols && x - 1 >= 0 && this.unitGrid[y + 1][x - 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 1][x - 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x - 1]);
                }
            // 十字范围
            case 1:
                // Radius 2 reaches here by falling through from the diagonals, so it also collects
                // the cross.
                if (this.unitGrid[y][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x]);
                }

                // 上
                if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 1][x]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                }

                // 左
                if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x - 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                }

                // 下
                if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 1][x]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x]);
                }

                // 右
                if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x + 1]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                    return;
                }
                return;

            // 中心加施法方向上的两格
            case 3:
                // 中心
                if (this.unitGrid[y][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x]);
                }

                // Radius 3 extends two cells away from the caster along the line it casts along.
                if (this.units[actorId].row == y) {
                    if (this.units[actorId].col > x) {
                        // 左
                        if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x - 1]].side) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                        }

                        // 左左
                        if (x - 2 >= 0 && this.unitGrid[y][x - 2] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x - 2]].side) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 2]);
                            return;
                        }
                        return;
                    }
                    // 右
                    if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x + 1]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                    }

                    // 右右
                    if (x + 2 < this.gridRows && this.unitGrid[y][x + 2] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x + 2]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 2]);
                        return;
                    }
                    return;
                } else if (this.units[actorId].row > y) {
                    // 上
                    if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 1][x]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                    }

                    // 上上
                    if (y - 2 >= 0 && this.unitGrid[y - 2][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 2][x]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y - 2][x]);
                        return;
                    }
                    return;
                } else {
                    // 下
                    if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 1][x]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y + 1][x]);
                    }

                    // 下下
                    if (y + 2 < this.gridCols && this.unitGrid[y + 2][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 2][x]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y + 2][x]);
                        return;
                    }
                    return;
                }
            // 中心加施法方向上的一格
            case 5:
                // 中心
                if (this.unitGrid[y][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x]].side) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x]);
                }

                // Radius 5 extends one cell away from the caster, but only when caster and cursor
                // share a row or a column.
                if (this.units[actorId].row == y) {
                    if (this.units[actorId].col > x) {
                        // 左
                        if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x - 1]].side) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                            return;
                        }
                        return;
                    }
                    // 右
                    if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].side != this.units[this.unitGrid[y][x + 1]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                        return;
                    }
                    return;
                } else if (this.units[actorId].col == x) {
                    if (this.units[actorId].row > y) {
                        // 上
                        if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y - 1][x]].side) {
                            this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                            return;
                        }
                        return;
                    }
                    // 下
                    if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].side != this.units[this.unitGrid[y + 1][x]].side) {
                        this.targets = prependByte(this.targets, this.unitGrid[y + 1][x]);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

	/**
	 * Clears attackRange and marks with 2 the cells an area skill at the cursor would hit, the
	 * same shapes collectTargets collects: 1 cross, 2 cross plus diagonals, 3 centre plus two
	 * cells away from the caster, 5 centre plus one.
	 */
	public final void markRange(byte unitId, byte radius) {
		byte rowIndex = (byte) (curY / tileHeight);
		byte colIndex = (byte) (curX / tileWidth);
		for (byte rIdx = 0; rIdx < attackRange.length; rIdx++) {
			for (byte cIdx = 0; cIdx < attackRange[rIdx].length; cIdx++) {
				attackRange[rIdx][cIdx] = 0;
			}
		}
		attackRange[rowIndex][colIndex] = 2;
		switch (radius) {
		case 1:
		case 2:
			if (rowIndex - 1 >= 0)
				attackRange[rowIndex - 1][colIndex] = 2;
			if (rowIndex + 1 < gridCols)
				attackRange[rowIndex + 1][colIndex] = 2;
			if (colIndex - 1 >= 0)
				attackRange[rowIndex][colIndex - 1] = 2;
			if (colIndex + 1 < gridRows)
				attackRange[rowIndex][colIndex + 1] = 2;
			if (radius == 2) {
				if (rowIndex - 1 >= 0 && colIndex - 1 >= 0)
					attackRange[rowIndex - 1][colIndex - 1] = 2;
				if (rowIndex + 1 < gridCols && colIndex + 1 < gridRows)
					attackRange[rowIndex + 1][colIndex + 1] = 2;
				if (rowIndex - 1 >= 0 && colIndex + 1 < gridRows)
					attackRange[rowIndex - 1][colIndex + 1] = 2;
				if (rowIndex + 1 < gridCols && colIndex - 1 >= 0)
					attackRange[rowIndex + 1][colIndex - 1] = 2;
			}
			break;
		case 3:
			// For radii 3 and 5 the cells extend on the side away from the caster.
			if (units[unitId].row == rowIndex) { // 处于同一行
				if (units[unitId].col > colIndex) {// 技能在左边
					if (colIndex - 1 >= 0)
						attackRange[rowIndex][colIndex - 1] = 2;
					if (colIndex - 2 >= 0)
						attackRange[rowIndex][colIndex - 2] = 2;
				} else {// 技能在右边
					if (colIndex + 1 < gridRows)
						attackRange[rowIndex][colIndex + 1] = 2;
					if (colIndex + 2 < gridRows) // 技能范围2的格子
						attackRange[rowIndex][colIndex + 2] = 2;
				}
			} else { // 不在同一行
				if (units[unitId].row > rowIndex) {// 技能在上面
					if (rowIndex - 1 >= 0)
						attackRange[rowIndex - 1][colIndex] = 2;
					if (rowIndex - 2 >= 0)
						attackRange[rowIndex - 2][colIndex] = 2;
				} else {// 技能在下面
					if (rowIndex + 1 < gridCols) // 技能范围1的格子
						attackRange[rowIndex + 1][colIndex] = 2;
					if (rowIndex + 2 < gridCols)
						attackRange[rowIndex + 2][colIndex] = 2;
				}
			}
			break;
		case 5:
			if (units[unitId].row == rowIndex) { // 处于同一行
				if (units[unitId].col > colIndex) {// 技能在左边
					if (colIndex - 1 >= 0)
						attackRange[rowIndex][colIndex - 1] = 2;
				} else {
					if (colIndex + 1 < gridRows)
						attackRange[rowIndex][colIndex + 1] = 2;
				}
			} else {
				if (units[unitId].row > rowIndex) {
					if (rowIndex - 1 >= 0)
						attackRange[rowIndex - 1][colIndex] = 2;
				} else {
					if (rowIndex + 1 < gridCols)
						attackRange[rowIndex + 1][colIndex] = 2;
				}
			}
			break;
		}
	}
	
	/**
	 * Effects are stored as pending damage on the target; drawAttack subtracts it from hp after
	 * the numbers have shown.
	 */
	public final void applySkillEffect(byte casterId, byte targetId, byte skillSlot, byte skillType) {
		switch (skillType) {
		case 1:
			if (!units[targetId].invincible)
				units[targetId].damage += unitSkills[skillSlot].damage;
			// Healing is capped at the missing hp. Example: hp 80 of 100 with heal 30 adds -20, so
			// the unit ends at 100.
			if (units[targetId].hp + unitSkills[skillSlot].heal <= units[targetId].maxHp)
				units[targetId].damage -= unitSkills[skillSlot].heal;
			else
				units[targetId].damage -= units[targetId].maxHp - units[targetId].hp;
			units[targetId].screenX = (short) ((units[targetId].col - cameraCol) * tileWidth + offsetX + 20);
			units[targetId].screenY = (short) ((units[targetId].row - cameraRow) * tileHeight + offsetY);
			break;
		case 2:
			// Type 2 first removes any earlier buff in the same slot: slot 2 for a same-side
			// caster, slot 3 otherwise.
			if (!units[targetId].invincible) {
				if (units[casterId].side == units[targetId].side) { // 被自己部队施放
					if (units[targetId].buffSlots[2][0] != 0)// 移除旧的技能效果
						applyBuff(targetId, new Army(units[targetId].buffSlots[2][0]), false);
				} else { // 被对方部队施放
					if (units[targetId].buffSlots[3][0] != 0)
						applyBuff(targetId, new Army(units[targetId].buffSlots[3][0]), false);
				}
			}
			if (units[casterId].side == units[targetId].side) { // 被自己部队施放
				if (!units[targetId].invincible) {
					units[targetId].damage += unitSkills[skillSlot].damage;
					applyBuff(targetId, unitSkills[skillSlot], true);
					units[targetId].buffSlots[2][0] = (byte) (units[casterId].skills[skillSlot][0] + units[casterId].skills[skillSlot][1]); // 记住技能id
					units[targetId].buffSlots[2][1] = unitSkills[skillSlot].effect[1]; // 记住技能回合数
				}
			} else {
				if (!units[targetId].invincible) {
					units[targetId].damage += unitSkills[skillSlot].damage;
					applyBuff(targetId, unitSkills[skillSlot], true);
					units[targetId].buffSlots[3][0] = (byte) (units[casterId].skills[skillSlot][0] + units[casterId].skills[skillSlot][1]); // 记住技能id
					units[targetId].buffSlots[3][1] = unitSkills[skillSlot].effect[1]; // 记住技能回合数
				}
			}
			// The screen position is stored for the damage numbers drawn later.
			units[targetId].screenX = (short) ((units[targetId].col - cameraCol) * tileWidth + offsetX + 20);
			units[targetId].screenY = (short) ((units[targetId].row - cameraRow) * tileHeight + offsetY);
			break;
		default:
			break;
		}
	}
	
	/**
	 * apply true adds the skill's bonuses and flags and false subtracts them, so undoing needs an
	 * Army with the same values.
	 */
	public final void applyBuff(byte unitId, Army skill, boolean apply) {
		if (apply) {
			System.out.println("产生buff");
			units[unitId].attackBonus += skill.attackUp;
			units[unitId].attackBonus -= skill.attackDown;
			units[unitId].defenseBonus += skill.defenseUp;
			units[unitId].defenseBonus -= skill.defenseDown;
			// effect[0] selects the state change; codes 3 and 5 change only the bonuses above.
			switch (skill.effect[0]) {
			case 1:
				units[unitId].stateA = true;
				units[unitId].immobile = true;
				break;
			// Code 2 lowers move by 2 and its removal gives the 2 back.
			case 2:
				units[unitId].moveBonus -= 2;
				break;
			case 3:
				break;
			case 4:
				units[unitId].invincible = true;
				break;
			case 5:
				break;
			case 6:
				units[unitId].moveBonus++;
				break;
			case 7:
				units[unitId].immobile = true;
				break;
			case 8:
				units[unitId].stateA = true;
				break;
			default:
				break;
			}
		} else {
			System.out.println("取消buff");
			units[unitId].attackBonus -= skill.attackUp;
			units[unitId].attackBonus += skill.attackDown;
			units[unitId].defenseBonus -= skill.defenseUp;
			units[unitId].defenseBonus += skill.defenseDown;
			switch (skill.effect[0]) {
			case 1:
				units[unitId].stateA = false;
				units[unitId].immobile = false;
				break;
			case 2:
				units[unitId].moveBonus += 2;
				break;
			case 3:
				break;
			case 4:
				units[unitId].invincible = false;
				break;
			case 5:
				break;
			case 6:
				units[unitId].moveBonus--;
				break;
			case 7:
				units[unitId].immobile = false;
				break;
			case 8:
				units[unitId].stateA = false;
				break;
			default:
				break;
			}
		}
	}
	
	public final void tickSide(byte side) {
		switch (side) {
		case 1:
			// Role ids are split by range: 1-14 for side 1, 15-34 for side 2, 35-60 for side 3.
			for (byte roleId = 1; roleId < 15; roleId++)
				if (units[roleId] != null)
					tickUnit(roleId);
			break;
		case 2:
			for (byte roleId = 15; roleId < 35; roleId++)
				if (units[roleId] != null)
					tickUnit(roleId);
			break;
		case 3:
			for (byte roleId = 35; roleId <= 60; roleId++)
				if (units[roleId] != null)
					tickUnit(roleId);
			// Income goes to players[1] unless either value is 100. baseLevel must be at least 1 to
			// index income; goldMines 2 adds 200 gold.
			if (baseCol != 100 && baseRow != 100) {
				if (players[1].built[3] == 1)
					players[1].wood += 10;
				players[1].gold += players[1].income[players[1].baseLevel - 1][0];
				players[1].wood += players[1].income[players[1].baseLevel - 1][1];
				players[1].gold += goldMines * 100;
				players[1].wood += lumberMills * 20;
			}
			// The once-per-turn build flag is cleared at the end of the round.
			players[1].builtThisTurn = false;
			// The round advances when side 3 is ticked, which runEnemyStep does after side 2.
			round++;
			break;
		}
	}
	
	public final void tickUnit(byte roleId) {
		int hpRegen, mpRegen;
		hpRegen = mpRegen = 0;
		// Every tick clears acted and moved, so the units can act again.
		units[roleId].acted = false;
		units[roleId].moved = false;
		if (units[roleId].buffSlots[2][0] != 0) { // 友方技能效果
			// A positive count goes down; the buff ends on the tick after it reached 0.
			if (units[roleId].buffSlots[2][1] > 0) {
				units[roleId].buffSlots[2][1]--;
			} else {
				applyBuff(roleId, new Army(units[roleId].buffSlots[2][0]), false);
				units[roleId].buffSlots[2][0] = 0;
				units[roleId].buffSlots[2][1] = 0;
			}
		}
		if (units[roleId].buffSlots[3][0] != 0) { // 敌方技能效果
			if (units[roleId].buffSlots[3][1] > 0) {
				// Enemy-cast effects on a unit for which isHero holds lose two turns per tick, so
				// the count can drop below zero; the next tick still expires it, because only a
				// count above 0 keeps it.
				if (isHero(roleId)) {
					units[roleId].buffSlots[3][1] -= 2;
				} else
					units[roleId].buffSlots[3][1]--;
			} else {
				applyBuff(roleId, new Army(units[roleId].buffSlots[3][0]), false);
				units[roleId].buffSlots[3][0] = 0;
				units[roleId].buffSlots[3][1] = 0;
			}
		}
		// Cooldowns drop one per tick down to 0.
		for (byte skill = 0; skill < units[roleId].skills.length; skill++)
			if (units[roleId].skills[skill][3] > 0)// 技能减少cd
				units[roleId].skills[skill][3]--;
		// Player units get the mp regen bonus from auras[0], enemies the hp regen bonus from
		// auras[2]; the others use only their own rates.
		if (roleId > 0 && roleId < 15) { // 我方单位
			// The aura bonuses are read on each tick, so a new aura applies from the next tick.
			if ((auras[0] != null)) {
				mpRegen = (short) (units[roleId].mpRegen + auras[0].mpRegenUp);
			} else {
				mpRegen = units[roleId].mpRegen;
			}
			hpRegen = units[roleId].hpRegen;
		} else if (roleId >= 15 && roleId < 35) { // 敌方单位

			if ((auras[2] != null)) {
				hpRegen = (short) (units[roleId].hpRegen + auras[2].hpRegenUp);
			} else {
				hpRegen = units[roleId].hpRegen;
			}
			mpRegen = units[roleId].mpRegen;
		} else { // 中立单位
			hpRegen = units[roleId].hpRegen;
			mpRegen = units[roleId].mpRegen;
		}
		// hp and mp regen stop at their maximums.
		if (units[roleId].hp + hpRegen <= units[roleId].maxHp) { // 回体
			units[roleId].hp += hpRegen;
		} else {
			units[roleId].hp = units[roleId].maxHp;
		}
		if (units[roleId].mp + mpRegen <= units[roleId].maxMp) {
			units[roleId].mp += mpRegen;
		} else {
			units[roleId].mp = units[roleId].maxMp;
		}
	}

	public final void attackUnit(byte attackerId, byte defenderId) {
		int defenseBonus = 0;
		short rawDamage, damage;
		rawDamage = 0;
		// The auras[1] defense bonus applies only to player-side defenders.
		if (defenderId < 15) {// 自己的防守
			if (auras[1] != null) {
				defenseBonus = (short) (units[defenderId].defenseBonus + auras[1].defenseUp);
			} else {
				defenseBonus = units[defenderId].defenseBonus;
			}
		} else {
			defenseBonus = units[defenderId].defenseBonus;
		}
		// dodgeRate is a percent: the absolute remainder is 0 to 99.
		if (Math.abs(random.nextInt() % 100) < units[defenderId].dodgeRate) { // 闪避
			damage = 0;
		} else {
			// Example: multiplier 120 and power 50 give raw damage 60. Defense 10 and bonus 0 give
			// 60 - 600 / 100 = 54, and a random -9 to +9 percent is then added.
			rawDamage = (short) (getDamagePercent(units[attackerId].attackType, units[defenderId].armorType)
					* (units[attackerId].attackPower[players[units[attackerId].side].attackLevel] + units[attackerId].attackBonus) / 100);
			damage = (short) (rawDamage - (short) ((rawDamage * units[defenderId].defensePower[players[units[defenderId].side].defenseLevel] + defenseBonus) / 100));
			damage += (short) (damage * (random.nextInt() % 10) / 100);
		}// 设置受伤动画
		targets = new byte[1];
		targets[0] = defenderId;
		// The damage is stored, not applied; drawAttack subtracts it once the numbers finish.
		units[defenderId].damage = damage;
		units[defenderId].screenX = (short) ((units[defenderId].col - cameraCol) * tileWidth + offsetX + 20);
		units[defenderId].screenY = (short) ((units[defenderId].row - cameraRow) * tileHeight + offsetY);
		// Attacking marks the unit moved; acted is set when the numbers finish.
		units[attackerId].moved = true;
		this.attackingUnit = attackerId;
		// The attacker turns toward the defender with the same facing codes castSkill uses, the
		// column test winning.
		if (units[attackerId].row > units[defenderId].row) {
			units[attackerId].facing = 2;
		} else if (units[attackerId].row < units[defenderId].row) {
			units[attackerId].facing = 3;
		}
		if (units[attackerId].col > units[defenderId].col) {
			units[attackerId].facing = 4;
		} else if (units[attackerId].col < units[defenderId].col) {
			units[attackerId].facing = 1;
		}
		units[attackerId].animFrame = 0;
		GameCanvas.log("受伤动画 " + units[attackerId].hitAnimId + " 号已初始化");
		// The hit effect comes from the attacker's hitAnimId, and effectFrame 0 starts it.
		effectAnim = new Animation("s/" + units[attackerId].hitAnimId + ".ani");
		effectAnim.loadImages("s/");
		this.effectFrame = 0;
	}
	
	/**
	 * Three parts per frame: wait for the attacker's pose to end, play the hit effect or cast
	 * animation, then float the numbers and apply the damage.
	 */
	public final void drawAttack(Graphics g) {
		// Eight vertical offsets, one per frame, so the numbers show for eight frames.
		byte[] jumpOffsets = { 5, -8, -8, -8, -8, -7, -6, -5 };
		// A nonzero facing means the attack pose is playing; the state switches once animFrame
		// has wrapped back to 0.
		if (units[attackingUnit].facing != 0) { // 攻击动作中
			if (units[attackingUnit].animFrame == 0) {// 转换状态
				units[attackingUnit].facing = 0;
				return;
			}
		} else {
			// effectFrame -1 means the hit effect is done; cast state 4 plays castAnim instead.
			if (effectFrame == -1) {
				if (animState == 4) {
					for (byte i = 0; i < targets.length; i++) {
						castFrame = castAnim.draw(g, (byte) 0, castFrame,
								(short) (units[targets[i]].screenX - 6),
								(short) (units[targets[i]].screenY + 28));
					}
					// When the cast animation wraps, any damage or healing switches to state 2 for
					// the numbers. Otherwise a deferred summon is written into unitGrid and
					// nextState entered.
					if (castFrame == 0) {
						if (units[targets[0]].damage != 0) {
							this.animState = 2;
							return;
						}
						if (deferSummon) {// 还原地图格子
							this.unitGrid[pendingSummon[0]][pendingSummon[1]] = pendingSummon[2];
							deferSummon = false;
						}
						setState(nextState);
					}
					return;
				}
				for (byte k = 0; k < targets.length; k++) {
					// Negative damage is healing and is drawn positive in green.
					if (units[targets[k]].damage >= 0) {
						drawLargeNumber(g, units[targets[k]].damage, 0xff0000,
								units[targets[k]].screenX, units[targets[k]].screenY
										+ jumpOffsets[stepIndex]);
					} else {
						drawLargeNumber(g, -1 * units[targets[k]].damage, 0x50ea96,
								units[targets[k]].screenX, units[targets[k]].screenY
										+ jumpOffsets[stepIndex]);
					}
				}
				stepIndex++;
				// stepIndex indexes jumpOffsets, so it must be reset to 0 before the next
				// attack; both branches below do this.
				if (stepIndex == jumpOffsets.length) { // 跳字显示完毕
					units[attackingUnit].acted = true;
					deadRoles = new byte[0];
					for (byte k = 0; k < targets.length; k++) {
						// Pending damage is applied here, so negative values heal.
						units[targets[k]].hp -= units[targets[k]].damage;
						units[targets[k]].damage = 0;
						if (units[targets[k]].hp <= 0) {
							deadRoles = prependByte(deadRoles, targets[k]);
							deathAnimFrames[getDeathAnimIndex(units[targets[k]].unitType)] = 0;
							this.animState = 7;
							this.nextState = 9;
						}
					}
					// deathFrames matches deadRoles in length, one counter per dying unit.
					deathFrames = new short[deadRoles.length];
					currentEvent = findAttackEvent();
					if (currentEvent > -1) {// 有事件时跳转
						stepIndex = 0;
						cursorUnit = 0;
						// Without deaths an event opens at once. With deaths, nextState 9 and
						// state 7 play them first, and drawDeath checks for events again.
						if (deadRoles.length == 0) {
							GameCanvas.log("回合 " + (round - 1) + " 进入 "
									+ (currentEvent + 1) + " 号事件");
							setState((byte) 10);
							return;
						}
						setState(nextState);
					} else {
						stepIndex = 0;
						cursorUnit = 0;
						setState(nextState);
					}
				}
				return;
			}
			// The hit effect plays on the first target and then sets effectFrame to -1, which lets
			// the numbers run.
			effectFrame = effectAnim.draw(g, (byte) 0,
					effectFrame,
					(short) (units[targets[0]].screenX - 6),
					(short) (units[targets[0]].screenY + 28));
			if (effectFrame == 0) {// 播放完毕
				effectFrame = -1;
				return;
			}
			
		}
	}
	
	public final void drawDeath(Graphics g) {
		boolean allDone = true;
		for (byte i = 0; i < deadRoles.length; i++) {
			if (deadRoles[i] != 0) {
				allDone = false;
				byte animIndex = getDeathAnimIndex(units[deadRoles[i]].unitType);
				deathFrames[i] = deathAnims[animIndex].draw(g, (byte) 0, deathFrames[i],
						(short) (units[deadRoles[i]].screenX - 6),
						(short) (units[deadRoles[i]].screenY + 28));
				if (deathFrames[i] == 0) {
					// Experience is awarded only for types 15 and up.
					if (units[deadRoles[i]].unitType >= 15) {
						checkLevelUp(deadRoles[i]);
					}
					removeUnit(deadRoles[i], units[deadRoles[i]].side,
							units[deadRoles[i]].row, units[deadRoles[i]].col);
					// A zeroed entry counts as finished, so each death runs once.
					deadRoles[i] = 0;
				}
			}
		}
		// When every entry is zero the battle goes on: an event, the player's map phase, or the
		// enemy phase 12.
		if (allDone) {
			currentEvent = findAttackEvent();
			if (currentEvent > -1) {
				GameCanvas.log("回合 " + (round - 1) + " 进入 "
						+ (currentEvent + 1) + " 号事件");
				setState((byte) 10);// 触发事件
				return;
			}
			if (playerTurn) {// 升级
				setState((byte) 0);
				return;
			}
			setState((byte) 12);
		}
	}
	
	public final boolean addItem(byte roleId, byte itemId) { // 装备一件道具
		// Takes the first empty slot (-1) among the first bagSize slots; returns false when all
		// of them are taken.
		for (byte slot = 0; slot < bagSize; slot++) {
			if (units[roleId].equipIds[slot] == -1) {
				units[roleId].equipIds[slot] = itemId;
				units[roleId].equips[slot] = new EquipData(itemId);
				recalcStats(roleId, false, false);
				return true;
			}
		}
		return false;
	}
	
	public final void removeItem(byte roleId, byte slot) { // 移除一件道具
		// An empty slot is left as it is; an occupied one is cleared and the stats rebuilt.
		if (units[roleId].equipIds[slot] != -1) {// 有道具才移除
			units[roleId].equipIds[slot] = -1;
			units[roleId].equips[slot] = null;
			recalcStats(roleId, false, false);
			System.gc();
		}
	}
	
	public final boolean useItem(byte roleId, byte slotIdx) {
		switch (units[roleId].equipIds[slotIdx]) {
		// Item 70 grants one level by adding the gap to the next threshold and calling levelUp.
		case 70:
			if (units[roleId].level < 14) {
				// Computed before levelUp, so this is the gap between the current level and the
				// next; the level must be at least 1. Adding it keeps the hero's place in the new
				// level. Example: thresholds 100 and 250 add 150.
				int expDiff = expThresholds[units[roleId].level]
						- expThresholds[units[roleId].level - 1];
				units[roleId].experience += expDiff;
				levelUpPanelImage = ResourceUtil.loadSprite("lvup");
				levelUpImage = ResourceUtil.loadSprite("lvup2");
				this.focusUnit = roleId;
				levelUpFrame = 1;
				levelUp(roleId);
				// The description shows the next learnable level of skill row 0, or its last level
				// once maxed.
				if (units[focusUnit].skills[0][1] < units[focusUnit].skills[0][2]) {
					descLines = GameCanvas.wrapText(
							skillDescriptions[units[focusUnit].skills[0][0]
									+ units[focusUnit].skills[0][1]], 240-layout[42]);// 能学技能
				} else {
					descLines = GameCanvas.wrapText(
							skillDescriptions[units[focusUnit].skills[0][0]
									+ units[focusUnit].skills[0][1] - 1], 240-layout[42]);// 满技能
				}
				// Removing the item and setting nextState 7 sends the closing menu to the level-up
				// panel.
				listScroll = (byte) ((320 - layout[43]) >> 1);
				removeItem(roleId, slotIdx);
				nextState = 7;
				return true;
			}
			break;
		default:
			if (units[roleId].equipIds[slotIdx] != -1) {
				// Only type 1 items are consumed; equipment returns false and stays in its slot.
				if (units[roleId].equips[slotIdx].type == 1) { // 可使用的道具
					// Base stats are raised before removeItem, because removeItem calls
					// recalcStats and so folds them into the derived stats.
					units[roleId].strength += units[roleId].equips[slotIdx].strength;
					units[roleId].stamina += units[roleId].equips[slotIdx].stamina;
					units[roleId].intellect += units[roleId].equips[slotIdx].intellect;
					// hp and mp from the item are capped at their maximums.
					if (units[roleId].hp + units[roleId].equips[slotIdx].hp <= units[roleId].maxHp) {
						units[roleId].hp += units[roleId].equips[slotIdx].hp;
					} else {
						units[roleId].hp = units[roleId].maxHp;
					}
					if (units[roleId].mp + units[roleId].equips[slotIdx].mp <= units[roleId].maxMp) {
						units[roleId].mp += units[roleId].equips[slotIdx].mp;
					} else {
						units[roleId].mp = units[roleId].maxMp;
					}
					removeItem(roleId, slotIdx);
					nextState = 0;
					return true;
				}
			} else {
				return false;
			}
			break;
		}
		return false;
	}
	
	public final void recalcStats(byte roleId, boolean refill, boolean lvUp) { // 重新计算部队属性
		units[roleId].strengthBonus = 0;
		units[roleId].intellectBonus = 0;
		units[roleId].staminaBonus = 0; // 装备
		// Attack and defense bonuses from active skill buffs are cleared here too; the running
		// buffs are applied again at the end.
		units[roleId].attackBonus = 0;
		units[roleId].defenseBonus = 0;
		units[roleId].moveBonus = 0; // buff
		units[roleId].rangeBonus = 0;
		// Only type 0 items count as worn equipment; their primary stats are summed first so
		// applyGrowth can derive power, guard, HP and MP from them.
		for (byte i = 0; i < units[roleId].equipIds.length; i++) {
			if (units[roleId].equipIds[i] != -1 && units[roleId].equips[i].type == 0) {
				units[roleId].strengthBonus += units[roleId].equips[i].strength;
				units[roleId].intellectBonus += units[roleId].equips[i].intellect;
				units[roleId].staminaBonus += units[roleId].equips[i].stamina;
			}
		}
		// applyGrowth rebuilds power, guard, maximum hp and mp and regen from the summed stats
		// before the equipment's flat bonuses are added.
		applyGrowth(roleId, false, lvUp);
		for (byte i = 0; i < units[roleId].equipIds.length; i++) {
			if (units[roleId].equipIds[i] != -1 && units[roleId].equips[i].type == 0) {
				units[roleId].maxHp += units[roleId].equips[i].hp;
				units[roleId].maxMp += units[roleId].equips[i].mp;
				units[roleId].attackBonus += units[roleId].equips[i].power;
				units[roleId].defenseBonus += units[roleId].equips[i].defense;
				units[roleId].moveBonus += units[roleId].equips[i].move;
				units[roleId].range += units[roleId].equips[i].range;
				units[roleId].hpRegen += units[roleId].equips[i].hpRegen;
				units[roleId].mpRegen += units[roleId].equips[i].mpRegen;
			}
		}
		// Running buffs come back after the reset above cleared their bonuses.
		reapplyBuffs(roleId);
		if (refill) {
			units[roleId].hp = units[roleId].maxHp;
			units[roleId].mp = units[roleId].maxMp;
		}
	}

	/**
	 * buffSlots 2-3 keep only the skill ids of the running buffs; their bonuses are applied
	 * again.
	 */
	public final void reapplyBuffs(byte roleId) {
		for (byte slot = 2; slot < 4; slot++) {
			if (units[roleId].buffSlots[slot][0] != 0) {
				applyBuff(roleId, new Army(units[roleId].buffSlots[slot][0]), true);
			}
		}
	}
	
	public final void levelUp(byte roleId) { // 升级并重新计算属性
		// Growth is added to the base stats before recalcStats; lvUp makes applyGrowth also raise
		// current hp and mp.
		units[roleId].level++;
		units[roleId].strength += units[roleId].strengthGrowth;
		units[roleId].intellect += units[roleId].intellectGrowth;
		units[roleId].stamina += units[roleId].staminaGrowth;
		recalcStats(roleId, false, true);
	}
	
	public final void applyGrowth(byte roleId, boolean refill, boolean lvUp) {
		// Only sides 1 and 2 have formulas; other sides keep their stats.
		switch (units[roleId].side) {
		case 1: {
			// Example: strength 10 with bonus 2 gives power 12 * 15 / 10 + 15 = 33; stamina 9
			// gives guard 3 and maximum hp 154.
			short power = (short) (((units[roleId].strength + units[roleId].strengthBonus) * 15 / 10) + 15);
			byte guard = (byte) ((units[roleId].stamina + units[roleId].staminaBonus) / 3);
			// All four entries get the same value; the players' attackLevel and defenseLevel choose
			// the one that is used.
			for (byte tier = 0; tier < 4; tier++) {
				units[roleId].attackPower[tier] = power;
				units[roleId].defensePower[tier] = guard;
			}
			units[roleId].maxHp =
					(short) (100 + (units[roleId].stamina + units[roleId].staminaBonus) * 6);
			units[roleId].maxMp = (short) (50 + (units[roleId].intellect + units[roleId].intellectBonus)
					* 5);

			units[roleId].hpRegen = (short) ((units[roleId].strength + units[roleId].strengthBonus) / 10);
			units[roleId].mpRegen = (short) ((units[roleId].intellect + units[roleId].intellectBonus) / 5);
			if (lvUp) {// 升级
				units[roleId].hp += units[roleId].staminaGrowth * 6;
				units[roleId].mp += units[roleId].intellectGrowth * 5;
			}
			break;
		}
		case 2: {
			// Side 2 also adds growth times level: strength 8, growth 2, level 3 gives power 8 + 6
			// + 10 = 24.
			short power = (short) (units[roleId].strength + units[roleId].strengthBonus + units[roleId].strengthGrowth
					* units[roleId].level + 10);
			byte guard = (byte) ((units[roleId].stamina + units[roleId].staminaBonus + units[roleId].staminaGrowth
					* units[roleId].level) / 2);
			for (byte tier = 0; tier < 4; tier++) {
				units[roleId].attackPower[tier] = power;
				units[roleId].defensePower[tier] = guard;
			}
			units[roleId].maxHp = (short) (50 + (units[roleId].stamina + units[roleId].staminaBonus + units[roleId].staminaGrowth
					* units[roleId].level) * 12);
			units[roleId].maxMp = (short) (100 + (units[roleId].intellect + units[roleId].intellectBonus + units[roleId].intellectGrowth
					* units[roleId].level) * 6);

			units[roleId].hpRegen = (short) ((units[roleId].strength + units[roleId].strengthBonus + units[roleId].strengthGrowth
					* units[roleId].level) / 10);
			units[roleId].mpRegen = (short) ((units[roleId].intellect + units[roleId].intellectBonus + units[roleId].intellectGrowth
					* units[roleId].level) / 5);
			if (lvUp) {// 升级
				units[roleId].hp += units[roleId].staminaGrowth * 12;
				units[roleId].mp += units[roleId].intellectGrowth * 6;
			}
			break;
		}
		}
		// refill tops hp and mp up to the new maximums.
		if (refill) {
			units[roleId].hp = units[roleId].maxHp;
			units[roleId].mp = units[roleId].maxMp;
		}
	}
	
	public final void setAura(byte slotType, byte auraId) {
		System.out.println("buff:" + auraId);
		// Slot types 1, 2 and 17 fill auras indices 0, 1 and 2; auraIds keeps the raw id next to
		// each one.
		switch (slotType) {
		case 1:
			auras[0] = new Army(auraId);
			auraIds[0] = auraId;
			break;
		case 2:
			auras[1] = new Army(auraId);
			auraIds[1] = auraId;
			break;
		case 17:
			auras[2] = new Army(auraId);
			auraIds[2] = auraId;
			break;
		}
	}
	

    /**
     * 查找本回合触发的回合事件
     * @param currentRound 当前回合
     * @return 事件下标，没有则返回 -1
     */
    public final byte findRoundEvent(byte currentRound) {
        // Logs the round being checked, then returns the first event in array order whose
        // condition holds.
        GameCanvas.log(new StringBuffer("\uff0a\uff0a\uff0a\u76d1\u6d4b\u56de\u5408 ").append(round - 1)
                .append(" \u7684\u6240\u6709\u56de\u5408\u4e8b\u4ef6\uff0a\uff0a\uff0a").toString());
        for (byte index = 0; index < events.length; index++) {
            if (events[index] != null) {
                // Trigger 1 fires on its round. Trigger 2 fires when a hero in slots 1 to 3 is
                // within radius of the event cell, and trigger 4 when a unit in slots 15 to 34 is;
                // round 0 means no deadline, and past the deadline the event is removed.
                switch (events[index].trigger) {
                    case 1:
                        if (currentRound == events[index].round) {
                            return index;
                        }
                        break;
                    case 2://我方单位进入范围
                        if (events[index].round == 0) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].col - events[index].col) <= events[index].radius) {
                                    return index;
                                }
                            }
                            break;
                        }
                        // A round at or before the event's round keeps it alive.
                        if (currentRound <= events[index].round) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].col - events[index].col) <= events[index].radius) {
                                    return index;
                                }
                            }
                            break;
                        }
                        removeEvent(index);
                        break;
                    case 4://敌方单位进入范围
                        if (events[index].round == 0) {
                            for (byte unit = 15; unit < 35; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].col - events[index].col) + Math.abs(units[unit].row - events[index].row) <= events[index].radius) {
                                    return index;
                                }
                            }
                            break;
                        }
                        if (currentRound <= events[index].round) {
                            for (byte unit = 15; unit < 35; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].col - events[index].col) + Math.abs(units[unit].row - events[index].row) <= events[index].radius) {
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
        for (byte index = 0; index < events.length; index++) {
            try {
                if (events[index] == null) {
                    continue;
                }
                // Trigger 2 works as in findRoundEvent but tests the current round. Trigger 3
                // fires when the target is gone, or for condition 0 when a hero target is
                // undeployed; otherwise when its hp is below its maximum.
                switch (events[index].trigger) {
                    case 2:
                        if (events[index].round == 0) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].col - events[index].col) <= events[index].radius) {
                                    return index;
                                }
                            }
                            continue;
                        }
                        if (round <= events[index].round) {
                            for (byte unit = 1; unit < 4; unit++) {
                                if (units[unit] != null
                                        && Math.abs(units[unit].row - events[index].row) + Math.abs(units[unit].col - events[index].col) <= events[index].radius) {
                                    return index;
                                }
                            }
                            continue;
                        }
                        removeEvent(index);
                        continue;
                    case 3://目标单位状态变化
                        if (events[index].targetCondition == 0) {
                            if (events[index].targetUnit < 4 && !units[events[index].targetUnit].deployed) {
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
                // An exception on one event prints its index and the scan moves on to the next.
                System.out.println(index);
            }
        }
        return -1;
    }

    public final void removeEvent(byte index) {
        // Clears both the event and its flag, so a save no longer rebuilds it.
        if (events[index] != null) {
            events[index] = null;
            eventFlags[index] = 0;
        }
    }

    /**
     * 执行事件
     * @param index 事件下标
     * @param graphics 画笔
     */
    public final void runEvent(byte index, Graphics graphics) {
        // Action 1 only ends the event; 2 spawns units row by row; 3 and 4 show a result screen; 5
        // gives an item; 6 recruits a unit.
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
                // placeUnit and also picks the animation path below.
                if (stepIndex < events[index].spawns.length) {
                    // A new row is placed once, then the following frames play its animation until
                    // spawnReady is set again.
                    if (spawnReady) {
                        if (spawnAnim == null) {
                            spawnAnim = new Animation("s/105.ani");
                            spawnAnim.loadImages("s/");
                        }
                        spawnFrame = 0;
                        spawnReady = false;
                        // A spawn cell already occupied skips that row.
                        if (unitGrid[events[index].spawns[stepIndex][0]][events[index].spawns[stepIndex][1]] == 0) {
                            placeUnit(events[index].spawns[stepIndex][2], events[index].spawns[stepIndex][3], events[index].spawns[stepIndex][0], events[index].spawns[stepIndex][1], false);
                            return;
                        }
                        spawnReady = true;
                        stepIndex++;
                        return;
                    }
                    // Flag 1 always plays the appearance animation, whatever the cell's
                    // visibility.
                    if (events[index].spawns[stepIndex][3] == 1) {
                        if (drawSpawnAnim(graphics, events[index].spawns[stepIndex][0], events[index].spawns[stepIndex][1], spawnAnim)) {
                            spawnReady = true;
                            stepIndex++;
                            return;
                        }
                        break;
                    }
                    // Terrain value 1 plays the animation and then applies any unitLevels rows
                    // whose first byte matches the spawned slot, setting that unit's behavior.
                    // Other terrain advances at once with no animation.
                    if (visibleGrid[events[index].spawns[stepIndex][0]][events[index].spawns[stepIndex][1]] == 1) {
                        if (drawSpawnAnim(graphics, events[index].spawns[stepIndex][0], events[index].spawns[stepIndex][1], spawnAnim)) {
                            for (byte entry = 0; entry < unitLevels.length; entry++) {
                                if (unitLevels[entry][0] == events[index].spawns[stepIndex][2]) {
                                    units[events[index].spawns[stepIndex][2]].level = unitLevels[entry][1];
                                    applyGrowth(events[index].spawns[stepIndex][2], true, false);
                                }
                            }
                            spawnReady = true;
                            stepIndex++;
                            return;
                        }
                        break;
                    }
                    spawnReady = true;
                    stepIndex++;
                    return;
                }
                // spawnReady and stepIndex must be reset here, or the next spawn event would
                // start mid-script without placing its first unit.
                spawnReady = true;
                removeEvent(index);
                stepIndex = 0;
                if (playerTurn) {
                    setState((byte) 0);
                } else {
                    setState((byte) 12);
                }
                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                return;
            case 3:
                // Action 3 uses the 'g' result, then resetStage moves on to the next chapter.
                if (drawResultScreen(graphics, 'g')) {
                    removeEvent(index);
                    resetStage();
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                break;
            case 4:
                // Action 4 uses the 'o' result and then switches the canvas to state 7.
                if (drawResultScreen(graphics, 'o')) {
                    removeEvent(index);
                    GameCanvas.instance.changeState((byte) 7);
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                break;
            case 5://获得物品
                // The receiver is whichever unit slot unitGrid holds at the event cell. On success
                // the item is also cleared from blockGrid.
                if (addItem(unitGrid[events[index].row][events[index].col], events[index].itemId)) {
                    blockGrid[events[index].row][events[index].col] = 0;
                    GameCanvas.showDialog(new StringBuffer("\u83b7\u5f97").append(itemNames[events[index].itemId]).toString());
                    GameCanvas.log(new StringBuffer("\u83b7\u5f97").append(itemNames[events[index].itemId]).toString());
                    removeEvent(index);
                    if (playerTurn) {
                        setState((byte) 0);
                    } else {
                        setState((byte) 12);
                    }
                    GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(currentEvent + 1).append(" \u53f7\u4e8b\u4ef6").toString());
                    return;
                }
                // On failure the event is kept, so it fires again the next time its condition
                // holds. The message text depends on whether bagSize is 6.
                if (bagSize != 6) {
                    GameCanvas.showDialog("\u9053\u5177\u680f\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1!\u8bf7\u5230\uff02\u7279\u6b8a\u670d\u52a1\uff02\u9009\u9879\u4e2d\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5b9d\u7269\u680f\u4f7f\u6240\u6709\u82f1\u96c4\u53ef\u4ee5\u643a\u5e26\u66f4\u591a\u7684\u7269\u54c1");
                    GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                } else {
                    GameCanvas.showDialog("\u9053\u5177\u680f\u5df2\u6ee1");
                    GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                }
                if (playerTurn) {
                    setState((byte) 0);
                } else {
                    setState((byte) 12);
                }
                return;
            case 6:
                // The recruited unit leaves its side and joins side 1 with its type, on its cell.
                RoleData recruit = units[events[index].recruitUnit];
                // The unit is removed and placed again as side 1 on the same cell.
                removeUnit(events[index].recruitUnit, recruit.side, recruit.row, recruit.col);
                placeUnit(recruit.unitType, (byte) 1, recruit.row, recruit.col, false);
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
        // The cursor first walks toward the cell one tile per call; the animation starts only once
        // it arrives.
        if (moveCursorToward((short) (column * 28 + 14), (short) (row * 28 + 14))) {
            short x = (short) ((column - cameraCol) * tileWidth + offsetX + 20);
            short y = (short) ((row - cameraRow) * tileHeight + offsetY);
            graphics.setClip(0, 0, 240, 320);
            // Drawn 6 pixels left of and 28 below the cell origin. A returned frame of 0 is taken
            // as the end of the animation, so callers must set spawnFrame to 0 before the first
            // call.
            spawnFrame = anim.draw(graphics, (byte) 0, spawnFrame, (short) (x - 6), (short) (y + 28));
            if (spawnFrame == 0) {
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
        if (stepIndex < events[index].dialogue.length) {
            // Each dialogue entry holds the speaker plus one and the index of its line in
            // dialogLines.
            speaker = (byte) (events[index].dialogue[stepIndex][0] - 1);
            // Without a speaker the text uses 180 pixels; with one it uses 140, leaving room for
            // the portrait.
            if (speaker == -1) {
                pageLines = GameCanvas.wrapText(dialogLines[events[index].dialogue[stepIndex][1]], 180);
            } else {
                pageLines = GameCanvas.wrapText(dialogLines[events[index].dialogue[stepIndex][1]], 140);
            }
            // Each line is dropped after use, so that dialogue can be shown only once per load.
            dialogLines[events[index].dialogue[stepIndex][1]] = null;
            return;
        }
        // Clears the script on currentEvent, not index, so callers must pass currentEvent.
        // stepIndex is reset here for the event action that follows in state 10.
        events[currentEvent].dialogue = null;
        pageLines = null;
        stepIndex = 0;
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
        // Three black 20-pixel lines across the screen from layout[61], with frame tiles above the
        // first and below the last.
        for (byte line = 0; line < 3; line++) {
            for (short x = 0; x < 240; x += 20) {
                short y = (short) (layout[61] + line * 20);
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
            for (byte line = this.lineOffset; line < this.lineOffset + 3; line++) {
                if (line < pageLines.length) {
                    graphics.drawString(pageLines[line], 10, layout[61] + (line - this.lineOffset) * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            for (byte line = this.lineOffset; line < this.lineOffset + 3; line++) {
                if (line < pageLines.length) {
                    graphics.drawString(pageLines[line], layout[60], layout[61] + (line - this.lineOffset) * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setColor(15383808);
            // The speaker's name is drawn under the portrait from unitTypeNames.
            graphics.drawString(unitTypeNames[speaker], 32, layout[61] + 32, Graphics.TOP | Graphics.HCENTER);
            short portraitX;
            short portraitY;
            // The portrait sheet uiImages[14] is a grid of 32x32 cells, three per row. Speakers
            // above 4 are shifted down by 11 first: speaker 13 gives column 2, row 0, offset (64,
            // 0); speaker 4 gives (32, 32).
            if (speaker > 4) {
                portraitX = (short) ((speaker - 11) % 3 * 32);
                portraitY = (short) ((speaker - 11) / 3 * 32);
            } else {
                portraitX = (short) (speaker % 3 * 32);
                portraitY = (short) (speaker / 3 * 32);
            }
            graphics.setClip(16, layout[61], 32, 32);
            graphics.drawImage(uiImages[14], 16 - portraitX, layout[61] - portraitY, Graphics.TOP | Graphics.LEFT);
        }
        // Keys 2 and 5 page on by three lines; past the last line the next dialogue entry is
        // prepared.
        switch (key) {
            case 2:
            case 5:
                this.lineOffset += 3;
                GameCanvas.instance.command = 0;
                if (this.lineOffset >= pageLines.length) {
                    stepIndex++;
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
        // At frameTimer 0 both images load. From 1 to 19 the clip widens 12 pixels a tick (frameTimer 10
        // shows 120 pixels) and the cover slides along its edge. At 20 the images are released and
        // round moves on.
        switch (frameTimer) {
            case 0:
                transitionImage = ResourceUtil.loadImage("guochang2.ps");
                transitionCover = ResourceUtil.loadImage("guochang1.ps");
                break;
            case 20:
                round++;
                // frameTimer becomes 35 and then 36 after the increment below, a multiple of 4, so
                // drawRoundStart steps down to -12 in 12 frames.
                frameTimer = 35;
                transitionImage = null;
                transitionCover = null;
                break;
            default:
                // The clip grows 12 pixels per frame, revealing the image and the chapter title
                // from the left.
                graphics.setClip(0, 0, frameTimer * 12, 320);
                graphics.drawImage(transitionImage, 0, 12, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                GameCanvas.drawOutlinedText(graphics, new StringBuffer("\u7b2c").append(chapter).append("\u7ae0").toString(), 120, 19, (byte) 17, 0,
                        15383808);
                GameCanvas.drawOutlinedText(graphics, GameCanvas.instance.chapterTitles[chapter - 1], 120, 40, (byte) 17, 0, 15383808);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(transitionCover, frameTimer * 12, 8, Graphics.TOP | Graphics.LEFT);
                break;
        }
        frameTimer++;
    }

    /**
     * 绘制是/否确认框并处理选择
     */
    public final void drawConfirm(Graphics graphics, byte key) {
        // A two-line box across the screen from y 140, with frame tiles above and below.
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
        graphics.drawString(confirmText, 120, 140, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u662f", 70, 160, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u5426", 170, 160, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        if (choice == 0) {
            graphics.drawString("\u662f", 70, 160, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString("\u5426", 170, 160, Graphics.TOP | Graphics.HCENTER);
        }
        // Key 3 selects yes and key 4 no; confirm acts on the choice.
        switch (key) {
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
                                tickSide((byte) 1);
                                aiStep = 0;
                                frameTimer = 0;
                                aiUnit = 0;
                                // Hands the turn to the first occupied enemy slot from 15. If all
                                // of 15 to 34 are empty, enemiesDefeated is set instead and the state is
                                // left unchanged.
                                for (byte unit = 15; unit < 35; unit++) {
                                    if (units[unit] != null) {
                                        aiUnit = unit;
                                        menuCursor = 0;
                                        playerTurn = false;
                                        setState((byte) 12);
                                        break;
                                    }
                                    if (unit == 34) {
                                        enemiesDefeated = true;
                                        frameTimer = 0;
                                    }
                                }
                                break;
                            case 1://存档
                                // menuCursor is used as the save slot, and it is reset to 0 below
                                // after any yes.
                                if (GameCanvas.instance.saveGame(menuCursor)) {
                                    GameCanvas.showDialog("\u4fdd\u5b58\u6210\u529f");
                                    GameCanvas.log("\u4fdd\u5b58\u6210\u529f");
                                } else {
                                    GameCanvas.showDialog("\u4fdd\u5b58\u5931\u8d25");
                                    GameCanvas.log("\u4fdd\u5b58\u5931\u8d25");
                                }
                                setState((byte) 0);
                                break;
                            case 2://退出
                                try {
                                    if (bgmPlayer != null) {
                                        bgmPlayer.stop();
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                GameCanvas.instance.changeState((byte) 7);
                                break;
                            default:
                                break;
                        }
                        // After a yes the action and cursor reset and the prompt closes; a no only
                        // closes it.
                        confirmAction = 0;
                        menuCursor = 0;
                        confirmOpen = false;
                        break;
                    case 1:
                        confirmOpen = false;
                        break;
                    default:
                        break;
                }
                // The choice returns to yes and the command is cleared after any confirm.
                choice = 0;
                GameCanvas.instance.command = 0;
                break;
            default:
                break;
        }
    }

    /**
     * 绘制物品菜单(使用/丢弃)并处理选择
     */
    public final void drawItemMenu(Graphics graphics, byte key) {
        // A single-line box at y 140 holds the two choices, with frame tiles at 120 and 160.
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
        graphics.drawString("\u4f7f\u7528", 70, 140, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u4e22\u5f03", 170, 140, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        if (choice == 0) {
            graphics.drawString("\u4f7f\u7528", 70, 140, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString("\u4e22\u5f03", 170, 140, Graphics.TOP | Graphics.HCENTER);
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
                        // buffer stores item index + 1, so 1 is subtracted before the call.
                        if (useItem(activeUnit, (byte) (bagSlots[slotCursor] - 1))) {
                            menuCloseTarget = 1;
                            animState = 6;
                            setState((byte) 9);
                        } else {
                            GameCanvas.showDialog("\u65e0\u6cd5\u4f7f\u7528");
                            GameCanvas.log("\u65e0\u6cd5\u4f7f\u7528");
                        }
                        choice = 0;
                        break;
                    case 1:
                        // Dropping removes the item at once and closes the menu back to phase 0.
                        removeItem(activeUnit, (byte) (bagSlots[slotCursor] - 1));
                        menuCloseTarget = 1;
                        nextState = 0;
                        animState = 6;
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
        // Back returns to the action menu without acting.
        if (GameCanvas.backTapped) {
            choice = 0;
            setState((byte) 5);
            GameCanvas.backTapped = false;
        }
    }

    /**
     * 绘制回合开始画面，第一回合时绘制开场幕布
     * @param color 幕布颜色
     * @param direction 'd' 展开，'u' 收起
     */
    public final void drawRoundStart(Graphics graphics, int color, char direction) {
        // Round 1 draws the opening blinds; later rounds draw the round banner.
        if (round == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(color);
            // Thirteen 24-pixel stripes, each of height frameTimer - 2 × index, so the upper stripes
            // lead. At frameTimer 20 stripe 0 is 20 high, stripe 5 is 10 high and stripe 10 is 0, which
            // draws nothing.
            for (short stripe = 12; stripe >= 0; stripe--) {
                graphics.fillRect(0, stripe * 24, 240, frameTimer - stripe * 2);
            }
            switch (direction) {
                case 'd':
                    frameTimer += 4;
                    // At 48 even stripe 12 is 24 high, so the screen is fully covered. frameTimer must
                    // start at a multiple of 4, or it never equals 48 or -12 and round never
                    // advances.
                    if (frameTimer == 48) {
                        round++;
                    }
                    return;
                case 'u':
                    frameTimer -= 4;
                    if (frameTimer == -12) {
                        round++;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // While paused nothing is drawn and frameTimer holds still, so the banner waits.
        if (!GameCanvas.instance.paused) {
            frameTimer++;
            for (short x = 0; x < 240; x += 20) {
                graphics.setColor(0);
                graphics.setClip(x, 150, 20, 20);
                graphics.fillRect(x, 150, 20, 20);
                GameCanvas.instance.drawFrameTile(graphics, (byte) 3, x, 130);
                GameCanvas.instance.drawFrameTile(graphics, (byte) 5, x, 170);
            }
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(new StringBuffer("\u7b2c").append(round - 1).append("\u56de").toString(), 120, 150, Graphics.TOP | Graphics.HCENTER);
            // At frameTimer 4 the round's events are checked once, then the banner ends in phase
            // 10 or phase 0.
            if (frameTimer == 4) {
                currentEvent = findRoundEvent((byte) (round - 1));
                if (currentEvent > -1) {
                    stepIndex = 0;
                    cursorUnit = 0;
                    GameCanvas.log(new StringBuffer("\u56de\u5408 ").append(round - 1).append(" \u8fdb\u5165 ").append(currentEvent + 1)
                            .append(" \u53f7\u4e8b\u4ef6").toString());
                    setState((byte) 10);
                } else {
                    setState((byte) 0);
                }
                frameTimer = 0;
            }
            return;
        }
    }

	/**
	 * Draws the skill panel for unitIdx. Each skills row holds a base index, the learned level
	 * and the maximum. The shown name is base+learned, or base+max-1 once maxed; for example, base
	 * 10 with max 3 shows name 12.
	 */
	public final void drawLevelUpScreen(Graphics g, byte unitIdx, byte key) {
		short px = (short)(units[unitIdx].col * 28 + 14);
		short py = (short)(units[unitIdx].row * 28 + 14);
		// The cursor first walks to the unit; the level-up animation and panel draw only after it
		// arrives.
		if (moveCursorToward(px, py)) {
			units[focusUnit].screenX = (short)((units[focusUnit].col - cameraCol) * tileWidth + offsetX + 20);
			units[focusUnit].screenY = (short)((units[focusUnit].row - cameraRow) * tileHeight + offsetY);
			// The panel is drawn only once the cursor has arrived and levelUpAnim's animation has
			// run timer down to 0.
			if (levelUpFrame == 0) {
				g.setClip(56, 80, 128, 128);
				g.drawImage(levelUpPanelImage, 56, 80, Graphics.TOP | Graphics.LEFT);
				for (byte row = 0; row < units[unitIdx].skills.length; row++) {
					if (row == skillCursor) {
						g.setColor(16711680);
						g.drawRect(66, 120 + row * 18, 108, 20);
					}
					// Each skill row is 18 pixels below the previous one, with a level icon at x
					// 158.
					g.drawImage(levelUpImage, 158, 123 + row * 18, Graphics.TOP | Graphics.LEFT);
					g.setColor(16777215);
					if (units[unitIdx].skills[row][1] == units[unitIdx].skills[row][2]) {
						g.drawString(skillNames[units[unitIdx].skills[row][0] + units[unitIdx].skills[row][2] - 1], 67, 119 + row * 18, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(skillNames[units[unitIdx].skills[row][0] + units[unitIdx].skills[row][1]], 67, 119 + row * 18, Graphics.TOP | Graphics.LEFT);
					}
				}

				// The three growth values and the new level are drawn in red large digits.
				drawLargeNumber(g, units[unitIdx].strengthGrowth, 16711680, 100, 106);
				drawLargeNumber(g, units[unitIdx].intellectGrowth, 16711680, 132, 106);
				drawLargeNumber(g, units[unitIdx].staminaGrowth, 16711680, 159, 106);
				drawLargeNumber(g, units[unitIdx].level, 16711680, 140, 94);
				// A black area under layout[43] is cleared before the description scrolls in it.
				g.setClip(layout[42] - 2, layout[43], 240 - layout[42], 320 - layout[43] - 4);
				g.setColor(0);
				g.fillRect(layout[42] - 2, layout[43], 240 - layout[42], 320 - layout[43] - 4);
				// Scrolling description text
				for (byte line = 0; line < descLines.length; line++) {
					short y = (short)(layout[43] + listScroll + line * 21);
					g.setColor(16777215);
					g.drawString(descLines[line], layout[42], y, Graphics.TOP | Graphics.LEFT);
				}
				// The text scrolls up one pixel per frame; once it is fully above the area it
				// restarts from the bottom.
				if (listScroll > -1 * (descLines.length * 21)) {
					listScroll--;
				} else {
					listScroll = (byte)(320 - layout[43]);
				}
				// Keys 1 and 2 change the selected row and reload its description; confirm tries
				// to learn the row.
				switch (key) {
					case 1:
						if (skillCursor > 0) {
							skillCursor--;
							if (units[focusUnit].skills[skillCursor][1] < units[focusUnit].skills[skillCursor][2]) {
								descLines = GameCanvas.wrapText(skillDescriptions[units[focusUnit].skills[skillCursor][0] + units[focusUnit].skills[skillCursor][1]], 150);
							} else {
								descLines = GameCanvas.wrapText(skillDescriptions[units[focusUnit].skills[skillCursor][0] + units[focusUnit].skills[skillCursor][1] - 1], 150);
							}
							listScroll = (byte)(320 - layout[43] >> 1);

						}
						break;
					case 2:
						if (skillCursor < units[unitIdx].skills.length - 1) {
							skillCursor++;
							if (units[focusUnit].skills[skillCursor][1] < units[focusUnit].skills[skillCursor][2]) {
								descLines = GameCanvas.wrapText(skillDescriptions[units[focusUnit].skills[skillCursor][0] + units[focusUnit].skills[skillCursor][1]], 150);
							} else {
								descLines = GameCanvas.wrapText(skillDescriptions[units[focusUnit].skills[skillCursor][0] + units[focusUnit].skills[skillCursor][1] - 1], 150);
							}
							listScroll = (byte)(320 - layout[43] >> 1);

						}
						break;
					case 5:
					case 21:
						listScroll = (byte)(320 - layout[43] >> 1);
						// Learning the last row's skill needs level 6 for the first level and
						// 12 after that; otherwise enterScene(2, 2) is called.
						if (skillCursor == units[unitIdx].skills.length - 1) {
							if (units[unitIdx].skills[units[unitIdx].skills.length - 1][1] == 0) {
								if (units[unitIdx].level >= 6) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].skills[units[unitIdx].skills.length - 1][0] + units[unitIdx].skills[units[unitIdx].skills.length - 1][1]]).toString());
									units[unitIdx].skills[units[unitIdx].skills.length - 1][1]++;
									skillCursor = 0;
									mustConfirm = true;
								} else {
									enterScene((byte) 2, (byte) 2);
								}
							} else if (units[unitIdx].level >= 12) {
								if (units[unitIdx].skills[skillCursor][1] < units[unitIdx].skills[skillCursor][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].skills[units[unitIdx].skills.length - 1][0] + units[unitIdx].skills[units[unitIdx].skills.length - 1][1]]).toString());
									units[unitIdx].skills[units[unitIdx].skills.length - 1][1]++;
									skillCursor = 0;
									mustConfirm = true;
								} else {
									GameCanvas.showDialog("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							} else {
								enterScene((byte) 2, (byte) 2);
							}
						} else {
							// Skills whose base+1 passes isAuraSkill also get setAura with the
							// new name index.
							if (isAuraSkill((byte)(units[unitIdx].skills[skillCursor][0] + 1))) {
								if (units[unitIdx].skills[skillCursor][1] < units[unitIdx].skills[skillCursor][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].skills[skillCursor][0] + units[unitIdx].skills[skillCursor][1]]).toString());
									units[unitIdx].skills[skillCursor][1]++;
									setAura(unitIdx, (byte)(units[unitIdx].skills[skillCursor][0] + units[unitIdx].skills[skillCursor][1]));
									skillCursor = 0;
									mustConfirm = true;
								} else {
									GameCanvas.showDialog("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							} else {
								if (units[unitIdx].skills[skillCursor][1] < units[unitIdx].skills[skillCursor][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].skills[skillCursor][0] + units[unitIdx].skills[skillCursor][1]]).toString());
									units[unitIdx].skills[skillCursor][1]++;
									skillCursor = 0;
									mustConfirm = true;
								} else {
									GameCanvas.showDialog("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							}
						}
						break;
				}
			} else {
				mustConfirm = false;
				g.setClip(0, 0, 240, 320);
				// Until the animation wraps to frame 0, the panel is not drawn and learning is not
				// possible.
				levelUpFrame = levelUpAnim.draw(g, (byte)0, levelUpFrame, (short)(units[unitIdx].screenX - 6), (short)(units[unitIdx].screenY + 28));
			}
		}
	}

	/**
	 * Runs one frame of the automatic turn for unitIdx, with aiStep as the step. Unless a
	 * case clears shouldAdvance, the step goes up by one after drawing, so a case that sets it to
	 * N really continues at N+1.
	 */
	public final void runEnemyStep(byte unitIdx, Graphics g) {
		// shouldAdvance adds one to aiStep after drawing; cursorType picks the cursor drawn this
		// frame.
		boolean shouldAdvance = true;
		int cursorType = 0;
		activeUnit = unitIdx;
		drawTerrain(g);
		switch (aiStep) {
			case 1:
				hasFallbackTarget = false;
				hasAttackTarget = false;
				aiTarget = 0;
				aiDestRow = 0;
				aiDestCol = 0;
				cursorType = 3;
				// Reach is movement plus attack range, both with bonuses; an immobile unit skips
				// the search and ends its turn.
				aiReach = (byte)(units[unitIdx].move + units[unitIdx].moveBonus + units[unitIdx].range + units[unitIdx].rangeBonus);
				aiCandidates = new byte[0];
				if (!units[unitIdx].immobile) {
					byte iy = 1;
					byte nearestDist = 100;
					// Slots 1 to 59 are scanned; a unit is considered when it is on another side
					// and closer than aiReach.
					while (iy < 60) {
						// Candidates are slots 1 to 59 whose side differs and whose Manhattan
						// distance is strictly below move plus attack range. For example, reach
						// 3+2 admits distance 4 but not 5.
						if (units[iy] != null && units[unitIdx].side != units[iy].side && (Math.abs(units[iy].row - units[unitIdx].row) + Math.abs(units[iy].col - units[unitIdx].col)) < aiReach) {
							// Rule 2 targets types for which isHero holds, 3 types 7 and 8, 4
							// units below 1000 hp, and 5 the nearest one. For rules 2 to 4 the
							// last matching slot wins.
							switch (units[unitIdx].aiTargetRule) {
								case 2:
									if (isHero(units[iy].unitType) && !units[iy].invincible) {
										aiTarget = iy;
										hasAttackTarget = true;
									}
									break;
								case 3:
									if (isTrapTile(units[iy].unitType) && !units[iy].invincible) {
										aiTarget = iy;
										hasAttackTarget = true;
									}
									break;
								case 4:
									if (units[iy].hp < 1000 && !units[iy].invincible) {
										aiTarget = iy;
										hasAttackTarget = true;
									}
									break;
								case 5:
									// Pick the nearest target
									byte dist = (byte)(Math.abs(units[unitIdx].row - units[iy].row) + Math.abs(units[unitIdx].col - units[iy].col));
									if (dist < nearestDist && !units[iy].invincible) {
										nearestDist = dist;
										aiTarget = iy;
										hasAttackTarget = true;
									}
									break;
							}
							// Every unit in reach that is not flagged invincible is kept in aiCandidates
							// as a fallback for step 2, whatever rule chose the target above.
							if (!units[iy].invincible) {
								aiCandidates = prependByte(aiCandidates, iy);
								hasFallbackTarget = true;
							}
						}
						iy++;
					}
				}
				// With no target at all, aiStep becomes 24 and the increment makes it 25, ending
				// the unit's turn.
				if (!hasAttackTarget && !hasFallbackTarget) {
					aiStep = 24;
				}
				break;
			case 2:
				cursorType = 3;
				byte moveReach = (byte)(units[unitIdx].move + units[unitIdx].moveBonus);
				byte attackReach = (byte)(units[unitIdx].range + units[unitIdx].rangeBonus);
				if (hasAttackTarget) {
					hasAttackTarget = false;
					// Each reachable cell closer than the move reach is tested; the last one in
					// row order that puts aiTarget within attack reach becomes the destination.
					for (byte row = 0; row < attackRange.length; row++) {
						for (byte iy = 0; iy < attackRange[row].length; iy++) {
							attackRange[row][iy] = 0;
							if (Math.abs(row - units[unitIdx].row) + Math.abs(iy - units[unitIdx].col) < moveReach && blockGrid[row][iy] != 1) {
								if (findPath(unitIdx, row, iy, moveReach)) {
									attackRange[row][iy] = 1;
									if (Math.abs(row - units[aiTarget].row) + Math.abs(iy - units[aiTarget].col) <= attackReach) {
										aiDestRow = row;
										aiDestCol = iy;
										hasAttackTarget = true;
									}
								}
							}
						}
					}
					// The path to the destination is rebuilt, because the loop above left movePath
					// from the last cell tried.
					if (hasAttackTarget) {
						findPath(unitIdx, aiDestRow, aiDestCol, moveReach);
						updatePathNodes();
						uiAnimFrames[2] = 0;
						hasFallbackTarget = false;
					}
				}
				if (hasFallbackTarget) {
					hasFallbackTarget = false;
					for (byte row = 0; row < attackRange.length; row++) {
						for (byte iy = 0; iy < attackRange[row].length; iy++) {
							attackRange[row][iy] = 0;
							if (Math.abs(row - units[unitIdx].row) + Math.abs(iy - units[unitIdx].col) < moveReach && blockGrid[row][iy] != 1) {
								if (findPath(unitIdx, row, iy, moveReach)) {
									attackRange[row][iy] = 1;
									// For the fallback, the last reachable cell and candidate pair
									// within attack reach wins.
									for (byte kIdx = 0; kIdx < aiCandidates.length; kIdx++) {
										if (Math.abs(row - units[aiCandidates[kIdx]].row) + Math.abs(iy - units[aiCandidates[kIdx]].col) <= attackReach) {
											aiTarget = aiCandidates[kIdx];
											aiDestRow = row;
											aiDestCol = iy;
											hasFallbackTarget = true;
										}
									}
								}
							}
						}
					}
					if (hasFallbackTarget) {
						findPath(unitIdx, aiDestRow, aiDestCol, moveReach);
						updatePathNodes();
						uiAnimFrames[2] = 0;
					}
				}
				// Without a destination aiStep becomes 24 and then 25, so the unit stays put.
				// Otherwise the cursor walks to the unit before the step advances.
				if (!hasAttackTarget && !hasFallbackTarget) {
					aiStep = 24;
				} else {

					shouldAdvance = false;
					if (moveCursorToward((short)(units[unitIdx].col * 28 + 14), (short)(units[unitIdx].row * 28 + 14))) {
						shouldAdvance = true;
					}
				}
				break;
			case 3:
				// A unit already on its destination jumps to 19, and the increment makes it 20,
				// skipping the walk.
				if (units[unitIdx].row == aiDestRow && units[unitIdx].col == aiDestCol) {
					aiStep = 19;
					cursorType = 4;
				}

				break;
			// Steps 4 to 18 are paced frames showing the range, with the path added from step 15.
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				cursorType = 3;
				drawAttackOverlay(g);
				break;
			case 11:
				cursorType = 3;
				shouldAdvance = false;
				// Step 11 holds until the cursor reaches the destination cell.
				if (moveCursorToward((short)(aiDestCol * 28 + 14), (short)(aiDestRow * 28 + 14))) {
					shouldAdvance = true;
				}
				drawAttackOverlay(g);
				break;
			case 12:
			case 13:
			case 14:
				cursorType = 3;
				drawAttackOverlay(g);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				cursorType = 3;
				drawAttackOverlay(g);
				drawPathIndicator(g);
				break;
			case 19:
				cursorType = 3;
				// Step 19 holds while advanceMove is walking and advances once the unit stops.
				if (shouldAdvance = advanceMove()) {
					clearPathNodes();
				}
				break;
			case 20:
				cursorType = 4;
				// Step 20 marks the attack range from the unit's new cell.
				computeAttackRange((byte)(units[unitIdx].range + units[unitIdx].rangeBonus), units[unitIdx].row, units[unitIdx].col, (byte) 1);
				drawAttackOverlay(g);
				break;
			case 21:
			case 22:
			case 23:
				cursorType = 4;
				shouldAdvance = false;
				// Steps 21 to 23 walk the cursor to the target.
				if (moveCursorToward((short)(units[aiTarget].col * 28 + 14), (short)(units[aiTarget].row * 28 + 14))) {
					shouldAdvance = true;
				}
				drawAttackOverlay(g);
				break;
			case 24:
				cursorType = 4;
				// Units flagged invincible are not attacked, and the step still advances to 25.
				if (!units[aiTarget].invincible) {
					// The attack plays in phase 9 state 2 and returns to phase 12 through
					// nextState; aiStep still advances to 25.
					attackUnit(unitIdx, aiTarget);
					cursorType = 4;
					nextState = 12;
					animState = 2;
					setState((byte) 9);
				} else {
					GameCanvas.showDialog("无法攻击");
					GameCanvas.log("无法攻击");
				}

				drawAttackOverlay(g);
				break;
			case 25:
				hasFallbackTarget = false;
				hasAttackTarget = false;
				aiTarget = 0;
				aiDestRow = 0;
				aiDestCol = 0;
				// aiStep 0 becomes 1 through the increment below, the first step for the next
				// unit.
				aiStep = 0;
				cursorType = 3;
				// Advance to the next existing unit; after the last slot, wrap around and end the round
				while (aiUnit == units.length - 1 || units[++aiUnit] == null) {
					// Reaching the last slot ends the enemy turn: sides 2 and 3 are ticked and
					// phase 11 starts the next round. The scan visits every later slot, whatever
					// its side.
					if (aiUnit == units.length - 1) {
						playerTurn = true;
						stepIndex = 0;
						aiUnit = 0;
						tickSide((byte) 2);
						tickSide((byte) 3);
						setState((byte) 11);
					}
				}
				break;
		}
		// Units, cursor, panel and resource bar are drawn after the step so the frame shows its
		// result.
		drawUnits(g);
		drawUiAnim(g, curX - cameraX, curY - cameraY, (byte)cursorType);
		drawInfoPanel(g, (byte) 0);
		drawPlayerStats(g);
		centerCamera(curX, curY);
		if (shouldAdvance) {
			aiStep++;
		}
	}

	public final int saveStageBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The first byte tells whether the second player's block follows at the end. restoreSave
			// reads it back as version and reads that block only when it is 1, so both methods
			// must keep the same field order.
			if (players[1] == null) {
				dos.writeByte(0);
			} else {
				dos.writeByte(1);
			}
			// Lengths and values are stored as single bytes, so each array written here must fit
			// in a byte for restoreSave to rebuild it.
			dos.writeByte(eventFlags.length);
			for (byte idx = 0; idx < eventFlags.length; idx++) {
				dos.writeByte(eventFlags[idx]);
			}
			for (byte idx = 0; idx < auras.length; idx++) {
				if (auras[idx] == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(auraIds[idx]);
				}
			}
			// Each cell is written in row order as its unit slot and block value, followed by the
			// unit's fields when a unit stands there.
			for (byte row = 0; row < terrainGrid.length; row++) {
				for (byte col = 0; col < terrainGrid[row].length; col++) {
					byte unitId = unitGrid[row][col];
					byte blockVal = blockGrid[row][col];
					dos.writeByte(unitId);
					dos.writeByte(blockVal);
					if (unitId != 0) {
						dos.writeByte(units[unitId].unitType);
						dos.writeByte(units[unitId].side);
						dos.writeShort(units[unitId].hp);
						dos.writeShort(units[unitId].mp);
						dos.writeBoolean(units[unitId].acted);
						dos.writeBoolean(units[unitId].moved);
						for (byte rowIdx = 0; rowIdx < units[unitId].buffSlots.length; rowIdx++) {
							for (byte colIdx = 0; colIdx < units[unitId].buffSlots[rowIdx].length; colIdx++) {
								dos.writeByte(units[unitId].buffSlots[rowIdx][colIdx]);
							}
						}
					}

				}
			}
			// The three heroes' levels, stats, equipment and skills are always written, so slots 1
			// to 3 must hold units.
			for (byte unitIdx = 1; unitIdx < 4; unitIdx++) {
				dos.writeByte(units[unitIdx].level);
				dos.writeShort(units[unitIdx].experience);
				dos.writeShort(units[unitIdx].strength);
				dos.writeShort(units[unitIdx].intellect);
				dos.writeShort(units[unitIdx].stamina);
				for (byte slot = 0; slot < units[unitIdx].equipIds.length; slot++) {
					dos.writeByte(units[unitIdx].equipIds[slot]);
				}
				for (byte slot = 0; slot < units[unitIdx].skills.length; slot++) {
					for (byte fc = 0; fc < units[unitIdx].skills[slot].length; fc++) {
						dos.writeByte(units[unitIdx].skills[slot][fc]);
					}
				}
			}
			if (players[1] != null) {
				dos.writeByte(players[1].baseLevel);
				dos.writeByte(players[1].attackLevel);
				dos.writeByte(players[1].defenseLevel);
				dos.writeShort(players[1].gold);
				dos.writeShort(players[1].wood);
				for (byte idx = 0; idx < players[1].built.length; idx++) {
					dos.writeByte(players[1].built[idx]);
				}
				for (byte idx = 0; idx < players[1].bytes10.length; idx++) {
					dos.writeByte(players[1].bytes10[idx]);
				}
				for (byte idx = 0; idx < players[1].upgraded.length; idx++) {
					dos.writeByte(players[1].upgraded[idx]);
				}
			}
			// The bag size follows the player block and is read back after it.
			dos.writeByte(bagSize);
			// Captured mines and mills pay every round, so they are kept too.
			dos.writeByte(goldMines);
			dos.writeByte(lumberMills);
		} catch (Exception e) {}
		// The bytes are handed to the canvas in recordData, and their count is returned.
		GameCanvas.instance.recordData = baos.toByteArray();
		return GameCanvas.instance.recordData.length;
	}

	public final void restoreSave(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			byte version = dis.readByte();
			byte len = dis.readByte();
			// The flag count comes from the save, not from the event table.
			eventFlags = new byte[len];
			byte idx = 0;
			idx = 0;
			while (idx < eventFlags.length) {
				eventFlags[idx] = dis.readByte();
				idx++;
			}
			byte auraId = 0;
			idx = 0;
			while (idx < auras.length) {
				// A zero byte marks an empty army slot and leaves auras[idx] and auraIds[idx]
				// as they were. Only a nonzero auraId creates a new Army.
				if ((auraId = dis.readByte()) != 0) {
					auraIds[idx] = auraId;
					auras[idx] = new Army(auraId);
				}
				idx++;
			}
			byte row = 0;
			while (row < terrainGrid.length) {
				byte col = 0;
				while (col < terrainGrid[row].length) {
					byte unitId = dis.readByte();
					byte blockVal = dis.readByte();
					unitGrid[row][col] = unitId;
					blockGrid[row][col] = blockVal;
					if (unitId != 0) {
						byte unitType = dis.readByte();
						// Each saved unit is rebuilt at its cell from type, side, hp, mp, flags
						// and buff slots; levels come later from the event table in load step 6.
						units[unitId] = new RoleData(unitType, isHero(unitType));
						units[unitId].unitType = unitType;
						units[unitId].side = dis.readByte();
						units[unitId].hp = dis.readShort();
						units[unitId].mp = dis.readShort();
						units[unitId].acted = dis.readBoolean();
						units[unitId].moved = dis.readBoolean();
						units[unitId].row = row;
						units[unitId].col = col;
						byte rr = 0;
						while (rr < units[unitId].buffSlots.length) {
							byte cc = 0;
							while (cc < units[unitId].buffSlots[rr].length) {
								units[unitId].buffSlots[rr][cc] = dis.readByte();
								cc++;
							}
							rr++;
						}
						// A hero slot found on the map is marked deployed.
						if (isHero(unitId)) {
							units[unitId].deployed = true;
						}
					}

					col++;
				}
				row++;
			}
			for (byte unitIdx = 1; unitIdx < 4; unitIdx++) {
				idx = 0;
				units[unitIdx].level = dis.readByte();
				units[unitIdx].experience = dis.readShort();
				units[unitIdx].strength = dis.readShort();
				units[unitIdx].intellect = dis.readShort();
				units[unitIdx].stamina = dis.readShort();
				idx = 0;
				while (idx < units[unitIdx].equipIds.length) {
					units[unitIdx].equipIds[idx] = dis.readByte();
					// -1 marks an empty equipment slot, and any other value is the item id its
					// EquipData is read from.
					if (units[unitIdx].equipIds[idx] != -1) {
						units[unitIdx].equips[idx] = new EquipData(units[unitIdx].equipIds[idx]);
					}
					idx++;
				}
				idx = 0;
				while (idx < units[unitIdx].skills.length) {
					byte fc = 0;
					while (fc < units[unitIdx].skills[idx].length) {
						units[unitIdx].skills[idx][fc] = dis.readByte();
						fc++;
					}
					idx++;
				}
				// Runs only after equipment and skills are read, since the stats are rebuilt
				// from them.
				recalcStats(unitIdx, false, false);
			}
			// The running buffs are applied again; recalcStats has done so for the heroes.
			for (byte unitId = 4; unitId < units.length; unitId++) {
				if (units[unitId] != null) {
					reapplyBuffs(unitId);
				}
			}
			// The player block is read only when the first byte said it was written.
			if (version == 1) {
				players[1].baseLevel = dis.readByte();
				players[1].attackLevel = dis.readByte();
				players[1].defenseLevel = dis.readByte();
				players[1].gold = dis.readShort();
				players[1].wood = dis.readShort();
				idx = 0;
				while (idx < players[1].built.length) {
					players[1].built[idx] = dis.readByte();
					idx++;
				}
				idx = 0;
				while (idx < players[1].bytes10.length) {
					players[1].bytes10[idx] = dis.readByte();
					idx++;
				}
				idx = 0;
				while (idx < players[1].upgraded.length) {
					players[1].upgraded[idx] = dis.readByte();
					idx++;
				}
				// Population is recomputed from the restored units rather than stored.
				players[1].population = sumUnitValues();
			}
			bagSize = dis.readByte();
			goldMines = dis.readByte();
			lumberMills = dis.readByte();
		} catch (Exception e) {
			// A read error is logged; whatever was read before it stays in place.
			GameCanvas.log(new StringBuffer("analyseStage er:").append(e.toString()).toString());
		}
	}

	/**
	 * Sums popCost over slots 1 to 14. Units classed as enemy by unitType count only when deployed is
	 * set, and each of those also increments players[1].heroCount.
	 */
	public final byte sumUnitValues() {
		players[1].heroCount = 0;
		byte total = 0;
		byte id = 1;
		while (id < 15) {
			if (units[id] != null) {
				if (isHero(units[id].unitType)) {
					if (units[id].deployed) {
						total += units[id].popCost;
						players[1].heroCount++;
					}
				} else {
					total += units[id].popCost;
				}
			}
			id++;
		}
		return total;
	}

	public final void resetStage() {
		// Heroes are saved to the canvas before the next chapter's load, and freshHeroes false
		// makes load step 5 read them back.
		GameCanvas.instance.saveHeroes();
		GameCanvas.freshHeroes = false;
		enemiesDefeated = false;
		byte unitId = 4;
		// Every non-hero slot is cleared; slots 1 to 3 keep the heroes.
		while (unitId < units.length) {
			if (units[unitId] != null) {
				units[unitId] = null;
			}
			unitId++;
		}
		byte idx = 0;
		// All unit assets are dropped and reloaded by load step 7.
		while (idx < anims.length) {
			if (anims[idx] != null) {
				anims[idx] = null;
				unitImages[idx] = null;
			}
			idx++;
		}
		chapter++;
		effectFrame = -1;
		goldMines = 0;
		lumberMills = 0;
		round = 0;
		stepIndex = 0;
		frameTimer = 0;
		// Returning to phase 18 with loadStep 0 runs loadStage again for the new chapter.
		phase = 18;
		loadStep = 0;
		side1Count = 3;
		side2Count = 0;
		side3Count = 0;
		// 1 is the first step of runEnemyStep's turn sequence.
		aiStep = 1;
		dialogActive = false;
	}

	/**
	 * Reports whether slots 15 to 34 are all null.
	 */
	public final boolean isEnemyListEmpty() {
		boolean empty = true;
		byte idx = 15;
		while (idx < 35) {
			if (units[idx] != null) {
				empty = false;
			}
			idx++;
		}
		return empty;
	}

public final boolean drawResultScreen(Graphics g, char result)
	{
		boolean done = false;

		// frameTimer 0 loads the image and music, frames 1 to 12 show the image, frame 13 resets
		// blindsTimer, and frame 14 holds while the blinds close.
		switch (frameTimer)
		{
			case 0: //初始化
				switch (result)
				{
					case 'g': //胜利
						resultImage = ResourceUtil.loadSprite("chenggong.ps");
						//播放胜利音乐

						//音乐播放
						if (bgmPlayer != null)
						{
							bgmPlayer.close();
							bgmPlayer = null;
						}

						// The result tune plays only when music is on; the old player is closed
						// either way.
						if (audioSetting == 0)
						{
							try
							{
								bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5003"), "audio/midi");
								bgmPlayer.setLoopCount(-1);
								bgmPlayer.start();
							}
							catch (Exception e)
							{GameCanvas.log("music:" + e.toString());}
						}

						break;

					case 'o': //失败
						resultImage = ResourceUtil.loadSprite("shibai.ps");
						//播放失败音乐

						//音乐播放
						if (bgmPlayer != null)
						{
							bgmPlayer.close();
							bgmPlayer = null;
						}

						if (audioSetting == 0)
						{
							try
							{
								bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5004"), "audio/midi");
								bgmPlayer.setLoopCount(-1);
								bgmPlayer.start();
							}
							catch (Exception e)
							{GameCanvas.log("music:" + e.toString());}

						}

						break;
				}
				break;

			case 13: //初始化百叶窗
				g.setClip(0, 0, 240, 320);
				g.drawImage(resultImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				blindsTimer = 0;
				break;

			case 14: //百叶窗
				g.setClip(0, 0, 240, 320);
				g.setColor(0);

				// There are 13 strips 24 px apart, each blindsTimer - i*2 tall. Lower strips start
				// later, because a negative height draws nothing. At blindsTimer 44, strip 0 is 44
				// px tall and strip 12 is 20 px.
				for (short i = 12; i >= 0; i--)
				{
					// The blinds cover the screen from the top strip downward.
					g.fillRect(0, i * 24, 240, blindsTimer - i * 2);
				}
				break;

			default: //图片显示
				g.setClip(0, 0, 240, 320);
				g.drawImage(resultImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				break;
		}

		// Frame 14 runs the blinds: blindsTimer grows by 4 per call, so the blinds last 12 calls
		// and finish at 48. The image reference is then dropped and true is returned.
		if (frameTimer == 14) //百叶窗
		{
			// The frame counter stays at 14 until the blinds reach 48.
			if ((blindsTimer += 4) == 48) //百叶窗结束
			{
				done = true;
				resultImage = null;
			}
		}
		else //图片画完进入下一帧
		{frameTimer++;}

		return done;
	}

	/** 滚动显示文字列表，按键或滚动结束时返回true*/
	public final boolean drawChapterIntro(Graphics g, byte key)
	{
		// In chapter 10 keys are ignored, so the intro cannot be skipped.
		if (chapter == 10)
		{key = 0;}

		boolean done = false;

		g.drawImage(headerImage, 0, 12, Graphics.TOP | Graphics.LEFT);
		// The text window is 63 pixels high, three 21-pixel lines, starting at introTop.
		g.setClip(0, introTop, 240, 63);

		for (byte i = 0; i < introLines.length; i++)
		{
			short y;
			// Lines are drawn from one line above the window down to its bottom; the middle line
			// band is white, the rest grey.
			if ((y = (short) (i * 21 + introOffset)) > introTop - 21 && y < introTop + 63)
			{
				if (y > introTop + 21 && y < introTop + 42) //中间行高亮
				{
					g.setColor(0xffffff);
					g.drawString(introLines[i], introX, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(125, 125, 125);
					g.drawString(introLines[i], introX, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Any key ends the intro at once, except in chapter 10.
		if (key != 0)
		{done = true;}

		// The intro ends when the last line has scrolled above the window top. The lines move 1 px per
		// call.
		if ((introLines.length - 1) * 21 + introOffset < introTop)
		{done = true;}

		// The text moves up one pixel per call.
		introOffset--;

		return done;
	}

	public final void collectResource(byte blockValue)
	{
		// A mine or mill is taken once, as a chest is: its cell is cleared, so stepping on it again adds
		// no more income.
		switch (getMineType(blockValue))
		{
			case 3: //如果占领金矿
				goldMines++;
				blockGrid[units[activeUnit].row][units[activeUnit].col] = 0;
				GameCanvas.showDialog("金矿已占领");
				break;

			case 4: //如果占领伐木场
				lumberMills++;
				blockGrid[units[activeUnit].row][units[activeUnit].col] = 0;
				GameCanvas.showDialog("伐木场已占领");
				break;
		}
	}

	public final boolean moveCursorToward(short x, short y)
	{
		// The cursor steps 28 pixels per call on each axis. The target must differ from it by
		// multiples of 28, or the two never become equal.
		if (x < curX)
		{curX -= 28;}
		else if (x > curX)
		{curX += 28;}

		if (y < curY)
		{curY -= 28;}
		else if (y > curY)
		{curY += 28;}

		if (curX == x && curY == y)
		{return true;}
		else
		{
			// The camera follows the cursor while it is moving.
			centerCamera(curX, curY);
			return false;
		}
	}

	public final short getDamagePercent(byte attackType, byte armorType)
	{
		// The table has 6 columns. For example, attackType 2, armorType 3 gives index 8.
		return damageMultipliers[(attackType - 1) * 6 + (armorType - 1)]; //1-based 2 0-based
	}

	public final byte getDeathAnimIndex(byte unitType)
	{
		// Types 34 to 36 use the first death animation, 11 to 14 the third, and all others the
		// second.
		switch (unitType)
		{
			case 34:
			case 35:
			case 36:
				return 0;

			case 11:
			case 12:
			case 13:
			case 14:
				return 2;

			default:
				return 1;
		}
	}

	public final boolean isHero(byte unitType)
	{
		switch (unitType)
		{
			case 1:
			case 2:
			case 3:
			case 15:
			case 16:
			case 17:
				return true;
		}

		return false;
	}

	public final byte getZoneAt(int x, int y)
	{
		// Each zone is the two-by-two block from its stored column and row; zone 1 wins where the
		// two overlap. Example: base column 5, row 3 covers columns 5 and 6, rows 3 and 4.
		if ( (x == baseCol || x == baseCol + 1) &&
			(y == baseRow || y == baseRow + 1))
		{return 1;}
		else if ( (x == zone2Col || x == zone2Col + 1) &&
				 (y == zone2Row || y == zone2Row + 1))
		{return 2;}

		return 0;
	}

	public final boolean isSummonType(byte unitType)
	{
		switch (unitType)
		{
			case 11:
			case 12:
			case 13:
			case 14:
			case 25:
			case 26:
			case 27:
			case 28:
				return true;
		}

		return false;
	}

	public final byte getMineType(byte blockValue)
	{
		// Values 2, 3 and 4 come back unchanged and all others give 0; 2 is drawn as a chest and 3
		// and 4 are captured by collectResource.
		switch (blockValue)
		{
			case 2:
				return 2;

			case 3: //金矿
				return 3;

			case 4: //伐木场
				return 4;
		}

		return 0;
	}

	public final boolean isTrapTile(byte unitType)
	{
		// Holds for unit types 7 and 8; enemy rule 3 uses it to choose targets.
		switch (unitType)
		{
			case 7:
			case 8:
				return true;
		}

		return false;
	}

	public final boolean isAuraSkill(byte skillId)
	{
		// Holds for the twelve listed skill ids; the level-up panel sets an aura when a learned
		// skill passes it.
		switch (skillId)
		{
			case 9:
			case 10:
			case 11:
			case 12:

			case 19:
			case 20:
			case 21:
			case 22:

			case 71:
			case 72:
			case 73:
			case 74:
				return true;
		}

		return false;
	}
	
	public final boolean isConsumable(byte itemId){
		// Any itemId of 0x26 or above counts as consumable.
		if (itemId < 0x26)
		{
			return false;
		}

		return true;
	}

	public final void enterScene(byte var, byte param){
		// Each shop visit gets a fresh Command, which drawWaitScreen polls.
		audio = new Command();
		// returnPhase holds the phase that exitScene returns to. Phase 6 is never restored, and 0 is
		// used instead.
		if(phase == 6){
			returnPhase = 0;
		}else{
			returnPhase = phase;
		}
		dialogChoice = 1;
		recipientUnit = 0;
		shopItemIndex = 0;
		shopCursor=0;
		// Shop texts come from table 2022 and hints from table 2023.
		shopTexts = new StringTable("2022").readLines();
		StringTable tbl = new StringTable("2023");
		hintTexts = tbl.readLines();
		tbl.close();
		// var 1 opens the service list in phase 87. var 2 goes straight to the confirmation in
		// phase 88, with the message and hint chosen by param.
		switch (var)
		{
					case 1:
						shopLevel = 1;
						shopCursor = 0;

						phase = 87;

						updateSelection();
						break;

					case 2:
						switch (param)
						{
							case 1:
								shopLevel = 1;
								message = shopTexts[7];
								hintIndex = 6;
								phase = 88;
								GameCanvas.instance.command=0;
								return;

							// Param 2 is the level-up panel's path: hintIndex 11 makes
							// confirmSelection raise the last skill row of focusUnit.
							case 2:
								shopLevel = 1;
								message = shopTexts[10];
								hintIndex = 11;
								phase = 88;
								GameCanvas.instance.command=0;
								return;

							case 3:
								shopLevel = 1;
								message = shopTexts[9];
								hintIndex = 10;
								phase = 88;
								GameCanvas.instance.command=0;
								return;
						}

						break;
				}
		// The command is cleared so the confirm that opened the shop is not acted on again.
		GameCanvas.instance.command=0;
	}
	public final void exitScene()
	{audio = null;
			// Restores the phase saved by enterScene and drops the shop texts.
			phase = returnPhase;
			slideX = 240;
			menuCursor = 0;
			GameCanvas.instance.command=0;
		hintTexts = null;
		shopTexts = null;
	}
	public final void drawScrollingMessage(Graphics g, String msg)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    // The message sits on a 21-pixel black strip at the top of the screen.
    g.fillRect(0, 0, 240, 21);
    g.setColor(0xffffff);
    g.drawString(msg, slideX, 0, Graphics.TOP | Graphics.LEFT);

    // It moves 6 pixels per frame and starts again at 240 once the text, estimated at 20 pixels
    // per character, has left the left edge.
    if (slideX + (msg.length() * 20) > 0)
    {
      slideX -= 6;
    }
    else
    {
      slideX = 240;
    }
  }
  public final void updateSelection()
  {
    // Resets the scroll and sets the hint, item or recipient for the current shop level.
    slideX = 240;
    switch (shopLevel)
    {
      case 1:
        switch (shopCursor)
        {
          case 0:
            hintIndex = 0;
            break;
          case 1:
            // With vibration 0..4 this gives hints 1..5. Confirming is blocked once vibration
            // reaches 4.
            hintIndex = (byte)(1 + expMultiplier);
            break;

          case 2:
            hintIndex = 6;
            break;
          case 3:
            // Caps 5 and 9 pick hints 7 and 8; any other cap picks hint 9.
            if(levelCap==5){
              hintIndex=7;
            }else if(levelCap==9){
              hintIndex=8;
            }else{
              hintIndex=9;
            }
            break;
          case 4:
            hintIndex = 10;
            break;
        }
        break;
      case 2:
        // At level 2 the cursor itself is the index into itemIds.
        shopItemIndex = shopCursor;
        break;
      case 3:
        // recipientUnit is the unit index that addItem and the slot check use, so choice 0 means unit
        // 1.
        recipientUnit = (byte)(1 + shopCursor);
        break;
    }
  }
  public final void updateMessage()
  {
    // Sets the confirmation line. Level 1 entries 1 and 2 use shopTexts[6] and [7]; level 3 joins
    // shopTexts[5] with the item name.
    switch(shopLevel){
      case 1:switch(shopCursor){
        case 0:
          break;
        case 3:
          if(levelCap==5){
            message="使等级上限从5级提升至9级";
            break;
          }else if(levelCap==9){
            message="使等级上限从9级提升至14级";
            break;
          }
          break;
        default:
          if(shopCursor==4){
            message="使背包从3格提高到6格";
            break;
          }else{
          message=shopTexts[5+shopCursor];
          break;
          }
      }
      break;
      case 3:message=shopTexts[5]+itemNames[itemIds[shopItemIndex]];
    }
  }
  public final void confirmSelection()
  {
    // At level 1 the chosen service is applied; at other levels the selected item goes to
    // recipientUnit.
    if (shopLevel == 1) //加点
    {
      switch (shopCursor)
      {
        case 0:
          // Cursor 0 reaches here only through enterScene var 2, which resets shopCursor;
          // hintIndex then picks the effect.
          switch (hintIndex)
          {
            case 10: //扩充背包
              bagSize = 6;
              System.out.println("道具");
              break;
            case 11: //技能等级+1
              // Raises the last skill row of focusUnit and sends exitScene back to phase 0.
              units[focusUnit].skills[units[focusUnit].skills.length - 1][1]++;
              returnPhase=0;
              System.out.println("技能");
              break;
            case 6: //资源
              players[1].gold += 1000;
              players[1].wood += 300;
              System.out.println("资源");
          }
          break;
        case 1: //加点
          // Each purchase raises expMultiplier by one; the list blocks it at 4.
          expMultiplier++;
          break;
        case 2: //资源

          players[1].gold += 1000;
          players[1].wood += 300;
          break;
        case 3: //加等级上限
          // The level cap steps from 5 to 9 to 14.
          if(levelCap==5){
            levelCap=9;
          }else if(levelCap==9){
            levelCap=14;
          }
          break;

        case 4: //背包
          bagSize = 6;
          break;
      }
      return;
    }
    // The item goes to the chosen hero; drawMenuAndInput has already checked for a free slot.
    addItem(recipientUnit, itemIds[shopItemIndex]);
  }
	//--------绘制玩家操作界面--------
	/** 绘制边框*/
	public final void drawTileFrame(Graphics g, byte colNum, byte rowNum)	{
		// Centres colNum by rowNum 20-pixel tiles on (120, 160) and frames them; for 4 by 5 the
		// inner area starts at (80, 120).
		final short LEFT = (short) (120 - ( (colNum >> 1) * 20));
		final short TOP = (short) (160 - ( (rowNum >> 1) * 20));

		// Frame tile codes follow their position: 4 is the fill, 3 and 5 the top and bottom edges,
		// 1 and 7 the left and right edges, and 0, 2, 6, 8 the corners.
		for (byte i = 0; i < rowNum; i++) {
			for (byte j = 0; j < colNum; j++) {
				//画中间的背景
				GameCanvas.instance.drawFrameTile(g,
					(byte) 4,
					LEFT + (20 * j),
					TOP + (20 * i));
				//画上边框
				if (i == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 3,
						LEFT + (20 * j),
						TOP - 20);
				}
				//画下边框
				else if (i == (rowNum - 1)) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 5,
						LEFT + (20 * j),
						TOP + (20 * rowNum));
				}
				//画左边框
				if (j == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 1,
						LEFT - 20,
						TOP + (20 * i));
				}
				//画右边框
				else if (j == (colNum - 1)) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 7,
						LEFT + (20 * colNum),
						TOP + (20 * i));
				}
			}
			//画四个角落
			GameCanvas.instance.drawFrameTile(g,
				(byte) 0,
				LEFT - 20,
				TOP - 20);
			// The corners are drawn once for every row.
			GameCanvas.instance.drawFrameTile(g,
				(byte) 2,
				LEFT - 20,
				TOP + (20 * rowNum));
			GameCanvas.instance.drawFrameTile(g,
				(byte) 6,
				LEFT + (20 * colNum),
				TOP - 20);
			GameCanvas.instance.drawFrameTile(g,
				(byte) 8,
				LEFT + (20 * colNum),
				TOP + (20 * rowNum));
		}
	}

	public final void drawMenuAndInput(Graphics g, byte key) {
		// Level 1 lists five services, level 2 the offered items, and level 3 the three heroes.
		switch (shopLevel) {
			case 1: {
					// The top line scrolls the hint for the selected service.
					drawScrollingMessage(g, hintTexts[hintIndex]);

					drawTileFrame(g, (byte) 4, (byte) 5);

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < 5; i++) {
						g.setClip(80 + width,
								  120 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						g.drawString(shopTexts[i],
									 120 + width,
									 120 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == shopCursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   120 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}

			case 2: {
					// The top line scrolls the description of the selected item.
					drawScrollingMessage(g,
										 itemDescriptions[itemIds[shopItemIndex]]);

					drawTileFrame(g, (byte) 4, (byte) 5); //画边框

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < itemIds.length; i++) {
						g.setClip(80 + width,
								  120 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						g.drawString(itemNames[itemIds[i]],
									 120 + width,
									 120 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == shopCursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   120 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}

			case 3: {
					drawScrollingMessage(g,
										 itemNames[itemIds[shopItemIndex]] +
										 hintTexts[12]);

					drawTileFrame(g, (byte) 4, (byte) 3); //画边框

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < 3; i++) {
						g.setClip(80 + width,
								  140 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						// unitTypeNames 0 to 2 are the names of types 1 to 3, matched with
						// recipientUnit 1 to 3.
						g.drawString(unitTypeNames[i],
									 120 + width,
									 140 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == shopCursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   140 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}
		}

		switch (key) {
			// Key 1 moves up through the list and updates the selection.
			case 1: //上

				if (shopCursor > 0) {
					shopCursor--;
					updateSelection(); //选择改变后目标进行更新
				}
				GameCanvas.instance.command = 0;
				break;

			case 2: //下

				// The down limit depends on the level: 4 for services, the item count minus one
				// for items, and 2 for heroes.
				if (shopLevel == 1) {
					if (shopCursor < 4) {
						shopCursor++;
						updateSelection(); //选择改变后目标进行更新
					}

				}
				else if (shopLevel == 2) {
					if (shopCursor < itemIds.length - 1) {
						shopCursor++;
						updateSelection(); //选择改变后目标进行更新
					}

				}
				else {
					if (shopCursor < 2) {
						shopCursor++;
						updateSelection(); //选择改变后目标进行更新
					}
				}
				GameCanvas.instance.command = 0;

				break;

			//阶段流程
			case 5: //进入下一阶段
			case 21:
				// At level 1, cursor 0 opens the item list, and the other services go to the
				// confirmation unless already at their limit.
				if (shopLevel == 1) //加点或道具
				{
					if (shopCursor == 0)
					{
						shopLevel = 2;

						updateSelection(); //进行选择
						shopCursor = 0;
					}
					else if (shopCursor == 1) //加一点
					{
						// vibration is capped at 4 purchases.
						if (expMultiplier < 4) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[5]); //弹出信息显示加点满了
						}
					}
					else if (shopCursor == 3) //加等级上限
					{
						// A level cap of 14 cannot be raised further.
						if (levelCap != 14) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[9]);
						}
					}
					else if (shopCursor == 4) {
						if (bagSize != 6) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[13]);
						}
					}
					else {
						updateSelection(); //选择改变后目标进行更新

						updateMessage();
						phase = 88;
					}
				}
				else if (shopLevel == 2) //替换道具
				{
					// At level 2 the chosen item leads to the hero choice.
					shopLevel = 3;
					shopCursor = 0;

					updateSelection(); //选择改变后目标进行更新
				}
				else {
					// Equipping needs a free slot (-1) among the unit's first bagSize slots.
					boolean fhas = false;
					for (byte i = 0; i < bagSize; i++) {
						if (units[recipientUnit].equipIds[i] == -1) {
							fhas = true;
						}
					}
					// With a free slot the purchase goes to confirmation; otherwise the message
					// depends on whether the bag is already 6.
					if (fhas) {
						updateSelection(); //选择改变后目标进行更新

						updateMessage();
						phase = 88;
					}
					else {
						if (bagSize != 6) {
							GameCanvas.showDialog("道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品"); //弹出信息显示
							GameCanvas.log("道具栏已满");
						}
						else {
							GameCanvas.showDialog("该英雄物品已满"); //弹出信息显示
						}
					}
				}
				GameCanvas.instance.command=0;

				break;
		}
		//返回上一级菜单
		if (GameCanvas.backTapped) {
			// Back steps up one shop level, and from level 1 it closes the shop.
			if (shopLevel > 1) {
				shopLevel--;
				shopCursor = 0;
				//相关变量复位
				updateSelection(); //选择改变后目标进行更新
			}
			else {
				exitScene();
			}

			GameCanvas.backTapped = false;
		}
	}

	public final void drawWaitScreen(Graphics g) {
	// Counts frames so the result is polled every eighth one.
	maxTicks++;
    g.setColor(0xffffff);
    g.drawString("请稍等", 80, 160, Graphics.TOP | Graphics.LEFT);
    // One to three dots cycle with debugLevel.
    byte l = (byte)((debugLevel%3)+1);
    for(byte i = 0; i < l; i++){
      g.drawString(".", 140+10*i, 160, Graphics.TOP | Graphics.LEFT);
    }
    if(debugLevel<10){
      // Every eighth frame the Command is checked; each check without success raises debugLevel.
      if(maxTicks%8==0){
      if(audio.finished&&audio.succeeded){
        // The purchase is applied and the dialog shown before exitScene, because exitScene clears
        // shopTexts and restores phase from returnPhase, which confirmSelection may set to 0.
        confirmSelection();
        menuCursor=0;
        GameCanvas.showDialog(shopTexts[11]);
        GameCanvas.instance.saveSettings();

        exitScene();
        // Each successful purchase flips memSlot between 0 and 1.
        if(BattleScene.memSlot==0){
						BattleScene.memSlot = 1;
        }else{
						BattleScene.memSlot = 0;}
		return;
      }else{
        debugLevel++;
      }
      }
    }else{
      // After 10 checks without success the shop closes with shopTexts[12] and nothing is applied.
      menuCursor=0;
			GameCanvas.showDialog(shopTexts[12]);
			exitScene();

    }

  }
	//--------绘制确认菜单--------
	public final void drawConfirmDialog(Graphics g, byte key) {
		// The scrolling line shows the service hint at level 1 and the item description otherwise.
		if (shopLevel == 1) //加点
		{
			drawScrollingMessage(g, hintTexts[hintIndex]);
		}
		else {
			drawScrollingMessage(g, itemDescriptions[itemIds[shopItemIndex]]);
		}

		// A three-line box across the screen from y 120, with frame tiles at 100 and 180.
		for (byte i = 0; i < 3; i++) {
			for (short j = 0; j < 240;
				 j += 20) {
				//画中间的背景
				GameCanvas.instance.drawFrameTile(g,
					(byte) 4,
					j,
					120 + (i * 20));

				if (i == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 3,
						j,
						100);
				}

				if (i == 2) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 5,
						j,
						180);
				}
			}
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("是否花费2元", 120, 120, Graphics.TOP | Graphics.HCENTER);

		g.drawString(message, 120, 140, Graphics.TOP | Graphics.HCENTER);

		g.drawString("是", 70, 160, Graphics.TOP | Graphics.HCENTER);

		g.drawString("否", 170, 160, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xff0000);

		if (dialogChoice == 1) //选择是
		{
			g.drawString("是", 70, 160, Graphics.TOP | Graphics.HCENTER);
		}
		else { //选择否
			g.drawString("否", 170, 160, Graphics.TOP | Graphics.HCENTER);
		}

		// Key 3 selects yes and key 4 no.
		switch (key) {
			case 3: //左
				dialogChoice = 1;
				break;

			case 4: //右
				dialogChoice = 2;
				break;

			case 5: //确认是否
			case 21:
				// Yes resets the wait counters, moves to phase 89 and passes two string arrays to
				// audio.send; no closes the shop.
				if (dialogChoice == 1) {
					//确认购买
					maxTicks=0;
					debugLevel=0;
					phase = 89;
					String[] i=new String[] {
	              "10660000001", "10660000002"
						};
					String[] k=new String[] {"PAYMENT_CODE_1","PAYMENT_CODE_2"
						};
					audio.send(k,i);
				}
				else {
					exitScene();
				}

				break;
		}
	}
	
}
