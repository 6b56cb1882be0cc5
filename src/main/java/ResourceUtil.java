/*
 * Image loading helpers. loadImage adds a leading slash and loads .png, .jpg or .gif paths,
 * checked ignoring case, directly as resources. It hands other paths to loadSprite, which builds
 * the image from a StringTable. combineFlags maps the two flip bits to Sprite transforms.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ResourceUtil
{
	public final static Image loadImage(String filePath)
	{
		if (filePath == null || filePath.equals(""))
		{
			return null;
		}
		String strPath = null;
		
		if (!filePath.startsWith("/"))
			strPath = new StringBuffer().append("/").append(filePath).toString();
		else
			strPath = filePath;
		
		try
		{
			if (filePath.toLowerCase().endsWith(".png") || filePath.toLowerCase().endsWith(".jpg")
				|| filePath.toLowerCase().endsWith(".gif"))
				return Image.createImage(strPath);
			else
				return loadSprite(strPath);
		}
		catch (IOException ioe)
		{
			// A failed resource load yields null rather than an exception.
			return null;
		}
	}
	
	public final static int combineFlags(int flipH, int flipV)
	{
		int flags = 0;
		if (flipH == 0 && flipV == 0)
		{
			flags = Sprite.TRANS_NONE;
		}
		else if (flipH == 1 && flipV == 0)
		{
			flags = Sprite.TRANS_MIRROR;
		}
		else if (flipH == 0 && flipV == 1)
		{
			// A vertical flip is a mirror plus a 180 degree rotation; other flip values leave
			// flags 0, which is TRANS_NONE.
			flags = Sprite.TRANS_MIRROR_ROT180;
		}
		else if (flipH == 1 && flipV == 1)
		{
			flags = Sprite.TRANS_ROT180;
		}
		return flags;
	}
	
	public final static Image loadSprite(String fileName)
	{
		Image image = null;
		StringTable table;
		table = new StringTable(fileName);
		image = table.buildImage();
		table.close();
		
		return image;
	}
}
