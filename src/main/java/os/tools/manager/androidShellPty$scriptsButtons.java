package os.tools.manager;

/**
 * Listener registered with androidShellPty.registerAsRuningListener: told whenever the list of
 * running scripts changes, so it can redraw its script buttons.
 */
public interface androidShellPty$scriptsButtons {
	public void updatedScripts();
}
