/** One tile: a region of a map sprite, possibly flipped. */
public final class TileSet
{
	public short id;
	public int spriteId;
	public short srcX;
	public short srcY;
	public short width;
	public short height;
	public int flipH;
	public int flipV;
}
