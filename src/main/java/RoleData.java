/**
 * Loads a unit's stats from one row of a StringTable. loadPrimary reads combat fields, base skill
 * ids and reward data, then resets hp, mp, bonuses and turn flags. For heroes, loadSecondary reads
 * level, attributes, growth and costs from the same row after the primary block and sets up six
 * empty equipment slots. initSkills reads baseSkillIds, so it runs after loadPrimary.
 */
public final class RoleData
{
	public short animFrame;
	public byte facing;
	public byte side;
	public byte unitType;
	public byte row;
	public byte col;

	public short screenX;
	public short screenY;
	public short damage;
	public byte popCost;
	public short maxHp;
	public short maxMp;
	public short hp;

	public short mp;
	public byte move;
	public short[] attackPower;
	public byte[] defensePower;
	public byte range;
	public byte attackType;
	public byte armorType;
	public byte dodgeRate;
	public byte sightRange;
	public short hpRegen;
	public short mpRegen;
	public byte hitAnimId;
	public byte baseSkillCount;
	public byte[][] skills;
	public byte[] baseSkillIds;
	public byte[][] buffSlots;
	public boolean acted;
	public boolean moved;
	public boolean deployed;
	public byte aiTargetRule;

	public byte level;
	public int experience;
	public short strength;
	public short intellect;
	public short stamina;
	public byte strengthGrowth;
	public byte intellectGrowth;
	public byte staminaGrowth;

	public short goldCost;
	public short woodCost;
	public EquipData[] equips;
	public byte[] equipIds;
	public short attackBonus;
	public short defenseBonus;
	public short moveBonus;
	public boolean stateA;
	public boolean immobile;
	public boolean invincible;
	public byte strengthBonus;
	public byte intellectBonus;
	public byte staminaBonus;
	public byte rangeBonus;
	public short expReward;
	public byte rangeType;

	/**
	 * roleId is 1-based; row roleId - 1 is read. isHero also reads the secondary block and
	 * uses the fixed four-row frame table.
	 */
	public RoleData(byte roleId, boolean isHero)
	{
		if (isHero)
		{
			loadPrimary((byte) (roleId - 1));
			loadSecondary((byte) (roleId - 1));
		}
		else
		{
			loadPrimary((byte) (roleId - 1));
		}
		initSkills(isHero);
	}

	// 读取9001表的基本字段
	public final void loadPrimary(byte tableRow)
	{
		short[] values = new StringTable("9001").readShorts(tableRow);
		short pos = 0;

		// Position 0 is skipped; popCost is 1, then maxHp 2, maxMp 3 and move 4.
		pos++;
		this.popCost = (byte) values[pos++];
		this.maxHp = values[pos++];
		this.maxMp = values[pos++];

		this.move = (byte) values[pos++];
		this.attackPower = new short[4];
		this.defensePower = new byte[4];
		for (byte i = 0; i < this.attackPower.length; i++)
		{
			// Four attack powers at positions 5-8, then the four defense powers at 9-12.
			this.attackPower[i] = values[pos + i];
			this.defensePower[i] = (byte) values[pos + i + this.attackPower.length];
		}
		// pos is 5 here, so it becomes 13, where range is stored.
		pos = (byte) (pos + this.attackPower.length + this.defensePower.length);
		this.range = (byte) values[pos++];
		// 跳过一个未使用的值
		pos++;

		this.attackType = (byte) values[pos++];

		this.armorType = (byte) values[pos++];

		this.dodgeRate = (byte) values[pos++];

		this.sightRange = (byte) values[pos++];

		// With the skip, hpRegen is position 19, baseSkillCount 22 and skill ids start at 23.
		this.hpRegen = values[pos++];
		this.mpRegen = values[pos++];
		this.hitAnimId = (byte) values[pos++];
		this.baseSkillCount = (byte) values[pos++];
		// A negative baseSkillCount throws NegativeArraySizeException here.
		this.baseSkillIds = new byte[this.baseSkillCount];
		for (byte i = 0; i < this.baseSkillCount; i++)
		{
			this.baseSkillIds[i] = (byte) values[pos++];
		}

		// expReward follows the skill ids at 23 + baseSkillCount, and rangeType at 24 +
		// baseSkillCount.
		this.expReward = values[pos++];
		this.rangeType = (byte) values[pos++];

		// aiTargetRule is last: position 25 + baseSkillCount, e.g. 28 with 3 skills.
		this.aiTargetRule = (byte) values[pos];

		this.facing = 0;
		this.buffSlots = new byte[4][2];
		// Each load starts the unit at full hp and mp with all bonuses and flags cleared.
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.attackBonus = 0;
		this.defenseBonus = 0;
		this.moveBonus = 0;
		this.rangeBonus = 0;
		this.stateA = false;
		this.immobile = false;
		this.invincible = false;
		this.acted = false;
		this.moved = false;
	}

	// 读取9001表中物品列表之后的附加字段
	public final void loadSecondary(byte tableRow)
	{
		short[] values = new StringTable("9001").readShorts(tableRow);
		short pos = 0;

		// Continues right after aiTargetRule: 26 + baseSkillCount, e.g. 29 with 3 skills.
		pos = (byte) (pos + this.baseSkillCount + 26);

		// Level first, then experience, strength, intellect, stamina, three growth values, and the
		// gold and wood costs in that order.
		this.level = (byte) values[pos++];
		this.experience = values[pos++];

		this.strength = values[pos++];
		this.intellect = values[pos++];
		this.stamina = values[pos++];

		this.strengthGrowth = (byte) values[pos++];

		this.intellectGrowth = (byte) values[pos++];

		this.staminaGrowth = (byte) values[pos++];

		this.goldCost = values[pos++];
		this.woodCost = values[pos++];

		// Six equipment slots start empty: equips holds nulls and each equipIds entry is -1.
		this.equips = new EquipData[6];
		this.equipIds = new byte[this.equips.length];
		for (byte i = 0; i < this.equipIds.length; i++)
		{
			this.equipIds[i] = -1;
		}
	}

	public final void initSkills(boolean isHero)
	{
		if (isHero)
		{
			// Every row starts with -1 and fixed values in columns 1-3; column 0 is then
			// overwritten from the skill ids.
			this.skills = new byte[][] {
					{ -1, 1, 4, 0 },
					{ -1, 0, 4, 0 },
					{ -1, 0, 4, 0 },
					{ -1, 0, 2, 0 } };
			// Uses skill ids 0, 4, 8 and 12, so the row needs at least 13 of them; they are 1-based.
			this.skills[0][0] = ((byte) (this.baseSkillIds[0] - 1));
			this.skills[1][0] = ((byte) (this.baseSkillIds[4] - 1));
			this.skills[2][0] = ((byte) (this.baseSkillIds[8] - 1));
			this.skills[3][0] = ((byte) (this.baseSkillIds[12] - 1));
			// Only the hero path resets these here; loadPrimary already zeroed defenseBonus and
			// rangeBonus.
			this.strengthBonus = 0;
			this.intellectBonus = 0;
			this.defenseBonus = 0;
			this.rangeBonus = 0;
			return;
		}
		// One row per skill, each starting at its id minus 1.
		this.skills = new byte[this.baseSkillCount][4];
		for (byte i = 0; i < this.baseSkillCount; i++)
		{
			this.skills[i][0] = ((byte) (this.baseSkillIds[i] - 1));
			// Non-hero rows use 1, 1 and 0 in columns 1-3.
			this.skills[i][1] = 1;
			this.skills[i][2] = 1;
			this.skills[i][3] = 0;
		}
	}
}
