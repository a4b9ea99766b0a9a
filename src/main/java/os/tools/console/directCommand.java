package os.tools.console;

import os.tools.filterscript.configScript;
import os.tools.manager.androidSH;

/**
 * A shell command line run as a script (the console's interactive shell): the arguments are given
 * to the default shell as they are.
 */
public class directCommand extends configScript {

	public directCommand(String shellArgs) {
		super(shellArgs);
		setAlias("Shell");
	}

	@Override
	public String getCmdLine() {
		return getRealpath();
	}

	@Override
	public String getScriptShellLine() {
		return androidSH.getShellName();
	}
}
