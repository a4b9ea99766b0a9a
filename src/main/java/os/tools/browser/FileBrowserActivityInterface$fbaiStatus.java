package os.tools.browser;

/**
 * State of the browser kept across a configuration change: the zoom and the text typed in the
 * new-folder box.
 */
public class FileBrowserActivityInterface$fbaiStatus {
	final int zoom;
	final String dialogInputText;

	public FileBrowserActivityInterface$fbaiStatus(FileBrowserActivityInterface fbai) {
		zoom=fbai.zoom;
		dialogInputText=(fbai.newFileDir!=null && fbai.newFileDir.isShowing()) ? fbai.newFileDir.getText() : fbai.dialogInputText;
	}

	void restoreConfiguration(FileBrowserActivityInterface fbai) {
		fbai.zoom=zoom;
		fbai.dialogInputText=dialogInputText;
	}
}
