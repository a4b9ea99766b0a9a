package os.tools.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SMFragment;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;
import os.tools.utils.Misc;
import os.tools.utils.SMsg;
import os.tools.utils.SynchronizedStack;

/**
 * Adapter over Fileroot items. selected and containsSelected run parallel to the items by index,
 * and one low-priority thread fills in missing mimes and icons in the background.
 */
public class filerootAdapter extends ArrayAdapter {
	private static final String LOG_TAG = filerootAdapter.class.getName();

	// Minima memoria libre (en bytes) para obtener el icono en profundidad
	// Si esta por debajo de este valor utiliza el modo rapido
	protected static final long MIN_MEMORY_FREE = 10 * 1024 * 1024;

	/**
	 * Volatile because the mime thread polls it. Once true, the request loop stops and no view
	 * invalidation is posted.
	 */
	volatile boolean finalizando=false;

	/**
	 * Must always be as long as the item list. updater() rebuilds both arrays whenever it inserts
	 * or removes an item.
	 */
	private boolean[] selected=null;
	private boolean[] containsSelected=null;
	private SMFragment mActivity=null;

	private SynchronizedStack itemsSolicitados = new SynchronizedStack();
	/**
	 * Static, so it is shared by all adapters. Each constructor overwrites it from the grid-mode
	 * preference.
	 */
	private static boolean compact=false;

	private final FileBrowserActivityInterface.updateIcons updateIcons;

	private static int iconSize=Bitmaps.getZoomPxSize(Bitmaps.Sizes.DPI32);
	/**
	 * Compact icons are 1.5 times the normal size. Multiplying before dividing keeps precision:
	 * 33*3/2 = 49, not 33*(3/2) = 33.
	 */
	private static int iconSizeCompact=Bitmaps.getZoomPxSize(Bitmaps.Sizes.DPI32)*3/2;
	private static int lsTxtSizeSize=Misc.getSpToPixel(SManagerApp.getContext(), 7);
	private static int archiveTxtSizeSize=Misc.getSpToPixel(SManagerApp.getContext(), 9);
	public static void setZoom(int zoomLevel) {
		iconSize=Bitmaps.getPxSize(Bitmaps.Sizes.DPI32, zoomLevel);
		iconSizeCompact=iconSize*3/2;
		// Integer division: zoom 0-3 adds nothing, and zoom 8 gives 7+2 = 9 sp.
		lsTxtSizeSize=Misc.getSpToPixel(SManagerApp.getContext(), 7+(zoomLevel/4));
		// This reads the current compact flag, so it must run after the constructor has set it.
		// For example, zoom 6 in list mode gives 9+2 = 11 sp.
		archiveTxtSizeSize=Misc.getSpToPixel(SManagerApp.getContext(), (compact?7:9)+(zoomLevel/3));
	}
	public static int getIconSize(){ return compact?iconSizeCompact:iconSize; }
	public static int getCompactColumnWidth() { return iconSizeCompact; }

	public filerootAdapter(SMFragment mActivity, int layout, int textViewResourceId, final List<Fileroot> objects, FileBrowserActivityInterface.updateIcons ui) {
		// construye el adaptador
		super(mActivity.getBaseContext(), layout, textViewResourceId, objects);
		this.mActivity=mActivity;

		// Both arrays are sized to the list at construction and start all false.
		this.selected = new boolean[objects.size()];
		this.containsSelected = new boolean[objects.size()];

		compact=Preferences.getGridMode();

		this.updateIcons = ui;

		// Si hay poca memoria libre espera a la gc
		if (Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())<MIN_MEMORY_FREE) try { System.gc(); Thread.sleep(100); } catch (InterruptedException e) { }

		clearSelections();
		// Pushes the items from last to first, so the stack pops the first list item first. The
		// same thread then serves icon requests until finalizar().
		mimeThread = new Thread("Mimes type server") {public void run() {
			for (int n = objects.size() -1; n >= 0; n--) {
				// Holding the adapter lock keeps finalizar() from running between the flag check
				// and the push.
				synchronized(filerootAdapter.this) {
					if (finalizando) return;
					requestItemMime(objects.get(n));
				}
			}
			atenderPeticionesItem();
			// marca thread como terminado (para evitar interrupts vacios y el interrumpir un thread finalizado)
			synchronized(filerootAdapter.this) { mimeThread=null; }
		}};
		// Lowest priority so background mime work does not compete with the UI thread.
		mimeThread.setPriority(Thread.MIN_PRIORITY);
		mimeThread.start();
	}

	public void clearSelections() {
		for (int n = 0; n < this.selected.length; n++) {
			this.containsSelected[n] = this.selected[n] = false;
		}
	}

	/** Selecciona/Deselecciona el item indicado
	 * @param item Item a seleccionar/deseleccionar
	 * @return true=seleccionado false=deseleccionado
	 *
	 * Si el item no existe o aparece repetido lanza RuntimeException
	 * */
	public boolean toggleSelection(Fileroot item) {
		// n is kept after the loop: if it equals getCount(), nothing matched.
		int n=0;
		for (;n<this.getCount();n++) if (((Fileroot)this.getItem(n)).equals(item)) {
			this.selected[n]=!(this.selected[n]);
			this.containsSelected[n]=false;
			break;
		}
		// Keeps scanning past the match, because a repeated item is rejected.
		for (int n2=n+1;n2<this.getCount();n2++) if (((Fileroot)this.getItem(n2)).equals(item)) throw new RuntimeException("Multiple match");
		if (n>=this.getCount()) throw new RuntimeException("Not found "+item.getRealPath());
		return this.selected[n];
	}

	/** Selecciona (sin estar presente el item) el item indicado
	 * Los directorios introducidos marca los contenedores de items seleccionados
	 * @param item Item a seleccionar
	 *
	 * */
	public void forceSelected(Fileroot item) {
		// Only ever sets marks, never clears them. A matching item is not itself tested as a
		// container.
		for (int n = 0; n < this.getCount(); n++) {
			Fileroot item2=(Fileroot)this.getItem(n);
			if(item2.equals(item)) {
				this.selected[n]=true;
				continue;
			}
			if (!item2.isDirectory()) continue;

			// ver si contiene (directamente o dentro de las subcarpetas) el fichero
			if (item2.contains(item)) this.containsSelected[n]=true;
		}

	}
	/** Selecciona (sin estar presente el item) los items indicados
	 * Los directorios introducidos marca los contenedores de items seleccionados
	 * @param items array de Items a seleccionar
	 *
	 * Internamente solo compara por getPath y por el contenedor si el items es un directorio
	 * */
	public void forceSelected(final ArrayList<Fileroot> items) {
		// Items are compared by name first. Encoded paths are fetched lazily and cached in
		// itemSelPath, so each one is read at most once.
		int n, n2, count;
		String path, itemSel[], itemSelPath[];
		count=getCount();
		// por optimizacion, para evitar llamadas multiples a los metodos get del objeto Fileroot solo quien la usa segun la comparacion currente
		itemSel=new String[items.size()];
		itemSelPath=new String[items.size()];
		for(n=0;n<itemSel.length;n++) itemSel[n]=items.get(n).getName();

		for (n = 0; n < count; n++) {
			Fileroot item2=(Fileroot)this.getItem(n);
			// the mime thread reloads items under their lock, and a reload clears the name first
			synchronized(item2) {
			path=item2.getName();
			String currPath=null;
			for (n2=0;n2<itemSel.length;n2++) {
				// 1-Busqueda directa por nombre y carpeta
				if (path.equals(itemSel[n2])) {
					if (currPath==null) currPath=item2.getEncodedPath();
					if (itemSelPath[n2]==null) itemSelPath[n2]=items.get(n2).getEncodedPath();
					if (currPath.equals(itemSelPath[n2])) this.selected[n]=true;
					// A name match is never also treated as a container.
					continue;
				}
				// A directory already marked as a container needs no more checks.
				if (this.containsSelected[n]) continue;
				if (item2.isDirectory()) {
					// 2-Ver si contiene (directamente o dentro de las subcarpetas) el fichero
					if (currPath==null) currPath=item2.getEncodedPath();
					if (itemSelPath[n2]==null) itemSelPath[n2]=items.get(n2).getEncodedPath();
					// The trailing "/" stops "/a/bc" from counting as inside directory "/a/b".
					if (itemSelPath[n2].startsWith(currPath+"/")) this.containsSelected[n]=true;
				}
			}
			}
		}
	}

	/**
	 * Synchronized with the per-item block of the mime thread, so the flag cannot change halfway
	 * through a push.
	 */
	synchronized void finalizar() {
		finalizando=true;

		// Parar los threads a null
		if (mimeThread!=null) {
			// The request loop catches the interruption and re-checks finalizando before waiting
			// again.
			mimeThread.interrupt();
			mimeThread=null;
		}

		clear();
	}

	Thread mimeThread;

	/**
	 * Guards nTreads and processing. processing holds the names of items whose icon thread is
	 * still running.
	 */
	private Object nThreadsWaiter=new Object();
	volatile int nTreads=0;
	Vector processing=new Vector();
	// Usa un stack por optimizacion
	final void atenderPeticionesItem() {
		// Calcula el numero de CPUs disponibles
		int numCores = Runtime.getRuntime().availableProcessors();
		// Guarantees at least one core. numTreadsMax is therefore always 2 or more.
		if (numCores<=0) numCores=1;
		// Threads paralelos por core +1 para backgrounds
		final int numTreadsMax= numCores+1;

		invalidationsProcesed=false;
		// The flag is set before invalidating, so later completions stop posting until a new
		// request resets it.
		final Runnable invalidateViews = new Runnable() {public void run() {
              synchronized(filerootAdapter.this) {
                  invalidationsProcesed = true;
              }
              Thread.yield();
			  ((FileBrowserActivityInterface)mActivity).invalidateViews();
		}};

		// Runs until finalizando is set. An interruption only restarts the iteration.
		while(!finalizando) try {
			// Bloqueante (si no hay items)
			final Fileroot item=(Fileroot)itemsSolicitados.pop();
			Bitmap r_icon;
			boolean isLink;

			boolean mimeChanged=false;
			// Same lock that getView() takes, so a row never shows a half-updated mime or icon.
			synchronized(item) {

				// "UND" marks a mime that has not been loaded yet.
				if (item.getMime().equals("UND")) {
					// Los ficheros locales se recargan antes de consultar el mime
					if (item instanceof FilerootFile ) { item.reload(); }

					// MimeType not loaded
					// si no hay mime type (porque no sabe la aplicacion de este tipo) predetermina el mime type por extension
					if (item.getMime().equals("UND") || item.getMime().equals("UNK")) item.setMime(MimeType.getExtensionMimetype(item));
					// Set even when the fallback mime is unchanged, so the view is refreshed once
					// the loading finishes.
					mimeChanged=true;
				}
				isLink=item.isLink();
				r_icon=item.getIcon();
			}
			// No cached icon: ask the application callback first, then compute an icon in a
			// background thread.
			if (r_icon==null) {
				if (updateIcons != null) {
					//  Icon de aplicacion
					if (isLink) r_icon = updateIcons.updateIconLink(item);
					else r_icon = updateIcons.updateIcon(item);
				}

				if (r_icon==null) {
					// lanza proceso en segundo plano para obtener la profundidad del icono
					synchronized(nThreadsWaiter) {
						while (nTreads>=numTreadsMax) nThreadsWaiter.wait();
						// Skips the item if one with the same name is already in progress. A later
						// getView() asks again while the icon is still null.
						if (!this.processing.contains(item.getName())) {
							this.processing.add(item.getName());
							// At most numTreadsMax icon threads at a time; 4 cores give 5.
							nTreads++;
							Thread thread = new Thread("Get-depth icon") {
								@Override
								public void run() {
									long md=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
									// Uses the depth icon only when more than MIN_MEMORY_FREE (10
									// MiB) of heap headroom is left, and the quick icon otherwise.
									Bitmap icon = (Runtime.getRuntime().maxMemory() - md > MIN_MEMORY_FREE)?MimeType.getDepthIcon(filerootAdapter.this.getContext(), item ):MimeType.getQuickIcon(filerootAdapter.this.getContext(), item);
									synchronized (item) {
										item.setIcon(icon);
										requestInvalidation(invalidateViews );
										synchronized(nThreadsWaiter) {
											nTreads--;
											// The name was added before this thread started, so
											// removal must succeed.
											if (!processing.remove(item.getName())) throw new RuntimeException("UNEX");
											// Wakes the request loop if it is waiting for a free
											// thread slot.
											nThreadsWaiter.notify();
										}
									}
							}};
							thread.setPriority(Thread.MIN_PRIORITY);
							if (numTreadsMax>1) thread.start();
							else thread.run();
						}
					}
				}
				else {
					synchronized(item) {
						item.setIcon(r_icon);
						requestInvalidation(invalidateViews );
					}
				}
			} else if (mimeChanged) requestInvalidation(invalidateViews );
		} catch (InterruptedException e) {
			// Cancelada?, repite
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.gc();
	}

	volatile boolean invalidationsProcesed =true;
	/**
	 * Shares the adapter lock with finalizar(), so nothing is posted once finalizing has begun.
	 */
	final void requestInvalidation(Runnable invalidateViews) { synchronized (this) {
		// Solo si hay invalidaciones pendientes y el adaptador no se esta finalizando
		if (!invalidationsProcesed && !finalizando) mActivity.runOnUiThread(invalidateViews);
	}}

	/**
	 * Lanza la peticion para obtener el mime
	 * @param item item cuyo mime se solicita
	 */
	final void requestItemMime(Fileroot item) {
		// The request loop dereferences whatever it pops, so null is rejected here.
		if (item==null) throw new RuntimeException("NULL Item");
		// A new request re-enables posting of one invalidation.
		synchronized(this) { invalidationsProcesed=false; }
		itemsSolicitados.push(item);
	}

	/**
	 * A null icon makes the next getView() show the quick icon and request a fresh one.
	 */
	public void clearIcons() {for (int n=0;n<getCount();n++) { Fileroot item=((Fileroot)getItem(n)); synchronized(item) { item.setIcon(null); } }}

   	@Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		View row;

		ViewHolder viewHolder;
		// Items are reused, create if necessary
		if (null == convertView) {
			// The compact layout has no lsinfo. Every use of lsinfo below is guarded by !compact.
			row = mActivity.getLayoutInflater(null).inflate(compact?R.layout.browser_list_item_compact:R.layout.browser_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.archive = (TextView) row.findViewById(R.id.archive);
			if (!compact) {
				viewHolder.lsinfo = (TextView) row.findViewById(R.id.lsinfo);
				// Visibility is applied only when the row is created; recycled rows keep theirs.
				viewHolder.lsinfo.setVisibility(Preferences.getHideLsInfo(getContext())?View.GONE:View.VISIBLE);
			}
			viewHolder.icon = (ImageView) row.findViewById(R.id.icon);

			row.setTag(viewHolder);
		} else{
			// Get viewHolder for existing row
			row = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Sizes are reapplied on every bind so that zoom changes reach recycled rows.
		viewHolder.archive.setTextSize(archiveTxtSizeSize);
		if (!compact) {
			viewHolder.lsinfo.setTextSize(lsTxtSizeSize);
		}

		int tam=(compact?iconSizeCompact:iconSize);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(tam, tam);
		viewHolder.icon.setLayoutParams(layoutParams);

		Fileroot item=(Fileroot) getItem(position);
		viewHolder.file = item;
		Bitmap icon = null;
		String filename;
		boolean size_caducida_mime;
		// Sinchronized para no modificar los datos de la vista mostrada en un instante dado por distintos
		// threads (cuando cache/post-interaccion se encuentran a la vez)
		boolean requestIcon=true;
		synchronized(item) {
			size_caducida_mime = item.getMime().equals("UND");
			filename = item.getName();
			icon = item.getIcon();
			// Sin icono: muestra el icono rapido y solicita el definitivo
			if (icon == null) {
				icon = MimeType.getQuickIcon(mActivity.getBaseContext(), item);
			} else requestIcon=size_caducida_mime;
			viewHolder.icon.setImageBitmap(icon);

			int col1=Color.LTGRAY;
			Typeface tf = Typeface.DEFAULT;
			// Mostrar liks
			if (item.isLink()) {
				if (!compact) filename+=" -> "+item.getLink();
				col1 = item.isDeadlink() ? Color.RED : Color.LTGRAY;
			}
			// Colour priority: selected (green) over contains-selected (yellow) over link colours.
			if (containsSelected[position]) col1=Color.YELLOW;
			if (selected[position]) col1=Color.GREEN;

			viewHolder.archive.setTextColor(col1);

			viewHolder.archive.setTypeface(tf, item.isLink() ? Typeface.ITALIC : Typeface.NORMAL);
			viewHolder.archive.setText(filename);
			if (!compact) viewHolder.lsinfo.setText(item.getLsInfo());
		}
		// Queued after the item lock is released.
		if (requestIcon) requestItemMime(item);

		return row;
	}

	/**
	 * Actualiza el adaptador
	 *
	 * @param observado   carpeta observada
	 * @param filename    the filename
	 * @return true if was update, false if fail
	 */
	public synchronized boolean updater(Fileroot observado, String filename) {
		boolean found = false;
		int index = 0;
		if (filename==null) return false;

		for (int n = 0; n < this.getCount(); n++) {
			Fileroot item = (Fileroot) this.getItem(n);
			// Items are matched by name only.
			if (item.getName().equals(filename)) {
				index = n;
				item.reload();
				if (!item.exists()) {
					// Arrays shrink by one. Removing index 2 of 5 keeps old 0-1 and moves old 3-4
					// into 2-3.
					this.remove(item);

					boolean selected[] = new boolean[this.getCount()];
					boolean containsSelected[] = new boolean[this.getCount()];
					for (n = 0; n < this.getCount(); n++) {
						if (n < index) {
							selected[n] = this.selected[n];
							containsSelected[n] = this.containsSelected[n];
						}
						else {
							selected[n] = this.selected[n + 1];
							containsSelected[n] = this.containsSelected[n + 1];
						}
					}
					this.selected = selected;
					this.containsSelected = containsSelected;
				}
				// Returns true both for a refreshed item and for a removed one.
				item.setIcon(null);
				return true;
			}
		}
		// extra items: length+1
		boolean selected[] = new boolean[this.getCount() + 1];
		boolean containsSelected[] = new boolean[this.getCount() + 1];

		// añade a la lista si no existe el nuevo archivo en el adaptador
		Fileroot newItem = observado.newChild(filename);
		// Taken before insert(), so n keeps walking the old indexes that this.selected[n] refers
		// to.
		int count = this.getCount();
		for (int n = 0; n < count; n++) {
			Fileroot adaptador_item = (Fileroot) this.getItem(n);

			// Ordena
			int compare = newItem.compareTo(adaptador_item);
			// The child goes before the first item that compares greater, keeping the list in
			// compareTo order. Every old index n after it maps to n+1.
			if (compare < 0) {
				// new item first
				if (!found) {
					selected[n] = false;
					containsSelected[n] = false;
					insert(newItem, n);
					found = true;
				}
				// Igual que cualquier otro
				selected[n + 1] = this.selected[n];
				containsSelected[n + 1] = this.containsSelected[n];
			} else {
				if (compare == 0) {
					if (found) throw new RuntimeException("Unexpected");
					// founded
					SMsg.e(LOG_TAG, "Found existing object");
					// The name already exists, so it returns false with the arrays unchanged.
					return false;
				} else {
					// Igual que cualquier otro
					selected[n] = this.selected[n];
					containsSelected[n] = this.containsSelected[n];
				}
			}
		}
		// add to end
		if (!found) {
			// Greater than every item, so it is appended and its new last slot stays false.
			this.add(newItem);
			selected[this.getCount() - 1] = false;
			containsSelected[this.getCount() - 1] = false;
		}
		this.selected = selected;
		this.containsSelected = containsSelected;

		return true;
	}

	/**
	 * The application's own icon for an item, asked before any type icon or thumbnail is
	 * computed: the image at getIconFilePath. null when the item has none.
	 */
	public static abstract class updateIcons {
		protected abstract String getIconFilePath(Fileroot file);
		protected abstract boolean isDirectory(Fileroot file);
		protected abstract void info(String msg);
		protected abstract void error(String msg);
		protected abstract String getName(Fileroot file);
		public abstract Bitmap getDefaultIcon(Fileroot file, Context c);

		public Bitmap updateIcon(Fileroot file) {
			String path = getIconFilePath(file);
			if (path == null || !new File(path).exists()) return null;
			Bitmap icon = Bitmaps.decodeSquaredSampledBitmap(path, getIconSize());
			if (icon == null) {
				// An image that does not decode gives the type icon instead.
				error("Unable to decode icon " + path + " of " + getName(file));
				icon = getDefaultIcon(file, SManagerApp.getContext());
			} else info("Icon " + path + " of " + getName(file));
			return icon;
		}

		public Bitmap updateIconLink(Fileroot file) {
			Bitmap icon = updateIcon(file);
			return icon == null ? null : Bitmaps.convertToLink(icon);
		}
	}
}
