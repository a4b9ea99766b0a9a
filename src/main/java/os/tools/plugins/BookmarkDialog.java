/*
 * Dialog for naming a bookmark for a URI, with storage of the name left to subclasses through
 * getConectionName and updateConnection. The constructor fills the name field from the stored
 * name, or from one derived from the URI. OK saves the name under a slash-terminated URI and
 * notifies the listener, while cancel just dismisses.
 */
package os.tools.plugins;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

public abstract class BookmarkDialog extends floatingDialog implements View.OnClickListener {
	EditText Name;
	protected Button run;
	PluginInterface$onCreateConectionListener l;
	private final Uri receivedUri;

	public BookmarkDialog(FileBrowserExecutor act,PluginInterface$onCreateConectionListener l,
			Uri receivedUri) {
		super(act.getActivity());
		this.l=l;
		this.receivedUri = receivedUri;
		setMinimumWidthDip(240);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.bookmarkscreator, null);
		setView(v);
		setTitle(R.string.bookmarks);
		setPositiveButtonNoDismiss(R.string.ok, this);
		setNegativeButtonNoDismiss(R.string.cancel, this);
		Name = (EditText) v.findViewById(R.id.name);
		String name="";
		// getConectionName is called from this constructor, before any subclass constructor body
		// runs, so overrides must not rely on subclass fields.
		if(this.receivedUri!=null) {
			name = getConectionName(getContext(), receivedUri);
		} else {
			throw new RuntimeException("Unexpected");
		}
		
		if(name==null || name.length()<=0 ) {
			if("file".equals(receivedUri.getScheme()) ) {
				name=this.receivedUri.getLastPathSegment();
			} else {
				String s=receivedUri.toString();
				if(s.endsWith("//")) {
					s="/";
				} else {
					
					while(s.endsWith("/")) {
						s=s.substring(0,s.length()-1);
					}
					int n=s.lastIndexOf('/');
					if(n>=0) {
						s=s.substring(n+1);
					}
				}
				name=s;
			}
		}
		
		Name.setText(name);
	}

	
	@Override
	public final boolean onClickCustom(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			addConnection();
			break;
		default:
			dismiss();
			break;
		}
		return true;
	}

	private void addConnection() {
		String name = Name.getText().toString();
		// An empty name shows a toast and leaves the dialog open, since both buttons were set not
		// to dismiss.
		if (name.length() > 0) {
			Uri uri=null;
			String s=receivedUri.toString();
			if(!s.endsWith("/")) {
				uri =Uri.parse(s+"/");
			} else {
				uri = receivedUri;
			}
			updateConnection(getContext(), uri, name);
			if(l!=null) {
				l.onCreateConnection(uri);
			}
			dismiss();
		} else
			Toast.makeText(getContext(), R.string.setname, Toast.LENGTH_LONG)
					.show();
	}
	
	protected abstract void updateConnection(Context c, Uri uri, String name);
	protected abstract String getConectionName(Context c,Uri uri);

}
