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
		short flag = 0;
		this.type = (byte) values[flag++];
		this.radius = (byte) values[flag++];
		this.castRange = (byte) values[flag++];
		this.groundTarget = (byte) values[flag++];
		this.targetSide = (byte) values[flag++];
		this.mpCost = values[flag++];
		this.spriteId = (byte) values[flag++];
		this.summonId = (byte) values[flag++];
		this.damage = values[flag++];
		this.heal = values[flag++];
		this.effect = new byte[] { (byte) values[flag++], (byte) values[flag++] };
		this.attackUp = values[flag++];
		this.attackDown = values[flag++];
		this.defenseUp = values[flag++];
		this.defenseDown = values[flag++];
		this.mpRegenUp = values[flag++];
		this.hpRegenUp = values[flag++];
	}
}
