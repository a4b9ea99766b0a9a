package os.tools.console;

/**
 * One key of the console's extra keys bar: a fixed key (label resource and the sequence it sends)
 * or a user alias key (name and the text it types).
 */
public class consoleExtraButtons$extraButton {
	/** Label string; its text is also the preference key that shows or hides the key. 0 for alias keys. */
	public final int resNameId;
	/** Summary string for the preference, -1 for none. */
	public final int helpId;
	/** Text sent when pressed; null for Ctrl, Alt and the push pin, which act inside the view. */
	public final String pressCommand;
	/** Repeats while held. */
	public final boolean repeatable;
	/** Ctrl, Alt or push pin: toggles a state instead of sending text. */
	public final boolean special;
	private final String alias;

	public consoleExtraButtons$extraButton(int resNameId, String pressCommand, boolean repeatable, boolean special) {
		this.resNameId = resNameId;
		this.helpId = -1;
		this.pressCommand = pressCommand;
		this.repeatable = repeatable;
		this.special = special;
		this.alias = null;
	}

	public consoleExtraButtons$extraButton(String alias, String command) {
		this.resNameId = 0;
		this.helpId = -1;
		this.pressCommand = command;
		this.repeatable = false;
		this.special = false;
		this.alias = alias;
	}

	/** The user's name of an alias key; null for fixed keys. */
	public String getAlias() {
		return alias;
	}
}
