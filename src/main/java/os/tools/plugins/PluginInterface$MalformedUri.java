/*
 * Checked exception that PluginInterface.parseIntent may throw, with or without a message.
 */
package os.tools.plugins;

@SuppressWarnings("serial")
public class PluginInterface$MalformedUri extends Exception {
	public PluginInterface$MalformedUri() {
		super();
	}
	
	public PluginInterface$MalformedUri(String message) {
		super(message);
	}
}
