import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene{
	public static BattleScene instance;
	public MapData mapData;
	public byte sceneType;
	public byte chapterIndex;
	public boolean active;
	public boolean hasAttackTarget;
	public byte level;
	public byte attackRange2;
	public byte spriteFrame;
	public byte cost;
	public byte[] tileTypes;
	public short[] shortValues;
	public int[] intValues;
	public byte chapter;
	public byte hoverUnit;
	public byte index;
	public static byte sharedState;
	public SceneObject[] sceneObjects;
	public byte[] tileFlags;
	public byte objectCount;
	public String[] descTable;
	public String[] descLines;
	public String[] skillNames;
	public short curX;
	public short curY;
	public byte groupId;
	public Animation[] anims;
	public short effectFrame;
	public Army[] armies;
	public byte[] itemLevels;
	public short[] statTable;
	public short[] expTable;
	public byte[] flagTable;
	public Image[] images;
	public int offsetX2;
	public int offsetY2;
	public byte subState;
	public byte activeUnit;
	public byte focusUnit;
	public byte phase;
	public byte difficulty;
	public byte archerCount;
	public byte animPhase;
	public RoleData[] units;
	public Player[] players;
	public boolean dialogActive;
	public byte[][] moveMap;
	public byte[][] attackRange;
	public byte[][] unitGrid;
	public byte[][] blockGrid;
	public byte tileWidth;
	public byte tileHeight;
	public short cameraRow;
	public short cameraCol;
	public short offsetX;
	public short offsetY;
	public byte animState;
	public byte nextState;
	public Image cursorImage;
	public Image imgHud;
	public byte bonusA;
	public byte bonusB;
	public boolean canLevel;
	public boolean allEventsDone;
	public Image[] portraits;
	public Animation cameraSprite;
	public short timer;
	public boolean paused;
	public byte animFrame3;
	public short frameTimer;
	public byte listScroll;
	public byte enemyCount;
	public boolean mustConfirm;
	public byte activeEffect;
	public static final short[] layout;
	public byte bagLevel;

	/**
	 * Draws the skill panel for unitIdx. Each frameTable row holds a base index, the learned level
	 * and the maximum. The shown name is base+learned, or base+max-1 once maxed; for example, base
	 * 10 with max 3 shows name 12.
	 */
	public final void drawUnitDetail(Graphics g, byte unitIdx, byte command) {
		short px = (short)(units[unitIdx].col * 28 + 14);
		short py = (short)(units[unitIdx].row * 28 + 14);
		int align = 0;
		int i = 0;
		if (moveCursorToward(px, py)) {
			units[focusUnit].screenX = (short)((units[focusUnit].col - cameraCol) * tileWidth + offsetX + 20);
			units[focusUnit].screenY = (short)((units[focusUnit].row - cameraRow) * tileHeight + offsetY);
			// The panel is drawn only once the cursor has arrived and cameraSprite's animation has
			// run timer down to 0.
			if (timer == 0) {
				g.setClip(56, 80, 128, 128);
				g.drawImage(cursorImage, 56, 80, 20);
				for (byte iy = 0; iy < units[unitIdx].frameTable.length; iy++) {
					if (iy == enemyCount) {
						// 16711680 is 0xFF0000, a red outline on the selected row.
						g.setColor(16711680);
						g.drawRect(66, 120 + iy * 18, 108, 20);
					}
					g.drawImage(imgHud, 158, 123 + iy * 18, 20);
					g.setColor(16777215);
					if (units[unitIdx].frameTable[iy][1] == units[unitIdx].frameTable[iy][2]) {
						g.drawString(skillNames[units[unitIdx].frameTable[iy][0] + units[unitIdx].frameTable[iy][2] - 1], 67, 119 + iy * 18, 20);
					} else {
						g.drawString(skillNames[units[unitIdx].frameTable[iy][0] + units[unitIdx].frameTable[iy][1]], 67, 119 + iy * 18, 20);
					}
				}

				drawLargeNumber(g, units[unitIdx].elemA, 16711680, 100, 106);
				drawLargeNumber(g, units[unitIdx].elemB, 16711680, 132, 106);
				drawLargeNumber(g, units[unitIdx].elemC, 16711680, 159, 106);
				drawLargeNumber(g, units[unitIdx].equipSlot, 16711680, 140, 94);
				g.setClip(layout[42] - 2, layout[43], 240 - layout[42], 320 - layout[43] - 4);
				g.setColor(0);
				g.fillRect(layout[42] - 2, layout[43], 240 - layout[42], 320 - layout[43] - 4);
				// Scrolling description text
				for (byte ix = 0; ix < descLines.length; ix++) {
					short y = (short)(layout[43] + listScroll + ix * 21);
					g.setColor(16777215);
					g.drawString(descLines[ix], layout[42], y, 20);
				}
				// The text moves up one pixel a frame. Once the last line has passed the top, it
				// restarts from the bottom of the area.
				if (listScroll > -1 * (descLines.length * 21)) {
					listScroll--;
				} else {
					listScroll = (byte)(320 - layout[43]);
				}
				switch (command) {
					case 1:
						if (enemyCount > 0) {
							enemyCount--;
							if (units[focusUnit].frameTable[enemyCount][1] < units[focusUnit].frameTable[enemyCount][2]) {
								descLines = GameCanvas.wrapText(descTable[units[focusUnit].frameTable[enemyCount][0] + units[focusUnit].frameTable[enemyCount][1]], 150);
							} else {
								descLines = GameCanvas.wrapText(descTable[units[focusUnit].frameTable[enemyCount][0] + units[focusUnit].frameTable[enemyCount][1] - 1], 150);
							}
							listScroll = (byte)(320 - layout[43] >> 1);

						}
						break;
					case 2:
						if (enemyCount < units[unitIdx].frameTable.length - 1) {
							enemyCount++;
							if (units[focusUnit].frameTable[enemyCount][1] < units[focusUnit].frameTable[enemyCount][2]) {
								descLines = GameCanvas.wrapText(descTable[units[focusUnit].frameTable[enemyCount][0] + units[focusUnit].frameTable[enemyCount][1]], 150);
							} else {
								descLines = GameCanvas.wrapText(descTable[units[focusUnit].frameTable[enemyCount][0] + units[focusUnit].frameTable[enemyCount][1] - 1], 150);
							}
							listScroll = (byte)(320 - layout[43] >> 1);

						}
						break;
					case 5:
					case 21:
						listScroll = (byte)(320 - layout[43] >> 1);
						// Learning the last row's skill needs equipSlot 6 for the first level and
						// 12 after that; otherwise enterScene(2, 2) is called.
						if (enemyCount == units[unitIdx].frameTable.length - 1) {
							if (units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][1] == 0) {
								if (units[unitIdx].equipSlot >= 6) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][0] + units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][1]]).toString());
									units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][1]++;
									enemyCount = 0;
									// mustConfirm is set after each learn and cleared whenever the
									// animation runs again.
									mustConfirm = true;
								} else {
									enterScene((byte) 2, (byte) 2);
								}
							} else if (units[unitIdx].equipSlot >= 12) {
								if (units[unitIdx].frameTable[enemyCount][1] < units[unitIdx].frameTable[enemyCount][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][0] + units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][1]]).toString());
									units[unitIdx].frameTable[units[unitIdx].frameTable.length - 1][1]++;
									enemyCount = 0;
									mustConfirm = true;
								} else {
									GameCanvas.showDialog("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							} else {
								enterScene((byte) 2, (byte) 2);
							}
						} else {
							// Skills whose base+1 passes isEventTile also get setSlotBuff with the
							// new name index.
							if (isEventTile((byte)(units[unitIdx].frameTable[enemyCount][0] + 1))) {
								if (units[unitIdx].frameTable[enemyCount][1] < units[unitIdx].frameTable[enemyCount][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].frameTable[enemyCount][0] + units[unitIdx].frameTable[enemyCount][1]]).toString());
									units[unitIdx].frameTable[enemyCount][1]++;
									setSlotBuff(unitIdx, (byte)(units[unitIdx].frameTable[enemyCount][0] + units[unitIdx].frameTable[enemyCount][1]));
									enemyCount = 0;
									mustConfirm = true;
								} else {
									GameCanvas.showDialog("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							} else {
								if (units[unitIdx].frameTable[enemyCount][1] < units[unitIdx].frameTable[enemyCount][2]) {
									GameCanvas.showDialog(new StringBuffer("已学会").append(skillNames[units[unitIdx].frameTable[enemyCount][0] + units[unitIdx].frameTable[enemyCount][1]]).toString());
									units[unitIdx].frameTable[enemyCount][1]++;
									enemyCount = 0;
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
				timer = cameraSprite.animate(g, (byte)0, timer, (short)(units[unitIdx].screenX - 6), (short)(units[unitIdx].screenY + 28));
			}
		}
	}

	/**
	 * Runs one frame of the automatic turn for unitIdx, with chapterIndex as the step. Unless a
	 * case clears shouldAdvance, the step goes up by one after drawing, so a case that sets it to
	 * N really continues at N+1.
	 */
	public final void runStep(byte unitIdx, Graphics g) {
		boolean shouldAdvance = true;
		int align = 0;
		int actionCode = 0;
		int i = 0;
		activeUnit = unitIdx;
		drawTerrain(g);
		switch (chapterIndex) {
			case 1:
				active = false;
				hasAttackTarget = false;
				attackRange2 = 0;
				spriteFrame = 0;
				cost = 0;
				actionCode = 3;
				level = (byte)(units[unitIdx].skillCount + units[unitIdx].timerC + units[unitIdx].actionA + units[unitIdx].counterD);
				tileTypes = new byte[0];
				if (!units[unitIdx].stateB) {
					byte iy = 1;
					byte iz = 100;
					while (iy < 60) {
						// Candidates are slots 1 to 59 whose baseDef differs and whose Manhattan
						// distance is strictly below move plus attack range. For example, reach
						// 3+2 admits distance 4 but not 5.
						if (units[iy] != null && units[unitIdx].baseDef != units[iy].baseDef && (Math.abs(units[iy].row - units[unitIdx].row) + Math.abs(units[iy].col - units[unitIdx].col)) < level) {
							// gold picks the targeting rule. For 2, 3 and 4 the last match in slot
							// order wins; only 5 keeps the nearest, starting from a bound of 100.
							switch (units[unitIdx].gold) {
								case 2:
									if (isEnemyUnit(units[iy].baseSpd) && !units[iy].stateC) {
										attackRange2 = iy;
										hasAttackTarget = true;
									}
									break;
								case 3:
									if (isTrapTile(units[iy].baseSpd) && !units[iy].stateC) {
										attackRange2 = iy;
										hasAttackTarget = true;
									}
									break;
								case 4:
									if (units[iy].curSp < 1000 && !units[iy].stateC) {
										attackRange2 = iy;
										hasAttackTarget = true;
									}
									break;
								case 5:
									// Pick the nearest target
									byte temp = (byte)(Math.abs(units[unitIdx].row - units[iy].row) + Math.abs(units[unitIdx].col - units[iy].col));
									if (temp < iz && !units[iy].stateC) {
										iz = temp;
										attackRange2 = iy;
										hasAttackTarget = true;
									}
									break;
							}
							// Every unit in reach that is not flagged stateC is kept in tileTypes
							// as a fallback for step 2, whatever rule chose the target above.
							if (!units[iy].stateC) {
								tileTypes = prependByte(tileTypes, iy);
								active = true;
							}
						}
						iy++;
					}
				}
				// With no target and no unit in reach, 24 becomes 25 after the increment, which
				// ends this unit's turn without moving.
				if (!hasAttackTarget && !active) {
					chapterIndex = 24;
				}
				break;
			case 2:
				actionCode = 3;
				byte rangeA = (byte)(units[unitIdx].skillCount + units[unitIdx].timerC);
				byte rangeB = (byte)(units[unitIdx].actionA + units[unitIdx].counterD);
				// The chosen target is tried first. Every tile the unit can walk to is marked, and
				// the last one in row-major order from which the target is within attack range is
				// kept.
				if (hasAttackTarget) {
					hasAttackTarget = false;
					for (byte ix = 0; ix < attackRange.length; ix++) {
						for (byte iy = 0; iy < attackRange[ix].length; iy++) {
							attackRange[ix][iy] = 0;
							if (Math.abs(ix - units[unitIdx].row) + Math.abs(iy - units[unitIdx].col) < rangeA && blockGrid[ix][iy] != 1) {
								if (findPath(unitIdx, ix, iy, rangeA)) {
									attackRange[ix][iy] = 1;
									if (Math.abs(ix - units[attackRange2].row) + Math.abs(iy - units[attackRange2].col) <= rangeB) {
										spriteFrame = ix;
										cost = iy;
										hasAttackTarget = true;
									}
								}
							}
						}
					}
					if (hasAttackTarget) {
						// Rerun for the chosen tile, because the scan's last findPath call was for
						// a different tile.
						findPath(unitIdx, spriteFrame, cost, rangeA);
						updatePathNodes();
						expTable[2] = 0;
						active = false;
					}
				}
				// Reached only when the chosen target cannot be attacked; any unit collected in
				// step 1 is then used instead.
				if (active) {
					active = false;
					for (byte ix = 0; ix < attackRange.length; ix++) {
						for (byte iy = 0; iy < attackRange[ix].length; iy++) {
							attackRange[ix][iy] = 0;
							if (Math.abs(ix - units[unitIdx].row) + Math.abs(iy - units[unitIdx].col) < rangeA && blockGrid[ix][iy] != 1) {
								if (findPath(unitIdx, ix, iy, rangeA)) {
									attackRange[ix][iy] = 1;
									for (byte kIdx = 0; kIdx < tileTypes.length; kIdx++) {
										if (Math.abs(ix - units[tileTypes[kIdx]].row) + Math.abs(iy - units[tileTypes[kIdx]].col) <= rangeB) {
											attackRange2 = tileTypes[kIdx];
											spriteFrame = ix;
											cost = iy;
											active = true;
										}
									}
								}
							}
						}
					}
					if (active) {
						findPath(unitIdx, spriteFrame, cost, rangeA);
						updatePathNodes();
						expTable[2] = 0;
					}
				}
				if (!hasAttackTarget && !active) {
					chapterIndex = 24;
				} else {

					shouldAdvance = false;
					// The step holds until moveCursorToward returns true for the unit's tile
					// centre. With 28-pixel tiles, column 3 is at x 98.
					if (moveCursorToward((short)(units[unitIdx].col * 28 + 14), (short)(units[unitIdx].row * 28 + 14))) {
						shouldAdvance = true;
					}
				}
				break;
			case 3:
				// If the unit already stands on the destination, 19 becomes 20 after the
				// increment, so the walk is skipped and the attack range is shown next.
				if (units[unitIdx].row == spriteFrame && units[unitIdx].col == cost) {
					chapterIndex = 19;
					actionCode = 4;
				}

				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				actionCode = 3;
				drawAttackOverlay(g);
				break;
			case 11:
				actionCode = 3;
				shouldAdvance = false;
				if (moveCursorToward((short)(cost * 28 + 14), (short)(spriteFrame * 28 + 14))) {
					shouldAdvance = true;
				}
				drawAttackOverlay(g);
				break;
			case 12:
			case 13:
			case 14:
				actionCode = 3;
				drawAttackOverlay(g);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				actionCode = 3;
				drawAttackOverlay(g);
				drawPathNodes(g);
				break;
			case 19:
				actionCode = 3;
				// The assignment is intended: the step advances only when advanceMove reports the
				// walk finished.
				if (shouldAdvance = advanceMove()) {
					clearPathNodes();
				}
				break;
			case 20:
				actionCode = 4;
				computeAttackRange((byte)(units[unitIdx].actionA + units[unitIdx].counterD), units[unitIdx].row, units[unitIdx].col, (byte) 1);
				drawAttackOverlay(g);
				break;
			case 21:
			case 22:
			case 23:
				actionCode = 4;
				shouldAdvance = false;
				if (moveCursorToward((short)(units[attackRange2].col * 28 + 14), (short)(units[attackRange2].row * 28 + 14))) {
					shouldAdvance = true;
				}
				drawAttackOverlay(g);
				break;
			case 24:
				actionCode = 4;
				// Units flagged stateC are not attacked, and the step still advances to 25.
				if (!units[attackRange2].stateC) {
					attackUnit(unitIdx, attackRange2);
					actionCode = 4;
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
				active = false;
				hasAttackTarget = false;
				attackRange2 = 0;
				spriteFrame = 0;
				cost = 0;
				// 0 becomes 1 after the increment, so the next unit starts at target selection.
				chapterIndex = 0;
				actionCode = 3;
				// Advance to the next existing unit; after the last slot, wrap around and end the round
				while (units[++activeEffect] == null) {
					if (activeEffect == units.length - 1) {
						canLevel = true;
						animFrame3 = 0;
						activeEffect = 0;
						tickPhase((byte) 2);
						tickPhase((byte) 3);
						setState((byte) 11);
					}
				}
				break;
		}
		drawUnits(g);
		drawUiAnim(g, curX - offsetX2, curY - offsetY2, (byte)actionCode);
		drawGameScreen(g, (byte) 0);
		drawStatsPanel(g);
		centerCamera(curX, curY);
		if (shouldAdvance) {
			chapterIndex++;
		}
	}

	public final int saveStageBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The first byte tells whether the second player's block follows at the end. loadStage
			// reads it back as version and reads that block only when it is 1, so both methods
			// must keep the same field order.
			if (players[1] == null) {
				dos.writeByte(0);
			} else {
				dos.writeByte(1);
			}
			// Lengths and values are stored as single bytes, so each array written here must fit
			// in a byte for loadStage to rebuild it.
			dos.writeByte(tileFlags.length);
			for (byte idx = 0; idx < tileFlags.length; idx++) {
				dos.writeByte(tileFlags[idx]);
			}
			for (byte idx = 0; idx < armies.length; idx++) {
				if (armies[idx] == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(itemLevels[idx]);
				}
			}
			for (byte row = 0; row < moveMap.length; row++) {
				for (byte col = 0; col < moveMap[row].length; col++) {
					byte unitId = unitGrid[row][col];
					byte blockVal = blockGrid[row][col];
					dos.writeByte(unitId);
					dos.writeByte(blockVal);
					// A cell holds unitId and blockVal, followed by the unit's fields only when
					// unitId is nonzero. The unit's row and col are not stored; loading takes them
					// from the cell position.
					if (unitId != 0) {
						dos.writeByte(units[unitId].baseSpd);
						dos.writeByte(units[unitId].baseDef);
						dos.writeShort(units[unitId].curSp);
						dos.writeShort(units[unitId].curAtk);
						dos.writeBoolean(units[unitId].flagA);
						dos.writeBoolean(units[unitId].flagB);
						for (byte rowIdx = 0; rowIdx < units[unitId].lookup.length; rowIdx++) {
							for (byte colIdx = 0; colIdx < units[unitId].lookup[rowIdx].length; colIdx++) {
								dos.writeByte(units[unitId].lookup[rowIdx][colIdx]);
							}
						}
					}

				}
			}
			// Slots 1 to 3 are always written, so those units must exist. If any write throws, the
			// exception is swallowed and recordData keeps only the bytes written so far.
			for (byte unitIdx = 1; unitIdx < 4; unitIdx++) {
				dos.writeByte(units[unitIdx].equipSlot);
				dos.writeShort(units[unitIdx].score);
				dos.writeShort(units[unitIdx].atkBonus);
				dos.writeShort(units[unitIdx].defBonus);
				dos.writeShort(units[unitIdx].spdBonus);
				for (byte slot = 0; slot < units[unitIdx].equipLevels.length; slot++) {
					dos.writeByte(units[unitIdx].equipLevels[slot]);
				}
				for (byte slot = 0; slot < units[unitIdx].frameTable.length; slot++) {
					for (byte fc = 0; fc < units[unitIdx].frameTable[slot].length; fc++) {
						dos.writeByte(units[unitIdx].frameTable[slot][fc]);
					}
				}
			}
			if (players[1] != null) {
				dos.writeByte(players[1].version);
				dos.writeByte(players[1].level);
				dos.writeByte(players[1].mode);
				dos.writeShort(players[1].hp);
				dos.writeShort(players[1].mp);
				for (byte idx = 0; idx < players[1].bytes8.length; idx++) {
					dos.writeByte(players[1].bytes8[idx]);
				}
				for (byte idx = 0; idx < players[1].bytes10.length; idx++) {
					dos.writeByte(players[1].bytes10[idx]);
				}
				for (byte idx = 0; idx < players[1].bytes13.length; idx++) {
					dos.writeByte(players[1].bytes13[idx]);
				}
			}
			dos.writeByte(bagLevel);
		} catch (Exception e) {}
		GameCanvas.instance.recordData = baos.toByteArray();
		return GameCanvas.instance.recordData.length;
	}

	public final void loadStage(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			byte version = dis.readByte();
			byte len = dis.readByte();
			tileFlags = new byte[len];
			byte idx = 0;
			idx = 0;
			while (idx < tileFlags.length) {
				tileFlags[idx] = dis.readByte();
				idx++;
			}
			byte level = 0;
			idx = 0;
			while (idx < armies.length) {
				// A zero byte marks an empty army slot and leaves armies[idx] and itemLevels[idx]
				// as they were. Only a nonzero level creates a new Army.
				if ((level = dis.readByte()) != 0) {
					itemLevels[idx] = level;
					armies[idx] = new Army(level);
				}
				idx++;
			}
			byte row = 0;
			while (row < moveMap.length) {
				byte col = 0;
				while (col < moveMap[row].length) {
					byte unitId = dis.readByte();
					byte blockVal = dis.readByte();
					unitGrid[row][col] = unitId;
					blockGrid[row][col] = blockVal;
					if (unitId != 0) {
						byte baseSpeed = dis.readByte();
						units[unitId] = new RoleData(baseSpeed, isEnemyUnit(baseSpeed));
						units[unitId].baseSpd = baseSpeed;
						units[unitId].baseDef = dis.readByte();
						units[unitId].curSp = dis.readShort();
						units[unitId].curAtk = dis.readShort();
						units[unitId].flagA = dis.readBoolean();
						units[unitId].flagB = dis.readBoolean();
						units[unitId].row = row;
						units[unitId].col = col;
						byte rr = 0;
						while (rr < units[unitId].lookup.length) {
							byte cc = 0;
							while (cc < units[unitId].lookup[rr].length) {
								units[unitId].lookup[rr][cc] = dis.readByte();
								cc++;
							}
							rr++;
						}
						if (isEnemyUnit(unitId)) {
							units[unitId].flagC = true;
						}
					}

					col++;
				}
				row++;
			}
			for (byte unitIdx = 1; unitIdx < 4; unitIdx++) {
				idx = 0;
				units[unitIdx].equipSlot = dis.readByte();
				units[unitIdx].score = dis.readShort();
				units[unitIdx].atkBonus = dis.readShort();
				units[unitIdx].defBonus = dis.readShort();
				units[unitIdx].spdBonus = dis.readShort();
				idx = 0;
				while (idx < units[unitIdx].equipLevels.length) {
					units[unitIdx].equipLevels[idx] = dis.readByte();
					// -1 marks an empty equipment slot, and any other level creates EquipData for
					// it.
					if (units[unitIdx].equipLevels[idx] != -1) {
						units[unitIdx].equips[idx] = new EquipData(idx);
					}
					idx++;
				}
				idx = 0;
				while (idx < units[unitIdx].frameTable.length) {
					byte fc = 0;
					while (fc < units[unitIdx].frameTable[idx].length) {
						units[unitIdx].frameTable[idx][fc] = dis.readByte();
						fc++;
					}
					idx++;
				}
				// Runs only after equipment and frameTable are read, since the stats are rebuilt
				// from them.
				recalcStats(unitIdx, false, false);
			}
			if (version == 1) {
				players[1].version = dis.readByte();
				players[1].level = dis.readByte();
				players[1].mode = dis.readByte();
				players[1].hp = dis.readShort();
				players[1].mp = dis.readShort();
				idx = 0;
				while (idx < players[1].bytes8.length) {
					players[1].bytes8[idx] = dis.readByte();
					idx++;
				}
				idx = 0;
				while (idx < players[1].bytes10.length) {
					players[1].bytes10[idx] = dis.readByte();
					idx++;
				}
				idx = 0;
				while (idx < players[1].bytes13.length) {
					players[1].bytes13[idx] = dis.readByte();
					idx++;
				}
				// Must follow the grid loop, because the sum reads the units rebuilt there.
				players[1].index = sumUnitValues();
			}
			bagLevel = dis.readByte();
		} catch (Exception e) {
			GameCanvas.log(new StringBuffer("analyseStage er:").append(e.toString()).toString());
		}
	}

	/**
	 * Sums level over slots 1 to 14. Units classed as enemy by baseSpd count only when flagC is
	 * set, and each of those also increments players[1].count.
	 */
	public final byte sumUnitValues() {
		players[1].count = 0;
		byte total = 0;
		byte id = 1;
		while (id < 15) {
			if (units[id] != null) {
				if (isEnemyUnit(units[id].baseSpd)) {
					if (units[id].flagC) {
						total += units[id].level;
						players[1].count++;
					}
				} else {
					total += units[id].level;
				}
			}
			id++;
		}
		return total;
	}

	public final void resetStage() {
		GameCanvas.instance.saveHeroes();
		GameCanvas.playMusic = false;
		allEventsDone = false;
		// Slots 0 to 3 are kept, and every later slot is cleared for the next chapter.
		byte unitId = 4;
		while (unitId < units.length) {
			if (units[unitId] != null) {
				units[unitId] = null;
			}
			unitId++;
		}
		byte idx = 0;
		while (idx < anims.length) {
			if (anims[idx] != null) {
				anims[idx] = null;
				portraits[idx] = null;
			}
			idx++;
		}
		chapter++;
		effectFrame = -1;
		bonusA = 0;
		bonusB = 0;
		hoverUnit = 0;
		animFrame3 = 0;
		frameTimer = 0;
		phase = 18;
		index = 0;
		difficulty = 3;
		archerCount = 0;
		animPhase = 0;
		// 1 is the first step of runStep's turn sequence.
		chapterIndex = 1;
		dialogActive = false;
	}

	/**
	 * True when slots 15 to 34 are all empty; no other slots are checked.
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
}
