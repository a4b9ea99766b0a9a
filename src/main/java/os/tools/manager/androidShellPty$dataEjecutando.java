/*
 * Tracks one running script (its shell, name, font size, foreground flag and terminal emulator)
 * and owns the low-priority thread that pumps shell output into the emulator. Moving the script to
 * foreground or background starts that reader if none is running. It then triggers the shell's
 * one-shot launch, which waits for first output when a tty is used. An emulator built while a
 * reader is already active waits in teMoving until the reader adopts it as te. When output ends,
 * the reader reports the exit code, and an entry with no emulator is dropped from the shared
 * running list.
 */
package os.tools.manager;

import app.terminal.config.international;

import os.tools.batch.multiScriptsLauncher;
import os.tools.console.ScriptStatusHandler;
import os.tools.console.smemulatorview.SMTerminalEmulator;
import os.tools.main.SManagerApp;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptNewBuffException;

public class androidShellPty$dataEjecutando {
	protected androidShellPty shell;
	protected String name;
	protected int FontSize;
	public void notifyIsVisible() {
		shell.notifyIsVisible();
	}
	public boolean hasGuiData() {
		return shell.hasGuiData();
	}
	public String getName() {
		return name;
	}
	public androidShellPty getShell() {
		return shell;
	}
	/**
	 * Repeating this is harmless for the launch, since execScript does nothing once the command
	 * line has been written.
	 */
	final void setInBG() {
		createReader();
		doFirstSend(
		new Runnable() {
			public void run() {
				try {
					shell.execScript();
				} catch (java.io.IOException e) {
					throw new RuntimeException ("su not found " + androidSH.getSuFile(),e);
				}					
			}
		});

		shell.hideGui();
		isFG=false;
		ssh=null;
	}
	private boolean isFG;
	ScriptStatusHandler ssh;
	/**
	 * te receives output, while teMoving holds a newly built emulator until the reader takes it
	 * over; getTE prefers te and falls back to teMoving.
	 */
	SMTerminalEmulator te=null;
	SMTerminalEmulator teMoving=null;
	Thread backgroundReader=null;
	boolean outReaded=false;
	/**
	 * Set by the reader after its first chunk; volatile because doFirstSend's waiting thread polls
	 * it without a lock.
	 */
	volatile boolean firstReadDone=false;
	private void doFirstSend(final Runnable runnable) {
		if (shell.runOnTty) {
			Thread.yield();
			// waits up to about a second for the first output before sending
			new Thread() {
				public void run() {
					for (int i=0; i< 500;i++) {
						if (firstReadDone) break;
						SManagerApp.sleep(2);
					}
					runnable.run();
				} }.start();
		} else 
			runnable.run();
	}
	/**
	 * An emulator is built only when neither te nor teMoving exists. With no reader running,
	 * createReader adopts it as te at once. Otherwise it stays in teMoving, requestFromBuffer is
	 * called, and the reader adopts it when its next read throws ScriptNewBuffException.
	 */
	final void setInFG(int row,int col,int maxHistoryRows,ScriptStatusHandler onThreadEnd) {
		synchronized(this) {
			if (te==null && teMoving==null) {
				shell.setPtyWindowSize(row, col);
				teMoving=new SMTerminalEmulator(shell,col, row, international.terminalDefault, maxHistoryRows, shell.runOnTty);
				teMoving.setDefaultUTF8Mode(true);
				createReader();
				doFirstSend(
				new Runnable() {
					public void run() {
						try {
							shell.execScript();
						} catch (java.io.IOException e) {
							throw new RuntimeException ("su not found " + androidSH.getSuFile(),e);
						}
						if (teMoving!=null) {
							try {
								shell.term.requestFromBuffer();
							} catch (java.io.IOException e) {
								// If the request fails the pending emulator is discarded, so the
								// reader never adopts it.
								teMoving=null;
							}
						}


					} });
			}
		}
		isFG=true;
		ssh=onThreadEnd;
	}
	public void putInBG() {
		synchronized (androidShellPty.ejecutando) {
			setInBG();								
		}
	}
	public void setFontSize(int fontSize) {
		FontSize = fontSize;
	}
	public int getFontSize() {
		return FontSize;
	}
	protected boolean getIsFG() {
		return isFG;
	}
	public SMTerminalEmulator getTE() {
		synchronized(this) {
			if (te!=null) return te;
			else return teMoving;
		}
	}
	/**
	 * Restarts a finished script in the same emulator. It is allowed only with no reader, an
	 * attached te and the previous output fully read, and throws otherwise. shell.reRun re-arms
	 * the launch that execScript then sends.
	 */
	public void reRun()  {
		synchronized(this) {
			if (backgroundReader!=null)
				throw new RuntimeException("Unexpected");
			if (te==null) {
				throw new RuntimeException("UX");
			}
			te.reset();
			shell.reRun();
			if (!outReaded) 
				throw new RuntimeException("UX");
			outReaded=false;
			createReader();
			doFirstSend(
			new Runnable() {
				public void run() {
					try {
						shell.execScript();
					} catch (java.io.IOException e) {
						throw new RuntimeException ("su not found " + androidSH.getSuFile(),e);
					}						
				}});

		}
	}
	/**
	 * Does nothing while a reader runs or after output has ended, so repeated
	 * foreground/background switches start at most one reader per run; reRun clears outReaded to
	 * allow the next.
	 */
	private void createReader() {
		synchronized(this) {
			if (outReaded || backgroundReader!=null) 
				return;
			if (te==null) {
				te=teMoving;
				teMoving=null;
			}
			backgroundReader=new Thread("backgroundReader") {
				@Override
				public void run() {
					// The reader holds the shell's monitor until output ends, so anything else
					// synchronizing on the shell waits until then.
					synchronized(shell) {
						byte[] buffer=new byte[1024];
						int readed;
						while (true) {
							try {
								try {
									readed=shell.read(buffer);
								} catch (SMDaemon$ScriptCtl$ScriptNewBuffException e) {
									synchronized (androidShellPty$dataEjecutando.this) {
										if (teMoving==null)
											throw new RuntimeException("UX");
										te=teMoving;
										teMoving=null;
									}
									continue;
								}
								// A zero or negative count ends the loop as end of output, just as
								// an IOException does.
								if (readed<=0) break;
								synchronized(androidShellPty$dataEjecutando.this) {
									if (te!=null) te.append(buffer,0,readed);
									firstReadDone=true;
								}
								synchronized (androidShellPty.ejecutando) {
									if (ssh!=null) 
										ssh.notifyData();
								}
							} catch (java.io.IOException e) {
								break;
							} catch (InterruptedException e) {
								throw new RuntimeException("UX",e);
							} 
						}
						int retCode= shell.getRetCode();
						boolean notTE;
						synchronized(androidShellPty$dataEjecutando.this) {
							backgroundReader=null;
							outReaded=true;
							notTE=(te!=null);
						}
						if (notTE) {
							synchronized (androidShellPty.ejecutando) {
								if (ssh!=null) 
									ssh.notifyEnd(retCode);
							}					
						}
					}
					// Removal runs on a separate thread after the shell monitor is released,
					// taking the list lock before this entry's lock, and only removes entries
					// whose te is still null.
					new Thread() {
						public void run() {
							boolean notTE=false;
							synchronized(androidShellPty.ejecutando) {
								synchronized(androidShellPty$dataEjecutando.this) {
									if (te==null) {
										notTE=true;
										androidShellPty.ejecutando.remove(androidShellPty$dataEjecutando.this);
									}
								}
							}
							if (notTE) {
								multiScriptsLauncher.notifyNewBgScript(SManagerApp.getContext(),androidShellPty$dataEjecutando.this,false ,shell.getScriptFlag(1024));
								androidShellPty.updateButtons();
							}
						}
					}.start();
				}
			};
			backgroundReader.setPriority(Thread.MIN_PRIORITY);
			backgroundReader.start();
		}
	}
}
