package talnerix.MIDIPlayer.app.welcome;

/**
 * One choice of a WelcomeRadio: the shown name and the value behind it.
 */
public class WelcomeRadioItem<T>
{
	private String name;
	private final T value;

	public WelcomeRadioItem(String name, T value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public T getValue()
	{
		return value;
	}
}
