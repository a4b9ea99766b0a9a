/*
 * UI-thread task that shows an smc command's error text as a long toast; writeResponse_smc_ posts
 * it after the reply when a parent is known.
 */
package os.tools.console;

import android.content.Context;
import android.widget.Toast;

import os.tools.main.SMFragment;

final class GUIFragmentControler$5 implements Runnable {
	final Context context;
	final String error;
	
	GUIFragmentControler$5(Context context,String error) {
		this.context = context;
		this.error=error;
	}
	
	@Override
	public final void run() {
		SMFragment.Toast.makeText(this.context,this.error,Toast.LENGTH_LONG).show();
	}
}
