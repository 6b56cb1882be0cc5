/*
 * Holds one map layer's tiles for drawing. allocateBuffer picks the storage at construction:
 * sparse mode keeps (col, row, tile) triples when the layer has fewer than a third as many tiles
 * as the grid has cells; dense mode keeps a col-by-row grid of tile ids. addCell fills the chosen
 * buffer. It also records, in a growing triple array, each tile whose tile set is larger than a
 * cell. Tile images are static and shared by all renderers until release clears them.
 */
import javax.microedition.lcdui.Image;

public final class MapRenderer extends Renderer
{
	private int tilesWide;
	private int tilesHigh;

	public int tileWidth;
	public int tileHeight;

	public byte[][] cellBuffer;
	private TileSet[] tileSets;
	public SpriteFrame[] sprites;
	public static Image[] images;
	public static short[] imageIds;
	private int count;
	private byte[] overflow;

	public int writeIndex;
	// 1为稀疏模式 0为稠密模式
	public int bufferMode;

	public MapRenderer(TileSet[] tileSets, SpriteFrame[] sprites, int tilesWide, int tilesHigh, int tileWidth, int tileHeight,
			int count)
	{

		this.writeIndex = 0;
		this.tilesWide = tilesWide;
		this.tilesHigh = tilesHigh;
		this.tileSets = tileSets;
		this.sprites = sprites;

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		// count sizes the sparse buffer, so addCell may be called at most count times.
		this.count = count;
		allocateBuffer();
		this.writeIndex = 0;
	}

	public final void allocateBuffer()
	{
		// e.g. a 20x15 grid has 300 cells: 99 tiles give sparse mode (297 < 300), 100 give dense.
		if (count * 3 < tilesWide * tilesHigh)
		{
			cellBuffer = new byte[count][3];
			bufferMode = 1; // 稀疏模式
		}
		else
		{
			cellBuffer = new byte[tilesWide][tilesHigh];
			bufferMode = 0;
		}
	}

	// 加载图像
	public final void loadImages()
	{
		if (MapRenderer.images == null)
		{
			// Tile set i's cut image and low-byte id share index i in the two static arrays.
			MapRenderer.images = new Image[tileSets.length];
			MapRenderer.imageIds = new short[tileSets.length];
			SpriteFrame sprite;
			Image srcImg;

			for (int i = 0; tileSets != null && i < tileSets.length; i++)
			{
				short srcX = tileSets[i].srcX;
				short srcY = tileSets[i].srcY;
				short sWidth = tileSets[i].width;
				short sHeight = tileSets[i].height;
				int flags = 0;
				flags = ResourceUtil.combineFlags(tileSets[i].flipH, tileSets[i].flipV);
				sprite = findSprite(tileSets[i].spriteId);
				srcImg = sprite.image;

				MapRenderer.images[i] = Image.createImage(srcImg, srcX, srcY, sWidth, sHeight, flags);
				MapRenderer.imageIds[i] = (short) (tileSets[i].id & 0xFF);
			}
		}
		// Drops this renderer's sprite sheet references, even when the shared images already
		// existed.
		for (int i = 0; i < this.sprites.length; i++)
			this.sprites[i].image = null;
	}

	public final void release()
	{
		for (int i = 0; images != null && i < images.length; i++)
		{
			images[i] = null;
		}
		images = null;

		for (int i = 0; tileSets != null && i < tileSets.length; i++)
		{
			tileSets[i] = null;
		}
		tileSets = null;

		for (int i = 0; sprites != null && i < sprites.length; i++)
		{
			sprites[i] = null;
		}
		sprites = null;
		// With images null, the next loadImages rebuilds the shared arrays.
		imageIds = null;

		System.gc();
	}

	public final void addCell(byte col, byte row, byte tile)
	{
		TileSet tileSet;
		// 填充稠密矩阵
		if (this.bufferMode == 0)
		{
			cellBuffer[col][row] = tile;
		}
		// 补充稀疏矩阵
		else if (this.bufferMode == 1)
		{
			cellBuffer[this.writeIndex][0] = col;
			cellBuffer[this.writeIndex][1] = row;
			cellBuffer[this.writeIndex][2] = tile;
			this.writeIndex++;
		}
		// 记录超出单元格大小的图块
		if ((tileSet = findTileSet(tile)).width > this.tileWidth || tileSet.height > this.tileHeight)
		{
			if (this.overflow == null)
			{
				// 新的存储块
				overflow = new byte[3];
			}
			else
			{
				// 对原存储块作扩充
				byte[] array = new byte[overflow.length + 3];
				// Grows by one triple per oversized tile, copying the earlier triples.
				System.arraycopy(overflow, 0, array, 0, overflow.length);
				overflow = array;
			}
			overflow[overflow.length - 3] = col;
			overflow[overflow.length - 2] = row;
			overflow[overflow.length - 1] = tile;
		}
	}

	private TileSet findTileSet(int tileId)
	{
		// Id 0 means no tile set.
		if (tileId == 0)
		{
			return null;
		}
		// 遍历图块集合
		for (int i = 0; tileSets != null && i < tileSets.length; i++)
		{
			if (tileSets[i].id == tileId)
			{
				return tileSets[i];
			}
		}
		return null;
	}

	private SpriteFrame findSprite(int spriteId)
	{
		if (spriteId == 0)
		{
			return null;
		}
		// 遍历精灵集合
		for (int i = 0; sprites != null && i < sprites.length; i++)
		{
			if (sprites[i].id == spriteId)
			{
				return sprites[i];
			}
		}
		return null;
	}
}
