/**
 * A skill level: row id - 1 of table 9002. The id is a skill's base id plus its learned level,
 * and 0 means none.
 */
public final class Army
{
	/** 1 damage or heal, 2 buff or debuff, 5 summon. */
	public byte type;
	/** Area radius, 0 = single target. */
	public byte radius;
	/** Cast distance, 0 = self-cast. */
	public byte castRange;
	/** 1 = may target an empty cell. */
	public byte groundTarget;
	/** 0 = own side, otherwise the enemy. */
	public byte targetSide;
	public short mpCost;
	/** Animation "s/<spriteId>.ani". */
	public byte spriteId;
	/** Unit type summoned by type 5. */
	public byte summonId;
	public short damage;
	public short heal;
	/** Status code 1..8 and the turns it lasts. */
	public byte[] effect;
	public short attackUp;
	public short attackDown;
	public short defenseUp;
	public short defenseDown;
	public short mpRegenUp;
	public short hpRegenUp;

	public Army(byte id)
	{
		short[] values = new StringTable("9002").readShorts((byte) (id - 1));
		short pos = 0;
		this.type = (byte) values[pos++];
		this.radius = (byte) values[pos++];
		this.castRange = (byte) values[pos++];
		this.groundTarget = (byte) values[pos++];
		this.targetSide = (byte) values[pos++];
		this.mpCost = values[pos++];
		this.spriteId = (byte) values[pos++];
		this.summonId = (byte) values[pos++];
		this.damage = values[pos++];
		this.heal = values[pos++];
		this.effect = new byte[] { (byte) values[pos++], (byte) values[pos++] };
		this.attackUp = values[pos++];
		this.attackDown = values[pos++];
		this.defenseUp = values[pos++];
		this.defenseDown = values[pos++];
		this.mpRegenUp = values[pos++];
		this.hpRegenUp = values[pos++];
	}
}
