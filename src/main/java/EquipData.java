public final class EquipData
{
	public byte type;
	public short power;
	public byte defense;
	public short speed;
	public short range;
	public byte cost;
	public byte level;
	public byte rank;
	public byte stars;
	public byte slot;
	public byte quality;
	public byte tier;

	public EquipData(byte equipId)
	{
		load(equipId);
	}

	public final void load(byte equipId)
	{
		short[] values = new StringTable("9003").readShorts(equipId);
		short flag = 0;
		// Values 0-1 and 3-4 are skipped, so type is value 2 and power value 5.
		flag += 2;
		this.type = (byte) values[flag++];
		flag += 2;
		this.power = values[flag++];
		this.defense = (byte) values[flag++];
		this.speed = values[flag++];
		this.range = values[flag++];
		this.cost = (byte) values[flag++];
		this.level = (byte) values[flag++];
		this.rank = (byte) values[flag++];
		this.stars = (byte) values[flag++];
		this.slot = (byte) values[flag++];
		this.quality = (byte) values[flag++];
		this.tier = (byte) values[flag++];
	}
}
