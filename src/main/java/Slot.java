/** One blocking or object code of a map cell. */
public final class Slot
{
	public int row;
	public int col;
	public byte value;
}
