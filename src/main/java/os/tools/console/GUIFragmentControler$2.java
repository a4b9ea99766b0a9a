/*
 * Completion callback for a foreground smc_playFile: it wakes the waiting player thread so that
 * thread releases the MediaPlayer, then writes the script's reply. playFile installs it only after
 * a successful start, so the stored code is 0, the error text is null, and the reply is just 0.
 */
package os.tools.console;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileOutputStream;

import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$2 implements MediaPlayer.OnCompletionListener {
	final Thread thread;
	final Context context;
	final int retCode;
	final String errorMessage;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$2(Thread thread,Context context,int retCode,String errorMessage,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.thread = thread;
		this.context = context;
		this.retCode = retCode;
		this.errorMessage = errorMessage;
		this.stream = stream;
		this.guiDataThread = guiDataThread;
	}
	
	/**
	 * @see android.media.MediaPlayer$OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		synchronized(this.thread) {
			this.thread.notify();
		}
		GUIFragmentControler.writeResponse_smc_(context,null,retCode,errorMessage,stream,guiDataThread);
	}
}
