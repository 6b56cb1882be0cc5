/**
 * Attributes for one kind; findValue matches keys ignoring case and parses the value, otherwise
 * returns 0.
 */
public final class ItemInfo
{
	public byte kind;
	public AttrEntry[] entries;

	public final int findValue(String name)
	{
		for (int i = 0; entries != null && i < entries.length; i++)
		{
			if (entries[i].key.toLowerCase().equals(name.toLowerCase()))
				return Integer.parseInt(entries[i].value);
		}
		return 0;
	}
}
