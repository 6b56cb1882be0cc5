import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One resource read whole: a table of UTF-8 text lines (row n is line n; number rows are
 * comma-separated integers), or the bytes of an image.
 */
public final class StringTable
{
	private byte[] data;

	/**
	 * The name may be given with or without its leading "/"; the stream is closed here, so
	 * callers that never call close() leak nothing.
	 */
	public StringTable(String name)
	{
		data = readResource(name);
	}

	static byte[] readResource(String name)
	{
		InputStream in = StringTable.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null)
		{
			throw new RuntimeException("resource missing: " + name);
		}
		try
		{
			byte[] buf = new byte[1024];
			int len = 0;
			int n;
			while ((n = in.read(buf, len, buf.length - len)) > 0)
			{
				len += n;
				if (len == buf.length)
				{
					byte[] grown = new byte[buf.length * 2];
					System.arraycopy(buf, 0, grown, 0, len);
					buf = grown;
				}
			}
			in.close();
			byte[] result = new byte[len];
			System.arraycopy(buf, 0, result, 0, len);
			return result;
		}
		catch (IOException e)
		{
			throw new RuntimeException("resource unreadable: " + name);
		}
	}

	public final String[] readLines()
	{
		String text;
		try
		{
			text = new String(data, "UTF-8");
		}
		catch (IOException e)
		{
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || text.charAt(i) == '\n')
			{
				String line = text.substring(start, i);
				if (line.endsWith("\r"))
				{
					line = line.substring(0, line.length() - 1);
				}
				if (i < text.length() || line.length() > 0)
				{
					lines.addElement(line);
				}
				start = i + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final int[] readInts(byte row)
	{
		String[] parts = split(readLines()[row]);
		int[] values = new int[parts.length];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	/** The comma-separated values of a line, trimmed. */
	static String[] split(String line)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); i++)
		{
			if (i == line.length() || line.charAt(i) == ',')
			{
				parts.addElement(line.substring(start, i).trim());
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public final short[] readShorts(byte row)
	{
		int[] ints = readInts(row);
		short[] values = new short[ints.length];
		for (int i = 0; i < ints.length; i++)
		{
			values[i] = (short) ints[i];
		}
		return values;
	}

	public final Image buildImage()
	{
		return Image.createImage(data, 0, data.length);
	}

	public final void close()
	{
		data = null;
	}
}
