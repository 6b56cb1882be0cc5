import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Battle scene driven once per frame by render(), which dispatches on phase. The constructor
 * starts it in phase 18, which loads the stage before any map is drawn.
 */
public final class BattleScene {
    public static BattleScene instance;
    public BattleMap battleMap;
    public byte areaNo;
    public byte chapterIndex;
    public boolean active;
    public boolean locked;
    public byte level;
    public byte lastTerrain;
    public byte hitCount;
    public byte tileTerrain;
    public byte[] tileFlags;
    public short[] pathNodes;
    public int[] moveCosts;
    public byte chapter;
    public byte hoverUnit;
    public byte index;
    public static byte defaultSpeed;
    private Player bgmPlayer;
    public SpriteData[] events;
    public byte[] eventFlags;
    public byte selectedUnit;
    public String[] unitNames;
    public String[] descriptions;
    public String[] descLines;
    public String[] descTable;
    public String[] itemNames;
    public String[] choices;
    public short curX;
    public short curY;
    public byte cursorCol;
    public byte cursorRow;
    public byte mapCols;
    public byte mapRows;
    public byte tileW;
    public byte tileH;
    public short[] damageTable;
    public Animation[] attackAnims;
    public Animation[] effectSets;
    public Animation[] anims;
    public Animation castAnim;
    public Animation effectAnim;
    public short animFrame;
    public short effectFrame;
    public Army[] armies;
    public Army[] reserveArmies;
    public byte[] itemLevels;
    public byte[] targets;
    public byte[] deadUnits;
    public short[] hpTable;
    public short[] expTable;
    public byte[] flags;
    public Image[] images;
    public Image bgImage2;
    public int offsetX2;
    public int offsetY2;
    public byte actionCount;
    public byte activeUnit;
    public byte focusUnit;
    public byte spriteFrame;
    public byte menuCursor;
    public byte phase;
    public byte difficulty;
    public byte menuIndex;
    public byte listScroll;
    public RoleData[] units;
    public StatsData[] players;
    public byte[][] moveMap;
    public boolean dialogActive;
    public byte dialogRound;
    public String[] dialogLines;
    public String[] helpTexts;
    public byte[][] unitGrid;
    public byte[][] blockGrid;
    public byte[][] attackRange;
    public byte[][] battleLog;
    public byte[][] attackMaps;
    public Image[] iconImages;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public short gridCols;
    public short gridRows;
    public byte cursorDir;
    public byte moveDir;
    public short targetX;
    public short targetY;
    public short scrollXLimit;
    public short scrollYLimit;
    public byte animState;
    public byte animStage;
    public byte animPhase;
    public byte nextState;
    public byte[] colorIndices = new byte[]{0, 1, 2, 3};
    public Image cursorImage;
    public Image imgHighlight;
    public Image imgMoveRange;
    public Image imgLoad;
    public Image imgLoad2;
    public Image imgHud;
    public Image headerImage;
    public Image imgTerrain;
    public Image imgUnitFrame;
    public Image imgChest;
    public Image cursorImage2;
    public Image levelUpImage;
    public Image flagImage;
    public byte hoverCol;
    public byte menuCursor2;
    public boolean ready;
    public boolean allEventsDone;
    public boolean confirmOpen;
    public String message;
    public byte menuCount;
    public byte cursor;
    public Image[] frameImages;
    public String[] dialogLines2;
    public short textX;
    public short scrollY;
    public short scrollOffset;
    public Animation cameraSprite;
    public short curCount;
    public byte gameMode;
    public byte expPoints;
    /**
     * Seeded from the clock, so random sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public boolean dialogOpen = false;
    public byte[][] mapData;
    public byte animFrame3 = 0;
    public byte previewFrame = 0;
    public byte labelX = 0;
    public byte arrowStep = 0;
    public byte[] selections;
    public byte[] buffer = new byte[6];
    public boolean mustConfirm = false;
    public byte[] cellStates;
    public boolean autoEnd = true;
    public Animation animation;
    public short animFrame2;
    public byte bagLevel = 0;
    public short frameTimer = 0;
    public byte enemyCount;
    public byte nextSpId;
    public boolean hasLevelUp;
    public byte activeEffect = 0;
    public short dialogCount;
    public static final short[] layout = {42, 26, 305, 42, 26, 311, 28, 306, 52, 303, 75, 306, 79, 303, 101, 306, 60, 294, 178, 295, 8, 273, 97, 303, 76, 156, 212, 234, 3, 115, 140, 165, 279, 137, 162, 187, 282, 265, 3, 305, 8, 273, 51, 273, 130, 16, 186, 17, 142, 35, 200, 73, 70, 266, 192, 40, 234, 80, 80, 276, 64, 126, 0, 20, 6, 9, 162, 17, 23, 11, 192, 35, 9, 6};
    public Command command;
    public byte selectionMode;
    public byte speed = 3;
    public byte volume = 5;
    public byte vibration = 0;
    public String[] hintTexts;
    public byte hintIndex;
    public byte menuCursor3;
    public byte menuIndex2;
    public String[] helpNames;
    public byte helpIndex;
    public String titleText;
    public byte[] itemIds = new byte[]{29, 30, 31, 32, 35};
    public byte savedState;
    public byte musicState;
    public short slideX = 240;
    public short slideY;
    public byte autoSave;
    public static byte memSlot = 0;

    /**
     * Requires GameCanvas.instance to exist, because mode, volume, vibration and speed are copied
     * from it. Later changes to those canvas values do not reach this scene.
     */
    public BattleScene() {
        this.phase = 18;
        this.index = 0;
        this.difficulty = 3;
        this.menuIndex = 0;
        this.listScroll = 0;
        this.menuCount = 0;
        this.cursor = 0;
        this.gameMode = GameCanvas.instance.gameMode;
        this.chapterIndex = 1;
        this.dialogActive = false;
        this.ready = true;
        this.allEventsDone = false;
        this.confirmOpen = false;
        this.hoverCol = 0;
        this.menuCursor2 = 0;
        this.volume = GameCanvas.instance.volume;
        this.vibration = GameCanvas.instance.vibration;
        this.speed = GameCanvas.instance.speed;
        this.effectFrame = -1;
        GameCanvas.instance.battleFlag = 1;
        this.armies = new Army[4];
        this.reserveArmies = new Army[4];
        this.itemLevels = new byte[4];
        this.imgLoad = ResourceLoader.loadSprite("load");
        this.imgLoad2 = ResourceLoader.loadSprite("load2");
        this.imgChest = ResourceLoader.loadSprite("baoxiang.ps");
        this.flagImage = ResourceLoader.loadSprite("yang.ps");
        // When a save is pending, chapter, hoverUnit and the static defaultSpeed come from the
        // selected slot. Otherwise play starts at chapter 1 with hoverUnit 0, and defaultSpeed
        // keeps whatever value it already held.
        if (GameCanvas.savePending) {
            this.chapter = GameCanvas.instance.chapterNumbers[GameCanvas.selectedSlot];
            this.hoverUnit = GameCanvas.instance.heroLevels[GameCanvas.selectedSlot];
            defaultSpeed = GameCanvas.instance.slotData[GameCanvas.selectedSlot];
        } else {
            this.chapter = 1;
            this.hoverUnit = 0;
        }
    }

    /**
     * The key for this frame is stored in areaNo, which the handlers read. overlayKey is the copy
     * passed to detail views and overlays.
     */
    public final void render(Graphics graphics, byte key) {
        this.areaNo = key;
        GameCanvas.clearScreen(graphics, 0);
        byte overlayKey;
        // Only the unit-detail phase passes the key down. In every other phase drawUnitDetail is
        // not called, so overlayKey stays 0 unless an overlay is open.
        if (this.phase == 7) {
            overlayKey = this.areaNo;
        } else {
            overlayKey = 0;
        }

        // While an overlay is open it takes the key; the scene below gets none.
        if (this.dialogActive || this.confirmOpen || this.allEventsDone) {
            overlayKey = this.areaNo;
            this.areaNo = 0;
        }

        switch(this.phase) {
            case 0:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)3);
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.scrollByDirection();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                break;
            case 1:
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawPathNodes(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)3);
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.scrollByDirection();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                // The clip is widened to the whole 240x320 screen again before the pointer
                // animation is drawn in the bottom-right corner at 216,312. Without this, the
                // map's narrower clip would hide the pointer.
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 2:
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)4);
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.scrollByDirection();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 3:
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)4);
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.scrollByDirection();
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 5:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.handleInput();
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.activeUnit);
                this.drawActionMenu(graphics, this.animStage);
                this.drawStatsPanel(graphics);
                break;
            case 6:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)3);
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.drawMainMenu(graphics);
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 7:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawGameScreen(graphics, this.focusUnit);
                this.drawStatsPanel(graphics);
                this.drawUnitDetail(graphics, this.focusUnit, overlayKey);
                break;
            case 9:
                this.drawPhase(this.animState, graphics);
                break;
            case 10:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.handleInput();
                // A failing event is logged with its index, and the frame goes on to centre the
                // camera. The scene keeps running instead of leaving render() with an exception.
                try {
                    runEvent(this.selectedUnit, graphics);
                } catch (Exception ex) {
                    System.out.println("event" + this.selectedUnit);
                }
                this.centerCamera(this.curX, this.curY);
                break;
            case 11:
                // With hoverUnit 0 this phase shows only the chapter transition. The map is drawn
                // here only when hoverUnit is non-zero.
                if (this.hoverUnit == 0) {
                    this.drawChapterTransition(graphics);
                    break;
                }
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.drawRoundSlide(graphics, 0, 'u');
                this.centerCamera(this.curX, this.curY);
                break;
            case 12:
                try {
                    // A null entry for activeEffect skips the step, but the enemy-turn text is
                    // still drawn. Anchor 24 is TOP|RIGHT, so the text ends at the right screen
                    // edge.
                    if (this.units[this.activeEffect] != null) {
                        this.runStep(this.activeEffect, graphics);
                    }
                } catch (Exception ex) {
                    System.out.println("Sp:" + this.activeEffect);
                    System.out.println("type:" + this.chapterIndex);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("敌军行动中...", 240, 16, 24);
                break;
            case 13:
                this.drawSaveSlots(graphics);
                this.handleInput();
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 14:
                // drawScrollingLabels returns true when the text has finished. The text lines and
                // header image are then released, and chapter 10 ends in phase 99 instead of phase
                // 11.
                if (this.drawScrollingLabels(graphics, areaNo)) {
                    this.dialogLines2 = null;
                    this.headerImage = null;
                    if (this.chapter == 10) {
                        this.dialogOpen = true;
                        this.setState((byte)99);
                    } else {
                        this.setState((byte)11);
                    }
                }
                break;
            case 15:
                this.drawTerrain(graphics);
                this.drawAttackOverlay(graphics);
                this.drawUnits(graphics);
                this.drawPathSegment(graphics, this.curX - this.offsetX2, this.curY - this.offsetY2, (byte)4);
                this.updateTerrainInfo();
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.handleInput();
                this.centerCamera(this.curX, this.curY);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 16:
                this.drawStatusLines(graphics);
                this.handleInput();
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            case 17:
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawGameScreen(graphics, this.activeUnit);
                this.drawStatsPanel(graphics);
                this.drawUseDiscardMenu(graphics, this.areaNo);
            break;
            case 18:
                try {
                    // loadStage runs once per frame while in phase 18, and index counts the
                    // frames. A load error is only logged with that index, and index still
                    // advances.
                    loadStage(GameCanvas.savePending);
                } catch (Exception ex) {
                    Exception cause = ex;
                    ex.printStackTrace();
                    GameCanvas.log("读取 " + this.index + " 阶段出错");
                }

                ++this.index;
                graphics.drawImage(this.imgLoad, 120, 152, 17);
                graphics.setColor(16777215);
                // The second loading image is revealed 11 pixels per step from x=64. For example,
                // index 5 shows 55 pixels. The clip is restored before the label is drawn.
                graphics.setClip(64, 160, this.index * 11, 7);
                graphics.drawImage(this.imgLoad2, 120, 160, 17);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("读取中", 120, 152, 17);
                break;
            case 87: {
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.drawMenuAndInput(graphics, areaNo);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.pointFrame = GameCanvas.instance.pointAnim.drawFrame(graphics, (byte)0, GameCanvas.pointFrame, (short)216, (short)312);
                break;
            }
            case 88: {
                this.drawTerrain(graphics);
                this.drawUnits(graphics);
                this.drawGameScreen(graphics, this.actionCount);
                this.drawStatsPanel(graphics);
                this.drawConfirmDialog(graphics, this.areaNo);
                break;
            }
            case 89:
                this.drawWaitScreen(graphics);
                break;
            case 99:
                // The game-over screen waits for any non-zero key. A MediaException from stopping
                // the music is printed, and the canvas still switches to state 7.
                if (this.dialogOpen) {
                    graphics.setColor(16777215);
                    graphics.drawString("游戏结束", 120, 160, 17);
                    if (this.areaNo != 0) {
                        this.dialogOpen = false;

                        try {
                            if (this.bgmPlayer != null) {
                                this.bgmPlayer.stop();
                            }
                        } catch (MediaException ex) {
                            MediaException cause = ex;
                            ex.printStackTrace();
                        }

                        GameCanvas.instance.changeState((byte)7);
                    }
                }
                break;
            default:
                break;
        }

        // Overlays are drawn after the phase content so they appear on top. They receive
        // overlayKey, which is the only key they get while open.
        if (this.dialogActive) {
            this.drawItemPage(graphics, overlayKey);
        }

        // Short-circuiting means drawResultScreen is only called when no dialog is open and the
        // phase is not 7. resetStage runs only on the frame it returns true.
        if (this.allEventsDone && !this.dialogActive && this.phase != 7 && this.drawResultScreen(graphics, 'g')) {
            this.resetStage();
        }

        // The yes/no menu is drawn last, so it covers the item page and the result screen.
        if (this.confirmOpen) {
            this.drawYesNoMenu(graphics, overlayKey);
        }

    }

    /**
     * Clears the static instance and drops the text and image arrays. Maps, units and the music
     * player stay referenced by this object.
     */
    public final void release() {
        instance = null;
        this.effectSets = null;
        this.images = null;
        this.iconImages = null;
        this.unitNames = null;
        this.descriptions = null;
        this.descLines = null;
        this.helpTexts = null;
        this.dialogLines = null;
        this.descTable = null;
        this.itemNames = null;
        this.choices = null;
    }

    /**
     * Clearing the canvas command keeps a command from the old phase from being acted on in the
     * new one. Phase 9 keeps animState and nextState because drawPhase runs on animState.
     */
    public final void setState(byte state) {
        this.phase = state;
        GameCanvas.instance.command = 0;
        if (this.phase != 9) {
            this.animState = 0;
            this.nextState = 0;
        }

        // Requires events[selectedUnit] to be non-null. If the event has entries, a dialog is
        // opened and the phase is immediately switched to 0 by a nested call. Phase 10 therefore
        // stays only for events without entries.
        if (this.phase == 10) {
            this.frameTimer = 0;
            if (this.events[this.selectedUnit].entries != null && this.events[this.selectedUnit].entries.length > 0) {
                this.dialogActive = true;
                this.animFrame3 = 0;
                this.loadDialogLine(this.selectedUnit);
                this.setState((byte)0);
            }
        }

        // Chapter 1 uses its own background, and every other chapter shares the second one. The
        // text comes from the first line of the table "m/<chapter>s", wrapped to width 160.
        if (this.phase == 14) {
            if (this.chapter == 1) {
                this.headerImage = ResourceLoader.loadSprite("background.ps");
            } else {
                this.headerImage = ResourceLoader.loadSprite("background2.ps");
            }

            StringTable table = new StringTable("m/" + this.chapter + "s");
            this.dialogLines2 = GameCanvas.wrapText(table.lines()[0], 160);
            this.textX = 20;
            // Centres a 63-pixel text block in the space below the header, using integer division.
            // For example, a header 100 high gives 100 + (320 - 163) / 2 = 178, and scrollOffset
            // is 241.
            this.scrollY = (short)(this.headerImage.getHeight() + (320 - (this.headerImage.getHeight() + 63)) / 2);
            this.scrollOffset = (short)(this.scrollY + 63);
        }

    }
}
