import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the battle map state and turns player input into state changes.
 */
public final class BattleScene {

public static BattleScene instance;

	private Player bgmPlayer;

	public byte chapterIndex;

	public short curX;

	public short curY;

	public byte animFrame3;

	/**
	 * 1-based skill numbers per slot; 0 marks an empty slot and ends the list.
	 */
	public byte itemLevels[];

	public byte selectionMode;

	public byte spriteFrame;

	public byte dialogAction;

	public byte menuCursor;

	public String itemNames[];

	public byte areaNo;

	public String dialogText;

	public Army armies[];

	public byte phase;

	public RoleData units[];

	/**
	 * Path written by findPath: entry i is {row, column, direction} for the i-th cell after the
	 * start, direction 1 horizontal and 2 vertical.
	 */
	public byte mapData[][];

	public String dialogLines[];

	public byte nextState;

	public byte attackMaps[][];

	public byte audioSetting;

	public byte confirmDialog;

	/**
	 * Cells marked 1 are reachable for a move; cells marked 2 are valid targets.
	 */
	public byte attackRange[][];

	public short expTable[];

	public byte pathLength;

	public byte animState;

	public byte currentPlayer;

	public MapData stage;

	public SpriteData events[];

	public byte actionCount;

	public String descriptions[];

	public byte hoverUnit;

	public Image images[];

	public byte unitGrid[][];

	public byte tileWidth;

	public byte hoverCol;

	public short hpTable[];

	public byte tileHeight;

	public byte attackRange2;

	public byte actionCode;

	public byte level;

	public byte activeUnit;

	public byte animStage;

	public boolean canLevel;

	public byte chapter;

	public String[] unitNames;
	public boolean confirmOpen;
	public boolean active;
	public byte[] colorIndices;
	public byte selectedUnit;
	/**
	 * 1-based item slots shown in the menu; -1 marks an empty slot.
	 */
	public byte[] buffer;
	public byte[] cellStates;
	public String[] descLines;
	public byte[][] blockGrid;

	
/**
 * Handles one input per call. phase selects the screen and areaNo the input code. In most phases
 * touchPressed is checked after the code and backs out of the screen; the flag is cleared so it
 * acts only once.
 */
public final void handleInput()
{
    switch (phase)
    {
        case 6:
            switch (areaNo)
            {
            case 1: // '\001'
                if (menuCursor > 0)
                    menuCursor--;
                break;

            case 2: // '\002'
                if (menuCursor < 5)
                    menuCursor++;
                break;

            case 5: // '\005'
                switch (menuCursor)
                {
                case 0: // '\0'
                    dialogText = "\u662F\u5426\u56DE\u5408\u7ED3\u675F";
                    // Confirmation prompts open through confirmOpen; dialogAction 0, 1 and 2 tell
                    // them apart.
                    dialogAction = 0;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                    break;

                case 1: // '\001'
                    menuCursor = 0;
                    setState((byte)0);
                    GameCanvas.instance.showDialog(dialogLines[0]);
                    GameCanvas.instance.command = 0;
                    break;

                case 3: // '\003'
                    enterScene((byte)1, (byte)0);
                    break;

                case 4: // '\004'
                    menuCursor = 0;
                    // Reads both slots, 0 and 1, before switching to state 13, whose confirm
                    // handler checks chapterNumbers for the chosen slot.
                    for (byte i = 0; i < 2; i++)
                        GameCanvas.instance.loadGame(i, true);

                    setState((byte)13);
                    GameCanvas.instance.command = 0;
                    break;

                case 5: // '\005'
                    dialogText = "\u662F\u5426\u786E\u8BA4\u56DE\u4E3B\u83DC\u5355";
                    dialogAction = 2;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                    break;

                case 2: // '\002'
                    try
                    {
                        // audioSetting and musicState are flipped before the player call, so they
                        // stay flipped if that call throws. setLoopCount(-1) loops the track
                        // without end and has to come before start.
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
                    GameCanvas.instance.command = 0;
                    break;
                }
                break;
            }
            if (GameCanvas.instance.touchPressed)
            {
                menuCursor = 0;
                setState((byte)0);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 7: // '\007'
            break;
        default:
            break;

        case 0: // '\0'
            switch (areaNo)
            {
            case 5: // '\005'
                // actionCount 0 is decided by the zone under the cursor. Values 1 to 14 are
                // selectable units; higher values are ignored here.
                if (actionCount == 0)
                {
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
                if (actionCount > 0 && actionCount < 15)
                {
                    // Only an unmoved, unfrozen unit starts a move, with a reach of move plus
                    // moveBonus marked in mode 3. A moved unit that has not acted reopens its
                    // action menu instead.
                    if (!units[actionCount].moved)
                    {
                        if (!units[actionCount].frozen)
                        {
                            expTable[2] = 0;
                            activeUnit = actionCount;
                            setState((byte)1);
                            computeAttackRange((byte)(units[activeUnit].move + units[activeUnit].moveBonus), units[activeUnit].row, units[activeUnit].col, (byte)3);
                            GameCanvas.instance.command = 0;
                        }
                    } else
                    if (!units[actionCount].acted)
                    {
                        activeUnit = actionCount;
                        loadUnit(activeUnit);
                        animState = 5;
                        setState((byte)9);
                    }
                }
                break;

            case 21: // '\025'
                setState((byte)6);
                break;
            }
            break;

        case 1: // '\001'
            // The cursor cell is row curY / tileHeight and column curX / tileWidth. On any input
            // other than 0, a cell marked 1 gets a fresh path preview. Unreachable cells, and
            // occupied cells whose attackMaps value is 1, clear the preview.
            if (areaNo != 0 && attackRange[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 1)
            {
                clearPathNodes();
                findPath(activeUnit, (byte)(curY / tileHeight), (byte)(curX / tileWidth), (byte)(units[activeUnit].move + units[activeUnit].moveBonus));
                updatePathNodes();
            }
            if (attackRange[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 0)
                clearPathNodes();
            if (unitGrid[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] != 0 && attackMaps[(byte)(curY / tileHeight)][(byte)(curX / tileWidth)] == 1)
                clearPathNodes();
            switch (areaNo)
            {
            case 5: // '\005'
                if (attackRange[curY / tileHeight][curX / tileWidth] == 1)
                {
                    // Confirming on the unit's own cell skips the move and opens the action menu
                    // at once.
                    if (unitGrid[curY / tileHeight][curX / tileWidth] == activeUnit)
                    {
                        loadUnit(activeUnit);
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
            if (GameCanvas.instance.touchPressed)
            {
                setState((byte)0);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 2: // '\002'
            switch (areaNo)
            {
            case 5: // '\005'
            case 21: // '\025'
                // Only indices 15 and above count as attack targets. The target must stand on a
                // cell marked 2 and must not be invincible.
                if (actionCount >= 15)
                    if (attackRange[units[actionCount].row][units[actionCount].col] == 2)
                        if (!units[actionCount].invincible)
                        {
                            nextState = 0;
                            attackUnit(activeUnit, actionCount);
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
            if (GameCanvas.instance.touchPressed)
            {
                // Cancel puts the cursor back on the centre of the active unit's 28-pixel cell:
                // column 3 gives x = 3 * 28 + 14 = 98.
                curX = (short)(units[activeUnit].col * 28 + 14);
                curY = (short)(units[activeUnit].row * 28 + 14);
                menuCursor = 0;
                hoverCol = 0;
                animState = 5;
                setState((byte)9);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 15: // '\017'
            switch (areaNo)
            {
            case 5: // '\005'
            case 21: // '\025'
                // itemLevels holds 1-based skill numbers, so itemLevels[hoverCol] - 1 indexes
                // armies.
                if (castSkill(activeUnit, actionCount, (byte)(itemLevels[hoverCol] - 1)))
                {
                    animState = 4;
                    setState((byte)9);
                }
                break;
            }
            if (GameCanvas.instance.touchPressed)
            {
                // Cancel redraws the selected skill's cast range and returns to target picking in
                // state 3.
                computeAttackRange(armies[itemLevels[hoverCol] - 1].castRange, units[activeUnit].row, units[activeUnit].col, (byte)1);
                setState((byte)3);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 3: // '\003'
            switch (areaNo)
            {
            case 5: // '\005'
            case 21: // '\025'
                // Skill targets must sit on a cell marked 2. With actionCount 0, only skills with
                // groundTarget 1 apply. targetSide 0 needs a unit of the caster's team; any other
                // targetSide needs a non-invincible unit of another team. A positive areaRange
                // marks the area and waits for confirmation in state 15; otherwise the skill is
                // cast at once.
                if (attackRange[curY / tileHeight][curX / tileWidth] == 2)
                {
                    if (actionCount == 0)
                    {
                        if (armies[(byte)(itemLevels[hoverCol] - 1)].groundTarget == 1)
                        {
                            if (armies[(byte)(itemLevels[hoverCol] - 1)].areaRange > 0)
                            {
                                markRange(activeUnit, armies[(byte)(itemLevels[hoverCol] - 1)].areaRange);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, actionCount, (byte)(itemLevels[hoverCol] - 1)))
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
                    if (armies[(byte)(itemLevels[hoverCol] - 1)].targetSide == 0)
                    {
                        if (units[activeUnit].team == units[actionCount].team)
                        {
                            if (armies[(byte)(itemLevels[hoverCol] - 1)].areaRange > 0)
                            {
                                markRange(activeUnit, armies[(byte)(itemLevels[hoverCol] - 1)].areaRange);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, actionCount, (byte)(itemLevels[hoverCol] - 1)))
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
                    if (!units[actionCount].invincible)
                    {
                        if (units[activeUnit].team != units[actionCount].team)
                        {
                            if (armies[(byte)(itemLevels[hoverCol] - 1)].areaRange > 0)
                            {
                                markRange(activeUnit, armies[(byte)(itemLevels[hoverCol] - 1)].areaRange);
                                setState((byte)15);
                            } else
                            if (castSkill(activeUnit, actionCount, (byte)(itemLevels[hoverCol] - 1)))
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
            if (GameCanvas.instance.touchPressed)
            {
                curX = (short)(units[activeUnit].col * 28 + 14);
                curY = (short)(units[activeUnit].row * 28 + 14);
                menuCursor = 0;
                hoverCol = 0;
                animState = 5;
                setState((byte)9);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 16: // '\020'
            switch (areaNo)
            {
            case 1: // '\001'
                if (currentPlayer > 0)
                    currentPlayer--;
                break;

            case 2: // '\002'
                // Scrolls a list 12 lines tall, and the top line stops once the last line is in
                // view. Example: 20 lines give a largest offset of 8.
                if (currentPlayer + 12 < descLines.length)
                    currentPlayer++;
                break;
            }
            if (GameCanvas.instance.touchPressed)
            {
                currentPlayer = 0;
                descLines = null;
                setState((byte)6);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 4: // '\004'
            break;

        case 5: // '\005'
            switch (areaNo)
            {
            case 1: // '\001'
                // colorIndices lists the menu's entry codes, menuCursor indexes it, and hoverCol
                // indexes the slots of the current entry. Left and right stop at the first empty
                // slot.
                switch (colorIndices[menuCursor])
                {
                case 1: // '\001'
                    if (hoverCol > 0 && itemLevels[hoverCol - 1] != 0)
                    {
                        hoverCol--;
                        // A skill's text is unitNames[skills[k][0] + skills[k][1] - 1], where k is
                        // the skill index. With values 4 and 2 that is unitNames[5]. Lines wrap at
                        // the width of images[12] minus 35 pixels.
                        descLines = GameCanvas.instance.wrapText(unitNames[units[activeUnit].skills[itemLevels[hoverCol] - 1][0] + units[activeUnit].skills[itemLevels[hoverCol] - 1][1] - 1], images[12].getWidth() - 35);
                    }
                    break;

                case 2: // '\002'
                    if (hoverCol > 0 && buffer[hoverCol - 1] != -1)
                    {
                        hoverCol--;
                        descLines = GameCanvas.instance.wrapText(descriptions[units[activeUnit].items[buffer[hoverCol] - 1]], images[12].getWidth() - 35);
                    }
                    break;
                }
                break;

            case 2: // '\002'
                switch (colorIndices[menuCursor])
                {
                case 1: // '\001'
                    if (hoverCol < itemLevels.length - 1 && itemLevels[hoverCol + 1] != 0)
                    {
                        hoverCol++;
                        descLines = GameCanvas.instance.wrapText(unitNames[units[activeUnit].skills[itemLevels[hoverCol] - 1][0] + units[activeUnit].skills[itemLevels[hoverCol] - 1][1] - 1], images[12].getWidth() - 35);
                    }
                    break;

                case 2: // '\002'
                    if (hoverCol < buffer.length - 1 && buffer[hoverCol + 1] != -1)
                    {
                        hoverCol++;
                        descLines = GameCanvas.instance.wrapText(descriptions[units[activeUnit].items[buffer[hoverCol] - 1]], images[12].getWidth() - 35);
                    }
                    break;
                }
                break;

            case 4: // '\004'
                hoverCol = 0;
                // Codes 4 and 3 step menuCursor forward and back with wrap-around; with 4 entries,
                // stepping forward from 3 gives 0. hoverCol returns to the first slot.
                if (menuCursor < colorIndices.length - 1)
                    menuCursor++;
                else
                if (menuCursor == colorIndices.length - 1)
                    menuCursor = 0;
                switch (colorIndices[menuCursor])
                {
                case 3: // '\003'
                    if (animStage == 3)
                    {
                        selectionMode = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;

                case 2: // '\002'
                    if (animStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(descriptions[units[activeUnit].items[buffer[hoverCol] - 1]], images[12].getWidth() - 35);
                    break;

                case 1: // '\001'
                    if (animStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(unitNames[units[activeUnit].skills[itemLevels[hoverCol] - 1][0] + units[activeUnit].skills[itemLevels[hoverCol] - 1][1] - 1], images[12].getWidth() - 35);
                    break;

                case 0: // '\0'
                    if (animStage == 3)
                    {
                        selectionMode = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;
                }
                break;

            case 3: // '\003'
                hoverCol = 0;
                if (menuCursor > 0)
                    menuCursor--;
                else
                if (menuCursor == 0)
                    menuCursor = (byte)(colorIndices.length - 1);
                switch (colorIndices[menuCursor])
                {
                case 0: // '\0'
                    if (animStage == 3)
                    {
                        selectionMode = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;

                case 1: // '\001'
                    if (animStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(unitNames[units[activeUnit].skills[itemLevels[hoverCol] - 1][0] + units[activeUnit].skills[itemLevels[hoverCol] - 1][1] - 1], images[12].getWidth() - 35);
                    break;

                case 2: // '\002'
                    if (animStage == 1)
                    {
                        animState = 5;
                        setState((byte)9);
                    }
                    descLines = GameCanvas.instance.wrapText(descriptions[units[activeUnit].items[buffer[hoverCol] - 1]], images[12].getWidth() - 35);
                    break;

                case 3: // '\003'
                    if (animStage == 3)
                    {
                        selectionMode = 2;
                        animState = 6;
                        setState((byte)9);
                    }
                    break;
                }
                break;

            case 5: // '\005'
                switch (colorIndices[menuCursor])
                {
                case 0: // '\0'
                    // attackType 3 computes the attack reach in mode 2 and all other types in mode
                    // 1. The target is then picked in phase 2.
                    if (units[activeUnit].attackType == 3)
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

                case 1: // '\001'
                    // A skill needs mp of at least its mpCost and skills[k][3] equal to 0. A
                    // castRange of 0 casts on the caster itself, with no target step.
                    if (units[activeUnit].mp >= armies[itemLevels[hoverCol] - 1].mpCost)
                    {
                        if (units[activeUnit].skills[itemLevels[hoverCol] - 1][3] == 0)
                        {
                            if (armies[itemLevels[hoverCol] - 1].castRange > 0)
                            {
                                computeAttackRange(armies[itemLevels[hoverCol] - 1].castRange, units[activeUnit].row, units[activeUnit].col, (byte)1);
                                nextState = 3;
                                animState = 6;
                                selectionMode = 1;
                                setState((byte)9);
                            } else
                            if (castSkill(activeUnit, activeUnit, (byte)(itemLevels[hoverCol] - 1)))
                            {
                                animState = 4;
                                selectionMode = 1;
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

                case 2: // '\002'
                    setState((byte)17);
                    break;

                case 3: // '\003'
                    // This entry marks the unit both moved and acted. On a solid tile, an event
                    // from findAttackingEvent (any value above -1) leads to nextState 10 with
                    // actionCount and animFrame3 reset. Otherwise play returns to state 0.
                    units[activeUnit].acted = true;
                    units[activeUnit].moved = true;
                    if(this.isSolidTile(activeUnit)){
	                    selectedUnit = findAttackingEvent();
	                    if (selectedUnit > -1)
	                    {
	                        animFrame3 = 0;
	                        actionCount = 0;
	                        GameCanvas.instance.log((new StringBuffer()).append("\u56DE\u5408").append(hoverUnit - 1).append("\u8FDB\u5165").append(selectedUnit + 1).append("\u53F7\u4E8B\u4EF6").toString());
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
            if (GameCanvas.instance.touchPressed)
            {
                // Cancel backs out only before the unit has moved. After that the press is
                // consumed and the menu stays open.
                if (!units[activeUnit].moved)
                {
                    selectionMode = 0;
                    nextState = 0;
                    animState = 6;
                    setState((byte)9);
                }
                GameCanvas.instance.touchPressed = false;
            }
            // command is cleared for every input in this phase.
            GameCanvas.instance.command = 0;
            break;

        case 13: // '\r'
            switch (areaNo)
            {
            // Codes 1 and 2 pick slot 0 or slot 1 directly.
            case 1: // '\001'
                menuCursor = 0;
                break;

            case 2: // '\002'
                menuCursor = 1;
                break;

            case 5: // '\005'
            case 21: // '\025'
                // If chapterNumbers is 0 for the slot, the game saves at once and reports the
                // result. Any other value first asks to overwrite, with dialogAction 1.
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
                    dialogText = "\u662F\u5426\u8986\u76D6\u6B64\u8BB0\u5F55";
                    dialogAction = 1;
                    confirmOpen = true;
                    GameCanvas.instance.command = 0;
                }
                break;
            }
            if (GameCanvas.instance.touchPressed)
            {
                menuCursor = 0;
                setState((byte)6);
                GameCanvas.instance.touchPressed = false;
            }
            break;

        case 8: // '\b'
            break;

        case 18: // '\022'
            break;
        }
}

/**
 * Finds a route of at most three straight segments from the unit to (targetY, targetX). The route
 * is left in mapData[1..pathLength], one entry per cell after the start, each {row, col,
 * direction}; mapData[0] is never written. Returns false when no route it tries fits.
 */
public final boolean findPath(byte unit, byte targetY, byte targetX, byte moveRange)
{
    // A fresh array on every call, sized by the move range, so the highest usable index is
    // moveRange - 1.
    mapData = new byte[moveRange][3];
    pathLength = 0;
	// distX is the row difference and distY the column difference.
	byte distX = (byte) Math.abs(units[unit].row - targetY);
	byte distY = (byte) Math.abs(units[unit].col - targetX);
	if(units[unit].row == targetY) {
		if(scanLine(targetY, units[unit].col, targetX, 'x'))
			return true;
	} else if(units[unit].col == targetX) {
		if (scanLine(targetX, units[unit].row, targetY, 'y'))
			return true;
	} else {
		// When the unit shares neither the target's row nor its column, the row-first L shape is
		// tried, then the column-first one. Each failed scan has already reset pathLength to 0, so
		// the next try starts at index 1.
		if (scanLine(units[unit].row, units[unit].col, targetX, 'x'))
			if (scanLine(targetX, units[unit].row, targetY, 'y'))
				return true;
		if (scanLine(units[unit].col, units[unit].row, targetY, 'y'))
			if (scanLine(targetY, units[unit].col, targetX, 'x'))
				return true;
	}
	
	// 优先寻找小拐点的路
	
	for (byte i = 1; i <= mapData.length >> 1; i++) {
		// Detours step i cells sideways first, then across, then onto the target, for i up to half
		// the move range, in the order row + i, row - i, col + i, col - i. A detour is tried only
		// when its total length stays below mapData.length, so its last cell lands at index
		// moveRange - 1 at most. Example: move range 6, i = 1, column difference 2, target on the
		// start row: 1 + 2 + 1 = 4 cells, at indices 1 to 4.
		if((i + distY + Math.abs(targetY - (units[unit].row + i))< mapData.length)){
			// Map bounds are taken from attackRange: its rows are map rows and its columns are map
			// columns.
			if(units[unit].row + i< attackRange.length)
				if(scanLine(units[unit].col, units[unit].row, (short) (units[unit].row + i), 'y'))
					if(scanLine((short) (units[unit].row + i), units[unit].col, targetX, 'x'))
						if(scanLine(targetX, (short) (units[unit].row + i), targetY, 'y'))
							return true;
		} if ((i + distY + Math.abs(targetY - (units[unit].row - i))< mapData.length)){  
			if(units[unit].row - i> -1)
				if(scanLine(units[unit].col, units[unit].row,(short) (units[unit].row - i), 'y'))
					if(scanLine((short) (units[unit].row - i), units[unit].col, targetX, 'x'))
						if(scanLine(targetX, (short) (units[unit].row - i), targetY, 'y'))
							return true;
		} if ((i + distX + Math.abs(targetX - (units[unit].col + i)) < mapData.length)){  
			if(units[unit].col + i < attackRange[0].length)
				if(scanLine(units[unit].row, units[unit].col, (short) (units[unit].col + i), 'x'))
					if(scanLine((short) (units[unit].col + i), units[unit].row, targetY, 'y'))
						if(scanLine(targetY, (short) (units[unit].col + i), targetX, 'x'))
							return true;
		} if ((i + distX + Math.abs(targetX - (units[unit].col - i)) < mapData.length)){  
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
 * Walks one straight segment and appends it to mapData after index pathLength. For 'x', start is
 * the row held fixed and the column runs from end toward axis; for 'y', start is the fixed column
 * and the row runs. The cell at end is not written; the cell at axis is. Example: 'x', start 2,
 * end 5, axis 3 writes (2,4) and (2,3), each with direction 1.
 */
public final boolean scanLine(short start, short end, short axis,char op){
	switch(op){
	case 'x':
	{
		// When end equals axis the loop never runs, and the segment succeeds without adding cells.
		byte absStartEnd = (byte) Math.abs(end - axis);
		if(end > axis){
			for (byte i = 1; i <= absStartEnd; i++) {
				mapData[pathLength + i][0] = (byte) start;
				mapData[pathLength + i][1] = (byte) (end - i);
				mapData[pathLength + i][2] = 1;
				// A blocked cell, or an occupied cell that cannot be crossed, resets pathLength to
				// 0 and fails the whole route. Cells already written stay in mapData until the
				// next attempt overwrites them from index 1.
				if(blockGrid[start][end - i] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else { // test whether is a team
					// An occupied cell can be crossed only when canLevel is set and its attackMaps
					// value is not 1. Without canLevel, any unit blocks the way.
					if(unitGrid[start][end - i] == 0){
						// non team pass
					} else if(canLevel) {
						if(attackMaps[start][end - i] == 1) {
							pathLength = 0;
							return false;
						}
					} else { // team cannot level
						pathLength = 0;
						return false;
					} // end if all
				} // end if is a team 
			} // end for
			// pathLength grows only after every cell of the segment has passed, so a failed
			// segment never counts.
			pathLength += absStartEnd;
		} else {
			for (byte i = 1; i <= absStartEnd; i++) {
				mapData[pathLength + i][0] = (byte) start;
				mapData[pathLength + i][1] = (byte) (end + i);
				mapData[pathLength + i][2] = 1;
				if(blockGrid[start][end + i] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else {// test whether is a team
					if(unitGrid[start][end + i] == 0){
						// no team pass
					} else if(canLevel){
						if(attackMaps[start][end + i] == 1) {
							pathLength = 0;
							return false;
						}
					} else { // team cannot level
						pathLength = 0;
						return false;
					} // end if all
				} // end if is a team 
			} // end for
			pathLength += absStartEnd;
		} // end else
	}
		break;
	case 'y':
	{
		byte absStartEnd = (byte) Math.abs(end - axis);
		if(end > axis) {
			for (byte i = 1; i <= absStartEnd; i++) {
				mapData[pathLength + i][0] = (byte) (end - i);
				mapData[pathLength + i][1] = (byte) start;
				// Direction 2 marks vertical steps and 1 marks horizontal ones.
				mapData[pathLength + i][2] = 2;
				if(blockGrid[end - i][start] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else if(unitGrid[end - i][start] == 0) {
					// pass
				} else if(canLevel) {
					if(attackMaps[end - i][start] == 1) {
						pathLength = 0;
						return false;
					}
				} else { // team cannot level
					pathLength = 0;
					return false;
				} // end if all
			} // end for
			pathLength += absStartEnd;
		} else {
			for (byte i = 1; i <= absStartEnd; i++) {
				mapData[pathLength + i][0] = (byte) (end + i);
				mapData[pathLength + i][1] = (byte) start;
				mapData[pathLength + i][2] = 2;
				if(blockGrid[end + i][start] == 1) { // cannot walk
					pathLength = 0;
					return false;
				} else if(unitGrid[end + i][start] == 0) {
					// pass
				} else if(canLevel) {
					if(attackMaps[end + i][start] == 1) {
						pathLength = 0;
						return false;
					}
				} else { // team cannot level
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
public final byte pickDirection(byte x1, byte y1, byte x2, byte y2, byte x3, byte y3)
{
	// When the first two points share x and y rises, the result is 5 if x falls from the second
	// point to the third, else 4. When y does not rise, the same test gives 6 or 3. Example:
	// (0,0), (0,1), (1,1) gives 4.
	if(x1 == x2){
		if(y1 < y2) {
			if(x2 > x3)
				return 5;
			return 4;
		}
		if(x2 > x3)
			return 6;
		return 3;
	}
	// When x differs, only the y step from the second point to the third decides: rising x gives 5
	// or 6, falling x gives 4 or 3.
	if(x1 < x2) {
		if(y2 > y3)
			return 5;
		return 6;
	}
	if(y2 > y3)
		return 4;
	return 3;
}

}
