/** A unit placed on a map, at pixel coordinates, with its attributes. */
public final class Cell
{
	public int y;
	public int x;
	public AttrEntry[] entries;

	/** Key match ignores case; null when absent. */
	public final String getString(String name)
	{
		for (int i = 0; entries != null && i < entries.length; i++)
		{
			if (entries[i].key.toLowerCase().equals(name.toLowerCase()))
				return entries[i].value;
		}
		return null;
	}

	/** 0 when absent. */
	public final int getInt(String name)
	{
		String value = getString(name);
		return value == null ? 0 : Integer.parseInt(value);
	}
}
