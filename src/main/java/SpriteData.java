/**
 * Reads one scripted battle event from the chapter's table as a variable-length record: a trigger
 * code and its parameters, an action code, dialogue pairs, then action-specific data. Values are
 * consumed in order, so each later field's position depends on the trigger and the dialogue count.
 */
public final class SpriteData
{
	public byte trigger;
	public byte round;
	public byte row;
	public byte col;
	public byte radius;
	public byte targetUnit;
	public byte targetCondition;
	public byte action;
	public byte[][] dialogue;
	public byte[][] spawns;
	public byte itemMin;
	public byte itemMax;
	public byte itemId;
	public byte recruitUnit;

	public SpriteData(byte eventIndex)
	{
		StringBuffer filePath = new StringBuffer("m/").append(BattleScene.instance.chapter).append("b");
		short pos = 0;
		short[] values = new StringTable(filePath.toString()).readShorts(eventIndex);
		this.trigger = (byte) values[pos++];
		// trigger decides which header values follow; triggers 2 and 4 store col before row, and
		// other triggers have none.
		switch (this.trigger)
		{
		case 1:
			this.round = (byte) values[pos++];
			break;
		case 2:
			this.col = (byte) values[pos++];
			this.row = (byte) values[pos++];
			this.radius = (byte) values[pos++];
			this.round = (byte) values[pos++];
			break;
		case 3:
			this.targetUnit = (byte) values[pos++];
			this.targetCondition = (byte) values[pos++];
			break;
		case 4:
			this.col = (byte) values[pos++];
			this.row = (byte) values[pos++];
			this.radius = (byte) values[pos++];
			this.round = (byte) values[pos++];
			break;
		}
		// e.g. trigger 2 uses positions 1-4, so action is at 5 and the line count at 6; trigger 1
		// puts action at 2.
		this.action = (byte) values[pos++];
		byte lineCount = (byte) values[pos++];
		// Each dialogue line takes two consecutive values.
		this.dialogue = new byte[lineCount][2];
		for (byte i = 0; i < lineCount; i++)
		{
			this.dialogue[i][0] = (byte) values[pos++];
			this.dialogue[i][1] = (byte) values[pos++];
		}
		// action selects the trailing block; only 2, 5 and 6 read more values.
		switch (this.action)
		{
		case 2:
			byte spawnCount = (byte) values[pos++];
			this.spawns = new byte[spawnCount][4];
			for (byte i = 0; i < spawnCount; i++)
			{
				// The first stored value goes to index 1 and the second to index 0, swapping their
				// order.
				this.spawns[i][1] = (byte) values[pos++];
				this.spawns[i][0] = (byte) values[pos++];
				this.spawns[i][2] = (byte) values[pos++];
				this.spawns[i][3] = (byte) values[pos++];
			}
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			this.itemMin = (byte) values[pos++];
			this.itemMax = (byte) values[pos++];
			// itemId is drawn once, at load, from BattleScene.randomInt over itemMin and itemMax,
			// then shifted down by 1.
			this.itemId = (byte) (BattleScene.randomInt(this.itemMin, this.itemMax) - 1);
			break;
		case 6:
			this.recruitUnit = (byte) values[pos++];
			break;
		}
	}
}
