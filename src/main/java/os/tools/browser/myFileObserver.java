package os.tools.browser;

import android.os.FileObserver;

import java.util.HashMap;
import java.util.Vector;

import os.tools.fileroottypes.FilerootFile;

/**
 * Observa el sistema de archivos y notifica si existe algún cambio
 */
public abstract class myFileObserver {
	/**
	 * Listeners watching the same real path share one FileObserver through observerList.
	 */
	private boolean observingFiles=false;
	private String path=null;
	/**
	 * Static: one fileObservers group per path, across all instances.
	 */
	static HashMap<String, fileObservers> observerList=new HashMap<String, fileObservers>();
	public synchronized void stopWatching() {
		fileObservers observers=observerList.get(path);
		if (observers!=null) observers.remove(this, path);
	}

	public synchronized void startWatching(Fileroot observando) {
		// Detaches from any previous path first, so an instance belongs to at most one group.
		stopWatching();

		// Only watches while resumed, and only local FilerootFile items.
		if (observingFiles) if (observando instanceof FilerootFile) {
			this.path=observando.getRealPath();
			fileObservers observers;
			if ((observers=observerList.get(this.path))==null) {
				observerList.put(this.path, observers=new fileObservers(this.path));
			}
			observers.add(this, this.path);
		}
	}

	/**
	 * The flag must be set before startWatching(), which checks it.
	 */
	public synchronized void resumeFileWatcher(Fileroot observando) { observingFiles=true; startWatching(observando);
	}
	public synchronized void pauseFileWatcher() { observingFiles=false; stopWatching();
	}

	public abstract void onEvent(String path, String filename);
	/**
	 * Se llama cuando se detectan muchos cambios en el directorio. Ignora los mensajes para esperar finalizacion y no saturar el contador
	 */
	public abstract void onMultiEvent(String path);

	static class fileObservers {
		private static final int FO_MONITORFLAGS=FileObserver.CREATE + FileObserver.DELETE + FileObserver.MOVED_FROM +FileObserver.MOVED_TO +FileObserver.CLOSE_WRITE +FileObserver.ATTRIB; // Basicos

		Vector<myFileObserver> list=new Vector<myFileObserver>();
		long lastEvent = 0;
		boolean skipingEvents=false;
		FileObserver observer;
		final String path;
		public fileObservers(String _path) {
			path=_path;
			observer = new FileObserver(path,FO_MONITORFLAGS) {
				@Override
				public void onEvent(int event, final String file) {synchronized(fileObservers.this) {

					// Evita multiples mensajes seguidos para evitar ralentizar el dispositivo
					if (!skipingEvents) {
						long ctm = System.currentTimeMillis();
						// Two events less than 10 s apart stop watching. After 10 s each listener
						// gets one onMultiEvent() instead, and watching resumes if listeners
						// remain.
						if (ctm - lastEvent < 10000) {
							skipingEvents = true;
							observer.stopWatching();

							// Ejecuta la tarea en un thread diferente
							(new Thread() {public void run() {
								try { Thread.sleep(10000); } catch (InterruptedException e) { e.printStackTrace(); }
								synchronized(fileObservers.this) {
									// Notifica a los observadores que se recibieron muchos eventos
									for (myFileObserver mfo:list) mfo.onMultiEvent(path);
									if (list.size()>0) observer.startWatching();
									skipingEvents = false;
								}
							}}).start();

						} else {
							lastEvent = ctm;

							// elemento modificado ?
							if ((event&FO_MONITORFLAGS)!=0) {
								// Notifica el evento a los observadores
								for (myFileObserver mfo : list) mfo.onEvent(path, file);
							}
						}
					}
				}}};
		}

		public synchronized void add(myFileObserver observer, String _path) {
			if (!_path.equals(path)) throw new RuntimeException("Unexpected");
			// Evitar repetidos
			list.remove(observer);
			list.add(observer);
			// Leaves burst mode and restarts watching for the new listener.
			skipingEvents=false;
			this.observer.startWatching();
		}
		public synchronized void remove(myFileObserver observer, String _path) {
			if (!_path.equals(path)) throw new RuntimeException("Unexpected");
			list.remove(observer);
			// Last listener gone: watching stops and the group leaves the map, so the next add
			// creates a new group.
			if (list.size()<=0) {
				skipingEvents=true;
				this.observer.stopWatching(); this.observer=null;
				observerList.remove(path);
			}
		}

	}
}
