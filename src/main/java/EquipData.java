/**
 * Loads one equipment row's stats at construction. load copies the row's shorts into the fields by
 * position and narrows them to byte where a field is a byte, so out-of-range values wrap.
 */
public final class EquipData
{
	public byte type;
	public short power;
	public byte defense;
	public short move;
	public short range;
	public byte strength;
	public byte stamina;
	public byte intellect;
	public byte hp;
	public byte mp;
	public byte hpRegen;
	public byte mpRegen;

	public EquipData(byte equipId)
	{
		load(equipId);
	}

	public final void load(byte equipId)
	{
		short[] values = new StringTable("9003").readShorts(equipId);
		short pos = 0;
		// Skips two values, so type is position 2; after the next skip, power is position 5 and
		// the rest run 6-15 in field order.
		pos += 2;
		this.type = (byte) values[pos++];
		pos += 2;
		this.power = values[pos++];
		this.defense = (byte) values[pos++];
		this.move = values[pos++];
		this.range = values[pos++];
		this.strength = (byte) values[pos++];
		this.stamina = (byte) values[pos++];
		this.intellect = (byte) values[pos++];
		this.hp = (byte) values[pos++];
		this.mp = (byte) values[pos++];
		this.hpRegen = (byte) values[pos++];
		this.mpRegen = (byte) values[pos++];
	}
}
