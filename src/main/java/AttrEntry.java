/** A key and value of a map record. */
public final class AttrEntry
{
	public String key;
	public String value;

	public AttrEntry(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
