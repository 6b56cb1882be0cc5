import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

    // ==================== 实例 ====================

    public static BattleScene instance;

    // ==================== 地图与状态 ====================

    public MapData stage;          // 关卡地图数据
    public byte areaNo;            // 区域编号
    public byte chapterIndex;       // 章节索引
    public boolean active;          // 战斗是否激活
    public byte level;              // 当前关卡等级
    public byte attackRange2;       // 攻击范围2
    public byte spriteFrame;
    public byte cost;               // 消费/耗费
    public byte[] tileTypes;        // 地形类型表
    /**
     * counts[k - 1] to counts[k] is the score range of level k, where k is equipSlot.
     */
    public int[] counts;            // 各等级的经验阈值
    public byte chapter;            // 章节
    public byte hoverUnit;          // 悬浮单位索引
    public static byte defaultSpeed; // 默认行进标志
    public byte selectedUnit;       // 当前选中单位索引
    public String[] unitNames;      // 文本字符串数组
    public String[] descLines;      // 分行后的说明文本
    public short curX;              // 光标X像素坐标
    public short curY;              // 光标Y像素坐标
    public byte attacking;          // 攻击方向/动作代码
    public byte actionCode;         // 动作代码
    public byte hidden;             // 临时标志
    public byte menuCursor;         // 菜单光标索引
    public byte hoverCol;           // 悬浮表索引
    public short[] damageTable;
    public Animation[] anims;       // 各单位的动画
    public Animation castAnim;      // 技能动画
    public short animFrame;         // 动画帧
    public Army[] armies;           // 技能数据
    public byte[] targets;          // 目标单位索引数组
    public Image bgImage;           // 背景图像
    public byte actionCount;        // 可行动单位数
    public byte activeUnit;         // 当前行动单位索引
    public byte focusUnit;          // 升级单位的索引
    public byte activeUnit2;        // 施法单位索引
    public byte difficulty;         // 阵营1单位数
    public byte archerCount;        // 阵营2单位数
    public byte animPhase;          // 阵营3单位数
    public RoleData[] units;        // 所有单位统一表
    public StatsData[] players;     // 各阵营统计数据
    public byte[][] attackRange;    // 攻击范围表[行][列]
    /**
     * Because 0 marks an empty cell, slot 0 is never written here as a placed unit.
     */
    public byte[][] unitGrid;       // 单位矩阵表[行][列]，0=无单位，否则为单位索引
    public byte[][] blockGrid;      // 阻挡矩阵表[行][列]，0=可走
    public short gridCols;
    public short gridRows;
    public byte tileWidth;          // 瓦片像素宽
    public byte tileHeight;         // 瓦片像素高
    public short cameraRow;         // 当前视图行偏移量
    public short cameraCol;         // 当前视图列偏移量
    public short offsetX;           // 视图像素X偏移量
    public short offsetY;           // 视图像素Y偏移量
    public byte animState;          // 动画状态
    public byte animStage;          // 当前阶段
    public byte selectionMode;      // 选择模式标志
    public Image imgHighlight;      // 小号数字图片
    public Image imgMoveRange;      // 大号数字图片
    public Image cursorImage;       // 升级图片
    public Image imgHud;            // 升级图片2
    public boolean canLevel;        // 是否可获得经验
    public boolean allEventsDone;   // 当前游戏是否结束
    public Image[] portraits;       // 各单位的图片资源
    public short timer;             // 通用计时器
    public static Random random;   // 静态全局变量，游戏统一使用此对象生成随机数
    public boolean dialogOpen;      // 对话框是否打开
    public boolean autoEnd;         // 为真时新召唤单位延后写入单位矩阵
    public byte[] pendingMove;      // 延后写入的 [行, 列, 单位索引]
    public short frameTimer;        // 通用定时器,用于记录帧数
    public byte listScroll;         // 居中绘制的X偏移
    public static final short[] layout;

    public byte brightness;         // 可获得经验的等级上限
    public byte expPoints;          // 经验倍率，0表示不加倍
    static {
        // Seeding from the clock gives a different sequence on each run.
        random = new Random(System.currentTimeMillis());
    }
    /**
     * Draws a frame act tiles wide and maxCols tiles high from bgImage, laid out as 2 x 3 tiles of
     * 16 pixels. Every column except the last uses the image's left column and the last uses its
     * right column. The first row uses the image's top row, the last row its bottom row and the
     * others its middle row. The clip is left set to the last tile drawn.
     */
    public final void drawWall( Graphics g,short act, short maxCols,  short baseX, short baseY) {
        byte i;
        // When maxCols is 1 only the top piece is drawn, because the j == 0 test comes first.
        for (i = 0; i < act - 1; i++) {
            for (byte j = 0; j < maxCols; j++) {
                short x = (short) (baseX + i * 16);
                short y = (short) (baseY + j * 16);
                Graphics g1 = g;
                g1.setClip(x, y, 16, 16);
                if (j == 0) {//上面
                    g1.drawImage(bgImage, x, y, Graphics.LEFT | Graphics.TOP);
                } else if (j == maxCols - 1) {//下面
                    g1.drawImage(bgImage, x, y - 32, Graphics.LEFT | Graphics.TOP);
                } else {
                    g1.drawImage(bgImage, x, y - 16, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // 最右一列
        for (i = 0; i < maxCols; i++) {
            short x = (short) (baseX + (act - 1) * 16);
            short y = (short) (baseY + i * 16);
            Graphics g1 = g;
            g1.setClip(x, y, 16, 16);
            if (i == 0) {
                g1.drawImage(bgImage, x - 16, y, Graphics.LEFT | Graphics.TOP);
            } else if (i == maxCols - 1) {
                g1.drawImage(bgImage, x - 16, y - 32, Graphics.LEFT | Graphics.TOP);
            } else {
                g1.drawImage(bgImage, x - 16, y - 16, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    //战斗过程
    public final void drawPhase(byte stage, Graphics gr) {
        switch (stage) {
            case 1:
                boolean bool = advanceMove();
                // When advanceMove reports that the move has finished, the unit is reloaded and
                // the state changes before this frame is drawn.
                if (bool) {
                    loadUnit(activeUnit);
                    animState = 5;
                    setState((byte) 9);
                    updateMoveRange();
                }
                drawTerrain(gr);
                drawUnits(gr);
                drawGameScreen(gr, actionCount);
                drawStatsPanel(gr);
                // The camera follows the cursor only in stage 1, after the frame has been drawn.
                centerCamera(curX, curY);
                return;
            case 4:
                drawTerrain(gr);
                drawUnits(gr);
                drawAttack(gr);
                drawGameScreen(gr, actionCount);
                drawStatsPanel(gr);
                return;
            case 5:
                drawTerrain(gr);
                drawUnits(gr);
                drawGameScreen(gr, actionCount);
                drawMoveAnimation(gr, animStage);
                drawStatsPanel(gr);
        }
        switch (stage) {
            case 6:
                drawTerrain(gr);
                drawUnits(gr);
                drawGameScreen(gr, actionCount);
                animateMove(gr, animStage, selectionMode);
                drawStatsPanel(gr);
                return;
            case 2:
                drawTerrain(gr);
                drawUnits(gr);
                drawAttack(gr);
                drawGameScreen(gr, actionCount);
                drawStatsPanel(gr);
                return;
        }
        switch (stage) {
            case 7:
                drawTerrain(gr);
                drawUnits(gr);
                drawDeath(gr);
                drawGameScreen(gr, actionCount);
                drawStatsPanel(gr);
                return;
        }

    }

    // 当前等级经验进度百分比，满级为100
    public final byte getProgress(byte index) {
        return units[index].equipSlot == 14 ? 100 : ((byte) (((units[index].score - counts[(units[index].equipSlot - 1)]) * 100) / (counts[units[index].equipSlot] - counts[(units[index].equipSlot - 1)])));
    }

    //小号数字
    public final void drawSmallNumber(Graphics g, int num, int color, int i, int j) {
        int n = 0;
        switch (color) {
            case 16711680:
                n = 0;
                break;
            case 16777215:
                n = 25;
                break;
            case 6523840:
                n = 10;
                break;
            case 5302934:
                n = 5;
                break;
            case 16776960:
                n = 15;
                break;
            case 0:
                n = 20;
                break;
            default:
                break;
        }
        i += 2;
        // Using do-while means 0 still draws a single digit.
        do {
            i -= 4;
            int bit = num % 10;
            num /= 10;
            Graphics g2 = g;
            g2.setClip(i, j, 3, 5);//每个数字宽3高5
            // The glyph for a digit sits 3 * digit pixels into the strip, so shifting the image
            // left exposes it through the clip.
            g2.drawImage(imgHighlight, i - 3 * bit, j - n, Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
    }

    //大号数字
    public final void drawLargeNumber(Graphics g, int num, int color, int i, int j) {
        int n = 0;
        switch (color) {
            case 16711680:
                n = 9;
                break;
            case 5302934:
                n = 0;
                break;
            case 16777215:
            case 6523840:
            case 16776960:
            case 0:
            default:
                break;
        }
        i += 5;
        do {
            i -= 7;
            int bit = num % 10;
            num /= 10;
            g.setClip(i, j, 6, 9);//每个数字宽6高9
            g.drawImage(imgMoveRange, i - 6 * bit, j - n, Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
    }

    /**
     * Returns a new array with b first. The counter is a byte, so the input array must have fewer
     * than 127 entries.
     */
    public final byte[] prependByte(byte[] array, byte b) {

        byte i;
        byte[] result = new byte[array.length + 1];
        for (i = 1; i < result.length; i = (byte) (i + 1)) {
            result[i] = array[i - 1];
        }
        result[0] = b;
        return result;
    }

    //生成指定范围的随机数
    public static final int randomInt(int i, int j) {

        int ten = random.nextInt();
        int a = ten % (j - i + 1);
        return Math.abs(a) + i;
    }

    /**
     * Loads assets only when anims[i] is null, so a portrait is reloaded only together with its
     * animation. Types 11 to 14 each get their own Animation built from the same files.
     */
    public final void loadUnitAssets(byte i) {

        if (anims[i] == null) {
            if (i >= 11 && i <= 14) {
                // 11-14 共用同一套资源
                anims[i] = new Animation("c/11.ani");
                anims[i].loadImages("c/");
                portraits[i] = ResourceUtil.loadSprite("c/11.ps");
            } else {
                // 其他
                anims[i] = new Animation(new StringBuffer()
                        .append("c/").append(i).append(".ani").toString());
                anims[i].loadImages("c/");
                portraits[i] = ResourceUtil.loadSprite(new StringBuffer()
                        .append("c/")
                        .append(i)
                        .append(".ps")
                        .toString());
            }
        }
    }



    /**
     * Places a unit near the target cell. Rows are scanned top-down and columns left-to-right over
     * the attackRange bounds for the first cell that has no unit and no block, at Manhattan
     * distance at most 1 from (targetY, targetX). That is the target cell itself or one of its
     * four neighbours. Returns false when no such cell exists.
     */
    public final boolean placeUnit(byte unit, byte skillId, byte targetY, byte targetX, boolean isSummon) {
        byte opSeatY = -1, opSeatX = -1;
        // 围绕目标查找第一个空位
        search:
        for (byte ay = 0; ay < this.attackRange.length; ay++) {
            for (byte ax = 0; ax < this.attackRange[ay].length; ax++) {
                if (Math.abs((ay - targetY)) + Math.abs((ax - targetX)) <= 1 && unitGrid[ay][ax] == 0 && blockGrid[ay][ax] == 0) {
                    opSeatY = ay;
                    opSeatX = ax;
                    break search;
                }
            }
        }
        // 没有空位返回失败
        if (opSeatY < 0 || opSeatX < 0) {
            return false;
        }
        // 非召唤时直接使用目标格
        if (!isSummon) {
            opSeatY = targetY;
            opSeatX = targetX;
        }
        if (isSolidTile(unit)) {
            // 英雄
            if (unit < 4) {
                // Slots below 4 keep their existing RoleData, so a hero returns with its stored
                // values. Only its position, its presence flag and its derived fields are
                // refreshed.
                units[unit].align = opSeatY;
                units[unit].moveType = opSeatX;
                // 添加到单位矩阵表中
                unitGrid[opSeatY][opSeatX] = unit;
                // 标记为在场
                units[unit].flagC = true;
                // 计算显示用的X像素坐标
                units[unit].maxHp = (short) (((units[unit].moveType - this.cameraCol) * tileWidth) + this.offsetX + 20);
                // 计算显示用的Y像素坐标
                units[unit].maxMp = (short) (((units[unit].align - this.cameraRow) * tileHeight) + this.offsetY);

                // 焦点单位
                targets = new byte[]{unit};

                // 阵营1在场英雄数加1
                this.players[1].count++;

                // Copies curHp into curSp and curMp into curAtk before recalcStats runs.
                units[unit].curSp = units[unit].curHp;
                units[unit].curAtk = units[unit].curMp;

                // 重新计算单位属性
                recalcStats(unit, true, false);
            } else {
                // 新对象
                units[unit] = new RoleData(unit, isSolidTile(unit));
                // 记录单位类型
                units[unit].baseSpd = (byte) unit;
                // 加载相关动画资源
                loadUnitAssets(units[unit].baseSpd);
                // 所在行
                units[unit].align = opSeatY;
                // 所在列
                units[unit].moveType = opSeatX;
                // 添加到单位矩阵表中
                unitGrid[opSeatY][opSeatX] = unit;

                // 计算显示用的X像素坐标
                units[unit].maxHp = (short) (((units[unit].moveType - this.cameraCol) * tileWidth) + this.offsetX + 20);
                // 计算显示用的Y像素坐标
                units[unit].maxMp = (short) (((units[unit].align - this.cameraRow) * tileHeight) + this.offsetY);

                // 焦点单位
                targets = new byte[]{unit};
            }

            // 按阵营计数
            switch (skillId) {
                case 1:
                    this.difficulty = (byte) (this.difficulty + 1);
                    units[unit].baseDef = 1;
                    // 累加阵营战力
                    this.players[1].index += units[unit].level;
                    break;
                case 2:
                    this.archerCount = (byte) (this.archerCount + 1);
                    units[unit].baseDef = 2;
                    // 累加阵营战力
                    this.players[2].index += units[unit].level;
                    break;
                case 3:
                    this.animPhase = (byte) (this.animPhase + 1);
                    units[unit].baseDef = 3;
                    // 累加阵营战力
                    this.players[3].index += units[unit].level;
                    break;
                default:
                    break;
            }

            // 更新行动范围
            updateMoveRange();
            return true;
        } else {
            if (skillId == 1) {
                // 阵营1的单位存放在 4~14
                byte index = 4;
                boolean flag = true;
                // 在数组中找到空位放入
                while (true) {
                    if (index < 15) {
                        if (this.units[index] == null) {
                            // 阵营1单位数量加1
                            this.difficulty = (byte) (this.difficulty + 1);
                            // 已放入数组
                            flag = false;
                            // The RoleData is stored in the free slot, but assets are loaded by
                            // unit type (baseSpd). As a result anims and portraits are indexed by
                            // type here, not by slot.
                            this.units[index] = new RoleData(unit, isSolidTile(unit));
                            units[index].baseDef = 1;
                            // 记录单位类型
                            this.units[index].baseSpd = (byte) unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[index].baseSpd);
                            // 所在行
                            this.units[index].align = opSeatY;
                            // 所在列
                            this.units[index].moveType = opSeatX;
                            // While autoEnd is set, the grid cell stays 0 until pendingMove is
                            // applied, so scans of unitGrid still treat the cell as empty. The
                            // layout of pendingMove is [row, column, slot].
                            if (autoEnd) {
                                // 延后写入单位矩阵
                                pendingMove = new byte[3];
                                pendingMove[0] = (byte) opSeatY;
                                pendingMove[1] = (byte) opSeatX;
                                pendingMove[2] = (byte) index;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[opSeatY][opSeatX] = index;
                            }
                            // 战斗力累加
                            this.players[1].index += units[index].level;
                            // 计算显示用的X像素坐标
                            this.units[index].maxHp = (short) (((this.units[index].moveType - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[index].maxMp = (short) (((this.units[index].align - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{index};
                            // 更新行动范围
                            updateMoveRange();
                        } else {
                            index = (byte) (index + 1);
                            continue;
                        }
                    }
                    if (flag) {
                        return false;
                    }
                    return true;
                }
            } else if (skillId == 2) {
                // 阵营2的单位存放在 18~35
                byte index = 18;
                boolean flag = true;
                // 在数组中找到空位放入
                while (true) {
                    if (index <= 35) {
                        if (this.units[index] == null) {
                            // 阵营2单位数量加1
                            this.archerCount = (byte) (this.archerCount + 1);
                            // 已放入数组
                            flag = false;
                            this.units[index] = new RoleData(unit, isSolidTile(unit));
                            units[index].baseDef = 2;
                            // 记录单位类型
                            this.units[index].baseSpd = (byte) unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[index].baseSpd);
                            // 所在行
                            this.units[index].align = opSeatY;
                            // 所在列
                            this.units[index].moveType = opSeatX;
                            if (autoEnd) {
                                // 延后写入单位矩阵
                                pendingMove = new byte[3];
                                pendingMove[0] = (byte) opSeatY;
                                pendingMove[1] = (byte) opSeatX;
                                pendingMove[2] = (byte) index;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[opSeatY][opSeatX] = index;
                            }
                            // 战斗力累加
                            this.players[2].index += units[index].level;
                            // 计算显示用的X像素坐标
                            this.units[index].maxHp = (short) (((this.units[index].moveType - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[index].maxMp = (short) (((this.units[index].align - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{index};
                            // 更新行动范围
                            updateMoveRange();
                        } else {
                            index = (byte) (index + 1);
                            continue;
                        }
                    }
                    if (flag) {
                        return false;
                    }
                    return true;
                }
            } else if (skillId != 3) {
                return false;
            } else {
                // 阵营3的单位存放在 35~60
                byte index = 35;
                boolean flag = true;
                // 在数组中找到空位放入
                while (true) {
                    if (index <= 60) {
                        if (this.units[index] == null) {
                            // 阵营3单位数量加1
                            this.animPhase = (byte) (this.animPhase + 1);
                            // 已放入数组
                            flag = false;
                            this.units[index] = new RoleData(unit, isSolidTile(unit));
                            units[index].baseDef = 3;
                            // 记录单位类型
                            this.units[index].baseSpd = (byte) unit;
                            // 加载相关动画资源
                            loadUnitAssets(units[index].baseSpd);
                            // 所在行
                            this.units[index].align = opSeatY;
                            // 所在列
                            this.units[index].moveType = opSeatX;
                            if (autoEnd) {
                                // 延后写入单位矩阵
                                pendingMove = new byte[3];
                                pendingMove[0] = (byte) opSeatY;
                                pendingMove[1] = (byte) opSeatX;
                                pendingMove[2] = (byte) index;
                            } else {
                                // 添加到单位矩阵表中
                                unitGrid[opSeatY][opSeatX] = index;
                            }
                            // 战斗力累加
                            this.players[3].index += units[index].level;
                            // 计算显示用的X像素坐标
                            this.units[index].maxHp = (short) (((this.units[index].moveType - this.cameraCol) * tileWidth) + this.offsetX + 20);
                            // 计算显示用的Y像素坐标
                            this.units[index].maxMp = (short) (((this.units[index].align - this.cameraRow) * tileHeight) + this.offsetY);
                            // 目标单位
                            this.targets = new byte[]{index};
                            // 更新行动范围
                            updateMoveRange();
                        } else {
                            index = (byte) (index + 1);
                            continue;
                        }
                    }
                    if (flag) {
                        return false;
                    }
                    return true;
                }
            }
        }
    }

    // 从地图上移除单位：单位索引、阵营、行、列
    public final void removeUnit(byte unit, byte skillId, byte optY, byte optX) {
        // 清除单位表
        unitGrid[optY][optX] = 0;
        switch (skillId) {
            // 阵营1
            case 1:
                // 英雄只移出地图，不删除
                if (isSolidTile(unit)) {
                    // 阵营战力减去该单位
                    this.players[1].index -= units[unit].level;
                    // 标识其不在场
                    units[unit].flagC = false;
                    // 移出地图
                    units[unit].align = -10;
                    units[unit].moveType = -10;
                    // 在场英雄数量-1
                    players[1].count--;
                    // 阵营1单位数-1
                    this.difficulty = (byte) (this.difficulty - 1);
                } else {
                    // 阵营战力减去该单位
                    this.players[1].index -= units[unit].level;
                    // 删除单位
                    units[unit] = null;
                    // 阵营1单位数-1
                    this.difficulty = (byte) (this.difficulty - 1);
                }
                break;
            // 阵营2
            case 2:
                // 阵营战力减去该单位
                this.players[2].index -= units[unit].level;
                // 删除单位
                units[unit] = null;
                // 阵营2单位数-1
                this.archerCount = (byte) (this.archerCount - 1);
                // When faction 2 has no units left, allEventsDone is set and frameTimer restarts
                // from 0.
                if (isEnemyListEmpty()) {
                    allEventsDone = true;
                    this.frameTimer = 0;
                }
                break;
            // 阵营3
            case 3:
                // 阵营战力减去该单位
                this.players[3].index -= units[unit].level;
                // 删除单位
                units[unit] = null;
                // 阵营3单位数-1
                this.animPhase = (byte) (this.animPhase - 1);
                break;
            default:
                break;
        }

        // 更新行动范围
        updateMoveRange();
        System.gc();
    }

    /**
     * Awards experience from a defeated unit to the heroes in slots 1 to 3, then levels up at most
     * one hero per call. A second qualifying hero is only handled on a later call.
     */
    public final void checkLevelUp(byte unit) {

        int s = 0;
        // 英雄单位按等级追加经验
        if (isSolidTile(unit)) {
            s = units[unit].extra;
            // Heroes add 40 + 10 * i for each level below equipSlot. For example, equipSlot 3 adds
            // 50 + 60 = 110 to extra.
            for (int i = 1; i < units[unit].equipSlot; i++) {
                s += 40 + 10 * i;
            }
        } else {
            s = units[unit].extra;
        }
        // 遍历三个英雄
        for (byte act = 1; act < 4; act++) {

            // 在场且未到等级上限时获得经验
            if (units[act].flagC && this.canLevel && units[act].equipSlot < this.brightness) {

                if (this.expPoints == 0) {
                    units[act].score += s;
                } else {
                    units[act].score += s * this.expPoints * 2;
                }
            }
            // 升级检查
            int a = units[act].score - counts[(units[act].equipSlot - 1)];
            int upScore = counts[units[act].equipSlot] - counts[(units[act].equipSlot - 1)];

            // 触发升级效果，一次只处理一个英雄
            if (units[act].equipSlot < 14 && a >= upScore) {

                this.cursorImage = ResourceUtil.loadSprite("lvup");
                this.imgHud = ResourceUtil.loadSprite("lvup2");
                // 升级目标
                this.focusUnit = act;
                this.timer = (short) 1;
                levelUp(act);
                // 选取升级说明文本
                if (units[this.focusUnit].frameTable[0][1] < units[this.focusUnit].frameTable[0][2]) {
                    int idx = units[this.focusUnit].frameTable[0][0] + units[this.focusUnit].frameTable[0][1];

                    // 分割为多行
                    this.descLines = GameCanvas.wrapText(this.unitNames[idx], 150);
                } else {
                    int idx = units[this.focusUnit].frameTable[0][0] + units[this.focusUnit].frameTable[0][1] - 1;
                    this.descLines = GameCanvas.wrapText(this.unitNames[idx], 150);
                }
                // Centres a block of width layout[43] in 320 pixels. For example, a width of 200
                // gives (320 - 200) / 2 = 60.
                this.listScroll = (byte) ((320 - this.layout[43]) >> 1);
                setState((byte) 7);
                return;
            }
        }
    }

    //施放技能

    public final boolean castSkill(byte skillType, byte targetId, byte summonId) {

        this.menuCursor = 0;
        boolean flag = false;
        switch (armies[summonId].type) {
            case 1:
                // 有范围
                if (armies[summonId].radius > 0) {
                    //收集目标
                    collectTargets(skillType, targetId, armies[summonId].radius);
                    if (targets.length != 0) {
                        flag = true;

                        for (byte b = 0; b < targets.length; b = (byte) (b + 1)) {
                            applyTerrain(skillType, targets[b], summonId, (byte) 1);
                        }
                    } else {
                        GameCanvas.showDialog("范围内无目标");
                    }

                } else {
                    flag = true;
                    // 单体
                    targets = new byte[]{targetId};
                    applyTerrain(skillType, targetId, summonId, (byte) 1);
                }
                break;
            case 2:
                // 有范围
                if (armies[summonId].radius > 0) {
                    //收集目标
                    collectTargets(skillType, targetId, armies[summonId].radius);
                    if (targets.length != 0) {
                        flag = true;
                        for (byte b = 0; b < targets.length; b = (byte) (b + 1)) {
                            applyTerrain(skillType, targets[b], summonId, (byte) 2);
                        }
                    } else {
                        GameCanvas.showDialog("范围内无目标");
                    }

                } else {
                    flag = true;
                    // 单体
                    targets = new byte[]{targetId};
                    applyTerrain(skillType, targetId, summonId, (byte) 2);
                }
                break;
            case 5: //召唤
                // autoEnd is set before placing, so the summoned unit goes into pendingMove
                // instead of unitGrid. It is cleared again if placement fails.
                this.autoEnd = true;
                // clearAreaAndPlace receives the army index as factionId, the caster's baseDef as
                // skillType, and the caster's row and column as the place to summon around.
                if (clearAreaAndPlace(summonId, units[skillType].baseDef, units[skillType].align, units[skillType].moveType)) {
                    flag = true;
                } else {
                    this.autoEnd = false;
                }

        }


        if (flag) {
            // 加载技能动画
            this.castAnim = new Animation(new StringBuffer()
                    .append("s/")
                    .append(armies[summonId].spriteId)
                    .append(".ani")
                    .toString());
            this.castAnim.loadImages("s/");
            this.animFrame = (short) 0;
            this.activeUnit2 = skillType;

            // 朝向光标所在格
            if (units[skillType].align > this.curY / tileHeight) {
                units[skillType].baseAtk = (byte) 2;
            } else if (units[skillType].align < this.curY / tileHeight) {
                units[skillType].baseAtk = (byte) 3;
            }
            if (units[skillType].moveType > this.curX / tileWidth) {
                units[skillType].baseAtk = (byte) 4;
            } else if (units[skillType].moveType < this.curX / tileWidth) {
                units[skillType].baseAtk = (byte) 1;
            }
            if (skillType == targetId && flag) {
                units[skillType].baseAtk = (byte) 3;
            }
            units[skillType].baseHp = (byte) 0;
            // 减少Mp值
            units[skillType].curAtk -= armies[summonId].manaCost;
            // 更新已经行动标志
            units[skillType].flagA = true;
            // 更新已经行动标志
            units[skillType].flagB = true;
        }
        return flag;
    }

    // 移除该阵营中满足条件的单位，再在目标周围放置召唤单位
    public final boolean clearAreaAndPlace(byte factionId, byte skillType, byte x, byte targetCol) {
        switch (skillType) {
            case 1: //阵营1
                for (byte b = 1; b < 15; b = (byte) (b + 1)) {
                    if (
                            // 单位存在
                            this.units[b] != null
                                    && isSpecialTile(this.units[b].baseSpd)

                    ) {
                        // These three assignments repeat for every removed unit. Only the faction
                        // 1 branch also drops the slot's anims and portraits entries.
                        this.damageTable[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        // 释放其动画资源
                        anims[b] = null;
                        portraits[b] = null;
                        removeUnit(b, this.units[b].baseDef, this.units[b].align, this.units[b].moveType);
                    }
                }
                break;
            case 2: //阵营2
                for (byte b = 15; b <= 35; b = (byte) (b + 1)) {
                    if (this.units[b] != null && isSpecialTile(this.units[b].baseSpd)) {
                        this.damageTable[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        removeUnit(b, this.units[b].baseDef, this.units[b].align, this.units[b].moveType);
                    }
                }
                break;
            case 3: //阵营3
                for (byte b = 35; b <= 60; b = (byte) (b + 1)) {
                    if (this.units[b] != null && isSpecialTile(this.units[b].baseSpd)) {
                        this.damageTable[0] = 0;
                        this.animState = 7;
                        setState((byte) 9);
                        removeUnit(b, this.units[b].baseDef, this.units[b].align, this.units[b].moveType);
                    }
                }
                break;
        }

        // 单位id   阵营   行   列
        if (placeUnit(armies[factionId].summonId, skillType, x, targetCol, true)) {
            return true;
        } else {
            GameCanvas.showDialog("周围无空间");
            GameCanvas.log("周围无空间");
            return false;
        }
    }

    /**
     * Fills targets with the occupied cells around the cursor cell (curY / tileHeight, curX /
     * tileWidth). A cell only counts if it holds a unit whose baseDef differs from the actor's.
     * Because prependByte is used, the last cell found comes first. Any radius not handled below
     * leaves targets empty.
     */
    public final void collectTargets(byte actorId, byte typeId, byte radius) {

        this.targets = new byte[0];
        // Y纵 光标中心
        byte y = (byte) (this.curY / this.tileHeight);
        // X横 光标中心
        byte x = (byte) (this.curX / this.tileWidth);

        // Radius 2 has no break and falls into case 1, so it covers the full 3x3 square around the
        // cursor.
        switch (radius) {
            // 四个斜角，之后继续收集十字范围
            case 2:
                // 左上
                if (y - 1 >= 0 && x - 1 >= 0 && this.unitGrid[y - 1][x - 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 1][x - 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x - 1]);
                }

                // 右下
                if (y + 1 < this.gridCols && x + 1 < this.gridRows && this.unitGrid[y + 1][x + 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 1][x + 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x + 1]);
                }

                // 右上
                if (y - 1 >= 0 && x + 1 < this.gridRows && this.unitGrid[y - 1][x + 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 1][x + 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x + 1]);
                }

                // 左下
                if (y + 1 < this.gridCols && x - 1 >= 0 && this.unitGrid[y + 1][x - 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 1][x - 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x - 1]);
                }
            // 十字范围
            case 1:
                if (this.unitGrid[y][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x]);
                }

                // 上
                if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 1][x]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                }

                // 左
                if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x - 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                }

                // 下
                if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 1][x]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y + 1][x]);
                }

                // 右
                if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x + 1]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                    return;
                }
                return;

            // 中心加施法方向上的两格
            case 3:
                // 中心
                this.targets = prependByte(this.targets, this.unitGrid[y][x]);

                // The direction is taken from the actor's position. If the actor is on the
                // cursor's row, the two cells on the far side from the actor are added. Otherwise
                // the row comparison picks the two cells above or the two below, whatever the
                // actor's column.
                if (this.units[actorId].align == y) {
                    if (this.units[actorId].moveType > x) {
                        // 左
                        if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x - 1]].baseDef) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                        }

                        // 左左
                        if (x - 2 >= 0 && this.unitGrid[y][x - 2] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x - 2]].baseDef) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 2]);
                            return;
                        }
                        return;
                    }
                    // 右
                    if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x + 1]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                    }

                    // 右右
                    if (x + 2 < this.gridRows && this.unitGrid[y][x + 2] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x + 2]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 2]);
                        return;
                    }
                    return;
                } else if (this.units[actorId].align > y) {
                    // 上
                    if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 1][x]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                    }

                    // 上上
                    if (y - 2 >= 0 && this.unitGrid[y - 2][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 2][x]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y - 2][x]);
                        return;
                    }
                    return;
                } else {
                    // 下
                    if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 1][x]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y + 1][x]);
                    }

                    // 下下
                    if (y + 2 < this.gridCols && this.unitGrid[y + 2][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 2][x]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y + 2][x]);
                        return;
                    }
                    return;
                }
            // 中心加施法方向上的一格
            case 5:
                // 中心
                if (this.unitGrid[y][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x]].baseDef) {
                    this.targets = prependByte(this.targets, this.unitGrid[y][x]);
                }

                // If the actor shares neither the cursor's row nor its column, only the centre
                // cell is collected.
                if (this.units[actorId].align == y) {
                    if (this.units[actorId].moveType > x) {
                        // 左
                        if (x - 1 >= 0 && this.unitGrid[y][x - 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x - 1]].baseDef) {
                            this.targets = prependByte(this.targets, this.unitGrid[y][x - 1]);
                            return;
                        }
                        return;
                    }
                    // 右
                    if (x + 1 < this.gridRows && this.unitGrid[y][x + 1] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y][x + 1]].baseDef) {
                        this.targets = prependByte(this.targets, this.unitGrid[y][x + 1]);
                        return;
                    }
                    return;
                } else if (this.units[actorId].moveType == x) {
                    if (this.units[actorId].align > y) {
                        // 上
                        if (y - 1 >= 0 && this.unitGrid[y - 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y - 1][x]].baseDef) {
                            this.targets = prependByte(this.targets, this.unitGrid[y - 1][x]);
                            return;
                        }
                        return;
                    }
                    // 下
                    if (y + 1 < this.gridCols && this.unitGrid[y + 1][x] != 0 && this.units[actorId].baseDef != this.units[this.unitGrid[y + 1][x]].baseDef) {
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

}
