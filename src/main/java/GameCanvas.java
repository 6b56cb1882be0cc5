/*
 * Runs a MIDP game's main loop on its own thread, driving a numbered state machine whose current
 * screen draws into a 240x320 off-screen image that paint copies to the display. changeState,
 * revertState, initState and releaseState move stateStep through init (0), run (1) and release
 * (2), and keep the screen being left loaded so a back tap can return to it without reloading. Key
 * and pointer callbacks only record the latest command or back tap in fields that each screen's
 * render method reads and often clears once per frame. The title, help text, difficulty and
 * save-slot screens are drawn here, while splash, battle and base screens are reached through
 * their static instances. Settings, game slots and hero data are serialized with data streams into
 * record stores, passing through the shared recordData field between the load/save helpers and
 * their callers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	
    // 当前有效的GameCanvas对象
    public static GameCanvas instance;
    // 默认字体
    public static Font font = Font.getFont(0, 0, 8);
    
    // 循环状态
    public byte command;
    /**
     * Set by hideNotify and cleared by showNotify; while true the loop skips rendering and only
     * sleeps one frame interval per pass.
     */
    public boolean paused;
    
    // 线程
    public Thread thread;
    /**
     * Target milliseconds per frame; the constructor sets 125, so the loop aims at about eight
     * frames a second.
     */
    private int frameInterval;
    /**
     * Read at the top of each loop pass, so clearing it in stop ends the thread after the current
     * frame finishes.
     */
    private boolean running;
    /**
     * When 1, each running frame overlays frameTime and free memory through drawDebug.
     */
    private byte debugMode;
    /**
     * Milliseconds the last frame took before sleeping; only drawDebug shows it.
     */
    private int frameTime;
    
    // 主菜单和文本阅读器
    private byte selection;
    
    // 游戏音乐
    public byte musicState;
    /**
     * Created by initTitle and closed whenever a battle is started from the difficulty or save
     * screen.
     */
    public Player player;
    
    // LCDUI
    public Image buffer;
    /**
     * Every screen draws through this; paint only copies buffer to the display.
     */
    public Graphics bufferGraphics;
    private Runtime runtime;
    
    // 文本阅读器
    public String[] lines;
    /**
     * Holds lines.length cast to a byte.
     */
    public byte lineCount;
    /**
     * Index of the first of the twelve rows the help screen shows.
     */
    public byte lineOffset;
    
    // 记录存储
    public byte[] recordData;
    /**
     * Shared hand-off buffer: savers fill it, saveRecord writes then clears it, and loadRecord
     * fills it or leaves it null for callers to check.
     */
    public RecordStore recordStore;
    
    /**
     * Title background, loaded by initTitle.
     */
    private Image bgImage;
    
    // 是否从存档启动
    public static boolean savePending;
    /**
     * Save slot confirmed on the save screen, set together with savePending and freshHeroes.
     */
    public static byte selectedSlot;
    
    // 对话框
    public static boolean dialogActive;
    /**
     * Filled by wrapText; renderDialog sizes the box from the first line's length and the row
     * count.
     */
    public static String[] dialogLines;
    
    // 对话框
    private Image borderImage;
    
    // 为假时英雄从英雄存档载入
    public static boolean freshHeroes;
    
    // 点按状态
    public static boolean backTapped;
    /**
     * Drawn at (216, 312) on several screens, inside the bottom-right tap area pointerPressed
     * checks; pointFrame carries its frame index across screens.
     */
    public Animation pointAnim;
    public static short pointFrame;
    
    // 帮助信息和存档信息
    public String[] chapterTitles;
    /**
     * Four images from numbered resources, loaded by initTitle.
     */
    public Image[] saveScreenImages;
    /**
     * Indexed by save slot 0 or 1 and filled from record headers; chapter 0 means the slot is
     * empty.
     */
    public byte[] chapterNumbers;
    public byte[] roundNumbers;
    public byte[] difficulties;
    /**
     * Sized from the int stored in a slot header; filled with the slot's stage bytes only by a
     * full load.
     */
    public byte[] saveBuffer;
    
    // 启动画面
    public Animation logoAnim;
    /**
     * Frame index returned by logoAnim.draw each frame and passed back in on the next.
     */
    public short logoFrame;
    /**
     * A vertical strip of menu labels, shown one at a time through clipBounds.
     */
    public Image menuLabelsImage;
    
    // 系统设置
    public byte levelCap;
    /**
     * levelCap, expMultiplier and bagSize mirror the battle options; loadSettings falls back to 5,
     * 0 and 3.
     */
    public byte expMultiplier;
    public byte bagSize;
    // 战斗场景已创建
    public byte battleCreated;
    
    // 主菜单
    public byte[] menuOffsets;
    /**
     * x, y, width and height of the title's menu label window, set in the static block.
     */
    public static final short[] clipBounds;
    
    // 难度选择
    public String[] difficultyNames;
    
    // 状态机
    public byte stateStep;
    /**
     * The screen being drawn and run now.
     */
    public byte currentState;
    /**
     * The screen last left; changeState and revertState swap with it.
     */
    public byte previousState;
    /**
     * The screen whose resources the next release step frees; 0 means nothing.
     */
    public byte unloadState;
    /**
     * Indexed by state number, used only for log text.
     */
    public static final String[] stateNames;
    
    private void initTitle() {
        // 重置菜单选择
        this.selection = 0;
        // Index is the menu selection and value is the label row in menuLabelsImage. The length of 7
        // sets how many entries the menu cycles through.
        this.menuOffsets = new byte[7];
        // Entry 0 keeps the default 0, so the first menu entry shows the top label row.
        this.menuOffsets[1] = 1;
        this.menuOffsets[2] = 5;
        this.menuOffsets[3] = 2;
        this.menuOffsets[4] = 3;
        this.menuOffsets[5] = 7;
        this.menuOffsets[6] = 4;
        // 背景图片
        this.bgImage = ResourceUtil.loadSprite("l/fengmian001.ps");
        this.menuLabelsImage = ResourceUtil.loadSprite("l/fengmian002.ps");
        // 初始化LOGO标志
        this.logoAnim = new Animation("l/logo.ani");
        this.logoAnim.loadImages("l/");
        this.logoFrame = 0;
        // 停止游戏音乐
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        try {
            // 创建游戏音乐播放器
            this.player = Manager.createPlayer(
            		getClass().getResourceAsStream("/5001"),
            			"audio/midi"
            		);
            // musicState 0 means music on: loop count -1 repeats forever. Otherwise the player is
            // created but left stopped, so the toggle can start it later.
            if (this.musicState == 0) {
                player.setLoopCount(-1);
                player.start();
            }
	    } catch (Exception e) {
	    	// A failure here only logs; the menu still runs without music.
	    	log("music:" + e.toString());
	    }
        // 存档
	    this.chapterNumbers = new byte[2];
	    this.roundNumbers = new byte[2];
	    this.difficulties = new byte[2];
        this.saveScreenImages = new Image[4];
        // Resource names are built as 1021 plus the index, so the four images come from 1021 to
        // 1024.
        for (byte b = 0; b < this.saveScreenImages.length; b++) {
            this.saveScreenImages[b] = ResourceUtil.loadSprite(new StringBuffer().append(1021 + b).toString());
        }
        // 读取游戏文件
        for (byte b = 0; b < 2; b++) {
        	// A header-only load fills chapter, round and difficulty for each slot so the save
        	// screen can list them.
        	this.loadGame(b, true);
        }
    }
    
    /**
     * Draws background, logo and the selected label, then acts on this frame's command: left and
     * right (3 and 4) cycle through the seven entries, and fire or confirm (5 or 21) runs the
     * selected one.
     */
    private void renderTitle(Graphics g) {
        // 清空画面
        clearScreen(g, 0);
        // 绘制背景
        g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 绘制LOGO标志
        this.logoFrame = this.logoAnim.draw(g, (byte) 0, this.logoFrame, (short) 108, (short) 170);
        // 绘制主菜单
        this.drawTitleMenu(g);
        switch (this.command) {
            case 3:
                // Worked wrap: selection 0 with left becomes 6 (menuOffsets.length - 1), and
                // selection 6 with right becomes 0.
                if (this.selection > 0) {
                    this.selection--;
                    break;
                }
                this.selection = (byte) (this.menuOffsets.length - 1);
                break;
            case 4:
                if (this.selection < this.menuOffsets.length - 1) {
                    this.selection++;
                    break;
                }
                this.selection = 0;
                break;
            case 5:
            case 21:
                // Entries: 0 difficulty screen for a new game, 1 save screen, 2 music toggle, 3
                // and 4 help texts from tables 2009 and 2010, 5 exit through the link, 6 quit.
                switch (this.selection) {
                    case 0:
                        this.changeState((byte) 14);
                        break;
                    case 1:
                        this.changeState((byte) 6);
                        break;
                    case 2:
                        // 开关游戏音乐
                        try {
                            if (this.musicState == 0) {
                                this.musicState = 1;
                                this.player.stop();
                            } else {
                                this.musicState = 0;
                                this.player.setLoopCount(-1);
                                this.player.start();
                            }
                        } catch (Exception e) {
                        	log("music:" + e.toString());
                        }
                        this.command = 0;
                        // Persists the new musicState to the settings record at once.
                        this.saveSettings();
                        break;
                    case 3:
                        // loadText runs before changeState because initState for state 4 only
                        // advances the step; the lines must already be loaded.
                        this.loadText("2009");
                        this.changeState((byte) 4);
                        break;
                    case 4:
                        this.loadText("2010");
                        this.changeState((byte) 4);
                        break;
                    case 5:
                        // 链接
                        GameMIDlet.instance.exitViaLink();
                        break;
                    case 6:
                        // 退出游戏
                        this.quit();
                        break;
                }
                break;
        }
        // Clearing here makes a held key act once, not on every frame. The title has no back, so a
        // tap in the back corner is dropped here instead of sending the next screen back.
        this.command = 0;
        backTapped = false;
    }
    
    /**
     * menuLabelsImage is a vertical strip of menu labels, each the height of clipBounds[3]. The clip
     * shows one label, and the image is shifted up by offset rows. For example, offset 1 gives y =
     * 222 - 38 = 184.
     */
    public final void drawTitleMenu(Graphics g) {
        // The clip limits drawing to one 113x38 label box.
        g.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
        switch (this.selection) {
            // The music entry picks label row 6 when music is on and 5 when off, then falls
            // through with no break to the shared draw.
            case 2: // 游戏音乐
                if (this.musicState == 0) {
                    this.menuOffsets[this.selection] = 6;
                } else {
                    this.menuOffsets[this.selection] = 5;
                }
                
            default:
                g.drawImage(this.menuLabelsImage, clipBounds[0],
                		clipBounds[1] - this.menuOffsets[selection] * clipBounds[3], Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Drops references so the gc call in releaseState can reclaim them; bgImage, saveScreenImages
     * and the player stay referenced.
     */
    private void freeTitle() {
        this.menuOffsets = null;
        this.menuLabelsImage = null;
        this.logoAnim = null;
    }
    
    /**
     * Reads every line of the string table with this id, closes it, and resets scrolling to the
     * top.
     */
    private void loadText(String id) {
        StringTable table = new StringTable(id);
        this.lines = table.readLines();
        table.close();
        this.lineCount = (byte) this.lines.length;
        this.lineOffset = 0;
    }
    
    private void renderText(Graphics g) {
        clearScreen(g, 0);
        if (this.lines != null) {
            g.setColor(16777215);
            // Twelve rows 21 pixels apart starting at y 5.
            for (byte row = 0; row < 12; row++) {
                g.drawString(lines[lineOffset + row], 10, 5 + row * 21, Graphics.TOP | Graphics.LEFT);
            }
        }
        pointFrame = pointAnim.draw(g, (byte) 0, pointFrame, (short) 216, (short) 312);
        switch (this.command) {
            case 1:
                if (this.lineOffset > 0) {
                    this.lineOffset--;
                    break;
                }
                break;
            case 2:
                // Down scrolls only while a line remains below the window: with 20 lines,
                // lineOffset stops at 8, since 8 + 12 is not below 20.
                if (this.lineOffset + 12 < this.lineCount) {
                    this.lineOffset++;
                    break;
                }
                break;
        }
        if (backTapped) {
            // Cleared here as well as in freeText because revertState keeps this state unreleased
            // until a later changeState names it in unloadState.
            this.lines = null;
            this.revertState();
            // Reset after use so the screen returned to does not see the same tap.
            backTapped = false;
        }
    }
    
    private void freeText() {
        this.lines = null;
    }
    
    private void initDifficulty() {
        this.selection = 0;
        // The index of each name is the value later stored in BattleScene.difficulty.
        String[] difficultyTable = { 
        	"普通",
        	"恶梦", 
        	"地狱"
        	};
        this.difficultyNames = difficultyTable;
    }
    
    private void renderDifficulty(Graphics g) {
        // 清出屏幕
        clearScreen(g, 0);
        // 文字
        drawOutlinedText(g, "选择游戏难度", 120, 20, (byte) 17, 15383808, 16777215);
        // Options sit 21 pixels apart from y 90, centred on x 120 with anchor 17 (TOP | HCENTER);
        // the selected one gets a different text color.
        for (int option = 0; option < this.difficultyNames.length; option++) {
            if (this.selection == option) {
                drawOutlinedText(g, this.difficultyNames[option], 120,
                		90 + option * 21, (byte) 17, 15383808, 16711680);
            } else {
                drawOutlinedText(g, this.difficultyNames[option], 120,
                		90 + option * 21, (byte) 17, 15383808, 16777215);
            }
        }
        pointFrame = pointAnim.draw(g, (byte) 0, pointFrame, (short) 216, (short) 312);
        switch (this.command) {
            case 1:
                // Up and down stop at the first and last option rather than wrapping as the title
                // does.
                if (this.selection > 0) {
                    this.selection--;
                    break;
                }
                break;
            case 2:
                if (this.selection < this.difficultyNames.length - 1) {
                    this.selection++;
                    break;
                }
                break;
            case 5:
            case 21: // 开始新游戏
                // A new game: heroes start fresh, and music is closed before the battle state
                // begins.
                freshHeroes = true;
                //停止游戏音乐
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
                // Copied before changeState because changeState resets selection to 0.
                BattleScene.difficulty = this.selection;
                this.changeState((byte) 2);
                break;
        }
        // As on the title, a held key moves one entry, so a tap cannot skip 恶梦.
        this.command = 0;
        if (backTapped) {
            this.revertState();
            backTapped = false;
        }
    }
    
    private void freeDifficulty() {
        this.difficultyNames = null;
    }
    
    /**
     * Only resets the cursor; the slot headers were already read by initTitle.
     */
    private void initSaveSelect() {
        this.selection = 0;
    }
    
    private void renderSaveSelect(Graphics g, byte command) {
        clearScreen(g, 0);
        // 绘制头像
        g.drawImage(this.saveScreenImages[1], 120, 5, Graphics.TOP | Graphics.HCENTER);
        for (byte b = 0; b < 2; b++) {
            // Slot rows are 60 pixels apart: slot 0 at y 58 and slot 1 at y 118, with text 15
            // pixels lower.
            short y = (short) (58 + b * 60);
            
            //绘制头像背景
            g.drawImage(this.saveScreenImages[2], 0, y, Graphics.TOP | Graphics.LEFT);
            // 绘制存档列表
            if (b == this.selection) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            // Chapter 0 marks an empty slot; otherwise the title comes from chapterTitles[chapter
            // - 1], so chapter 1 uses the first title.
            if (chapterNumbers[b] == 0) {
                g.drawString("无 记 录", 120, y + 15, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(new StringBuffer("第 ")
                		.append(this.chapterNumbers[b]).append(" 章").toString(),
                		40, y + 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.chapterTitles[
                             this.chapterNumbers[b] - 1], 135, y + 15, Graphics.TOP | Graphics.LEFT
                );
            }
        }
        // The row images leave the clip unchanged, but resetting it keeps the back marker fully
        // drawn.
        g.setClip(0, 0, 240, 320);
        
        pointFrame = pointAnim.draw(g, (byte) 0, pointFrame, (short) 216, (short) 312);
        switch (command) {
            // With two slots, up always picks slot 0 and down slot 1.
            case 1:
                this.selection = 0;
                break;
            case 2:
                this.selection = 1;
                break;
            case 5:
            case 21:
                // Confirm only acts on a slot that has a chapter; an empty slot ignores it.
                if (this.chapterNumbers[this.selection] != 0) {
                    // 存档ID
                    selectedSlot = this.selection;
                    // 英雄从存档载入
                    freshHeroes = false;
                    //从存档启动
                    savePending = true;
                    // The full load fills saveBuffer with the stage bytes; selectedSlot is taken
                    // first because changeState resets selection.
                    this.loadGame(this.selection, false);
                    this.changeState((byte) 2);
                    //关闭游戏音乐
                    if (this.player != null) {
                        this.player.close();
                        this.player = null;
                    }
                }
                break;
        }
        if (backTapped) {
            this.revertState();
            backTapped = false;
        }
    }
    
    /**
     * Releases the record buffers; the per-slot arrays stay filled.
     */
    private void freeSaveSelect() {
        this.recordData = null;
        this.saveBuffer = null;
    }
    
    static {
        short[] fXYWH = new short[4];
        // A 113x38 window at (64, 222), the label height also being the row step in
        // menuLabelsImage.
        fXYWH[0] = 64;
        fXYWH[1] = 222;
        fXYWH[2] = 113;
        fXYWH[3] = 38;
        clipBounds = fXYWH;
        // Position in the array is the state number, so the 15 names cover states 0 to 14,
        // including states the switches here do not handle.
        stateNames = new String[] {
            "空",
            "Logo",
            "游戏主界面",
            "建造界面",
            "帮助界面",
            "道具界面",
            "记录界面",
            "主菜单",
            "设置界面",
            "技能界面",
            "调试界面",
            "计费点界面",
            "事件界面",
            "AI界面",
            "难度界面"
        };
    }
    
    /*==================================状态管理===================================*/
    // 状态机的阶段
    // 0 初始化状态
    // 1 运行中状态
    // 2 资源回收
    
    public GameCanvas() {
        // 目标帧速
        this.frameInterval = 125;
        // Set first so static helpers such as showDialog reach this canvas.
        instance = this;
        this.running = false;
        // 对话框
        dialogActive = false;
        // 是否从存档启动
        savePending = false;
        // 英雄不从存档载入
		freshHeroes = true;
		// 标题
		this.chapterTitles = new StringTable("eTxt").readLines();
    	// 对话框边框图片
        this.borderImage = ResourceUtil.loadSprite("1010");
        // 状态机
        this.stateStep = 0;
        // With stateStep 0 and currentState 1, the first frame initializes the splash;
        // previousState starts at the default 0.
        this.currentState = 1;	// 启动
        this.unloadState = 0;
        // 双缓冲
        this.buffer = Image.createImage(240, 320);
        this.bufferGraphics = this.buffer.getGraphics();
        // 运行
        this.runtime = Runtime.getRuntime();
        // 菜单索引
        this.selection = 0;
        // 读取设置文件
        this.loadSettings();
        // 返回按钮动画
        pointAnim = new Animation("/point.ani");
        // Animation images are loaded relative to the resource root.
        pointAnim.loadImages("/");
    }
    
    public final void stop() {
        this.running = false;
    }
    
    public final void start() {
        // running must be true before the thread starts, or run would exit at its first check;
        // each call starts a new thread.
        this.running = true;
        this.thread = null;
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    public final void quit() {
        try {
            // Asks the MIDlet to end unconditionally; a state-change exception is only printed.
            GameMIDlet.instance.destroyApp(true);
            return;
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
            return;
        }
    }
    
    public static final void clearScreen(Graphics g, int colorRGB) {
        // The clip is reset first because earlier drawing, such as menu labels or dialog tiles,
        // can leave a smaller clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(colorRGB);
        g.fillRect(0, 0, 240, 320);
    }
    
    private void drawDebug() {
        this.bufferGraphics.setColor(16711680);
        this.bufferGraphics.drawString(new StringBuffer().append(this.frameTime).toString(), 5, 5, Graphics.TOP | Graphics.LEFT);
        // Shifting by 10 converts bytes to kilobytes: 524288 free bytes shows as 512.
        int memory = (int) (this.runtime.freeMemory() >> 10);
        this.bufferGraphics.drawString(new StringBuffer().append(memory).toString(), 5, 20, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void paint(Graphics g) {
        //繪制顯示內容
        g.setClip(0, 0, 240, 335);
    	// The whole back buffer is copied each paint; screens never draw to this Graphics
    	// directly.
    	g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void renderState(Graphics g, byte command) {
    	// 默认命令
        byte dialogCommand = 0;
    	// 如果对话框激活，使用对话框命令
        if (dialogActive) {
        	// While a dialog is open the screen still draws beneath it but gets command 0, and
        	// only the dialog sees the key.
        	dialogCommand = command;
            command = 0;
    	}
        switch (this.currentState) {
            case 1:
                SplashScreen.instance.draw(g, command);
                break;
            case 2:
                BattleScene.instance.render(g, command);
                break;
            case 3:
                BaseScreen.instance.render(g, command);
                break;
            case 4:
                this.renderText(g);
                break;
            case 6:
                this.renderSaveSelect(g, command);
                break;
            case 7:
                this.renderTitle(g);
                break;
            case 14:
                this.renderDifficulty(g);
                break;
            // States without a case here draw nothing and leave the buffer as it was.
            default:
                // 其他
                break;
        }
        // 是否显示对话框
        if (dialogActive) {
            this.renderDialog(g, dialogCommand);
        }
    }
    
    public final void initState() {
    	// Called on frames where stateStep is 0, right after a release or at startup.
    	log("正在初始化游戏状态（" + stateNames[this.currentState] + "）");
        switch (this.currentState) {
            case 1:
                // 初始化闪屏
                if (SplashScreen.instance == null) {
                    SplashScreen.instance = new SplashScreen();
                    this.command = 0;
                    this.stateStep = 1;
                }
                break;
            case 2:
                // 初始化战斗界面
                if (BattleScene.instance == null) {
                    // 初始化配置信息
                    this.loadSettings();
                    BattleScene.instance = new BattleScene();
                    this.command = 0;
                }
                break;
            case 3:
                // 初始化基地
                if (BaseScreen.instance == null) {
                    BaseScreen.instance = new BaseScreen();
                    // Run at creation and again in revertState on each return to the base.
                    BaseScreen.instance.refreshAvailability();
                    this.command = 0;
                }
                break;
            case 4:
                // 初始化帮助
                this.stateStep = 1;
                break;
            case 6:
                // 初始化存档选择
                this.initSaveSelect();
                this.stateStep = 1;
                break;
            case 7:
                // 初始化主菜单
                this.initTitle();
                this.stateStep = 1;
                break;
            case 8:
                // 初始化设置
                this.stateStep = 1;
                break;
            case 14:
                // 初始化难度
                this.initDifficulty();
                this.stateStep = 1;
                break;
        }
        // 初始化成功
        if (this.stateStep == 1) {
        	log("初始化游戏状态（" + stateNames[this.currentState] + "）完毕进入运行状态");
        	log("************************************");
        }
    }
    
    /**
     * unloadState 0 releases nothing but still runs gc and resets the step. After this, stateStep
     * 0 makes the next frame call initState for currentState.
     */
    public final void releaseState() {
        switch (this.unloadState) {
            case 1:
                // 释放闪屏
                SplashScreen.instance = null;
                break;
            case 2:
                // 释放战斗界面
                BattleScene.instance.release();
                BattleScene.instance = null;
                break;
            case 3:
                // 释放建造界面
                BaseScreen.instance.release();
                BaseScreen.instance = null;
                break;
            case 4:
            	// 回收帮助
                this.freeText();
                break;
            case 6:
                this.freeSaveSelect();
                break;
            // 释放主菜单
            case 7:
                this.freeTitle();
                break;
            // 释放难度
            case 14:
                this.freeDifficulty();
                break;
        }
        log("游戏状态（" + stateNames[this.unloadState] + "）资源已回收");
        // 释放无用资源
        System.gc();
        this.stateStep = 0;
        this.unloadState = 0;
    }
    
    public final void changeState(byte state) {
        // Worked example: title (7) to help (4) sets unloadState to the old previousState,
        // previous to 7 and current to 4. A back tap swaps them back without reinit, and title to
        // difficulty (14) then releases help (4).
        if (state == this.previousState) {
        	// 返回上个状态
        	this.revertState();
        } else {
            // 准备释放资源并关闭的状态
            this.stateStep = 2;
            // The state before the one being left is released; the one being left stays loaded as
            // previousState so a back can resume it.
            this.unloadState = this.previousState;
            // 变更状态
            this.previousState = this.currentState;
            this.currentState = state;
        }
        // 重置菜单
        this.selection = 0;
    }
    
    public final void revertState() {
        // A pending release runs first; its stateStep 0 is then overridden by the 1 below.
        if (this.unloadState != 0)
        	this.releaseState();
        // 初始化前一个状态
        this.stateStep = 1;
        byte returnState = this.previousState;
        this.previousState = this.currentState;
        this.currentState = returnState;
        // The base screen refreshes its availability on return since it was not rebuilt.
        if (this.currentState == 3) {
            BaseScreen.instance.refreshAvailability();
            this.command = 0;
        }
        // 重置菜单选择
        this.selection = 0;
    }
    
    public final void run() {
        while (this.running) {
            if (!this.paused) {
                // 计时
                long frameStart = System.currentTimeMillis();
                // Each frame does exactly one of init, run or release, so a screen change spends
                // one frame releasing and one initializing before it draws.
                switch (this.stateStep) {
                    case 0:
                    	// 初始化状态
                        this.initState();
                        break;
                    case 1:
                    	// 渲染当前状态
                        this.renderState(this.bufferGraphics, this.command);
                        if (this.debugMode == 1) {
                            this.drawDebug();
                        }
                        break;
                    case 2:
                    	// 释放资源
                        this.releaseState();
                        break;
                }
                /************* 目标手机一般使用全屏模式 *******************/
                this.setFullScreenMode(true);
                //绘制当前绘制图像的后台缓冲到物理屏幕
                this.repaint();
                // Waits for the pending paint so the buffer is copied before the next frame draws
                // into it again.
                this.serviceRepaints();
                // 计时
                long frameEnd = System.currentTimeMillis();
                // 延时
                long sleepInterval = (frameStart + this.frameInterval - frameEnd);
                // 计时
                this.frameTime = (int) Math.abs(frameStart - frameEnd);
                // Worked timing: a 40 ms frame sleeps 125 + start - end = 85 ms, and a 150 ms
                // frame would give -25, which is clamped to 0.
                if (sleepInterval < 0L) {
                    sleepInterval = 0L;
                }
                this.sleep(sleepInterval);
            } else {
                // Paused, the loop waits a frame at a time instead of spinning.
                this.sleep(this.frameInterval);
            }
        }
    }
    
    public final void sleep(long millis) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }
    
    public static final void log(String logInfo) {
    	// All logging goes to standard output.
    	System.out.println(logInfo);
    }
    
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, byte anchor, int outlineColor, int textColor) {
        // Four copies offset by one pixel in the outline color form the outline, then the text is
        // drawn on top in textColor.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
    
    //鍵盤控制
    public final void keyPressed(int keyCode) {
        // command holds the mapped key until release or until a screen clears it after acting.
        command = mapKey(keyCode);
    }
    
    public final void keyReleased(int keyCode) {
        // Any release clears command, even when another key is still down.
        command = 0;
    }
    
    //觸屏接口
    public final void pointerPressed(int x, int y) {
        // The back area is the bottom-right 48x40 corner: a tap at (200, 290) gives 40 and 30, so
        // it counts; any other tap clears backTapped.
        int fromRight = 240 - x;
        int fromBottom = 320 - y;
        if (fromRight < 48 && fromBottom < 40) {
            // 点击右下角返回区域
			backTapped = true;
            return;
        }
        backTapped = false;
    }
    
    public final byte mapKey(int keyCode) {
		// Game actions take priority (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 in MIDP), mapped to
		// commands 1 up, 3 left, 4 right, 2 down, 5 fire.
		switch (getGameAction(keyCode)) {
    		case 1: return 1; // UP
			case 2: return 3; // LEFT
			case 5: return 4; // RIGHT
			case 6: return 2; // DOWN
			case 8: return 5; // FIRE
		}
    	// 特殊按键处理
		switch (keyCode) {
			// Raw codes come second: 21 confirm, 22 cancel, digit keys 2, 4, 6, 8 and 5 repeat the
			// directions and fire, and 0, * and # give 10, 11 and 12.
			case -21: case -6: case 21: return 21; // 确定
			case -22: case -7: case 22: return 22; // 取消
            case 48: return 10;
			case 42: return 11;
			case 35: return 12; // #
			// 上
			case 50: return 1;
            // 下
			case 56: return 2;
            // 左
			case 52: return 3;
            // 右
			case 54: return 4;
            case 53: return 5;
        }
		// Unmapped keys give 0, which every screen treats as no command.
		return 0;
	}
    
    public static final void showDialog(String dialogText) {
        // 启用对话框
        dialogActive = true;
        // Clearing command means a key already down when the dialog opens does not dismiss it at
        // once.
        GameCanvas.instance.command = 0;
        // 换行
        dialogLines = GameCanvas.wrapText(dialogText, 160);
    }
    
    public final void renderDialog(Graphics g, byte command) {
        // Worked centring: three lines of 8 characters give x = (240 - 160) / 2 = 40 and y = (320
        // - 63) / 2 = 128; each character cell is a 20x20 tile.
        short x = (short) ((240 - dialogLines[0].length() * 20) / 2);
        short y = (short) ((320 - dialogLines.length * 21) / 2);
        for (byte row = 0; row < dialogLines.length; row++) {
            // Each cell is filled with color 0, and cells on the outer rows and columns also get
            // an edge tile one cell outside the box.
            for (byte column = 0; column < dialogLines[0].length(); column++) {
                g.setColor(0);
                g.setClip(x + column * 20, y + row * 20, 20, 20);
                g.fillRect(x + column * 20, y + row * 20, 20, 20);
                if (row == 0) {
                    drawFrameTile(g, (byte) 3, x + column * 20, y + row * 20 - 20);
                }
                if (row == dialogLines.length - 1) {
                    drawFrameTile(g, (byte) 5, x + column * 20, y + row * 20 + 20);
                }
                if (column == 0) {
                    drawFrameTile(g, (byte) 1, x + column * 20 - 20, y + row * 20);
                }
                if (column == dialogLines[0].length() - 1) {
                    drawFrameTile(g, (byte) 7, x + column * 20 + 20, y + row * 20);
                }
            }
        }
        // The four corner tiles go diagonally outside the box, after the edges.
        drawFrameTile(g, (byte) 0, x - 20, y - 20);
        drawFrameTile(g, (byte) 2, x - 20, y + dialogLines.length * 20);
        drawFrameTile(g, (byte) 6, x + dialogLines[0].length() * 20, y - 20);
        drawFrameTile(g, (byte) 8, x + dialogLines[0].length() * 20, y + dialogLines.length * 20);
        g.setClip(0, 0, 240, 320);
        //绘制文字
        g.setColor(16777215);
        for (byte row = 0; row < dialogLines.length; row++) {
            // Rows are centred on x 120 and raised 2 pixels inside each 20-pixel row.
            g.drawString(dialogLines[row], 120, y + row * 20 - 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Any nonzero command closes the dialog; if the battle needs confirmation, its state is
        // also set to 0.
        if (command != 0) {
        	//关闭对话框
            if (BattleScene.instance.mustConfirm) {
                BattleScene.instance.setState((byte) 0);
            } else {
                dialogActive = false;
            }
            dialogActive = false;
        }
    }
    
    /*==================================框框===================================*/
    public final void drawFrameTile(Graphics g, byte tileIndex, int x, int y) {
        g.setClip(x, y, 20, 20);
        // borderImage is a 3x3 grid of 20-pixel tiles: tileIndex / 3 is the column and % 3 the
        // row. Tile 7 at (200, 100) draws the image at (160, 80), so its 20x20 region at (40, 20)
        // shows.
        short imageX = (short) (x - tileIndex / 3 * 20);
        short imageY = (short) (y - tileIndex % 3 * 20);
        g.drawImage(this.borderImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void hideNotify() {
        // Called when the canvas leaves the screen; the loop then idles.
        this.paused = true;
    }
    
    public final void showNotify() {
        this.paused = false;
    }
    
    // 保存记录
    public final boolean saveRecord(String name, int id) {
        boolean saved = false;
        try {
	    	// The store is created if missing.
	    	this.recordStore = RecordStore.openRecordStore(name, true);
	    	try {
	    		// getRecord probes for the id; if it exists the record is overwritten in place.
	    		recordStore.getRecord(id);
	    		recordStore.setRecord(id, recordData, 0, recordData.length);
	    	} catch (InvalidRecordIDException e) {
	    		// addRecord hands out the next id, so empty records fill the ids below this one.
	    		while (recordStore.getNextRecordID() < id) {
	    			// Example: with the next id at 1 and id 2 requested, one empty record takes id
	    			// 1, then the data gets id 2.
	    			recordStore.addRecord(null, 0, 0);
	    		}
	    		recordStore.addRecord(recordData, 0, recordData.length);
	    	} finally {
	    		recordStore.closeRecordStore();
	    	}
	    	// true only when open, write and close all succeed; any exception leaves it false.
	    	saved = true;
    	} catch (Exception ex) {
    	}
        // The buffer is cleared on success and failure alike.
        recordData = null;
        return saved;
    }
    
    // 读取记录
    public final void loadRecord(String name, int id) {
        if (recordData != null) {
        	// Cleared first so a missing store or record leaves recordData null for callers to
        	// test.
        	recordData = null;
        }

        try {
        	// 打开记录
        	recordStore = RecordStore.openRecordStore(name, true);
        	try {
        		// 读取记录
        		recordData = recordStore.getRecord(id);
        	} finally {
        		// 关闭记录
        		recordStore.closeRecordStore();
        	}
        } catch (Exception ex) {
        }
    }
    
    // 保存游戏进度
    public final boolean saveGame(byte slot) {
    	// Layout: chapter, round and difficulty bytes, an int giving the stage length, then the
    	// stage bytes; loadGame reads in the same order.
    	boolean result = true;
    	// 输出流
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(bos);
        try {
        	// 初始化
        	recordData = null;
        	// 存储关卡进度
        	out.writeByte(BattleScene.instance.chapter);
        	// 存储悬停单位
        	out.writeByte(BattleScene.instance.round);
        	// 存储游戏难度
        	out.writeByte(BattleScene.difficulty);
        	// 存储游戏战场
        	out.writeInt(BattleScene.instance.saveStageBytes());
        	
        	out.write(recordData);
        } catch (Exception ex) {
        	log("saveField:" + ex.toString());
        	result = false;
        }
        // The stream contents are written even after a failed write, holding whatever fields got
        // through.
        recordData = bos.toByteArray();
        // Record ids start at 1, so slot 0 is record 1; saveRecord runs first, so the record is
        // written even when result is already false.
        return saveRecord("GAME_WR3", slot + 1) && result;
    }
    
    /**
     * Fields must be read in the order saveGame writes them. With headerOnly true, only the header is
     * read and saveBuffer is allocated but left unfilled. The title screen uses this to list slots
     * cheaply. A missing record leaves the slot arrays untouched.
     */
    public final void loadGame(byte slot, boolean headerOnly) {
        loadRecord("GAME_WR3", slot + 1);
        if (recordData != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
            DataInputStream in = new DataInputStream(bis);
            try {
            	chapterNumbers[slot] = in.readByte();
                this.roundNumbers[slot] = in.readByte();
                difficulties[slot] = in.readByte();
                // The stored length sizes saveBuffer before the headerOnly return, so a header
                // read still allocates it.
                this.saveBuffer = new byte[in.readInt()];
                if (headerOnly) return;
                in.read(this.saveBuffer);
                return;
	        } catch (Exception ex) {
	        	log("loadField er:" + ex.toString());
	        }
        }
    }

    // 保存设置
    public final void saveSettings() {
    	// 输出流
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	// Four bytes in the order musicState, levelCap, expMultiplier, bagSize; loadSettings must
    	// read them in the same order.
    	DataOutputStream out = new DataOutputStream(bos);
        try {
        	// At the title there is no battle, so the options last read or written are kept.
        	if (BattleScene.instance != null) {
        		levelCap = BattleScene.instance.levelCap;
        		expMultiplier = BattleScene.instance.expMultiplier;
        		bagSize = BattleScene.instance.bagSize;
        	}
        	out.writeByte(this.musicState);
            out.writeByte(levelCap);
            out.writeByte(expMultiplier);
            out.writeByte(bagSize);
        } catch (Exception ex) {
        }
        recordData = bos.toByteArray();
        // The settings live in record 1 of their own store.
        saveRecord("SYS_SET", 1);
    }
    
    // 加载设置
    private void loadSettings() {
        loadRecord("SYS_SET", 1);
        if (recordData != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
            DataInputStream in = new DataInputStream(bis);
            try {
            	musicState = in.readByte();
	    		levelCap = in.readByte();
	    		expMultiplier = in.readByte();
	    		bagSize = in.readByte();
	    		// Cleared after a full read; a failed read falls through to the defaults below.
	    		this.recordData = null;
	    		return;
	    	} catch (Exception ex) {}
        }
        // Defaults apply when there is no record or it cannot be read in full.
        levelCap = 5;
        expMultiplier = 0;
        bagSize = 3;
        musicState = 0;
    }
    
    // 保存临时英雄
    public final void saveHeroes() {
    	// 输出流
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(bos);
        try {
        	// Only units 1 to 3 are stored: per unit a level byte, four shorts, one byte per equip
        	// id, then every skill byte row by row.
        	for (byte i = 1; i < 4;  i++) {
        		out.writeByte(BattleScene.instance.units[i].level);
                out.writeShort(BattleScene.instance.units[i].experience);
                out.writeShort(BattleScene.instance.units[i].strength);
                out.writeShort(BattleScene.instance.units[i].intellect);
                out.writeShort(BattleScene.instance.units[i].stamina);
                // 装备
                for (byte j = 0; j < BattleScene.instance.units[i].equipIds.length; j++) {
                    out.writeByte(BattleScene.instance.units[i].equipIds[j]);
                }
                // 技能
                for (byte j = 0; j < BattleScene.instance.units[i].skills.length; j++) {
                    for (byte k = 0; k < BattleScene.instance.units[i].skills[j].length; k++) {
                        out.writeByte(BattleScene.instance.units[i].skills[j][k]);
                    }
                }
        	}
        } catch (Exception ex) {
        	log("临时英雄记录无法打开");
        }
        recordData = bos.toByteArray();
        // Heroes use record 1 of their own store, separate from the game slots.
        saveRecord("GAME_HERO", 1);
    }
    
    // 加载临时英雄
    public final void loadHeroes() {
        loadRecord("GAME_HERO", 1);
        if (recordData != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
            DataInputStream in = new DataInputStream(bis);
            try {
	    		// Reads back the layout saveHeroes writes, so array sizes must match those at save
	    		// time.
	    		for (byte i = 1; i < 4; i++) {
	    			BattleScene.instance.units[i].level = in.readByte();
	                BattleScene.instance.units[i].experience = in.readShort();
	                BattleScene.instance.units[i].strength = in.readShort();
	                BattleScene.instance.units[i].intellect = in.readShort();
	                BattleScene.instance.units[i].stamina = in.readShort();
	                // 装备
	                for (byte j = 0; j < BattleScene.instance.units[i].equipIds.length; j++) {
	                    BattleScene.instance.units[i].equipIds[j] = in.readByte();
	                    // An id of -1 marks an empty equip slot and builds no equipment object.
	                    if (BattleScene.instance.units[i].equipIds[j] != -1) {
	                        BattleScene.instance.units[i].equips[j] = new EquipData(BattleScene.instance.units[i].equipIds[j]);
	                    }
	                }
	                // 技能
	                for (byte j = 0; j < BattleScene.instance.units[i].skills.length; j++) {
	                    for (byte k = 0; k < BattleScene.instance.units[i].skills[j].length; k++) {
	                        BattleScene.instance.units[i].skills[j][k] = in.readByte();
	                    }
	                }
	    			// Stats are recomputed after each unit's stored fields and equipment are in
	    			// place.
	    			BattleScene.instance.recalcStats(i, true, false);
	    		}
	        	// Cleared only after a full read; on an exception the buffer stays and units keep
	        	// whatever was read so far.
	        	this.recordData = null;
	        } catch (Exception ex) {
	        	log("临时英雄数据读取错误");
	        }
        } else {
        	log("无临时英雄数据");
        }
    }
    
    public static final String[] wrapText(String text, int width) {
        // A width of 0 or less gives null, and null or empty text gives a single empty line.
        if (width <= 0) return null;
        if (text == null || text.equals("")) return new String[] { "" };
        String[] strings = (String[]) null;
        StringBuffer sbSplit = new StringBuffer("");
        for (int index = 0; index < text.length(); index++) {
            sbSplit.append(text.charAt(index));
            // Greedy fill by pixel width: the character that overflows is removed, the line is
            // emitted, and index-- retries it at the start of the next line. With 160 pixels and
            // 20-pixel characters, eight fit per line.
            if (GameCanvas.font.stringWidth(sbSplit.toString()) > width) {
                sbSplit.deleteCharAt(sbSplit.length() - 1);
                if (strings == null) {
                    strings = new String[1];
                } else {
                    String[] newStrings = new String[strings.length + 1];
                    System.arraycopy(strings, 0, newStrings, 0, strings.length);
                    strings = newStrings;
                }
                strings[strings.length - 1] = sbSplit.toString();
                sbSplit.delete(0, sbSplit.length());
                index--;
            }
        }
        // Any remaining characters form the last line, so the result always holds at least one
        // line for non-empty text.
        if (sbSplit.length() > 0) {
            if (strings == null) {
                strings = new String[1];
            } else {
                String[] newStrings = new String[strings.length + 1];
                System.arraycopy(strings, 0, newStrings, 0, strings.length);
                strings = newStrings;
            }
            strings[strings.length - 1] = sbSplit.toString();
        }
        return strings;
    }
}
