package os.tools.utils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

import os.tools.console.GUIFragmentControler;
import os.tools.main.SManagerApp;

/** Thread that read events from the script. The script can send events to activate the gui, to hide it and to offer data */ 
class GuiThread extends Thread implements termProcess$GUIThreadDataControler {
	
	private static final String LOG_TAG = GuiThread.class.getName();
	
	/**
	 * Written by this reader thread and read by runnables posted to the UI thread.
	 */
	volatile String guiData = null;
	
	BufferingIOStream mGuiFd; // stream carrying the script gui events
	final termProcess$GUIHandlerControler ctrl;
	private boolean isVisible;
	private final String launcher;
	
	/**
	 * Class constructor
	 * @param c
	 * @param guiFd	gui event stream
	 */
	private GuiThread(termProcess$GUIHandlerControler c, BufferingIOStream guiFd, final String launcher) {
		super("Script GUI reader");
		ctrl = c;
		mGuiFd = guiFd;
		isVisible = false;
		this.launcher = launcher;
			
	}
	
	/**
	 * The only way to create one; the thread is already started when returned.
	 */
	static GuiThread getNewRunningThread(termProcess$GUIHandlerControler c, BufferingIOStream guiFd, final String launcher){
		GuiThread gui = new GuiThread(c, guiFd, launcher);
		gui.start();
		return gui;
	}
	
	@Override
	protected void finalize() {
		// Both the native descriptor and the stream object are closed.
		if (mGuiFd != null) {
			try  {
				 Exec.close(mGuiFd.getFD());
				 mGuiFd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public synchronized void guiDataShownIface() {
		guiData = null;
		ctrl.guiDataShownLocal();
	}
	
	synchronized boolean hasGuiData() {
		return guiData != null;
	}

	
	@Override
	/** main body of the thread that will:
	 * - wait for a gui event
	 * - show the gui fragment
	 * - hide when required
	 */
	public void run() {
		StringBuilder sb = new StringBuilder();
		byte[] byteBuffer = new byte[1024];
		String event = "";
		// flush may clear mGuiFd while this thread reads, so the stream is kept here
		final BufferingIOStream guiIn = mGuiFd;
		// Each line from the script is one event. End of stream or a read error ends the loop.
		while (true) {
			try {
				if ((event = (BufferingIOStream.readLine(byteBuffer, sb, guiIn) )) != null) {
					guiData = event;
				} else {
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			// Background events mark the gui visible directly. Others are shown only if the
			// controller accepts this thread as visible.
			if (GUIFragmentControler.isBGGUIEvent( event)){
				// background gui event
				notifyIsVisible();
			}else {
				if (ctrl.checkVisible(this,launcher)) {
					ctrl.notifyIsVisible();
				}				
			}
		}
		// The thread is discarded on the posted thread, after the script's stream has ended.
		SManagerApp.post(new Runnable(){
			@Override
			public void run() {
				// discard gui thread
				ctrl.discardGuiThread(GuiThread.this,false);
			}
		});
	}
	
	/**
	 * The script has ended: a request still pending is dropped, the gui connection is closed and
	 * the gui fragment hidden.
	 */
	void flush(int retcode) {
		synchronized(this) {
			guiData = null;
			if (mGuiFd != null) {
				Exec.close(mGuiFd.getFD());
				mGuiFd = null;
			}
		}
		hideGUI();
	}

	/**
	 * Each reply gets its own stream and closes it; closing only flushes, since the connection
	 * stays open for the next request.
	 */
	@Override
	public FileOutputStream getGuiOutputStream() {
		final FileDescriptor fd = mGuiFd.getFD();
		return new FileOutputStream(fd) {
			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}

	/** hide the gui fragment and notify the script */
	@Override
	public void hideGUI() {
		synchronized(this){
			// The fragment is hidden only when this thread had shown it; the flag is cleared
			// either way.
			if (isVisible){
				// hide the visible gui
				GUIFragmentControler gui = ctrl.getGuiActivity();
				if (gui!=null) {
					gui.hideGui();
				}
			}
			isVisible = false;
		}
	}

	void notifyIsVisible(){
		/* Marks the gui as visible and shows the pending script data */	

		synchronized(this){
			isVisible = true;
		}
		
		if (mGuiFd != null) {
			// The posted runnable runs later, so the stream is checked again when it executes.
			SManagerApp.post( new Runnable() { public void run() {
				synchronized(GuiThread.this) {
					if (mGuiFd == null) {
						return;
					}
				}
				// if script is waiting for data -> show. Otherwise ignore
				if (guiData != null) {
					GUIFragmentControler gui = ctrl.getGuiActivity();
					if (gui != null) {
						gui.showGui(guiData,ctrl,GuiThread.this);
					}
				}
			}});
		}
	}
}
