import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle map state plus the drawing of the path arrow, the info panels, the action menu, the pause
 * menu and the save slots. Every draw uses anchor 20 (TOP|LEFT) unless it says otherwise; 17 is
 * TOP|HCENTER.
 */
public final class BattleScene {
	public static BattleScene instance;

	public BattleController controller;

	public byte sceneMode;

	public byte scenePhase;

	public boolean active;

	public byte turnCount;

	public byte selectedUnit;

	public byte targetUnit;

	public byte attackRange;

	public byte[] tileFlags;

	public short[] unitValues;

	public byte hoverUnit;

	public byte index;

	public byte attackRange2;

	public static byte turnSide;

	public byte[] spriteData;

	public String[] descTable;

	public String[] descLines;

	public String[] itemNames;

	public String[] skillNames;

	public String[] unitNames;

	public short curX;

	public short curY;

	public byte menuCursor;

	public byte listCursor;

	public Animation[] anims;

	public Item[] items;

	public Item[] equippedItems;

	public byte[] statusEffects;

	public Image[] images;

	public byte actionCount;

	public byte activeUnit;

	public byte tileTerrain;

	public RoleData[] units;

	public StatsData[] players;

	// 路径节点: [行, 列, 箭头类型]
	public byte[][] pathNodes;

	public byte[][] terrainGrid;

	public byte[][] moveMap;

	public byte[][] mapData;

	public Image[] terrainImages;

	public byte tileWidth;

	public byte tileHeight;

	public short cameraRow;

	public short cameraCol;

	public short offsetX;

	public short offsetY;

	public byte animState;

	public byte animStage;

	public byte nextState;

	public byte[] menuItems;

	public byte audioSetting;

	public byte scrollLine;

	public boolean dialogOpen;

	public byte counter;

	public byte lastTerrain;

	public byte slideOffset;

	public byte[] itemSlots;

	public byte[] skillSlots;

	/**
	 * Table of screen coordinates and sizes. The draw methods index it by fixed positions, so
	 * entries must not be reordered.
	 */
	public static final short[] layout;

	// 相邻两格之间的箭头类型
	public final byte stepDirection(byte fromRow, byte fromCol, byte toRow, byte toCol) {
		// On the same row the result is 10 when moving left and 9 when moving right. Otherwise it
		// is 7 when moving up and 8 when moving down. The start node adds 4 to this, giving the
		// half-tile codes 11 to 14.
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
		// pathNodes needs at least two entries, because node 1 is read to orient the start node.
		pathNodes[0][0] = units[activeUnit].row;
		pathNodes[0][1] = units[activeUnit].col;
		// 起点只画半格
		pathNodes[0][2] = (byte) (stepDirection(pathNodes[0][0], pathNodes[0][1], pathNodes[1][0], pathNodes[1][1]) + 4);
		for (byte i = 1; i < pathNodes.length - 1; i++) {
			// Nodes with arrow type 0 are skipped. A node at row 0, col 0 counts as unused and
			// marks where the path ends.
			if (pathNodes[i][2] != 0) {
				// 拐角
				if (pathNodes[i][0] == pathNodes[i - 1][0] && pathNodes[i][1] == pathNodes[i + 1][1]) {
					pathNodes[i][2] = cornerDirection(pathNodes[i - 1][0], pathNodes[i - 1][1], pathNodes[i][0], pathNodes[i][1], pathNodes[i + 1][0], pathNodes[i + 1][1]);
				}
				if (pathNodes[i][1] == pathNodes[i - 1][1] && pathNodes[i][0] == pathNodes[i + 1][0]) {
					pathNodes[i][2] = cornerDirection(pathNodes[i - 1][0], pathNodes[i - 1][1], pathNodes[i][0], pathNodes[i][1], pathNodes[i + 1][0], pathNodes[i + 1][1]);
				}
				// 终点
				if (pathNodes[i + 1][0] == 0 && pathNodes[i + 1][1] == 0) {
					// This runs after the corner checks, so an end node gets a straight arrow even
					// if it also matched a corner.
					pathNodes[i][2] = stepDirection(pathNodes[i - 1][0], pathNodes[i - 1][1], pathNodes[i][0], pathNodes[i][1]);
				}
				// The loop stops at length - 2, so a filled last slot gets its arrow here.
				if (i == pathNodes.length - 2 && (pathNodes[i + 1][0] != 0 || pathNodes[i + 1][1] != 0)) {
					pathNodes[i + 1][2] = stepDirection(pathNodes[i][0], pathNodes[i][1], pathNodes[i + 1][0], pathNodes[i + 1][1]);
				}
			}
		}
	}

	public final void clearPathNodes() {
		for (byte i = 0; i < pathNodes.length; i++) {
			pathNodes[i][0] = 0;
			pathNodes[i][1] = 0;
			pathNodes[i][2] = 0;
		}
	}

	public final void drawPathIndicator(Graphics g) {
		for(byte i=0; i<pathNodes.length; i++) {
			// 转换为屏幕坐标
			short sx = (short)(offsetX + (pathNodes[i][1] - cameraCol) * 28);
			short sy = (short)(offsetY + (pathNodes[i][0] - cameraRow) * 28);
			// 检查是否在视野内
			if(sy <offsetY || sy >= 268) continue;
			// Only the vertical range is tested. Columns are not culled.
			drawPathSegment(g, sx, sy, pathNodes[i][2]);
		}
		// drawPathSegment leaves a single-tile clip, so the full 240x320 screen clip is restored
		// here.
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
				// images[13] is a strip of 28 px frames and codes 1 to 10 pick frame dir-1. For
				// example dir 9 shifts the strip left by 224.
				g.setClip(sx, sy, 28, 28);
				g.drawImage(images[13], sx - (dir - 1) * 28, sy, 20);
				return;
			case 11:
				// Codes 11 to 14 draw half a tile, clipping a straight frame to the half that
				// faces the next node. 11 and 12 use the frame at offset 28, 13 and 14 the frame
				// at offset 0.
				g.setClip(sx, sy, 28, 14);
				g.drawImage(images[13], sx - 28, sy, 20);
				return;
			case 12:
				g.setClip(sx, sy + 14, 28, 14);
				g.drawImage(images[13], sx - 28, sy, 20);
				return;
			case 13:
				g.setClip(sx + 14, sy, 14, 28);
				g.drawImage(images[13], sx, sy, 20);
				return;
			case 14:
				g.setClip(sx, sy, 14, 28);
				g.drawImage(images[13], sx, sy, 20);
				break;
			default:
				break;
		}
	}

	public final void updateTerrainInfo() {
		// Cursor pixels are divided into grid cells. For example curX 60 with tileWidth 28 gives
		// col 2.
		tileTerrain = terrainGrid[curY / tileHeight][curX / tileWidth];
		// actionCount comes from mapData only on cells marked 1 in moveMap, and is 0 everywhere
		// else.
		if(moveMap[curY / tileHeight][curX / tileWidth]==1){
			actionCount = mapData[curY / tileHeight][curX / tileWidth];
			if(actionCount!=lastTerrain){
				lastTerrain = actionCount;
			}
		}
		else{
			actionCount = 0;
		}
	}

	// unit 为 0 时显示光标所在地形
	public final void drawInfoPanel(Graphics g, byte unit) {
		switch (unit) {
			case 0:
				// Earlier draws can leave a narrow clip, so the full screen is restored before the
				// panel background.
				g.setClip(0, 0, 240, 320);
				g.drawImage(images[15], 0, layout[37], 20);
				g.drawImage(terrainImages[tileTerrain], layout[20], layout[21], 20);
				// The frame image is drawn last so it sits over the panel contents.
				g.drawImage(images[0], 0, layout[37], 20);
				return;
			default:
				g.setClip(0, 0, 240, 320);
				g.drawImage(images[15], 0, layout[37], 20);
				drawUnitStatus(g, unit);
				drawAttack(g, unit);
				drawDefense(g, unit);
				if (isHero(units[unit].classId)) {
					drawLevelInfo(g, unit);
				}
				// The stat draws leave small clips. The frame needs the full screen again.
				g.setClip(0, 0, 240, 320);
				g.drawImage(images[0], 0, layout[37], 20);
				return;
		}
	}

	public final void drawPlayerStats(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(images[7], 0, 0, 20);
		drawSmallNumber(g, players[1].gold, 0, layout[24], layout[28]);
		drawSmallNumber(g, players[1].food, 0, layout[25], layout[28]);
		drawSmallNumber(g, players[1].soldiers, 0, layout[26], layout[28]);
		drawSmallNumber(g, players[1].turn, 0, layout[27], layout[28]);
	}

	public final void drawUnitStatus(Graphics g, byte unit) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(images[5], layout[38], layout[39], 20);
		g.drawImage(images[6], layout[6], layout[7], 20);
		g.drawImage(images[6], layout[6], layout[7] + 6, 20);
		drawSmallNumber(g, units[unit].hp, 0xff0000, layout[0], layout[2]);
		drawSmallNumber(g, units[unit].maxHp, 0xff0000, layout[1], layout[2]);
		drawSmallNumber(g, units[unit].mp, 0x638bc0, layout[3], layout[5]);
		drawSmallNumber(g, units[unit].maxMp, 0x638bc0, layout[4], layout[5]);
		g.setClip(layout[40], layout[41], tileWidth, tileHeight);
		if (!isHero(units[unit].classId)) {
			// Only non-hero classes get a map sprite here. Heroes get a portrait in drawLevelInfo.
			anims[units[unit].classId].draw(g, units[unit].facing, (short) 5, (short) (layout[40] + 14), (short) (layout[41] + tileHeight));
		}
		g.setClip(layout[42], layout[43], 90, 22);
		g.setColor(0xffffff);
		// classId starts at 1, so the name table is read at classId - 1.
		g.drawString(unitNames[units[unit].classId - 1], layout[42], layout[43], 20);
	}

	public final void drawAttack(Graphics g, byte unit) {
		g.setClip(layout[8], layout[9], 11, 11);
		// Attack icons are 11 px frames in images[1]. attackType 1 gives offset 0, and 3 gives 22.
		short iconOffset = (short) ((units[unit].attackType - 1) * 11);
		g.drawImage(images[1], layout[8] - iconOffset, layout[9], 20);
		drawSmallNumber(g, units[unit].attackTable[players[units[unit].side].attackLevel] + units[unit].attackBonus, 0, layout[10], layout[11]);
	}

	public final void drawDefense(Graphics g, byte unit) {
		g.setClip(layout[12], layout[13], 11, 11);
		// Defense icons start at frame 4 + defenseType in the same strip. For example defenseType
		// 1 gives offset 55.
		short iconOffset = (short) ((4 + units[unit].defenseType) * 11);
		// Units below 15 add equippedItems[1].defense when it is set and are not clamped. Units
		// from 15 up show 0 for a negative sum.
		if (unit < 15) {
			if (equippedItems[1] != null) {
				g.drawImage(images[1], layout[12] - iconOffset, layout[13], 20);
				drawSmallNumber(g, units[unit].defenseTable[players[units[unit].side].defenseLevel] + units[unit].defenseBonus + equippedItems[1].defense, 0, layout[14], layout[15]);
				return;
			}
			g.drawImage(images[1], layout[12] - iconOffset, layout[13], 20);
			drawSmallNumber(g, units[unit].defenseTable[players[units[unit].side].defenseLevel] + units[unit].defenseBonus, 0, layout[14], layout[15]);
			return;
		}
		// 防御为负时显示 0
		if (units[unit].defenseTable[players[units[unit].side].defenseLevel] + units[unit].defenseBonus < 0) {
			g.drawImage(images[1], layout[12] - iconOffset, layout[13], 20);
			drawSmallNumber(g, 0, 0, layout[14], layout[15]);
			return;
		}
		g.drawImage(images[1], layout[12] - iconOffset, layout[13], 20);
		drawSmallNumber(g, units[unit].defenseTable[players[units[unit].side].defenseLevel] + units[unit].defenseBonus, 0, layout[14], layout[15]);
	}

	public final void drawLevelInfo(Graphics g, byte unit) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(images[3], layout[16], layout[17], 20);
		// The experience bar is a 5 px tall fill. Its width comes from expBarWidth and is clipped
		// inside a 1 px border.
		g.setClip(layout[16] + 1, layout[17] + 1, expBarWidth(unit), 5);
		g.drawImage(images[4], layout[16] + 1, layout[17] + 1, 20);
		drawSmallNumber(g, units[unit].level, 0, layout[18], layout[19]);
		g.setClip(layout[29], layout[32], 11, 11);
		// images[2] holds 11 px stat icons: power uses the frame at 11, skill the frame at 22,
		// luck the frame at 0.
		g.drawImage(images[2], layout[29] - 11, layout[32], 20);
		drawSmallNumber(g, units[unit].power + units[unit].powerBonus, 0, layout[33], layout[36]);
		g.setClip(layout[30], layout[32], 11, 11);
		g.drawImage(images[2], layout[30] - 22, layout[32], 20);
		drawSmallNumber(g, units[unit].skill + units[unit].skillBonus, 0, layout[34], layout[36]);
		g.setClip(layout[31], layout[32], 11, 11);
		g.drawImage(images[2], layout[31], layout[32], 20);
		drawSmallNumber(g, units[unit].luck + units[unit].luckBonus, 0, layout[35], layout[36]);
		// 头像在 3 列网格中的序号
		byte portrait;
		// Portraits are 32 px cells, 3 per row. For example unit 16 gives index 4, which is column
		// 1, row 1, at offset (32, 32).
		if (unit >= 15) {
			portrait = (byte) (unit - 12);
		} else {
			portrait = (byte) (unit - 1);
		}
		g.setClip(layout[40] - 2, layout[41], 32, 32);
		short px = (short) (portrait % 3 * 32);
		short py = (short) (portrait / 3 * 32);
		g.drawImage(images[14], layout[40] - 2 - px, layout[41] - py, 20);
	}

	public final void drawMenuPanels(Graphics g, byte stage) {
		g.setClip(0, 0, 240, 320);
		// 依次向下穿透, 画出已展开的各层面板
		switch (stage) {
			// The missing breaks are deliberate. Stage 3 draws all four panels, stage 2 draws two
			// and stage 1 draws one.
			case 3:
				g.drawImage(images[12], layout[52], layout[53], 20);
				g.drawImage(images[11], layout[50], layout[51], 20);
			case 2:
				g.drawImage(images[10], layout[48], layout[49], 20);
			case 1:
				g.drawImage(images[9], layout[44], layout[45], 20);
				drawMenuIcons(g);
				break;
			default:
				break;
		}
		// menuItems is never empty after loadUnit, because option 3 is always appended.
		drawSubmenu(g, menuItems[menuCursor]);
	}

	public final void drawSubmenu(Graphics g, byte option) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		// The submenu text is drawn only while no animation is running.
		if (animState == 0) {
			switch (option) {
				case 1:
					// itemSlots holds 1-based slot numbers, and 0 marks an empty entry.
					if (units[activeUnit].itemList[itemSlots[listCursor] - 1][1] != 0) {
						for (byte i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], layout[58], layout[59] + i * 21, 20);
						}
						// The item name index is the sum of both itemList fields minus 1.
						g.drawString(itemNames[units[activeUnit].itemList[itemSlots[listCursor] - 1][0] + units[activeUnit].itemList[itemSlots[listCursor] - 1][1] - 1], layout[54], layout[55],
								17);
						g.setClip(layout[56] - 22, layout[57], 10, 5);
						g.drawImage(images[5], layout[56] - 22, layout[57] - 5, 20);
						drawSmallNumber(g, items[itemSlots[listCursor] - 1].amount, 0x638bc0, layout[56], layout[57]);
						// 上翻箭头
						if (listCursor != 0) {
							g.setClip(layout[70], layout[71], layout[72], layout[73]);
							g.drawImage(images[17], layout[70], layout[71], 20);
						}
						// 下翻箭头
						if (listCursor != itemSlots.length - 1 && itemSlots[listCursor + 1] != 0) {
							// The down arrow appears only when the next packed slot is filled.
							// Slots are packed from the front, so the first 0 ends the list.
							g.setClip(layout[70], layout[71] + 26, layout[72], layout[73]);
							g.drawImage(images[17], layout[70], layout[71] + 26 - layout[73], 20);
							return;
						}
					}
					break;
				case 2:
					if (units[activeUnit].skills[skillSlots[listCursor] - 1] != -1) {
						for (byte i = 0; i < descLines.length; i++) {
							g.setColor(0xffffff);
							g.drawString(descLines[i], layout[58], layout[59] + i * 21, 20);
						}
						g.setColor(0xffffff);
						g.drawString(skillNames[units[activeUnit].skills[skillSlots[listCursor] - 1]], layout[54], layout[55], 17);
						g.setClip(layout[56] - 21, layout[57] - 4, 23, 11);
						// Usable skills draw the top 11 px frame of images[18]. Unusable skills
						// draw the frame below it.
						if (isSkillUsable(units[activeUnit].skills[skillSlots[listCursor] - 1])) {
							g.drawImage(images[18], layout[56] - 21, layout[57] - 4, 20);
						} else {
							g.drawImage(images[18], layout[56] - 21, layout[57] - 4 - 11, 20);
						}
						if (listCursor != 0) {
							g.setClip(layout[70], layout[71], layout[72], layout[73]);
							g.drawImage(images[17], layout[70], layout[71], 20);
						}
						// Empty skill slots hold -1, not 0.
						if (listCursor != skillSlots.length - 1 && skillSlots[listCursor + 1] != -1) {
							g.setClip(layout[70], layout[71] + 20, layout[72], layout[73]);
							g.drawImage(images[17], layout[70], layout[71] + 20 - layout[73], 20);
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
					// counter indexes offsets, so it must be 0 when a stage begins. Each stage
					// lasts two frames, sliding -2 then -1 px.
					g.drawImage(images[9], layout[44], layout[45] + offsets[counter], 20);
					counter++;
					drawMenuPanels(g, stage);
					if (counter == offsets.length) {
						counter = 0;
						setState((byte) 5);
						animStage = 1;
						return;
					}
					break;
				}
			case 1:
				{
					byte[] offsets = {-2, -1};
					g.drawImage(images[10], layout[48], layout[49] + offsets[counter], 20);
					counter++;
					drawMenuPanels(g, stage);
					if (counter == offsets.length) {
						counter = 0;
						// Unlike stages 0 and 2, this stage does not change state.
						animStage = 2;
						return;
					}
					break;
				}
			case 2:
				{
					byte[] offsets = {-2, -1};
					byte[] lowerOffsets = {2, 1};
					g.drawImage(images[11], layout[50], layout[51] + offsets[counter], 20);
					// The lower panel slides in from the opposite side.
					g.drawImage(images[12], layout[52], layout[53] + lowerOffsets[counter], 20);
					counter++;
					drawMenuPanels(g, stage);
					if (counter == offsets.length) {
						counter = 0;
						setState((byte) 5);
						animStage = 3;
						return;
					}
					break;
				}
			case 3:
				counter = 0;
				drawMenuPanels(g, stage);
				break;
			default:
				break;
		}
	}

	// 菜单收起动画
	public final void drawMenuClosing(Graphics g, byte stage, byte target) {
		g.setClip(0, 0, 240, 320);
		// slideOffset is a byte. It steps 0, -55, -110, then wraps to 91 on the next step.
		slideOffset -= 55;
		switch (stage) {
			case 1:
				g.drawImage(images[9], layout[44], layout[45] + slideOffset, 20);
				drawMenuPanels(g, (byte) (stage - 1));
				// Once the panel has fully left, the cursor resets and control goes to nextState.
				if (Math.abs(slideOffset) > images[9].getHeight()) {
					slideOffset = 0;
					animStage = 0;
					menuCursor = 0;
					setState(nextState);
				}
				break;
			case 2:
				g.drawImage(images[10], layout[48], layout[49] + slideOffset, 20);
				drawMenuPanels(g, (byte) (stage - 1));
				if (Math.abs(slideOffset) > images[10].getHeight()) {
					slideOffset = 0;
					animStage = 1;
					// When target matches this level, closing stops here and the state returns to
					// 5.
					if (target == 2) {
						setState((byte) 5);
						return;
					}
				}
				break;
			case 3:
				// The lower panel moves down while the upper one moves up.
				g.drawImage(images[12], layout[52], layout[53] - slideOffset, 20);
				g.drawImage(images[11], layout[50], layout[51] + slideOffset, 20);
				drawMenuPanels(g, (byte) (stage - 1));
				if (Math.abs(slideOffset) > images[11].getHeight() && Math.abs(slideOffset) > images[12].getHeight()) {
					slideOffset = 0;
					animStage = 2;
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

	public final void loadUnit(byte unitId) {
		// 根据当前单位确定可用的行动
		menuCursor = 0;
		counter = 0;
		boolean hasItems = false;
		boolean hasSkills = false;
		// This is filled from the front with 1-based slot numbers of kind 1, 2 and 5 items. The
		// rest stay 0, and counter serves as the fill index.
		itemSlots = new byte[units[unitId].itemList.length];
		for (byte i = 0; i < units[unitId].itemList.length; i++) {
			itemSlots[i] = 0;
			if (units[unitId].itemList[i][0] != -1) {
				// Non-heroes accept any slot whose first field is not -1. Heroes also need a
				// non-zero second field.
				if (!isHero(unitId)) {
					// items is indexed by the item-list slot, not by the packed position.
					items[i] = new Item((byte) (units[unitId].itemList[i][0] + units[unitId].itemList[i][1]));
					switch (items[i].kind) {
						case 1:
						case 2:
						case 5:
							hasItems = true;
							itemSlots[counter++] = (byte) (i + 1);
							break;
						default:
							break;
					}
				} else if (units[unitId].itemList[i][1] != 0) {
					items[i] = new Item((byte) (units[unitId].itemList[i][0] + units[unitId].itemList[i][1]));
					switch (items[i].kind) {
						case 1:
						case 2:
						case 5:
							hasItems = true;
							itemSlots[counter++] = (byte) (i + 1);
							break;
						default:
							break;
					}
				}
			}
		}
		// skillSlots is reset only for heroes and must be at least as long as skills.
		if (isHero(unitId)) {
			counter = 0;
			for (byte i = 0; i < units[unitId].skills.length; i++) {
				skillSlots[i] = -1;
				if (units[unitId].skills[i] != -1) {
					hasSkills = true;
					skillSlots[counter++] = (byte) (i + 1);
				}
			}
		}
		menuItems = new byte[0];
		if (hasItems && !units[unitId].acted) {
			menuItems = append(menuItems, (byte) 1);
		}
		if (hasSkills && isHero(unitId) && !units[unitId].acted) {
			menuItems = append(menuItems, (byte) 2);
		}
		// Option 3 is always present, so the menu is never empty.
		menuItems = append(menuItems, (byte) 3);
		if (!units[unitId].acted) {
			// moveType 3 searches with mode 2, and every other type with mode 1.
			if (units[unitId].moveType == 3) {
				if (hasTargetInRange((byte) (units[unitId].move + units[unitId].moveBonus), units[unitId].row, units[unitId].col, (byte) 2)) {
					menuItems = append(menuItems, (byte) 0);
				}
			} else if (hasTargetInRange((byte) (units[unitId].move + units[unitId].moveBonus), units[unitId].row, units[unitId].col, (byte) 1)) {
				menuItems = append(menuItems, (byte) 0);
			}
		}
		// The menu opens at stage 2 when its first option is item or skill, and at stage 0
		// otherwise.
		switch (menuItems[0]) {
			case 0:
			case 3:
				animStage = 0;
				break;
			case 1:
			case 2:
				animStage = 2;
				break;
			default:
				break;
		}
		counter = 0;
		menuCursor = 0;
		listCursor = 0;
	}

	public final void drawMenuIcons(Graphics g) {
		for (byte i = 0; i < menuItems.length; i++) {
			// Icons are 11 px wide and placed 13 px apart.
			g.setClip(layout[46] + i * 13, layout[47], 11, 11);
			if (menuCursor == i) {
				// The selected icon uses the top row of images[8]. Others use the row 11 px lower.
				// Option code n shifts the strip by n*11.
				g.drawImage(images[8], layout[46] + i * 13 - menuItems[i] * 11, layout[47], 20);
				g.setClip(layout[66], layout[67], layout[68], layout[69]);
				g.drawImage(images[16], layout[66], layout[67] - menuItems[i] * layout[69], 20);
			} else {
				g.drawImage(images[8], layout[46] + i * 13 - menuItems[i] * 11, layout[47] - 11, 20);
			}
		}
	}

	public final void drawMainMenu(Graphics g) {
		// 绘制选项
		drawSmallNumber(g,layout[64], layout[65],layout[62],layout[63]);
		g.setClip(0, 0, 240, 320);
		String[] options = {"回合结束", "任务日志", "音乐　开",
				"特殊服务", "保存游戏", "回主菜单", "音乐　关"};
		// 最后一项是音乐关闭时的文字, 不单独列出
		for(byte i = 0; i < options.length-1; i++) {
			short x = (short)( layout[62] +5);
			short y = (short)( layout[63] +8+i*21) ;
			// 高亮显示当前选择的选项
			if(menuCursor == i) {
				if(i==2){
					// Only audioSetting 0 or 1 draws text on this line. Any other value leaves it
					// blank.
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
		g.drawImage(GameCanvas.instance.backgroundImages[3],120,5,17);
		// There are two save slots 60 px apart, starting at y 58.
		for(byte i = 0; i < 2; i++) {
			short y = (short)(58 + i * 60);
			// 绘制槽位背景
			g.drawImage(GameCanvas.instance.backgroundImages[2], 0, y, 20);
			// 高亮显示当前选择的存档槽
			if(i == menuCursor) {
				g.setColor(0xff0000); // 红色高亮
			} else {
				g.setColor(0); // 黑色
			}
			// Chapter 0 means an empty slot. Titles are read at chapter - 1.
			if(GameCanvas.instance.chapterNumbers[i] == 0) {
				g.drawString("无 记 录", 120, y+15, 17);
			} else {
				g.drawString("第 "+GameCanvas.instance.chapterNumbers[i]+" 章", 40, y+15, 20);
				g.drawString(GameCanvas.instance.chapterTitles[GameCanvas.instance.chapterNumbers[i]-1], 135, y+15, 20);
			}
		}
	}

	public final void drawStatusLines(Graphics g) {
		int len = 0;
		if(descLines == null)
			return;
		g.setColor(0xffffff);
		// descLines must hold at least scrollLine + 12 entries.
		for(byte i = 0; i < 12; i++) {
			g.drawString(descLines[scrollLine+i], 10, 5 + i * 21, Graphics.LEFT | Graphics.TOP);
		}
	}
}
