/*
 * Turns the text map into arrays in two steps: loadMap reads the resource into lines and keeps
 * them, then parse sorts each line by its first value into sprites, tile sets, layers, units and
 * blocks. parse collects each kind in a Vector, copies each list into its array at the end, and
 * then drops the lines. So loadMap must come before every parse call.
 */
import java.util.Vector;

/**
 * Reads a text map "m/<chapter>.map": one record a line, comma-separated, the first value naming
 * the record.
 *
 * size,widthPx,heightPx,tileWidth,tileHeight
 * sprite,id,path (image under m/)
 * tileset,id,spriteId,srcX,srcY,width,height,flipH,flipV
 * tiles,layer,row,tile of column 0,tile of column 1,... (0 = no tile)
 * unit,rowPx,colPx,key=value,... (keys id, zy, sx)
 * block,row,col,value
 */
public final class MapLoader
{
	public int pixelWidth, pixelHeight;
	public int tileWidth, tileHeight;
	public SpriteFrame[] sprites;
	public TileSet[] tileSets;
	public ItemInfo[] attrs;
	public TileLayer[][] layers;
	public Cell[][] unitCells;
	public Slot[][] blocks;
	public TileInfo[][] frames;
	private String[] records;

	public final boolean loadMap(String name)
	{
		// A missing resource throws inside StringTable rather than returning false; false means
		// only that the resource held no lines.
		records = new StringTable(name).readLines();
		return records.length > 0;
	}

	public final void parse()
	{
		Vector spriteList = new Vector();
		Vector tileSetList = new Vector();
		Vector layerList = new Vector();
		Vector cellList = new Vector();
		Vector slotList = new Vector();
		for (int i = 0; i < records.length; i++)
		{
			// A blank line splits to one empty value and matches no kind, so it is skipped, as is
			// any unknown kind.
			String[] v = StringTable.split(records[i]);
			String kind = v[0];
			if (kind.equals("size"))
			{
				pixelWidth = Integer.parseInt(v[1]);
				pixelHeight = Integer.parseInt(v[2]);
				tileWidth = Integer.parseInt(v[3]);
				tileHeight = Integer.parseInt(v[4]);
			}
			else if (kind.equals("sprite"))
			{
				SpriteFrame sprite = new SpriteFrame();
				sprite.id = Integer.parseInt(v[1]);
				sprite.path = v[2];
				spriteList.addElement(sprite);
			}
			else if (kind.equals("tileset"))
			{
				TileSet tileSet = new TileSet();
				tileSet.id = Short.parseShort(v[1]);
				tileSet.spriteId = Integer.parseInt(v[2]);
				tileSet.srcX = Short.parseShort(v[3]);
				tileSet.srcY = Short.parseShort(v[4]);
				tileSet.width = Short.parseShort(v[5]);
				tileSet.height = Short.parseShort(v[6]);
				tileSet.flipH = Integer.parseInt(v[7]);
				tileSet.flipV = Integer.parseInt(v[8]);
				tileSetList.addElement(tileSet);
			}
			else if (kind.equals("tiles"))
			{
				int layer = Integer.parseInt(v[1]);
				// Layers may arrive out of order: if the first tiles record names layer 2, lists 0
				// to 2 are created, and layers 0 and 1 end as empty arrays unless later records
				// fill them.
				while (layerList.size() <= layer)
				{
					layerList.addElement(new Vector());
				}
				// Tile values start at v[3]; "tiles,0,4,5,0,7" stores row 4 col 0 tile 5 and row 4
				// col 2 tile 7.
				for (int col = 0; col < v.length - 3; col++)
				{
					TileLayer cell = new TileLayer();
					cell.row = Byte.parseByte(v[2]);
					cell.col = (byte) col;
					cell.tile = Byte.parseByte(v[col + 3]);
					if (cell.tile != 0)
					{
						((Vector) layerList.elementAt(layer)).addElement(cell);
					}
				}
			}
			else if (kind.equals("unit"))
			{
				Cell cell = new Cell();
				cell.y = Integer.parseInt(v[1]);
				cell.x = Integer.parseInt(v[2]);
				cell.entries = new AttrEntry[v.length - 3];
				for (int k = 0; k < cell.entries.length; k++)
				{
					// "id=3" splits at the first '=' into key "id" and value "3".
					int eq = v[k + 3].indexOf('=');
					cell.entries[k] = new AttrEntry(v[k + 3].substring(0, eq), v[k + 3].substring(eq + 1));
				}
				cellList.addElement(cell);
			}
			else if (kind.equals("block"))
			{
				Slot slot = new Slot();
				slot.row = Integer.parseInt(v[1]);
				slot.col = Integer.parseInt(v[2]);
				slot.value = Byte.parseByte(v[3]);
				slotList.addElement(slot);
			}
		}
		sprites = new SpriteFrame[spriteList.size()];
		spriteList.copyInto(sprites);
		tileSets = new TileSet[tileSetList.size()];
		tileSetList.copyInto(tileSets);
		layers = new TileLayer[layerList.size()][];
		for (int i = 0; i < layers.length; i++)
		{
			Vector layer = (Vector) layerList.elementAt(i);
			layers[i] = new TileLayer[layer.size()];
			layer.copyInto(layers[i]);
		}
		// Units and blocks are kept as a single row at index 0.
		unitCells = new Cell[1][cellList.size()];
		cellList.copyInto(unitCells[0]);
		blocks = new Slot[1][slotList.size()];
		slotList.copyInto(blocks[0]);
		// records is null from here, so a second parse needs a new loadMap.
		records = null;
	}
}
