import javax.microedition.lcdui.Image;

/** A source image of a map, cut into tiles by the tile sets that name its id. */
public final class SpriteFrame
{
	public int id;
	/** Relative to "m/". */
	public String path;
	public Image image;
}
