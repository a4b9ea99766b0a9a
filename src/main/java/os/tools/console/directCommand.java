package os.tools.console;

import os.tools.filterscript.configScript;
import os.tools.manager.androidSH;

/**
 * A shell command line run as a script (the console's interactive shell): the arguments are given
 * to the default shell as they are.
 */
public class directCommand extends configScript {

	private final String shellArgs;

	public directCommand(String shellArgs) {
		super(shellArgs);
		this.shellArgs = shellArgs;
		setAlias("Shell");
	}

	@Override
	public String getCmdLine() {
		return shellArgs;
	}

	@Override
	public String getScriptShellLine() {
		return androidSH.getShellName();
	}
}
