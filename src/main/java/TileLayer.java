/** One non-empty cell of a map layer. */
public final class TileLayer
{
	public byte col;
	public byte row;
	public byte tile;
}
