import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	public static BattleScene instance;
	
	public MapData stage;
	public byte areaNo;
	public byte chapterIndex;
	public boolean active;
	
	public byte level;
	public byte attackRange2;
	public byte spriteFrame;
	public byte cost;
	
	public byte[] tileTypes;
	public short[] tileCosts;
	public int[] counts; // 经验表
	
	public byte facingDir;
	public byte hoverUnit; // 回合数
	public byte[] tileFlags;
	public byte selectedUnit; // 触发的事件
	public String[] names; 
	public String[] descLines;
	
	public short cursorCol, cursorRow;
	public byte facingDij;
	public byte wordFactor;
	
	public byte hoverCol;
	public short[] buffer;
	public Animation[] attackEffects;

	public Animation[] sleepFx;

	public Animation[] thinkFx;
	
	public Animation castAnim;
	public Animation effectAnim; // 被攻击时动画
	public short castFrame;															// 放技能的动画帧
	public short selectEffectFrame; 													// 被攻击的动画帧
	
	public Army[] buffC;
	public Army[] buffE;
	public byte[] buffO;
	public byte[] targets;
	public byte[] deadRoles;
	public short[] deathFrames;
	
	public byte delayFrames2;
	public byte focusUnit;
	public byte attackingUnit; 			//正在攻击的单位
	public RoleData[] roles;
	public StatsData[] stats;
	public byte[][] attackRange;
	public byte[][] tileMap;
	public short gridCols;
	public short gridRows;
	public byte tileWidth;
	public byte tileHeight;
	public short scrollY;
	public short scrollX;
	public short offsetX;
	public short offsetY;
	public byte animMode;
	public byte nextState;
	public Image cursorImage;
	public Image imgHud;
	public byte buffe;
	public byte buffd;
	public boolean canLevel;
	public short timer;
	
	public static Random random = new Random(System.currentTimeMillis());
	
	public boolean cursorMoving; 				//指针是否在移动
	public byte delayFrames3;
	public boolean reachable;
	public byte[] buffH;
	public byte listScroll;
	public static final short[] metrics;
	public byte bagLevel;

	/**
	 * Clears the grid and marks the tile under the cursor with 2. Type 1 adds the four neighbours
	 * and type 2 the full 3x3 block. Types 3 and 5 extend two tiles or one tile away from the
	 * caster. Any other type marks only the centre.
	 */
	public final void markRange(byte unitId, byte moveType) {
		// Pixel cursor positions are turned into tile indices; they must fit in a byte.
		byte rowIndex = (byte) (cursorRow / tileHeight);
		byte colIndex = (byte) (cursorCol / tileWidth);
		for (byte rIdx = 0; rIdx < attackRange.length; rIdx++) {
			for (byte cIdx = 0; cIdx < attackRange[rIdx].length; cIdx++) {
				attackRange[rIdx][cIdx] = 0;
			}
		}
		attackRange[rowIndex][colIndex] = 2;
		switch (moveType) {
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
			if (moveType == 2) {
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
			if (roles[unitId].row == rowIndex) { // 处于同一行
				// The line runs away from the caster. Example: caster at col 5 and cursor at col 3
				// mark cols 2 and 1.
				if (roles[unitId].col > colIndex) {// 技能在左边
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
				if (roles[unitId].row > rowIndex) {// 技能在上面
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
			if (roles[unitId].row == rowIndex) { // 处于同一行
				if (roles[unitId].col > colIndex) {// 技能在左边
					if (colIndex - 1 >= 0)
						attackRange[rowIndex][colIndex - 1] = 2;
				} else {
					if (colIndex + 1 < gridRows)
						attackRange[rowIndex][colIndex + 1] = 2;
				}
			} else {
				if (roles[unitId].row > rowIndex) {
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
	
	public final void applyTerrain(byte which1, byte which2, byte skillId, byte skillType) {
		switch (skillType) {
		case 1:
			// A sealed target takes no skill damage but can still be healed.
			if (!roles[which2].sealed)
				roles[which2].damage += buffC[skillId].damage;
			// Healing lowers damage, and drawAttack later subtracts damage from hp. It is capped
			// at the missing HP: hp 90, maxHp 100, heal 30 lowers damage by only 10.
			if (roles[which2].hp + buffC[skillId].heal <= roles[which2].maxHp)
				roles[which2].damage -= buffC[skillId].heal;
			else
				roles[which2].damage -= roles[which2].maxHp - roles[which2].hp;
			roles[which2].screenX = (short) ((roles[which2].col - scrollX) * tileWidth + offsetX + 20);
			roles[which2].screenY = (short) ((roles[which2].row - scrollY) * tileHeight + offsetY);
			break;
		case 2:
			if (!roles[which2].sealed) {
				if (roles[which1].side == roles[which2].side) { // 被自己部队施放
					// The previous effect in the same slot is undone before the new one is
					// applied; otherwise its bonuses would stack and could never be subtracted
					// again.
					if (roles[which2].buffSlots[2][0] != 0)// 移除旧的技能效果
						applyBuff(which2, new Army(roles[which2].buffSlots[2][0]), false);
				} else { // 被对方部队施放
					if (roles[which2].buffSlots[3][0] != 0)
						applyBuff(which2, new Army(roles[which2].buffSlots[3][0]), false);
				}
			}
			if (roles[which1].side == roles[which2].side) { // 被自己部队施放
				if (!roles[which2].sealed) {
					roles[which2].damage += buffC[skillId].damage;
					applyBuff(which2, buffC[skillId], true);
					// Slot [0] holds the skill id as base id plus learned level, which tickUnit
					// uses to rebuild the Army; slot [1] holds the turns left. Slot 2 is for
					// same-side casts and slot 3 for opposing-side casts.
					roles[which2].buffSlots[2][0] = (byte) (roles[which1].skills[skillId][0] + roles[which1].skills[skillId][1]); // 记住技能id
					roles[which2].buffSlots[2][1] = buffC[skillId].effect[1]; // 记住技能回合数
				}
			} else {
				if (!roles[which2].sealed) {
					roles[which2].damage += buffC[skillId].damage;
					applyBuff(which2, buffC[skillId], true);
					roles[which2].buffSlots[3][0] = (byte) (roles[which1].skills[skillId][0] + roles[which1].skills[skillId][1]); // 记住技能id
					roles[which2].buffSlots[3][1] = buffC[skillId].effect[1]; // 记住技能回合数
				}
			}
			roles[which2].screenX = (short) ((roles[which2].col - scrollX) * tileWidth + offsetX + 20);
			roles[which2].screenY = (short) ((roles[which2].row - scrollY) * tileHeight + offsetY);
			break;
		default:
			break;
		}
	}
	
	public final void applyBuff(byte unitId, Army skill, boolean b) {
		if (b) {
			System.out.println("产生buff");
			roles[unitId].attackBonus += skill.attackUp;
			roles[unitId].attackBonus -= skill.attackDown;
			roles[unitId].defenseBonus += skill.defenseUp;
			roles[unitId].defenseBonus -= skill.defenseDown;
			switch (skill.effect[0]) {
			case 1:
				roles[unitId].regenerating = true;
				roles[unitId].empowered = true;
				break;
			case 2:
				roles[unitId].moveBonus -= 2;
				break;
			case 3:
				break;
			case 4:
				roles[unitId].sealed = true;
				break;
			case 5:
				break;
			case 6:
				roles[unitId].moveBonus++;
				break;
			case 7:
				roles[unitId].empowered = true;
				break;
			case 8:
				roles[unitId].regenerating = true;
				break;
			default:
				break;
			}
		} else {
			System.out.println("取消buff");
			roles[unitId].attackBonus -= skill.attackUp;
			roles[unitId].attackBonus += skill.attackDown;
			roles[unitId].defenseBonus -= skill.defenseUp;
			roles[unitId].defenseBonus += skill.defenseDown;
			switch (skill.effect[0]) {
			case 1:
				roles[unitId].regenerating = false;
				roles[unitId].empowered = false;
				break;
			case 2:
				roles[unitId].moveBonus += 2;
				break;
			case 3:
				break;
			case 4:
				roles[unitId].sealed = false;
				break;
			case 5:
				break;
			case 6:
				roles[unitId].moveBonus--;
				break;
			case 7:
				roles[unitId].empowered = false;
				break;
			case 8:
				roles[unitId].regenerating = false;
				break;
			default:
				break;
			}
		}
	}
	
	public final void tickPhase(byte phase) {
		switch (phase) {
		case 1:
			// Role ids are split by range: 1-14 in phase 1, 15-34 in phase 2, 35-60 in phase 3.
			for (byte roleId = 1; roleId < 15; roleId++)
				if (roles[roleId] != null)
					tickUnit(roleId);
			break;
		case 2:
			for (byte roleId = 15; roleId < 35; roleId++)
				if (roles[roleId] != null)
					tickUnit(roleId);
			break;
		case 3:
			for (byte roleId = 35; roleId <= 60; roleId++)
				if (roles[roleId] != null)
					tickUnit(roleId);
			// Income goes to stats[1] unless either value is 100. The level must be at least 1 to
			// index incomeTable; buffe 2 adds 200 gold.
			if (facingDij != 100 && wordFactor != 100) {
				if (stats[1].flags[3] == 1)
					stats[1].supply += 10;
				stats[1].gold += stats[1].incomeTable[stats[1].level - 1][0];
				stats[1].supply += stats[1].incomeTable[stats[1].level - 1][1];
				stats[1].gold += buffe * 100;
				stats[1].supply += buffd * 20;
			}
			hoverUnit++;
			break;
		}
	}
	
	public final void tickUnit(byte roleId) {
		int k, i;
		k = i = 0;
		roles[roleId].turnDone = false;
		roles[roleId].hasAttacked = false;
		if (roles[roleId].buffSlots[2][0] != 0) { // 友方技能效果
			// A buff expires on the tick after its counter reaches 0, so a 2-turn buff is
			// decremented twice and removed on the third tick.
			if (roles[roleId].buffSlots[2][1] > 0) {
				roles[roleId].buffSlots[2][1]--;
			} else {
				// The Army is rebuilt from the stored skill id so that removal subtracts exactly
				// what was added when it was applied.
				applyBuff(roleId, new Army(roles[roleId].buffSlots[2][0]), false);
				roles[roleId].buffSlots[2][0] = 0;
				roles[roleId].buffSlots[2][1] = 0;
			}
		}
		if (roles[roleId].buffSlots[3][0] != 0) { // 敌方技能效果
			if (roles[roleId].buffSlots[3][1] > 0) {
				// Enemy-cast effects on a tile where isSolidTile holds lose two turns per tick, so
				// the count can drop below zero; the next tick still expires it, because only a
				// count above 0 keeps it.
				if (isSolidTile(roleId)) {
					roles[roleId].buffSlots[3][1] -= 2;
				} else
					roles[roleId].buffSlots[3][1]--;
			} else {
				applyBuff(roleId, new Army(roles[roleId].buffSlots[3][0]), false);
				roles[roleId].buffSlots[3][0] = 0;
				roles[roleId].buffSlots[3][1] = 0;
			}
		}
		for (byte skill = 0; skill < roles[roleId].skills.length; skill++)
			if (roles[roleId].skills[skill][3] > 0)// 技能减少cd
				roles[roleId].skills[skill][3]--;
		// Player units get the mp regen bonus from buffE[0], enemies the hp regen bonus from
		// buffE[2]; the others use only their own rates.
		if (roleId > 0 && roleId < 15) { // 我方单位
			if ((buffE[0] != null)) {
				i = (short) (roles[roleId].mpRegen + buffE[0].mpRegenUp);
			} else {
				i = roles[roleId].mpRegen;
			}
			k = roles[roleId].hpRegen;
		} else if (roleId >= 15 && roleId < 35) { // 敌方单位

			if ((buffE[2] != null)) {
				k = (short) (roles[roleId].hpRegen + buffE[2].hpRegenUp);
			} else {
				k = roles[roleId].hpRegen;
			}
			i = roles[roleId].mpRegen;
		} else { // 中立单位
			k = roles[roleId].hpRegen;
			i = roles[roleId].mpRegen;
		}
		if (roles[roleId].hp + k <= roles[roleId].maxHp) { // 回体
			roles[roleId].hp += k;
		} else {
			roles[roleId].hp = roles[roleId].maxHp;
		}
		if (roles[roleId].mp + i <= roles[roleId].maxMp) {
			roles[roleId].mp += i;
		} else {
			roles[roleId].mp = roles[roleId].maxMp;
		}
	}

	public final void attackUnit(byte which1, byte which2) {
		int k = 0;
		short i, j;
		i = 0;
		// The buffE[1] defense bonus applies only to player-side defenders.
		if (which2 < 15) {// 自己的防守
			if (buffE[1] != null) {
				k = (short) (roles[which2].defenseBonus + buffE[1].defenseUp);
			} else {
				k = roles[which2].defenseBonus;
			}
		} else {
			k = roles[which2].defenseBonus;
		}
		// Math.abs of nextInt() % 100 gives 0..99, so dodgeRate works as a percent chance; a dodge
		// leaves damage at 0.
		if (Math.abs(random.nextInt() % 100) < roles[which2].dodgeRate) { // 闪避
			j = 0;
		} else {
			// The table value acts as a percent multiplier on attack. Example: table 100, attack
			// 50, attackBonus 10 give 100 * 60 / 100 = 60.
			i = (short) (getTableValue(roles[which1].attackType, roles[which2].armorType)
					* (roles[which1].attackPower[stats[roles[which1].side].attackIndex] + roles[which1].attackBonus) / 100);
			// Defense power is a percentage of the raw hit. Example: raw 60 and defensePower 20
			// give 60 - 1200/100 = 48 before variance.
			j = (short) (i - (short) ((i * roles[which2].defensePower[stats[roles[which2].side].defenseIndex] + k) / 100));
			// nextInt() % 10 ranges from -9 to 9, so the result varies by up to about 9% either
			// way; 48 can become anything from 44 to 52.
			j += (short) (j * (random.nextInt() % 10) / 100);
		}// 设置受伤动画
		targets = new byte[1];
		targets[0] = which2;
		roles[which2].damage = j;
		roles[which2].screenX = (short) ((roles[which2].col - scrollX) * tileWidth + offsetX + 20);
		roles[which2].screenY = (short) ((roles[which2].row - scrollY) * tileHeight + offsetY);
		roles[which1].hasAttacked = true;
		this.attackingUnit = which1;
		if (roles[which1].row > roles[which2].row) {
			roles[which1].attackDir = 2;
		} else if (roles[which1].row < roles[which2].row) {
			roles[which1].attackDir = 3;
		}
		// The column comparison runs last, so on a diagonal the horizontal direction wins.
		if (roles[which1].col > roles[which2].col) {
			roles[which1].attackDir = 4;
		} else if (roles[which1].col < roles[which2].col) {
			roles[which1].attackDir = 1;
		}
		roles[which1].animFrame = 0;
		GameCanvas.log("受伤动画 " + roles[which1].animId + " 号已初始化");
		effectAnim = new Animation("s/" + roles[which1].animId + ".ani");
		effectAnim.loadFrames("s/");
		this.selectEffectFrame = 0;
	}
	
	public final void drawAttack(Graphics g) {
		byte[] jumpOffsets = { 5, -8, -8, -8, -8, -7, -6, -5 };
		// A nonzero attackDir means the attack pose is playing; the state switches once animFrame
		// has wrapped back to 0.
		if (roles[attackingUnit].attackDir != 0) { // 攻击动作中
			if (roles[attackingUnit].animFrame == 0) {// 转换状态
				roles[attackingUnit].attackDir = 0;
				return;
			}
		} else {
			if (selectEffectFrame == -1) {
				if (animMode == 4) {
					for (byte i = 0; i < targets.length; i++) {
						castFrame = castAnim.draw(g, (byte) 0, castFrame,
								(short) (roles[targets[i]].screenX - 6),
								(short) (roles[targets[i]].screenY + 28));
					}
					// The cast animation has finished. Nonzero damage moves on to the number
					// display (mode 2); otherwise any temporarily changed tile is restored.
					if (castFrame == 0) {
						if (roles[targets[0]].damage != 0) {
							this.animMode = 2;
							return;
						}
						if (reachable) {// 还原地图格子
							this.tileMap[buffH[0]][buffH[1]] = buffH[2];
							reachable = false;
						}
						setState(nextState);
					}
					return;
				}
				for (byte k = 0; k < targets.length; k++) {
					if (roles[targets[k]].damage >= 0) {
						drawLargeNumber(g, roles[targets[k]].damage, 0xff0000,
								roles[targets[k]].screenX, roles[targets[k]].screenY
										+ jumpOffsets[delayFrames3]);
					} else {
						// Negative damage is healing, shown as a positive number in green.
						drawLargeNumber(g, -1 * roles[targets[k]].damage, 0x50ea96,
								roles[targets[k]].screenX, roles[targets[k]].screenY
										+ jumpOffsets[delayFrames3]);
					}
				}
				delayFrames3++;
				// delayFrames3 indexes jumpOffsets, so it must be reset to 0 before the next
				// attack; both branches below do this.
				if (delayFrames3 == jumpOffsets.length) { // 跳字显示完毕
					roles[attackingUnit].turnDone = true;
					deadRoles = new byte[0];
					for (byte k = 0; k < targets.length; k++) {
						roles[targets[k]].hp -= roles[targets[k]].damage;
						roles[targets[k]].damage = 0;
						if (roles[targets[k]].hp <= 0) {
							deadRoles = prependByte(deadRoles, targets[k]);
							// Dead units are only removed once drawDeath finishes their animation,
							// so setting nextState to 9 here routes through the death sequence
							// first; drawDeath checks for events again afterwards.
							buffer[classifyTile(roles[targets[k]].unitNo)] = 0;
							this.animMode = 7;
							this.nextState = 9;
						}
					}
					deathFrames = new short[deadRoles.length];
					selectedUnit = findAttackingEvent();
					if (selectedUnit > -1) {// 有事件时跳转
						delayFrames3 = 0;
						delayFrames2 = 0;
						// With no deaths the event starts at once; with deaths it waits for
						// drawDeath.
						if (deadRoles.length == 0) {
							GameCanvas.log("回合 " + (hoverUnit - 1) + " 进入 "
									+ (selectedUnit + 1) + " 号事件");
							setState((byte) 10);
							return;
						}
						setState(nextState);
					} else {
						delayFrames3 = 0;
						delayFrames2 = 0;
						setState(nextState);
					}
				}
				return;
			}
			selectEffectFrame = effectAnim.draw(g, (byte) 0,
					selectEffectFrame,
					(short) (roles[targets[0]].screenX - 6),
					(short) (roles[targets[0]].screenY + 28));
			if (selectEffectFrame == 0) {// 播放完毕
				selectEffectFrame = -1;
				return;
			}
			
		}
	}
	
	public final void drawDeath(Graphics g) {
		boolean bool = true;
		for (byte i = 0; i < deadRoles.length; i++) {
			// Entries are set to 0 once their animation ends, so 0 marks a finished slot; role 0
			// is never ticked or targeted as a real unit in these loops.
			if (deadRoles[i] != 0) {
				bool = false;
				byte an = classifyTile(roles[deadRoles[i]].unitNo);
				deathFrames[i] = attackEffects[an].draw(g, (byte) 0, deathFrames[i],
						(short) (roles[deadRoles[i]].screenX - 6),
						(short) (roles[deadRoles[i]].screenY + 28));
				if (deathFrames[i] == 0) {
					if (roles[deadRoles[i]].unitNo >= 15) {
						checkLevelUp(deadRoles[i]);
					}
					removeUnit(deadRoles[i], roles[deadRoles[i]].side,
							roles[deadRoles[i]].row, roles[deadRoles[i]].col);
					deadRoles[i] = 0;
				}
			}
		}
		// Runs only once every death animation has finished.
		if (bool) {
			selectedUnit = findAttackingEvent();
			if (selectedUnit > -1) {
				GameCanvas.log("回合 " + (hoverUnit - 1) + " 进入 "
						+ (selectedUnit + 1) + " 号事件");
				setState((byte) 10);// 触发事件
				return;
			}
			if (canLevel) {// 升级
				setState((byte) 0);
				return;
			}
			setState((byte) 12);
		}
	}
	
	public final boolean equipBuff(byte roleId, byte skillID) { // 装备一件道具
		// Takes the first empty slot (-1) among the first bagLevel slots; returns false when all
		// of them are taken.
		for (byte skill = 0; skill < bagLevel; skill++) {
			if (roles[roleId].itemIds[skill] == -1) {
				roles[roleId].itemIds[skill] = skillID;
				roles[roleId].items[skill] = new EquipData(skillID);
				recalcStats(roleId, false, false);
				return true;
			}
		}
		return false;
	}
	
	public final void removeBuff(byte roleId, byte slot) { // 移除一件道具
		if (roles[roleId].itemIds[slot] != -1) {// 有道具才移除
			roles[roleId].itemIds[slot] = -1;
			roles[roleId].items[slot] = null;
			recalcStats(roleId, false, false);
			System.gc();
		}
	}
	
	public final boolean useSkill(byte roleId, byte slotIdx) {
		switch (roles[roleId].itemIds[slotIdx]) {
		case 70:
			if (roles[roleId].level < 14) {
				// Computed before levelUp, so this is the gap between the current level and the
				// next; the level must be at least 1. Example: counts 100 and 250 give expToNext
				// 150.
				int expDiff = counts[roles[roleId].level]
						- counts[roles[roleId].level - 1];
				roles[roleId].expToNext = expDiff;
				cursorImage = ResourceUtil.loadSprite("lvup");
				imgHud = ResourceUtil.loadSprite("lvup2");
				this.focusUnit = roleId;
				timer = 1;
				levelUp(roleId);
				// If the first skill can still be learned, its next entry is shown; otherwise the
				// last learned entry is shown.
				if (roles[focusUnit].skills[0][1] < roles[focusUnit].skills[0][2]) {
					descLines = GameCanvas.wrapText(
							names[roles[focusUnit].skills[0][0]
									+ roles[focusUnit].skills[0][1]], 240-metrics[42]);// 能学技能
				} else {
					descLines = GameCanvas.wrapText(
							names[roles[focusUnit].skills[0][0]
									+ roles[focusUnit].skills[0][1] - 1], 240-metrics[42]);// 满技能
				}
				listScroll = (byte) ((320 - metrics[43]) >> 1);
				removeBuff(roleId, slotIdx);
				nextState = 7;
				return true;
			}
			break;
		default:
			if (roles[roleId].itemIds[slotIdx] != -1) {
				// Only kind 1 items are consumed; equipment returns false and stays in its slot.
				if (roles[roleId].items[slotIdx].kind == 1) { // 可使用的道具
					// Base stats are raised before removeBuff, because removeBuff calls
					// recalcStats and so folds them into the derived stats.
					roles[roleId].strength += roles[roleId].items[slotIdx].strength;
					roles[roleId].stamina += roles[roleId].items[slotIdx].stamina;
					roles[roleId].intellect += roles[roleId].items[slotIdx].intellect;
					if (roles[roleId].hp + roles[roleId].items[slotIdx].hp <= roles[roleId].maxHp) {
						roles[roleId].hp += roles[roleId].items[slotIdx].hp;
					} else {
						roles[roleId].hp = roles[roleId].maxHp;
					}
					if (roles[roleId].mp + roles[roleId].items[slotIdx].mp <= roles[roleId].maxMp) {
						roles[roleId].mp += roles[roleId].items[slotIdx].mp;
					} else {
						roles[roleId].mp = roles[roleId].maxMp;
					}
					removeBuff(roleId, slotIdx);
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
	
	public final void recalcStats(byte roleId, boolean singleFlag, boolean lvUp) { // 重新计算部队属性
		roles[roleId].bonusStrength = 0;
		roles[roleId].bonusIntellect = 0;
		roles[roleId].bonusStamina = 0; // 装备
		// Attack and defense bonuses from active skill buffs are cleared here too, so a
		// recalculation drops whatever applyBuff added.
		roles[roleId].attackBonus = 0;
		roles[roleId].defenseBonus = 0;
		roles[roleId].moveBonus = 0; // buff
		roles[roleId].bonusMisc = 0;
		// Only kind 0 items count as worn equipment; their primary stats are summed first so
		// applyGrowth can derive power, guard, HP and MP from them.
		for (byte i = 0; i < roles[roleId].itemIds.length; i++) {
			if (roles[roleId].itemIds[i] != -1 && roles[roleId].items[i].kind == 0) {
				roles[roleId].bonusStrength += roles[roleId].items[i].strength;
				roles[roleId].bonusIntellect += roles[roleId].items[i].intellect;
				roles[roleId].bonusStamina += roles[roleId].items[i].stamina;
			}
		}
		applyGrowth(roleId, false, lvUp);
		// Flat item bonuses are added only after applyGrowth, because applyGrowth overwrites
		// maxHp, maxMp and both regen values; adding them earlier would lose them.
		for (byte i = 0; i < roles[roleId].itemIds.length; i++) {
			if (roles[roleId].itemIds[i] != -1 && roles[roleId].items[i].kind == 0) {
				roles[roleId].maxHp += roles[roleId].items[i].hp;
				roles[roleId].maxMp += roles[roleId].items[i].mp;
				roles[roleId].attackBonus += roles[roleId].items[i].attack;
				roles[roleId].defenseBonus += roles[roleId].items[i].defense;
				roles[roleId].moveBonus += roles[roleId].items[i].move;
				roles[roleId].range += roles[roleId].items[i].range;
				roles[roleId].hpRegen += roles[roleId].items[i].hpRegen;
				roles[roleId].mpRegen += roles[roleId].items[i].mpRegen;
			}
		}
		if (singleFlag) {
			roles[roleId].hp = roles[roleId].maxHp;
			roles[roleId].mp = roles[roleId].maxMp;
		}
	}
	
	public final void levelUp(byte roleId) { // 升级并重新计算属性
		roles[roleId].level++;
		roles[roleId].strength += roles[roleId].strengthGrowth;
		roles[roleId].intellect += roles[roleId].intellectGrowth;
		roles[roleId].stamina += roles[roleId].staminaGrowth;
		recalcStats(roleId, false, true);
	}
	
	public final void applyGrowth(byte roleId, boolean singleFlag, boolean lvUp) {
		int k, i, m;
		k = i = m = 0;
		// Sides other than 1 and 2 keep their previous derived values.
		switch (roles[roleId].side) {
		case 1: {
			// Side 1 example: strength 20 gives power 20 * 15 / 10 + 15 = 45, and stamina 30 gives
			// guard 10 and maxHp 280.
			short power = (short) (((roles[roleId].strength + roles[roleId].bonusStrength) * 15 / 10) + 15);
			byte guard = (byte) ((roles[roleId].stamina + roles[roleId].bonusStamina) / 3);
			// All four entries get the same value; attackIndex and defenseIndex from stats choose
			// the one that is used.
			for (byte k1 = 0; k1 < 4; k1++) {
				roles[roleId].attackPower[k1] = power;
				roles[roleId].defensePower[k1] = guard;
			}
			roles[roleId].maxHp =
					(short) (100 + (roles[roleId].stamina + roles[roleId].bonusStamina) * 6);
			roles[roleId].maxMp = (short) (50 + (roles[roleId].intellect + roles[roleId].bonusIntellect)
					* 5);

			roles[roleId].hpRegen = (short) ((roles[roleId].strength + roles[roleId].bonusStrength) / 10);
			roles[roleId].mpRegen = (short) ((roles[roleId].intellect + roles[roleId].bonusIntellect) / 5);
			if (lvUp) {// 升级
				// Current HP and MP rise by as much as the maxima do, so the amount missing stays
				// the same across a level-up.
				roles[roleId].hp += roles[roleId].staminaGrowth * 6;
				roles[roleId].mp += roles[roleId].intellectGrowth * 5;
			}
			break;
		}
		case 2: {
			// Side 2 also scales with growth times level: strength 10, growth 2, level 5 give
			// power 30.
			short power = (short) (roles[roleId].strength + roles[roleId].bonusStrength + roles[roleId].strengthGrowth
					* roles[roleId].level + 10);
			byte guard = (byte) ((roles[roleId].stamina + roles[roleId].bonusStamina + roles[roleId].staminaGrowth
					* roles[roleId].level) / 2);
			for (byte k1 = 0; k1 < 4; k1++) {
				roles[roleId].attackPower[k1] = power;
				roles[roleId].defensePower[k1] = guard;
			}
			roles[roleId].maxHp = (short) (50 + (roles[roleId].stamina + roles[roleId].bonusStamina + roles[roleId].staminaGrowth
					* roles[roleId].level) * 12);
			roles[roleId].maxMp = (short) (100 + (roles[roleId].intellect + roles[roleId].bonusIntellect + roles[roleId].intellectGrowth
					* roles[roleId].level) * 6);

			roles[roleId].hpRegen = (short) ((roles[roleId].strength + roles[roleId].bonusStrength + roles[roleId].strengthGrowth
					* roles[roleId].level) / 10);
			roles[roleId].mpRegen = (short) ((roles[roleId].intellect + roles[roleId].bonusIntellect + roles[roleId].intellectGrowth
					* roles[roleId].level) / 5);
			if (lvUp) {// 升级
				roles[roleId].hp += roles[roleId].staminaGrowth * 12;
				roles[roleId].mp += roles[roleId].intellectGrowth * 6;
			}
			break;
		}
		}
		if (singleFlag) {
			roles[roleId].hp = roles[roleId].maxHp;
			roles[roleId].mp = roles[roleId].maxMp;
		}
	}
	
	public final void setSlotBuff(byte slotType, byte buffType) {
		System.out.println("buff:" + buffType);
		// Slot types 1, 2 and 17 fill buffE indices 0, 1 and 2; buffO keeps the raw id next to
		// each one.
		switch (slotType) {
		case 1:
			buffE[0] = new Army(buffType);
			buffO[0] = buffType;
			break;
		case 2:
			buffE[1] = new Army(buffType);
			buffO[1] = buffType;
			break;
		case 17:
			buffE[2] = new Army(buffType);
			buffO[2] = buffType;
			break;
		}
	}
	
}
