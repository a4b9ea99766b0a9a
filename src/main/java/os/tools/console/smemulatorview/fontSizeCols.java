package os.tools.console.smemulatorview;

/**
 * A console font size together with the columns it gives in portrait.
 */
public class fontSizeCols {
	public int fontSize;
	public int nColsPor;

	public fontSizeCols(int fontSize, int nColsPor) {
		this.fontSize = fontSize;
		this.nColsPor = nColsPor;
	}
}
