/*
 * Keeps one string, set once at construction, in a private final field.
 */
package app.holder;

public final class StringHolder
{
	private final String    text;


	public StringHolder(String text)
	{
		this.text = text;
	}
}
