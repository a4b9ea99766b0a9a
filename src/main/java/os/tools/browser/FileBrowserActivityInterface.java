/*
 * Abstract base for a file-browser screen. It inflates the browser layout, wires the toolbar
 * buttons, the list or grid, the filter box and the status/error line, and rebuilds the listing
 * from the current FileBrowserExecutor. Data flows from the executor's children through a copy, a
 * sort by the executor's order and an optional text filter into a new filerootAdapter set on
 * Files. Subclasses supply the executor, the selection list, file-watcher pause and resume, and
 * the reactions to taps and long taps. onCreateViewSMFragment2 must run before anything else,
 * because it assigns the views and, through setActions and loadGridMode, Files. It also registers
 * the preference listener that onDestroy removes.
 */
package os.tools.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import os.tools.fileroottypes.FilerootPacked;
import os.tools.main.SMFragment.Toast;
import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.manager.scriptManagerActivity;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.newUriSelectorDialog;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;
import os.tools.utils.InputDialog;
import os.tools.utils.SMsg;
import os.tools.utils.floatingDialog;

//TODO: HAY VARIABLES QUE SOLO NECESITAN LOS HIJOS COMO ERROR, MOVERLO AL HIJO
public abstract class FileBrowserActivityInterface
                      extends externalROModifierIface
                      implements SharedPreferences.OnSharedPreferenceChangeListener,
                      			 View.OnClickListener
{
	/**
	 * Tag for the log line written by onClick when the up button is pressed at a root that has
	 * nothing above it.
	 */
	private static final String LOG_TAG = FileBrowserActivityInterface.class.getName();
	
	// View de la pp
	protected TextView Error;
	/**
	 * Points at whichever list view loadGridMode made visible: the GridView Files_compact in grid
	 * mode, the ListView Files_expanded otherwise. Code elsewhere casts it by that same rule.
	 */
	public AbsListView Files;
	private View toolBar;
	private View filterLayout;
	/**
	 * Container of the status line. setErrorException swaps its click and long-click listeners
	 * between the folder menu and the current exception's own handlers.
	 */
	View Layauterror;
	/**
	 * Its text filters the listing while filterLayout is visible, and every edit refills the whole
	 * listing.
	 */
	private EditText filterBox;
	
	private ImageView ErrorIcon;
	
	/**
	 * Created in setBarsHiddeners with a listener that overrides nothing. It receives touches from
	 * the status text, the toolbar, its buttons and the title.
	 */
	GestureDetector statusGestureDetector;

	
	//Recordatorio de los cuadros de texto
	private static final int DLG_NEW_DIR = 500;
	/**
	 * Created in onCreateDialog for DLG_NEW_DIR and re-bound to the shown instance in
	 * onPrepareDialog.
	 */
	InputDialog newFileDir;
	/**
	 * The newdir button sets this to null, so onPrepareDialog shows an empty field.
	 */
	String dialogInputText=null;
	
	/*********************************************
	 ** Selecciones
	 *********************************************/
	
	/***
	 * Si se quiere seleccionar uno o varios elementos
	 */
	boolean browsable=true;
	/**
	 * While browsable is true, a tap on a file first toggles its selection in the adapter and then
	 * calls onSelectedFile.
	 */
	public final void setBrowsable(boolean browsable) {
		if(this.browsable!=browsable) 
		{
			this.browsable=browsable;
		}
	}
	
	//TODO: Reescribir completamente el sistema de seleccion
	abstract protected ArrayList getSelectedFiles();
	
	/**
	 * Delegates to the adapter. myArrayAdapter stays null until fillDirectoryContent has run, so
	 * this must not be called before the first listing.
	 */
	protected final boolean toggleSelection(Fileroot file)
	{
		return myArrayAdapter.toggleSelection(file);
	}
	
	public final void forceSelected(Fileroot file)
	{
		myArrayAdapter.forceSelected(file);
	}
	
	protected void clearSelections()
	{
		if(myArrayAdapter!=null) myArrayAdapter.clearSelections();
	}

	/*
	 * Indica si se seleccionan archivos (false = se seleccionan directorios). 
	 */
	protected boolean showFiles = true;

	/******************************************
	 ** ArrayAdapter del Fileroot
	 ******************************************/
	public filerootAdapter myArrayAdapter = null;
	
	public abstract FileBrowserExecutor getCurrentExecutor();

	//TODO: Se necesitan getParsedFiles??
	public final Fileroot[] getParsedFiles(Fileroot carpeta) throws FilerootException
	{
		// The flag passed is the inverse of showFiles. A null listing becomes an empty array so
		// callers can always iterate.
		Fileroot files[] = carpeta.listFiles(!showFiles);
		if (files == null)
		{
			files = new Fileroot[0];
		}
		return files;
	}
		
	/**
	 * Si el filtro de texto tambien se aplica a las carpetas.
	 */
	private boolean filterFolders = true;
	/**
	 * Built in setActions. setErrorException puts it back on Layauterror whenever the executor has
	 * no exception.
	 */
	private View.OnLongClickListener onErrorLongClickListener;
	protected View.OnClickListener onErrorClickListener=null;
	
	abstract protected void onSelectedFile(Fileroot file);
	abstract protected void onLongSelected(Fileroot file);
	
	
	/**
	 * The four characters are a backslash, a slash, an asterisk and a question mark. They are kept
	 * as ints to match String.indexOf(int).
	 */
	private int invalidChars[] = new int[]{'\\','/','*','?'};
	protected String getInvalidChars()
	{
		// Each character is prefixed with a space and the leading space is then dropped. Here that
		// gives "\ / * ?", which is used in the invalid-characters toast.
		String result="";
		for(int i=0;i<invalidChars.length;i++)
		{
			result+=" "+(char)invalidChars[i];
		}
		return result.substring(1);
	}
	/**
	 * Determina si un nombre de archivo es valido
	 * @param name
	 * @return
	 */
	protected boolean validName(String name)
	{
		boolean valid=true;
		for(int i=0;i<invalidChars.length;i++)
		{
			// The first forbidden character found makes the name invalid. For example, "a/b" fails
			// at '/'. An empty name passes this check, so testValidDest rejects empty names before
			// calling it.
			if(name.indexOf(invalidChars[i])>=0)
			{
				valid=false;
				break;
			}
		}
		return valid;
	}
	
	/**
	 * Determina si es valido crear el directorio y lo retorna.
	 * Si es invalido muestra el mensaje y retorna null.
	 * @param padre
	 * @param name
	 * @return
	 */
	protected Fileroot testValidDest(Fileroot padre,final String name)
	{
		Fileroot dest=null;
		// Null and empty names are rejected first, so validName never receives null.
		if(name==null || name.length()<=0)
		{
			//"Debes completar todos los campos con un nombre valido"
			Toast.makeText(this, R.string.fillallfields, Toast.LENGTH_SHORT).show();
			return null;
		}
		if(!validName(name))
		{
			Toast.makeText(this, this.getString(R.string.invalidchars,getInvalidChars()), Toast.LENGTH_SHORT).show();
			return null;
		}
		
		dest = padre.newChild(name);
		// An existing child is refused. Every failing case shows a toast and returns null, so
		// callers only test for null.
		if (dest.exists()) {
			// "El archivo " + name + " ya existe."
			Toast.makeText(this, this.getString(R.string.palreadyexists, name), Toast.LENGTH_SHORT).show();
			dest=null;
		}
		return dest;
	}
	
	/**
	 * Performs the creation once the name is validated and any remount is done. A directory is
	 * created, announced and then opened as the new current directory. A file goes through
	 * createWithData. Any exception becomes a toast and a false result.
	 */
	final boolean finalExecuteCreateFileDir(final String name,final boolean dir,final Fileroot dest,final String data)
	{
		boolean result=false;
		try
		{
			if(dir)
			{
				dest.mkdir();
				// name + " created"
				Toast.makeText(this, name + " created", Toast.LENGTH_SHORT).show();
				// The notify hook runs before the reload and the read, so the executor then lists
				// the new directory itself.
				notifyUpdatedFile(dest);
				dest.reload();
				this.getCurrentExecutor().readDirectory(dest);
			} else
			{
				// Null data is written as empty text.
				createWithData(dest,name,data==null?"":data);
			}
			result=true;
		} catch (Exception e)
		{
			e.printStackTrace();
			// "Unable create directory " + name
			Toast.makeText(this, this.getString(dir?R.string.unablecreatedir:R.string.unablecreatefile,name)
					, Toast.LENGTH_SHORT).show();
			result=false;
		}
		return result;
	}
	
	/**
	 * Ejecuta la creacion del fichero.
	 * @param padre
	 * @param name
	 * @param dir
	 * @param data
	 * @return
	 */
	public boolean executeCreateFileDir(final Fileroot padre,final String name,final boolean dir,final String data)
	{
		boolean result=false;
		final Fileroot dest = testValidDest(padre,name);
		
		if(dest==null) return false;
		// The manager is built around dest, and needsRemounting decides whether a remount dialog
		// must come before the creation.
		AutoRW_RO_Manager manager=new AutoRW_RO_Manager(null,dest,null);
		if(manager.needsRemounting()) 
		{
			AutoRW_RO_Manager.AutoRW_RO_Dialog dialog;
			// Se necesita escritura antes de crear
			dialog = new AutoRW_RO_Manager.AutoRW_RO_Dialog(getBaseContext(),
					manager
					)
			{
				public void onRWOperation(AutoRW_RO_Manager manager,AutoRW_RO_Manager.AutoRWOperation selected)
				{
					if(selected!=null)
					{
						// The creation runs only if the user picked an operation; a null selection
						// drops it.
						finalExecuteCreateFileDir(name,dir,dest,data);
					}
				}
			};
			dialog.show();
			// True here means the name was valid and creation is pending in the dialog, not that
			// the file already exists.
			result=true;
		} else
		{
			result=finalExecuteCreateFileDir(name,dir,dest,data);
		}
		return result;
	}
	
	/**
	 * Notifies, writes the text, rereads the parent directory and opens the new file externally as
	 * text/plain. An exception at any step gives a toast and false; steps already done are not
	 * undone.
	 */
	private boolean createWithData(Fileroot nuevo,String name,String data)
	{
		boolean result=false;
		try
		{
			notifyUpdatedFile(nuevo);
			nuevo.createWithText(data);
			this.getCurrentExecutor().readDirectory(nuevo.getParentFile());
			launchExternalActivity(nuevo,"text/plain");
			result=true;
		} catch (Exception e)
		{
			e.printStackTrace();
			// "Unable create file " + name
			Toast.makeText(this, this.getString(R.string.unablecreatefile, name), Toast.LENGTH_SHORT).show();
			result=false;
		}
		return result;
	}
	
	/**
	 * Empty hook, called just before a new directory or file is created.
	 */
	public void notifyUpdatedFile(Fileroot file)
	{
	}

	public void setSize(int size)
	{
		// Only -20 through 99 is accepted. A value outside that range leaves zoom unchanged, but
		// the current zoom is still reapplied. For example, volume up at 99 calls setSize(100),
		// which keeps 99.
		if (size >= -20 && size < 100) this.zoom = size;
		// setZoom is called on the class, not on the current adapter instance.
		filerootAdapter.setZoom(this.zoom);
		// In grid mode the column width can change, so this block keeps roughly the same first row
		// on screen after the change.
		if (Preferences.getGridMode())
		{
			int firstVisiblePosition = Files.getFirstVisiblePosition();
			View firstChildView = Files.getChildAt(0);
			int firstChildTop = firstChildView == null ? 0 : firstChildView.getTop();
			// With no visible child the left edge is -1, which skips the column count.
			int firstChildLeft = firstChildView == null ? -1 : firstChildView.getLeft();
			if (firstChildLeft >= 0)
			{
				int i;
				// The first child's height stands for the row height in the one-third test below.
				int rowHeight = firstChildView == null ? 0 : firstChildView.getHeight();
				// Contar las columnas de la primera fila
				for (i = 1; true; i++)
				{
					View child = Files.getChildAt(i);
					// Walks the children until one starts at or left of the first child's left
					// edge, which is where the second row begins. For example, left edges 0, 120,
					// 240, 0 stop the loop at i=3, giving 3 columns.
					if (child == null || child.getLeft() <= firstChildLeft) break;
				}

				// Si la primera fila casi no se ve, saltar a la siguiente
				if (firstVisiblePosition >= i && firstChildTop < -rowHeight / 3)
				{
					// Skips to the next row when the first row is more than a third hidden. For
					// example, with rowHeight 90 and top -40 (below -30), 3 columns and position
					// 6, the grid is set to show position 9.
					firstVisiblePosition += i;
				}
			}
			((GridView) Files).setColumnWidth(filerootAdapter.getCompactColumnWidth());
			((GridView) Files).setSelection(firstVisiblePosition);
		}
		// Redraws every item at the new zoom, in list mode too.
		Files.invalidateViews();
	}
	
	/**
	 * Read from Preferences in onCreateViewSMFragment2 unless a retained status restores it.
	 * setSize does not write it back.
	 */
	int zoom;

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Until scriptManagerActivity reports the activity as initialised, every key goes straight
		// to the parent.
		if (!scriptManagerActivity.isInited(this.getActivity())) return super.onKeyDown(keyCode, event);

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
			// Volume down zooms out by one step and volume up zooms in. Returning true reports the
			// key as handled.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) setSize(zoom - 1); else setSize(zoom + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	abstract protected void pauseFileWatcher();
	@Override
	public void onPause()
	{
		super.onPause();
		// The watcher is paused after the parent's onPause, and cached icons are then dropped from
		// the adapter.
		pauseFileWatcher();
		clearIcons();
	}
	abstract protected void resumeFileWatcher();
	@Override
	public void onResume()
	{
		super.onResume();
		resumeFileWatcher();
	}
	
	@Override
	public void onDestroy()
	{
		// Removes the listener added in onCreateViewSMFragment2, before the parent's teardown.
		Preferences.removePreferencesChangeListener(this.getBaseContext(),this);
		super.onDestroy();
	}
	
	protected void clearIcons()
	{
        if(myArrayAdapter!=null) myArrayAdapter.clearIcons();
	}
	
	public void onDetach()
	{
		//Finalizar actualizaciones del adapter
		if(myArrayAdapter!=null) myArrayAdapter.finalizar();
		// The adapter is finalised before the parent detaches; the null check covers a screen that
		// never listed anything.
		super.onDetach();
	}
	
	public Object onRetainNonConfigurationInstanceChild()
	{
		// Captured on configuration change. onCreateViewSMFragment2 reads it back through
		// getLastNonConfigurationInstance and restores from it.
		return new FileBrowserActivityInterface$fbaiStatus(this);
	}
	
	/**
	 * Crea el View con el browser dentro de una activity o un fragment.
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 */
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateViewSMFragment(inflater, container, savedInstanceState,R.layout.browser);
		
		Error = (TextView) this.findViewById(R.id.error);
		ErrorIcon = (ImageView) this.findViewById(R.id.erroricon);
		filterLayout = findViewById(R.id.filterLayout);
		filterBox=(EditText)findViewById(R.id.filterBox);
		Layauterror=findViewById(R.id.Layauterror);
		

		// These three are hidden here. selectthis still gets this class as click listener, so
		// onClick handles it if it is ever shown.
		findViewById(R.id.selectmenu).setVisibility(View.GONE);
		findViewById(R.id.selectthis).setVisibility(View.GONE);
		findViewById(R.id.openedpwd_view).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
		// Matches the full-colour folder icon set just above; the dontfilterfolder click toggles
		// both together.
		filterFolders=true;
		
		// All these ids go to the final onClick, which throws for any id it does not list.
		findViewById(R.id.updir).setOnClickListener(this);
		findViewById(R.id.updir2).setOnClickListener(this);
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.filter).setOnClickListener(this);
		findViewById(R.id.newdir).setOnClickListener(this);
		findViewById(R.id.sort).setOnClickListener(this);
		findViewById(R.id.selectthis).setOnClickListener(this);
		findViewById(R.id.dontfilterfolder).setOnClickListener(this);
		
		toolBar = findViewById(R.id.toolbar);
		toolBar.setVisibility(Preferences.getShowToolBar(getBaseContext()) ? View.VISIBLE
				: View.GONE);
		// Must come after toolBar is assigned, because it attaches the touch listener to it.
		setBarsHiddeners();
		filterLayout.setVisibility(View.GONE);
		setProgressVisibility(Preferences.getShowUseBar(this)?View.VISIBLE:View.GONE);
		setProgressMax(1000);
		
		HorizontalScrollView horErro = ((HorizontalScrollView)findViewById(R.id.ErrorScrollView));
		horErro.setHorizontalScrollBarEnabled(false);
        //Gesture detection
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
		    @SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
		    {
		        // statusGestureDetector is created by setBarsHiddeners above, before any touch can
		        // arrive.
		        return statusGestureDetector.onTouchEvent(event);
		    }
		};
        
		Error.setOnTouchListener(gestureListener);
		
		
		// Needs filterLayout and filterBox already found. Through loadGridMode it also assigns
		// Files and attaches the item listeners.
		this.setActions();
		
		FileBrowserActivityInterface$fbaiStatus status=(FileBrowserActivityInterface$fbaiStatus)this.getLastNonConfigurationInstance();
		
		//Registrar listener del SharedPreferences
		Preferences.addPreferencesChangeListener(this,this);
		this.setProgressValue(500);
		
		// After a configuration change the retained status restores the state; otherwise zoom
		// comes from Preferences.
		if(status!=null)
		{
			status.restoreConfiguration(this);
		} else
		{
			zoom=Preferences.getBrowserZoom(this);
		}
	}
	
	// *****************************************************************
	// ** Metodos + Utiles
	// *****************************************************************
	
	//TODO:  refactory FILEBROWSER ACTVITY IFACE
	private void setErrorException(final FileBrowserExecutor file)
	{
		// With no exception, the root folder icon and the default status listeners return and the
		// list is shown. With an exception, the list becomes INVISIBLE (keeping its space), the
		// exception's icon is shown (or the root icon when it has none), and its callbacks are
		// wrapped to receive the executor. A callback it lacks leaves a null listener.
		FilerootException fex = file.getException();
		if (fex == null)
		{
			ErrorIcon.setImageBitmap(file.getRootFolderIcon());
			Layauterror.setOnLongClickListener(this.onErrorLongClickListener);
			Layauterror.setOnClickListener(this.onErrorClickListener);
			Files.setVisibility(View.VISIBLE);
			return;
		}
		Files.setVisibility(View.INVISIBLE);
		Bitmap bicon = fex.getIcon();
		if (bicon == null) bicon = file.getRootFolderIcon();
		ErrorIcon.setImageBitmap(bicon);
		final FilerootException$onClickListener onclic = fex.getOnClickListener();
		final FilerootException$onLongClickListener onLclick = fex.getOnLongClickListener();
		View.OnLongClickListener onLongClickListener = null;
		View.OnClickListener onClickListener = null;
		if (onLclick != null) onLongClickListener = new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				return onLclick.onLongClick(file);
			}
		};
		if (onclic != null) onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onclic.onClick(file);
			}
		};
		Layauterror.setOnLongClickListener(onLongClickListener);
		Layauterror.setOnClickListener(onClickListener);

		// Only in the error case is the status text replaced; otherwise it keeps the directory
		// text set by fillDirectoryContent.
		Error.setText(fex.getMessage());
	}
	
	
	private void setActions()
	{
		//Listener para menu contextual
		onErrorLongClickListener
				= new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
			    // The popup is anchored to the long-pressed status view.
			    final PopupMenu menu = new PopupMenu(FileBrowserActivityInterface.this.getActivity(), v);
				
				MenuInflater inflater = menu.getMenuInflater();
				inflater.inflate(R.menu.folder_properties, menu.getMenu());
		        
		        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
			        	// The current file is read when the item is clicked, not when the menu
			        	// opens.
			        	Fileroot current = FileBrowserActivityInterface.this.getCurrentExecutor().getCurrentFile();
			        	//TODO: No feliz con el if
			        	switch(item.getItemId())
			        	{
			        		// Only openas acts and returns true. close, refresh, newdir and
			        		// remount_rw fall through to false.
			        		case R.id.close:
							break;
			        		case R.id.openas:
			        			launchExternalActivity(current, MimeType.getAndroidMimetype(current));
					            return true;
			        		case R.id.refresh:
			        		case R.id.newdir:
			        		case R.id.remount_rw:
							break;
					    }
					    return false;
					}
				});
				// The open item is shown only when files, not directories, are being selected.
				MenuItem open = menu.getMenu().findItem(R.id.open);
		        open.setVisible(showFiles);
		        menu.show();
		        return true;
			}
		};
		onErrorClickListener=null;
				
		loadGridMode();
		
		updateCloseListener();
		
		//Activar el filtro
        findViewById(R.id.dontfilter)
        	.setOnClickListener(new View.OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						// Desactivar o activar el filtro segun llege el
						// mensaje
						enableFilter(filterLayout.getVisibility()!=View.VISIBLE);
					}
				});
        

        // Only afterTextChanged does work: each edit rebuilds the listing with the new filter
        // text.
        TextWatcher watcher = new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				restoreContent();
			}
		};
        //filtrar archivos o carpetas
        filterBox.addTextChangedListener(watcher);
	}
	
	private void updateCloseListener()
	{
        //Click del close listener
        this.setCloseClickListener(!Preferences.getShowClose(this)?null:new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//TODO: Con esta implementacion no tendria que haber un finish??
				executeClose();
			}
		});
	}
	
	/**
	 * The close button's action: closes the current browser, the tab in the manager (the last tab
	 * finishes it).
	 */
	protected void executeClose()
	{
		getCurrentExecutor().close();
	}

	/**
	 * Touches on the toolbar, its buttons and the title go to the status line's gesture detector;
	 * false leaves them to the touched view too.
	 */
	protected boolean onErrorBarTouch(View v, MotionEvent event)
	{
		return statusGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Hides the other list view and detaches its adapter, makes the chosen one Files and attaches
	 * the click listeners to it. No adapter is set here; a later fillDirectoryContent attaches
	 * one.
	 */
	private void loadGridMode()
	{
		AbsListView newFiles;
		if (Preferences.getGridMode())
		{
			AbsListView tmp =
				(ListView) findViewById(R.id.Files_expanded);
			tmp.setVisibility(View.GONE);
			tmp.setAdapter(null);
			
			newFiles = (AbsListView) findViewById(
					R.id.Files_compact);
			newFiles.setVisibility(View.VISIBLE);
			((GridView) newFiles).setColumnWidth(filerootAdapter.getCompactColumnWidth());
		} else
		{
			AbsListView tmp = 
				(GridView) findViewById(R.id.Files_compact);
			
			tmp.setVisibility(View.GONE);
			tmp.setAdapter(null);
			newFiles = (AbsListView) findViewById(
					R.id.Files_expanded);
			newFiles.setVisibility(View.VISIBLE);
		}
		Files = newFiles;

			newFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// A null item returns false, so the long press is not consumed.
					Fileroot file = (Fileroot) parent.getItemAtPosition(position);
					if (file != null)
					{
						selectedLong(file);
						return true;
					}
					return false;
				}
			});
		    
			newFiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
			{
				Fileroot file = (Fileroot) parent.getItemAtPosition(position);
				
				if(file==null) return;
				// Directories are always entered. A file is toggled here in browsable mode; in
				// multiselect (not browsable) the page's onSelectedFile toggles it.
				if (file.isDirectory())
				{
					// Any read in progress is stopped before the executor reads the tapped
					// directory.
					stopReadingCurrent();
					getCurrentExecutor().readDirectory(file);
					return;
				}
				// Primero si esta en el modo browsable
				if (FileBrowserActivityInterface.this.browsable)
					FileBrowserActivityInterface.this.toggleSelection(file);
				onSelectedFile(file);
			}
		});
	}
	
	private void selectedLong(final Fileroot file)
	{
		onLongSelected(file);
	}
	
	public void invalidateViews()
	{
		Files.invalidateViews();
	}
	
	/**
	 * Rebuilds the listing from the current executor. It runs after filter edits, filter toggles,
	 * sort changes and grid-mode changes.
	 */
	public final void restoreContent()
	{
		fillDirectoryContent(this.getCurrentExecutor());
	}
	
	// *****************************************************************
	// ** Metodos que llenan la lista de archivos
	// *****************************************************************

	/**
	 * Llena la lista con los hijos del directorio actual del executor.
	 * 
	 * @param currentDirectory
	 */
	protected final void fillDirectoryContent(FileBrowserExecutor currentDirectory)
	{
		// The selection is read before the adapter is replaced, so forceSelected can reapply it to
		// the new adapter below.
		ArrayList selectedFiles = this.getSelectedFiles();
		Fileroot currentFile = currentDirectory.getCurrentFile();
		Fileroot[] parsedFiles = currentDirectory.getChildren();
		
		// The status line shows the directory being processed; setErrorException replaces this
		// with the exception message when there is one.
		Error.setText(currentDirectory.getProcesingDir());
		// The executor must always provide a children array, even an empty one.
		if (parsedFiles == null) throw new RuntimeException("Unexpected");
		Fileroot[] files = new Fileroot[parsedFiles.length];

		// Arrays.sort works in place, so the copy keeps the executor's own array in its original
		// order.
		System.arraycopy(parsedFiles, 0, files, 0, parsedFiles.length);
		Arrays.sort(files, Fileroot.getSorter(currentDirectory.getShortOrder()));

		// The filter applies only while the filter bar is visible and there is something to
		// filter.
		if (filterLayout.getVisibility() == View.VISIBLE
				&& files.length > 0)
		{
			files = Fileroot.filterFilesroot(files, filterBox.getText().toString(), filterFolders, false, true);
		}
		//Parsear excepciones aqui:
		setErrorException(currentDirectory);
		updateUpDirButtons();
		// Without an error, the status line is scrolled to the right edge of the text. The scroll
		// is posted so it runs later on the UI thread, after the text change.
		if(currentDirectory.getException()==null)
		{
			((HorizontalScrollView)findViewById(R.id.ErrorScrollView))
				.post(new Runnable()
			{
				@Override
				public void run()
				{
					((HorizontalScrollView)	findViewById(R.id.ErrorScrollView))
						.scrollTo((Error.getRight()),0);
				}
			});
		}
		// The previous adapter is finalised before it is replaced.
		if (myArrayAdapter != null)
			{ myArrayAdapter.finalizar(); }

		ArrayList list = new ArrayList();
		list.addAll(Arrays.asList(files));
        // The icon loader is keyed to the current folder's real path; when there is no current
        // file, updateIcons falls back to the processing directory.
        myArrayAdapter = new filerootAdapter(this, 
        		R.layout.browser_list_item, R.id.archive, list,
        		new updateIcons(currentFile!=null?currentFile.getRealPath():null));
        filerootAdapter.setZoom(this.zoom);
        if(Files instanceof ListView)
        {
        	 ((ListView)Files).setAdapter(myArrayAdapter);
        } else
        {
        	 ((GridView)Files).setAdapter(myArrayAdapter);
        }
        // Reapplies the selection captured before the rebuild.
        if(selectedFiles!=null) this.myArrayAdapter.forceSelected(selectedFiles);
        	
		this.invalidateViews();
	}
	/**
	 * Supplies the path, directory test, name and logging hooks the adapter's icon loader needs.
	 * The constructor stores Fileroot.getFileIcons for the folder in requested.
	 */
	class updateIcons extends filerootAdapter.updateIcons
	{
		
		int requested;
		public updateIcons(String createdWithFolder)
		{
			requested=Fileroot.getFileIcons(createdWithFolder!=null?createdWithFolder:
					getCurrentExecutor().getProcesingDir());
		}
		
		@Override
		protected String getIconFilePath(Fileroot fileroot)
		{
			return fileroot.getIconFilePath();
		}
		@Override
		protected boolean isDirectory(Fileroot file)
		{
			return file.isDirectory();
		}
		@Override
		protected void info(String msg)
		{
			// info and error both log through SMsg.e under the same tag.
			SMsg.e("FFFFF",msg);
		}
		@Override
		protected void error(String msg)
		{
			SMsg.e("FFFFF",msg);
		}
		@Override
		protected String getName(Fileroot file){ return file.getName(); };
		
		@Override
		/**
		 * Implementacion de File para cargar iconos que sirve para File, por eso no se funca en archivos packed
		 */
		public Bitmap getDefaultIcon(Fileroot file,Context c)
		{
			// The default icon is the bitmap resource that Fileroot.getFileIcons picks for the
			// file.
			return Bitmaps.getBitmapResource(Fileroot.getFileIcons(file));
		}
	}
	/**
	 * Reads the URI scheme of a packed root's encoded path, or of the processing directory when
	 * there is no current file. Only http and https give true; a non-root current file always
	 * gives false.
	 */
	private boolean isInetRootFile(FileBrowserExecutor currentExecutor,Fileroot currentRootFile)
	{
		String protocol=null;
		if(currentRootFile instanceof FilerootPacked && currentRootFile.isRoot())
		{
			String rpath=((FilerootPacked)currentRootFile).getRootEncodedPath();
			protocol=Uri.parse(rpath).getScheme();
		}else if(currentRootFile==null)
		{
			String rpath=currentExecutor.getProcesingDir();
			protocol=Uri.parse(rpath).getScheme();
		}
		return protocol!=null && (protocol.equals("http") || protocol.equals("https"));
	}
	/**
	 * Actualiza el estado de los dos botonoes para subir en el directorio.
	 */
	private void updateUpDirButtons()
	{
		//Si se debe esconder o no segun la configuracion
    	boolean isVisible=false;
    	// canGoUp needs a current file and either no exception or one that allows going up.
    	boolean canGoUp=false;
    	FileBrowserExecutor currentExecutor=getCurrentExecutor();
    	Fileroot currentRootFile = currentExecutor.getCurrentFile();
		FilerootException ex = currentExecutor.getException();
		//Si tiene algun error mostrar la err
		if( ((ex!=null && ex.allowUp()) || ex==null) && currentRootFile!=null)
		{
			canGoUp=true;
    		// updir2 is hidden when the HideUpDir2 preference is set and the toolbar is visible,
    		// so only the toolbar's up button shows.
    		isVisible=true;
    		//Ocultar el switcher si esta activo el otro
    		if(Preferences.getHideUpDir2(this.getBaseContext()) && toolBar.getVisibility()==View.VISIBLE) isVisible=false;
    	}
		
		boolean isEnabled=canGoUp;
		
		((ImageView)findViewById(R.id.updir)).setImageResource(R.drawable.ic_menu_up);
		
		boolean showinet=isInetRootFile(currentExecutor,currentRootFile);
		if(canGoUp || showinet)
		{
			// Going up is possible from a non-root, or from a packed root with an underlying root
			// file. For example, a plain filesystem root disables updir and hides updir2.
			boolean canNavigate = canGoUp && (!currentRootFile.isRoot() || 
					(currentRootFile instanceof FilerootPacked && ((FilerootPacked)currentRootFile).getRootFile()!=null));
			isVisible&=canNavigate;
			if(showinet)
			{
				((ImageView)findViewById(R.id.updir)).setImageResource(R.drawable.ic_menu_save);
				isEnabled=true;
			} else
			{
				isEnabled=canNavigate;
			}
		}
		
		findViewById(R.id.updir).setEnabled(isEnabled);
		// updir2 is enabled exactly when it is visible.
		findViewById(R.id.updir2).setEnabled(isVisible);
		
		findViewById(R.id.updir2).setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	
	/**
	 * Muestra u oculta el filtro y recarga el contenido.
	 */
	final void enableFilter(boolean toogle)
	{
		// Closing the filter also hides the soft keyboard. Both directions refill the listing, so
		// the filter is applied or removed at once.
		if(toogle==false)
		{
			InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			filterLayout.setVisibility(View.GONE);
		} else
		{
			filterLayout.setVisibility(View.VISIBLE);
		}
		restoreContent();
	}

	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String id)
	{
		if(id.equals("browser_zoom"))
		{
			// The new zoom goes through setSize, so its range check applies.
			this.setSize(Preferences.getBrowserZoom(this)); 
		} else if(id.equals("title_big_close"))
		{
			updateCloseButton();
		} else if(id.equals("showclose"))
		{
			updateCloseListener();
		}else if(id.equals("showusebar"))
		{
			setProgressVisibility(Preferences.getShowUseBar(this)?View.VISIBLE:View.GONE);
		}
	}

	public void setProgressValue(int value)
	{
		this.setProgress(value);
	}
	
    
	/**
	 * currentRootFile can be null, and the updir branch handles that through isInetRootFile.
	 */
	public final void onClick(View view)
    {
    	Fileroot parentDir=null;
    	
    	FileBrowserExecutor currentExecutor=getCurrentExecutor();
    	Fileroot currentRootFile = currentExecutor.getCurrentFile();

    	int id=view.getId();
    	switch(id)
    	{
    		
    		case R.id.selectthis:
    			onSelectThisPressed();
    			break;
    		
    		case R.id.updir2:
			case R.id.updir:
				if(id==R.id.updir && isInetRootFile(currentExecutor,currentRootFile))
				{
					// isInetRootFile is true for a non-null current file only when it is a packed
					// root, so the cast holds. Before Gingerbread a chooser opens the URI; later
					// versions use DownloadReceiver.
					Uri uri=Uri.parse(currentRootFile!=null?((FilerootPacked)currentRootFile).getRootEncodedPath():currentExecutor.getProcesingDir());
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
					{
						Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
						downloadIntent.setData(uri);
						startActivity(Intent.createChooser(downloadIntent,
								"Download using"));
					} else
					{
						DownloadReceiver.downloadUri(getBaseContext(), uri,true);
					}
					break;
				}
				
				//Si estaba tomado como dir
				if(currentRootFile.isRoot())
				{
					Fileroot toNavigate=null;
					if(currentRootFile instanceof FilerootPacked )
					{
						toNavigate=((FilerootPacked)currentRootFile).getRootFile();
					}
					if(toNavigate!=null)  parentDir=toNavigate.getParentFile();
					else if(!currentRootFile.isRoot())
					{
						throw new RuntimeException("Unexpected");
					} else
					{
						SMsg.e(LOG_TAG,"To Speed press");
						break;
					}
				} else
				{
					// A non-root directory goes to its parent.
					parentDir=currentRootFile.getParentFile();
				}
				stopReadingCurrent();
				this.getCurrentExecutor().readDirectory(parentDir);
    			break;
    		case R.id.home:
    			newpwd();
    			break;
			case R.id.filter:
				enableFilter(filterLayout.getVisibility()!=View.VISIBLE);
				break;
			case R.id.newdir:
				//En archivos empaquetados no se pueden crear directorios
				if(currentRootFile instanceof FilerootPacked)
				{
					// Packed files refuse new directories with a toast.
					Toast.makeText(this,  R.string.unablnewdirsonfilerootpacked, Toast.LENGTH_SHORT).show();
					break;
				}
				// Clears the remembered text so onPrepareDialog shows an empty field.
				dialogInputText=null;
				showDialog(DLG_NEW_DIR);
				break;
			//Cambiar el orden de la lista de archivos.
			case R.id.sort:
			{
				// The three items map to date, size and name, all ascending.
				floatingDialog sortDialog = new floatingDialog(this.getBaseContext());
				sortDialog.setItems(new CharSequence[]{
						this.getString(R.string.date),
						this.getString(R.string.size),
						this.getString(R.string.name_asecas)
						},new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int pos)
					{
						Fileroot.Sort order;
						switch(pos)
						{
							default:
							// Any unexpected position falls back to date order.
							case 0:order = Fileroot.Sort.DATE_ASC;break;
							case 1:order = Fileroot.Sort.SIZE_ASC;break;
							case 2:order = Fileroot.Sort.NAME_ASC;break;
						}
						getCurrentExecutor().setSortOrder(order);
						// The listing is refilled so the new order is applied.
						restoreContent();
					}
				});
				sortDialog.show();
				break;
			}
			case R.id.dontfilterfolder:
				// The folder icon turns grey while the filter leaves folders alone, and full
				// colour while it filters them too.
				filterFolders=!filterFolders;//toggle
				if(filterFolders) ((ImageView)findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
				else ((ImageView)findViewById(R.id.dontfilterfolder)).setImageBitmap(Bitmaps.getBitmapGrayedResource(R.drawable.file_folder));
					
				// Actualizar el directorio.
				restoreContent();
				break;
			default:
				// Any view given this listener must have one of the ids above, or the click
				// throws.
				throw new RuntimeException("UNEXPECTED");

    	}
    	return;
    }
	
	/**
	 * Empty hook, called before every new directory read.
	 */
	protected void stopReadingCurrent()
	{
	}
	
	/**
	 * Opens the Uri chosen in the selector in the current browser.
	 */
	static class newPath extends newUriSelectorDialog
	{
		private final FileBrowserActivityInterface fbai;
		private final FileBrowserExecutor exec;
		/**
		 * onUriSelected ignores newTab and always reads the URI in this executor, after stopping
		 * the current read.
		 */
		newPath(FileBrowserActivityInterface fbai, FileBrowserExecutor exec, boolean allowAdd, boolean allowNewBrowse)
		{
			super(exec, allowAdd, allowNewBrowse);
			this.fbai=fbai;
			this.exec=exec;
		}
		@Override
		public void onUriSelected(Uri uri, boolean newTab)
		{
			fbai.stopReadingCurrent();
			exec.readDirectory(uri);
		}
	}

	/**
	 * Abre el dialogo para introducir una nueva ruta.
	 */
	protected void newpwd()
	{
		// Both options are off, for adding and for browsing in a new tab.
		new FileBrowserActivityInterface.newPath(this, 
				this.getCurrentExecutor(), false,false).show();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog;
	    switch (id) {
	    	case DLG_NEW_DIR:
	    		 newFileDir = new InputDialog(this, R.string.newdir,
						R.string.directoryname)
				{
						protected boolean OnOKAction(String t)
				        {
							Fileroot folder = getCurrentExecutor().getCurrentFile();
							// The directory is created in the executor's current file. The dialog
							// receives executeCreateFileDir's result, which is false when the name
							// is rejected.
							return executeCreateFileDir(folder, t,true,null);
				        }
				    };
				    dialog=newFileDir;
	    		break;
			default:
			    	dialog= super.onCreateDialog(id);
			    	break;
	    }
	    return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		// Each time the new-directory dialog is shown, its field is set to the remembered text or
		// emptied.
		switch (id) {
			case DLG_NEW_DIR:
				newFileDir =(InputDialog) dialog;
				if(dialogInputText!=null)
				{
					newFileDir.setText(dialogInputText);
				} else
				{
					newFileDir.setText("");
				}
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	};
	
	protected void onSelectThisPressed()
	{
	}
	
	protected abstract void OnCurrentSelected();

	private void setBarsHiddeners()
	{
        View.OnTouchListener toolBarEvent = new View.OnTouchListener()
    	{
    		public boolean onTouch(View v, MotionEvent event)
    		{
    			// Every toolbar touch is passed to the status gesture detector.
    			return onErrorBarTouch(v,event);
    		}
    	};

    	//barra de herramientas
        toolBar.setOnTouchListener(toolBarEvent);
        
        findViewById(R.id.updir).setOnTouchListener(toolBarEvent);
        findViewById(R.id.home).setOnTouchListener(toolBarEvent);
        findViewById(R.id.filter).setOnTouchListener(toolBarEvent);
        findViewById(R.id.newdir).setOnTouchListener(toolBarEvent);
        findViewById(R.id.sort).setOnTouchListener(toolBarEvent);
        findViewById(R.id.sep).setOnTouchListener(toolBarEvent);
        
        setTitleOnTOuchListener(toolBarEvent);
        
        //Detector de gestos sobre la barra de estado
        statusGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
        });
	}
	
	/**
	 * Configura la visibilidad de la toolbar
	 * @param toogle
	 */
	final void setVisibleToolBar(boolean toogle)
	{
		toolBar.setVisibility(toogle?View.VISIBLE:View.GONE);
		// The choice is saved, and the up buttons are recomputed because updir2's visibility
		// depends on the toolbar.
		Preferences.setShowToolBar(this.getActivity(), toogle);
		updateUpDirButtons();
	}
	
	protected void toggleVisibleToolBar()
	{
		boolean newValue=toolBar.getVisibility()!=View.VISIBLE;
		setVisibleToolBar(newValue);
	}
	
	protected void toggleGridMode()
	{
		// Flips the stored mode, swaps the visible list view and then refills it, because
		// loadGridMode leaves the new view without an adapter.
		Preferences.toggleGridMode();
		loadGridMode();
		restoreContent();
	}
}
