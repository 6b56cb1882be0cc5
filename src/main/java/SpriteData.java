public final class SpriteData
{
	public byte kind;
	public byte variant;
	public byte param1;
	public byte param2;
	public byte param3;
	public byte group;
	public byte group2;
	public byte entryCount;
	public byte[][] entries;
	public byte[][] subEntries;
	public byte posX;
	public byte posY;
	public byte range;
	public byte extra;

	public SpriteData(byte actionId)
	{
		// The file depends on the current chapter, so BattleScene.instance must be set.
		StringBuffer filePath = new StringBuffer("m/").append(BattleScene.instance.chapter).append("b");
		short flag = 0;
		short[] values = new StringTable(filePath.toString()).readShorts(actionId);
		this.kind = (byte) values[flag++];
		// kind decides which header values follow; kinds 2 and 4 store param2 before param1, and
		// other kinds have none.
		switch (this.kind)
		{
		case 1:
			this.variant = (byte) values[flag++];
			break;
		case 2:
			this.param2 = (byte) values[flag++];
			this.param1 = (byte) values[flag++];
			this.param3 = (byte) values[flag++];
			this.variant = (byte) values[flag++];
			break;
		case 3:
			this.group = (byte) values[flag++];
			this.group2 = (byte) values[flag++];
			break;
		case 4:
			this.param2 = (byte) values[flag++];
			this.param1 = (byte) values[flag++];
			this.param3 = (byte) values[flag++];
			this.variant = (byte) values[flag++];
			break;
		}
		this.entryCount = (byte) values[flag++];
		// The pair count comes before the pairs, two values each.
		byte itp = (byte) values[flag++];
		this.entries = new byte[itp][2];
		for (byte i = 0; i < itp; i++)
		{
			this.entries[i][0] = (byte) values[flag++];
			this.entries[i][1] = (byte) values[flag++];
		}
		// entryCount selects the trailing block; only 2, 5 and 6 read more values.
		switch (this.entryCount)
		{
		case 2:
			byte subCount = (byte) values[flag++];
			this.subEntries = new byte[subCount][4];
			for (byte i = 0; i < subCount; i++)
			{
				// Stored order is [1], [0], [2], [3].
				this.subEntries[i][1] = (byte) values[flag++];
				this.subEntries[i][0] = (byte) values[flag++];
				this.subEntries[i][2] = (byte) values[flag++];
				this.subEntries[i][3] = (byte) values[flag++];
			}
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			this.posX = (byte) values[flag++];
			this.posY = (byte) values[flag++];
			// Drawn again on each construction, one less than randomInt's result.
			this.range = (byte) (BattleScene.randomInt(this.posX, this.posY) - 1);
			break;
		case 6:
			this.extra = (byte) values[flag++];
			break;
		}
	}
}
