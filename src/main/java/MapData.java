/**
 * Loads a map through MapLoader at construction and keeps its sizes, sprites, tile sets,
 * attributes, layers and frames. Each frame whose kind matches an attribute record takes width and
 * height from its own "w" and "h" entries and shifts its point by half of them. buildRenderers
 * builds one MapRenderer per layer and cuts tile images from the sprite images that loadSprites
 * sets; loadImages then clears those sprite images.
 */
public final class MapData
{
	public int pixelWidth, pixelHeight;
	public int tileWidth, tileHeight;
	public SpriteFrame[] sprites;
	public TileSet[] tileSets;
	public ItemInfo[] attrs;
	public TileLayer[][] layers;// 各图层的tile
	public Cell[][] unitCells;
	public Slot[][] blocks;
	public TileInfo[][] frames;
	public MapRenderer[] renderers;
	
	public MapData(String fileName)
	{
		loadMap(fileName);
	}
	
	/* 加载地图文件 */
	private boolean loadMap(String fileName)
	{
		MapLoader mapLoader = (new MapLoader());
		mapLoader.loadMap(fileName);
		mapLoader.parse();
		
		this.pixelWidth = mapLoader.pixelWidth;
		pixelHeight = mapLoader.pixelHeight;
		this.tileWidth = mapLoader.tileWidth;
		this.tileHeight = mapLoader.tileHeight;
		this.sprites = mapLoader.sprites;
		this.tileSets = mapLoader.tileSets;
		this.attrs = mapLoader.attrs;
		this.layers = mapLoader.layers;
		unitCells = mapLoader.unitCells;
		this.blocks = mapLoader.blocks;
		this.frames = mapLoader.frames;
		
		ItemInfo attr;
		for (int i = 0; frames != null && i < frames.length; i++)
		{
			for (int j = 0; frames[i] != null && j < frames[i].length; j++)
			{
				// 根据tileId找到对应的attr
				if ((attr = findAttr(frames[i][j].kind)) != null)
				{
					attr.findValue("type");
					frames[i][j].width = (short) frames[i][j].findValue("w");
					frames[i][j].height = (short) frames[i][j].findValue("h");
					// Shifts by half the size, e.g. minX 100 with w 32 becomes 84.
					frames[i][j].minX = (short) (frames[i][j].minX - frames[i][j].width / 2);
					frames[i][j].minY = (short) (frames[i][j].minY - frames[i][j].height / 2);
				}
			}
		}
		return true;
	}
	
	/**
	 * Linear search returning the first attribute record whose kind equals tileId, or null.
	 */
	private ItemInfo findAttr(int tileId)
	{
		for (int i = 0; attrs != null && i < attrs.length; i++)
		{
			if (attrs[i].kind == tileId)
			{
				return attrs[i];
			}
		}
		return null;
	}
	
	public final void buildRenderers()
	{
		if (layers != null && layers.length > 0)
		{
			// One renderer per layer; a null or empty layer array leaves renderers null.
			renderers = new MapRenderer[layers.length];
			
			for (int i = 0; layers != null && i < layers.length; i++)
			{
				// pixelWidth and pixelHeight become the renderer's tile counts, e.g. 320 / 16 = 20
				// columns; a zero tile size throws ArithmeticException.
				renderers[i] = new MapRenderer(tileSets, sprites, pixelWidth / tileWidth, pixelHeight / tileHeight,
					tileWidth, tileHeight, layers[i].length);
				
				for (int j = 0; layers[i] != null && j < layers[i].length; j++)
				{
					renderers[i].addCell(layers[i][j].col, layers[i][j].row, layers[i][j].tile);
				}
				// Tile images are static, so only the first call with none built cuts them.
				renderers[i].loadImages();
			}
		}
	}
	
	public final void loadSprites()
	{
		for (int i = 0; sprites != null && i < sprites.length; i++)
		{
			// Paths get an "m/" prefix; ResourceUtil returns null when a load fails.
			sprites[i].image = ResourceUtil.loadImage("m/" + sprites[i].path);
		}
	}
}
