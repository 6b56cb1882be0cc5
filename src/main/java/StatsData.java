/**
 * Holds economy and upgrade state. The no-argument constructor sets starting values. It then fills
 * the cost, income and unit tables from row 0 of a StringTable in a fixed order.
 */
public final class StatsData
{
	public byte baseLevel;
	public boolean builtThisTurn;
	public byte attackLevel;
	public byte defenseLevel;
	public short gold;
	public short wood;
	public byte heroCount;
	public byte populationCap;
	public byte population;
	public boolean[] canBuild;
	public boolean[] canTrain;
	public byte[] bytes3;
	public byte[] built;
	public byte[] bytes10;
	public byte[] upgraded;
	public short[][] baseUpgradeCost;
	public short[][] income;
	public short[][] buildTable;
	public short[][] trainTable;
	public short[][] shopTable;
	public short[][] upgradeTable;

	/**
	 * Per-map record: only attackLevel, defenseLevel, population and 13 ones are set; the other
	 * arrays stay null.
	 */
	public StatsData(byte difficulty)
	{
		this.attackLevel = difficulty;
		this.defenseLevel = difficulty;
		population = 0;
		upgraded = new byte[13];
		for (byte i = 0; i < upgraded.length; i++)
		{
			upgraded[i] = 1;
		}
	}

	public StatsData()
	{
		baseLevel = 1;
		builtThisTurn = false;
		attackLevel = 0;
		defenseLevel = 0;
		gold = 0;
		wood = 0;
		heroCount = 0;

		canBuild = new boolean[8];
		canTrain = new boolean[10];
		baseUpgradeCost = new short[2][2];
		bytes3 = new byte[3];
		income = new short[3][2];
		buildTable = new short[7][4];
		trainTable = new short[7][5];
		shopTable = new short[13][3];
		upgradeTable = new short[13][3];
		built = new byte[8];
		bytes10 = new byte[10];
		// upgraded stays all zero here, unlike the ones set by the byte constructor.
		upgraded = new byte[13];

		// Layout: 4 upgrade costs at 0-3, 6 income values at 4-9, populationCap at 10, three bytes
		// at 11-13, a skip at 14, and the tables from 15.
		short[] values = new StringTable("9000").readShorts((byte) 0);
		short pos = 0;
		for (byte i = 0; i < 2; i++)
		{
			baseUpgradeCost[i][0] = values[pos++];
			baseUpgradeCost[i][1] = values[pos++];
		}
		for (byte i = 0; i < 3; i++)
		{
			income[i][0] = values[pos++];
			income[i][1] = values[pos++];
		}
		this.populationCap = (byte) values[pos++];

		for (byte i = 0; i < bytes3.length; i++)
		{
			bytes3[i] = (byte) values[pos++];
		}
		// 跳过一个未使用的值
		pos++;
		int col;
		// Tables are stored column by column, all rows of one column before the next, e.g.
		// buildTable[1][0] is position 16 and buildTable[0][1] is 22.
		for (col = 0; col < buildTable[0].length; col++)
		{
			for (byte row = 0; row < buildTable.length; row++)
			{
				buildTable[row][col] = values[pos++];
			}
		}
		for (col = 0; col < trainTable[0].length; col++)
		{
			for (byte row = 0; row < trainTable.length; row++)
			{
				trainTable[row][col] = values[pos++];
			}
		}
		for (col = 0; col < shopTable[0].length; col++)
		{
			for (byte row = 0; row < shopTable.length; row++)
			{
				shopTable[row][col] = values[pos++];
			}
		}
		// upgradeTable fills positions 117-155, so the row needs at least 156 values.
		for (col = 0; col < upgradeTable[0].length; col++)
		{
			for (byte row = 0; row < upgradeTable.length; row++)
			{
				upgradeTable[row][col] = values[pos++];
			}
		}
	}
}
