public final class StatsData
{
	public byte version;
	public boolean flag;
	public byte level;
	public byte mode;
	public short hp;
	public short mp;
	public byte count;
	public byte slot;
	public byte index;
	public boolean[] flags8;
	public boolean[] flags10;
	public byte[] bytes3;
	public byte[] bytes8;
	public byte[] bytes10;
	public byte[] bytes13;
	public short[][] pairs2;
	public short[][] pairs3;
	public short[][] table7x4;
	public short[][] table7x5;
	public short[][] table13x3a;
	public short[][] table13x3b;

	/**
	 * Per-map record: only level, mode, index and 13 ones are set; the other arrays stay null.
	 */
	public StatsData(byte mapId)
	{
		this.level = mapId;
		this.mode = mapId;
		index = 0;
		bytes13 = new byte[13];
		for (byte i = 0; i < bytes13.length; i++)
		{
			bytes13[i] = 1;
		}
	}

	public StatsData()
	{
		version = 1;
		flag = false;
		level = 0;
		mode = 0;
		hp = 0;
		mp = 0;
		count = 0;

		flags8 = new boolean[8];
		flags10 = new boolean[10];
		pairs2 = new short[2][2];
		bytes3 = new byte[3];
		pairs3 = new short[3][2];
		table7x4 = new short[7][4];
		table7x5 = new short[7][5];
		table13x3a = new short[13][3];
		table13x3b = new short[13][3];
		bytes8 = new byte[8];
		bytes10 = new byte[10];
		bytes13 = new byte[13];

		// Row 0 must hold at least 156 values: 4 + 6 + 1 + 3 + 1 skipped, then 28 + 35 + 39 + 39
		// table values.
		short[] values = new StringTable("9000").readShorts((byte) 0);
		short store = 0;
		for (byte i = 0; i < 2; i++)
		{
			pairs2[i][0] = values[store++];
			pairs2[i][1] = values[store++];
		}
		for (byte i = 0; i < 3; i++)
		{
			pairs3[i][0] = values[store++];
			pairs3[i][1] = values[store++];
		}
		this.slot = (byte) values[store++];

		for (byte i = 0; i < bytes3.length; i++)
		{
			bytes3[i] = (byte) values[store++];
		}
		// 跳过一个未使用的值
		store++;
		int ktr;
		// Tables are filled column by column, so the row stores all 7 entries of column 0 first.
		for (ktr = 0; ktr < table7x4[0].length; ktr++)
		{
			for (byte itp = 0; itp < table7x4.length; itp++)
			{
				table7x4[itp][ktr] = values[store++];
			}
		}
		for (ktr = 0; ktr < table7x5[0].length; ktr++)
		{
			for (byte itp = 0; itp < table7x5.length; itp++)
			{
				table7x5[itp][ktr] = values[store++];
			}
		}
		for (ktr = 0; ktr < table13x3a[0].length; ktr++)
		{
			for (byte itp = 0; itp < table13x3a.length; itp++)
			{
				table13x3a[itp][ktr] = values[store++];
			}
		}
		for (ktr = 0; ktr < table13x3b[0].length; ktr++)
		{
			for (byte itp = 0; itp < table13x3b.length; itp++)
			{
				table13x3b[itp][ktr] = values[store++];
			}
		}
	}
}
