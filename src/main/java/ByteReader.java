/**
 * Reads a binary resource whole and hands it out as signed bytes and big-endian shorts.
 */
public final class ByteReader
{
	public byte[] data;
	/** Absolute index of the next unread byte. */
	public int position;

	public ByteReader(String name)
	{
		this.data = StringTable.readResource(name);
	}

	public final byte readByte()
	{
		return data[position++];
	}

	public final short readShort()
	{
		short value = (short) (((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
		position += 2;
		return value;
	}

	public final void skip(short count)
	{
		position += count;
	}

	public final void close()
	{
		data = null;
	}
}
