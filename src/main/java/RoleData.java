public final class RoleData
{
	public short baseHp;
	public byte baseAtk;
	public byte baseDef;
	public byte baseSpd;
	public byte align;
	public byte moveType;

	public short maxHp;
	public short maxMp;
	public short maxSp;
	public byte level;
	public short curHp;
	public short curMp;
	public short curSp;

	public short curAtk;
	public byte skillCount;
	public short[] skillIds;
	public byte[] skillLevels;
	public byte actionA;
	public byte actionB;
	public byte actionC;
	public byte actionD;
	public byte actionE;
	public short exp;
	public short nextExp;
	public byte portrait;
	public byte itemCount;
	public byte[][] frameTable;
	public byte[] itemIds;
	public byte[][] lookup;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	public byte gold;

	public byte equipSlot;
	public int score;
	public short atkBonus;
	public short defBonus;
	public short spdBonus;
	public byte elemA;
	public byte elemB;
	public byte elemC;

	public short ringA;
	public short ringB;
	public EquipData[] equips;
	public byte[] equipLevels;
	public short timerA;
	public short timerB;
	public short timerC;
	public boolean stateA;
	public boolean stateB;
	public boolean stateC;
	public byte counter;
	public byte counterB;
	public byte counterC;
	public byte counterD;
	public short extra;
	public byte extraB;

	/**
	 * roleId is 1-based; row roleId - 1 is read. animCreate also reads the secondary block and
	 * uses the fixed four-row frame table.
	 */
	public RoleData(byte roleId, boolean animCreate)
	{
		if (animCreate)
		{
			loadPrimary((byte) (roleId - 1));
			loadSecondary((byte) (roleId - 1));
		}
		else
		{
			loadPrimary((byte) (roleId - 1));
		}
		initAnimation(animCreate);
	}

	// 读取9001表的基本字段
	public final void loadPrimary(byte faCount)
	{
		short[] values = new StringTable("9001").readShorts(faCount);
		short flag = 0;

		flag++;
		this.level = (byte) values[flag++];
		this.curHp = values[flag++];
		this.curMp = values[flag++];

		this.skillCount = (byte) values[flag++];
		this.skillIds = new short[4];
		this.skillLevels = new byte[4];
		for (byte i = 0; i < this.skillIds.length; i++)
		{
			// Four skill ids at positions 5-8, then their four levels at 9-12.
			this.skillIds[i] = values[flag + i];
			this.skillLevels[i] = (byte) values[flag + i + this.skillIds.length];
		}
		// flag is 5 here, so it becomes 13, where actionA is stored.
		flag = (byte) (flag + this.skillIds.length + this.skillLevels.length);
		this.actionA = (byte) values[flag++];
		// 跳过一个未使用的值
		flag++;

		this.actionB = (byte) values[flag++];

		this.actionC = (byte) values[flag++];

		this.actionD = (byte) values[flag++];

		this.actionE = (byte) values[flag++];

		// With the skip, exp is position 19, itemCount 22 and items start at 23.
		this.exp = values[flag++];
		this.nextExp = values[flag++];
		this.portrait = (byte) values[flag++];
		this.itemCount = (byte) values[flag++];
		this.itemIds = new byte[this.itemCount];
		for (byte i = 0; i < this.itemCount; i++)
		{
			this.itemIds[i] = (byte) values[flag++];
		}

		this.extra = values[flag++];
		this.extraB = (byte) values[flag++];

		// gold is last: position 25 + itemCount, e.g. 28 with 3 items.
		this.gold = (byte) values[flag];

		this.baseAtk = 0;
		this.lookup = new byte[4][2];
		// Current values start from the row's values.
		this.curSp = this.curHp;
		this.curAtk = this.curMp;
		this.timerA = 0;
		this.timerB = 0;
		this.timerC = 0;
		this.counterD = 0;
		this.stateA = false;
		this.stateB = false;
		this.stateC = false;
		this.flagA = false;
		this.flagB = false;
	}

	// 读取9001表中物品列表之后的附加字段
	public final void loadSecondary(byte dillar)
	{
		short[] values = new StringTable("9001").readShorts(dillar);
		short flag = 0;

		// Continues right after gold: 26 + itemCount, e.g. 29 with 3 items.
		flag = (byte) (flag + this.itemCount + 26);

		this.equipSlot = (byte) values[flag++];
		this.score = values[flag++];

		this.atkBonus = values[flag++];
		this.defBonus = values[flag++];
		this.spdBonus = values[flag++];

		this.elemA = (byte) values[flag++];

		this.elemB = (byte) values[flag++];

		this.elemC = (byte) values[flag++];

		this.ringA = values[flag++];
		this.ringB = values[flag++];

		this.equips = new EquipData[6];
		this.equipLevels = new byte[this.equips.length];
		for (byte i = 0; i < this.equipLevels.length; i++)
		{
			// -1 marks an empty slot; the six EquipData entries start null.
			this.equipLevels[i] = -1;
		}
	}

	public final void initAnimation(boolean gmMap)
	{
		if (gmMap)
		{
			this.frameTable = new byte[][] {
					{ -1, 1, (byte) 4, (byte) 0 },
					{ -1, 0, (byte) 4, (byte) 0 },
					{ -1, 0, (byte) 4, (byte) 0 },
					{ -1, 0, (byte) 2, (byte) 0 } };
			// Uses items 0, 4, 8 and 12, so the row needs at least 13 items; item ids are 1-based.
			this.frameTable[0][0] = ((byte) (this.itemIds[0] - 1));
			this.frameTable[1][0] = ((byte) (this.itemIds[4] - 1));
			this.frameTable[2][0] = ((byte) (this.itemIds[8] - 1));
			this.frameTable[3][0] = ((byte) (this.itemIds[12] - 1));
			this.counter = 0;
			this.counterB = 0;
			this.timerB = 0;
			this.counterD = 0;
			return;
		}
		// One row per item, each starting at its id minus 1.
		this.frameTable = new byte[this.itemCount][4];
		for (byte i = 0; i < this.itemCount; i++)
		{
			this.frameTable[i][0] = ((byte) (this.itemIds[i] - 1));
			this.frameTable[i][1] = 1;
			this.frameTable[i][2] = 1;
			this.frameTable[i][3] = 0;
		}
	}
}
