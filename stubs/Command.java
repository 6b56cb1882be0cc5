/**
 * Stand-in for the SMS purchase sender of the special-service shop. The real one is a billing
 * service and is not part of this program: this stand-in sends nothing and answers unpaid at once.
 */
public final class Command
{
	/** Set when the purchase attempt has ended. */
	public boolean finished;
	/** Set when the purchase was paid; the stand-in leaves it false. */
	public boolean succeeded;

	/**
	 * codes[i] is sent to numbers[i]. The stand-in finishes at once, unpaid.
	 */
	public void send(String[] codes, String[] numbers)
	{
		succeeded = false;
		finished = true;
	}
}
