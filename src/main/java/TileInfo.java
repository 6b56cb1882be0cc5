/**
 * Tile frame position, size and attributes; findValue returns the first key matched ignoring case,
 * parsed as an int, or 0.
 */
public final class TileInfo
{
	public byte kind;
	public short minX;
	public short minY;
	public short width;
	public short height;
	public AttrEntry[] entries;

	public final int findValue(String name)
	{
		for (int i = 0; this.entries != null && i < this.entries.length; i++)
		{
			if (this.entries[i].key.toLowerCase().equals(name.toLowerCase()))
				return Integer.parseInt(this.entries[i].value);
		}
		return 0;
	}
}
