/*
 * Base fragment that answers a running script's GUI requests. Each request line becomes a dialog,
 * a background event such as a toast, a media playback, or an smc_ file command, and the answer
 * goes back on the script's gui output stream. Requests enter through showGui and crearActividad,
 * which split the line and dispatch it; file commands go to worker threads or to a picker
 * activity, and those write the reply themselves. The dlg field must be set by crearActividad
 * before showDialog, so that onCreateDialog has a dialog to return.
 */
package os.tools.console;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.FileBrowser;
import os.tools.manager.Preferences;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon;
import os.tools.utils.termProcess$GUIHandlerControler;
import os.tools.utils.termProcess$GUIThreadDataControler;

public abstract class GUIFragmentControler extends SMFragment {
	/**
	 * Dialog id for the dialog built from a script request; both dialog callbacks expect dlg to be
	 * set whenever this id is shown.
	 */
	private static final int DLG_COMMAND=9999;
	/**
	 * Current dialog built from a script request; it is replaced for each new request and cleared
	 * in onDestroy.
	 */
	private Dialog dlg=null;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DLG_COMMAND:
			// Showing DLG_COMMAND requires crearActividad to have set dlg first; otherwise this
			// throws.
			if(dlg == null)
				throw new RuntimeException("UX "+dialog);
			break;
		}
	} 
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog salida;
		switch(id) {
		case DLG_COMMAND:
			if(dlg == null)
				throw new RuntimeException("UX");
			salida=dlg;
			break;
		default:
			salida=super.onCreateDialog(id);
			break;
		}
		return salida;
	}
	
	@Override
	public void onDestroy() {
		// Clears dlg so that a request arriving later starts without the old dialog.
		if(dlg != null)
			dlg.dismiss();
		dlg=null;
		super.onDestroy();
	}
	
	public final void hideGui() {
		if(dlg != null)
			dlg.dismiss();
	}
	
	/**
	 * Shows a script's pending GUI request (called by its GUI reader on the UI thread); the
	 * answer is written to the script's gui stream.
	 */
	public void showGui(String data,termProcess$GUIHandlerControler ctrl,termProcess$GUIThreadDataControler guiThread) {
		crearActividad(ctrl,guiThread.getGuiOutputStream(),data,guiThread);
	}
	
	/**
	 * Plays argsList[1] as a MediaPlayer data source. Without -bg the reply waits for completion
	 * or error. With -bg, or when opening fails (the player is then released), it is written
	 * right away. Any error text makes the reported code 1.
	 */
	private synchronized static void playFile(Context context,ArrayList argsList,ArrayList argsListOpts,FileOutputStream outputStream,termProcess$GUIThreadDataControler guiDataThread) {
		String errorMessage=null;
		// The code stays -2 when arguments are missing or opening fails; in both cases an error
		// text is set, so writeResponse_smc_ reports 1.
		int retCode=-2;//error to open
		if(argsList.size() < 2)
			errorMessage="Too few Arguments";
		// The player is created even when arguments are missing, and it is released below in that
		// case.
		MediaPlayer mp=new MediaPlayer();
		Exception exception=null;
		if(errorMessage == null)
			try {
				mp.setDataSource((String)argsList.get(1));
				mp.prepare();
				mp.start();
				retCode=0;//open
			} catch(Exception e) {
				exception=e;
			}
		if(exception != null && errorMessage == null) {
			exception.printStackTrace();
			if(errorMessage == null)
				errorMessage=exception.getClass().getSimpleName();
		}
		if(retCode != 0)
			mp.release();
		// With -bg, the reply carries code 0 right after start while playback continues.
		if(argsListOpts.contains("-bg") || retCode != 0)
			writeResponse_smc_(context,null,retCode,errorMessage,outputStream,guiDataThread);
		else {
			//the thread releases the player once playback completes or fails
			Thread t=new GUIFragmentControler$1(mp);
			// Both listeners notify this thread's monitor, which wakes the thread so it releases
			// the player.
			t.start();
			mp.setOnCompletionListener(new GUIFragmentControler$2(t,context,retCode,errorMessage,outputStream,guiDataThread));
			mp.setOnErrorListener(new GUIFragmentControler$3(t,context,errorMessage,outputStream,guiDataThread));
		}
	}
	
	/**
	 * Checks only the first space-separated word after trimming; e.g. "showToastShort hello" is a
	 * background event, while "showToastShortX" is not.
	 */
	public static boolean isBGGUIEvent(String line) {
		line=line.trim();
		String[] data=line.split(" ");
		return(data[0].equals("showToastLong") || data[0].equals("showToastShort") || data[0].equals("smc_playFile"));
	}
	
	/**
	 * Dispatches one request line: smc_ commands are parsed into arguments and options, background
	 * events go to dialogCreator with a plain context, and anything else becomes the dialog shown
	 * through DLG_COMMAND.
	 */
	public static void crearActividad(termProcess$GUIHandlerControler threadRef,FileOutputStream outputStream,final String data,termProcess$GUIThreadDataControler guiDataThread) {
		if(data.startsWith("smc_")) {
			//command line: smc_<name> [options] args [-- args]
			String[] args=data.split(" ");
			// The command name in args[0] is not unescaped; only its arguments are.
			for(int i=1;i < args.length;i++)
				args[i]=Misc.unEsc(args[i]);
			ArrayList argsList=new ArrayList();
			ArrayList argsListOpts=new ArrayList();
			argsList.add(args[0]);
			int i;
			for(i=1;i < args.length;i++)
				if(args[i].equals("--"))
					break;
				else if(args[i].startsWith("-"))
					argsListOpts.add(args[i]);
				else
					argsList.add(args[i]);
			for(i++;i < args.length;i++)
				argsList.add(args[i]);
			// playFile needs only a context, so it runs without the launcher and file-browser
			// checks below.
			if(argsList.get(0).equals("smc_playFile"))
				playFile(threadRef.getContext(),argsList,argsListOpts,outputStream,guiDataThread);
			else {
				GUIFragmentControler activity=threadRef.getGuiActivity();
				// File commands need the launcher activity with a modifyFiles$Parent in front;
				// otherwise the script gets the toast's text as an error.
				if(activity.getActivity() instanceof launcherActivityReal) {
					SMFragment activeFragment=((launcherActivityReal)(activity.getActivity())).getActiveFragment();
					if(activeFragment instanceof modifyFiles$Parent) {
						processSMC_Command((modifyFiles$Parent)activeFragment,argsList,argsListOpts,outputStream,guiDataThread);
						return;
					}
				}
				SMFragment.Toast.makeText(activity.getActivity(),"Unable execute smc commands in bg",Toast.LENGTH_LONG).show();
				writeResponse_smc_(activity.getActivity(),null,1,"Unable execute smc commands in bg",outputStream,guiDataThread);
			}
		} else if(isBGGUIEvent(data)) {
			// Background events must not produce a dialog; a non-null result throws.
			if((new dialogCreator(threadRef.getContext(),outputStream,guiDataThread)).processData(data) != null)
				throw new RuntimeException("UX");
		} else {
			GUIFragmentControler activity=threadRef.getGuiActivity();
			// Only one request dialog is kept at a time, so the previous one is dismissed before
			// dlg is replaced.
			if(activity.dlg != null)
				activity.dlg.dismiss();
			// The dialog is built with the activity because it is shown on screen, unlike the
			// background branch, which uses the thread's context.
			activity.dlg=(new dialogCreator(activity.getActivity(),outputStream,guiDataThread)).processData(data);
			if(activity.dlg != null)
				activity.showDialog(DLG_COMMAND);
		}
	}
	
	private static void processSMC_Command(modifyFiles$Parent parent,ArrayList argsList,ArrayList argsListOpts,FileOutputStream outputStream,termProcess$GUIThreadDataControler guiDataThread) {
		// Each file command produces its own reply; an unknown name gets a raw error reply with
		// code 1 and no toast.
		if(argsList.get(0).equals("smc_cp"))
			processCP(parent,argsList,argsListOpts,outputStream,guiDataThread);
		else if(argsList.get(0).equals("smc_mv"))
			processMV(parent,argsList,argsListOpts,outputStream,guiDataThread);
		else if(argsList.get(0).equals("smc_rm"))
			processRM(parent,argsList,argsListOpts,outputStream,guiDataThread);
		else if(argsList.get(0).equals("smc_mkdir"))
			processMKDIR(parent,argsList,argsListOpts,outputStream,guiDataThread);
		else if(argsList.get(0).equals("smc_pick"))
			processPICK(parent,argsList,argsListOpts,outputStream,guiDataThread);
		else
			writeResponse(outputStream,"ERROR:Unknown command\n1\n",guiDataThread);
	}
	
	static void checkUri(Uri uri) throws PluginInterface$MalformedUri {
		String scheme=uri.getScheme();
		if(scheme == null || scheme.length() <= 0)
			throw new PluginInterface$MalformedUri("Malformed file uri ["+uri.getEncodedPath()+"], use long uri format");
		if(!PluginManager.parsesUri(uri))
			throw new PluginInterface$MalformedUri("Unknown "+scheme+" scheme, install SManager add-on");
	}
	
	/**
	 * Turns the arguments from index 1 up to end (exclusive) into Fileroot objects, in argument
	 * order; glob matches are added in the order filterFilesroot returns them.
	 */
	static ArrayList expandArgs(final FileBrowserExecutor browser,final ArrayList argsList,int start,int end,boolean files) throws IOException,FilerootException,PluginInterface$MalformedUri {
		ArrayList salida=new ArrayList();
		//each argument is an uri; when files is set, a glob in the last path segment is expanded
		for(int j,i=1;i < end;i++) {
			Uri uri=Uri.parse((String)argsList.get(i));
			checkUri(uri);
			String glob=((String)argsList.get(i)).substring(((String)argsList.get(i)).lastIndexOf('/'));
			GUIFragmentControler$4 listener=new GUIFragmentControler$4(browser);
			if(files && Fileroot.isGlob(glob)) {
				Uri uriExplore=Uri.parse(((String)argsList.get(i)).substring(0,((String)argsList.get(i)).length()-glob.length())+"/");
				Fileroot dirExplore=PluginManager.parseUri(browser,uriExplore,listener);
				Fileroot glb[]=Fileroot.filterFilesroot(dirExplore.listFiles(false),glob.substring(1),true,true,false);
				for(j=0;j < glb.length;j++)
					salida.add(glb[j]);
			} else
				salida.add(PluginManager.parseUri(browser,uri,listener));
		}
		return salida;
	}
	
	static void writeResponse_smc_(Context context,modifyFiles$Parent parent,int retCode,String errorMessage,final FileOutputStream outputStream,termProcess$GUIThreadDataControler guiDataThread) {
		writeResponse_smc_(context,parent,retCode,errorMessage,null,outputStream,guiDataThread);
	}
	
	static void writeResponse_smc_(Context context,modifyFiles$Parent parent,int retCode,String errorMessage,String retData,final FileOutputStream outputStream,termProcess$GUIThreadDataControler guiDataThread) {
		// Any error text forces code 1, whatever code the caller passed.
		if(errorMessage != null)
			retCode=1;
		String salida="";
		// Each data line becomes a RES: line and each error line an ERROR: line, and the code ends
		// the reply; e.g. retData holding lines a and b with no error gives RES:a, RES:b and 0 on
		// three lines.
		if(retData != null) {
			String[] datas=retData.split("\n");
			for(int i=0;i < datas.length;i++)
				salida+="RES:"+datas[i]+"\n";
		}
		if(errorMessage != null) {
			String[] datas=errorMessage.split("\n");
			for(int i=0;i < datas.length;i++)
				salida+="ERROR:"+datas[i]+"\n";
		}
		writeResponse(outputStream,salida+retCode+"\n",guiDataThread);
		// The toast is shown only when a parent exists, and only after the reply has been written.
		if(errorMessage != null && parent != null)
			parent.runOnUiThread(new GUIFragmentControler$5(context,errorMessage));
	}
	
	static void writeResponse(final FileOutputStream outputStream,String command,termProcess$GUIThreadDataControler guiDataThread) {
		// The data controler is notified before writing, so it learns that the request was
		// answered even if the write fails.
		guiDataThread.guiDataShownIface();//Notify we have run the command
		try {
			if(command != null) {
				byte[] bytesComplete=command.getBytes();
				SMDaemon.write(outputStream,bytesComplete,0,bytesComplete.length,0);
			}
			// After the payload, a bodiless SMDaemon.write with last argument 1 is sent, and then
			// the stream is flushed and closed, so each stream carries one reply.
			SMDaemon.write(outputStream,null,0,0,1);
			outputStream.flush();
			outputStream.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void processCP(final modifyFiles$Parent parent,final ArrayList argsList,final ArrayList argsListOpts,final FileOutputStream outputStream,final termProcess$GUIThreadDataControler guiDataThread) {
		final modifyFiles files=parent.getModifyFiles();
		// The copy runs on its own thread, which writes the reply when it finishes; this method
		// returns at once.
		new GUIFragmentControler$6(argsList,parent,files,argsListOpts,outputStream,guiDataThread).start();
	}
	
	private static void processMV(final modifyFiles$Parent parent,final ArrayList argsList,final ArrayList argsListOpts,final FileOutputStream outputStream,final termProcess$GUIThreadDataControler guiDataThread) {
		final modifyFiles files=parent.getModifyFiles();
		new GUIFragmentControler$7(argsList,parent,files,outputStream,guiDataThread).start();
	}
	
	private static void processRM(final modifyFiles$Parent parent,final ArrayList argsList,final ArrayList argsListOpts,final FileOutputStream outputStream,final termProcess$GUIThreadDataControler guiDataThread) {
		final modifyFiles files=parent.getModifyFiles();
		new GUIFragmentControler$8(argsList,parent,files,argsListOpts,outputStream,guiDataThread).start();
	}
	
	private static void processMKDIR(final modifyFiles$Parent parent,final ArrayList argsList,final ArrayList argsListOpts,final FileOutputStream outputStream,final termProcess$GUIThreadDataControler guiDataThread) {
		new GUIFragmentControler$9(argsList,parent,outputStream,guiDataThread).start();
	}
	
	/**
	 * Returned as error text, so each help line reaches the script as an ERROR: line, with code 1.
	 */
	private static String pickHelp() {
		return "smc pick -f|-F|-d|-D|-A [openDirectory]\n"+
				"Must be selected only one of -f -F -d -D -A flags\n"+
				"\t-f: select one file\n"+
				"\t-F: select multiple files\n"+
				"\t-d: select one directory\n"+
				"\t-D: select multiple directories\n"+
				"\t-A: select multiple directories and files\n"+
				"\topenDirectory: optional directory where open gui browser";
	}
	
	private static void processPICK(final modifyFiles$Parent parent,final ArrayList argsList,final ArrayList argsListOpts,final FileOutputStream outputStream,final termProcess$GUIThreadDataControler guiDataThread) {
		final FileBrowserExecutor browser=parent.getCurrentExecutor();
		{
			boolean multi=false,dir=false,reqone=false,selectDirs=false,selectFiles=false;
			for(Object _opt:argsListOpts) {
				String opt=(String)_opt;
				// A second option after one of the five flags is rejected with the help text,
				// while non-flag options that come before a flag are ignored; e.g. -x -f works,
				// but -f -x does not.
				if(reqone || multi || dir || selectDirs || selectFiles) {
					//only one option is allowed
					writeResponse_smc_(browser.getActivity(),parent,1,pickHelp(),null,outputStream,guiDataThread);
					return;
				} else if(opt.equals("-f"))
					reqone=true;
				else if(opt.equals("-F"))
					multi=true;
				else if(opt.equals("-d"))
					dir=true;
				else if(opt.equals("-D"))
					selectDirs=true;
				else if(opt.equals("-A"))
					selectFiles=true;
			}
			if(reqone || multi || dir || selectDirs || selectFiles) {
				String path=null;
				// argsList[1], when present, is the directory the picker opens in.
				if(argsList != null && argsList.size() > 1)
					path=(String)argsList.get(1);
				final Intent ret;
				if(reqone) {
					Context activity=browser.getActivity();
					// -f uses the app's own file browser, starting at the given path or at the
					// base directory; path is then cleared so it is not also set as intent data.
					ret=FileBrowser.getLaunchIntent(activity,path == null ? Preferences.getBaseDir(activity) : path,true,true,false,activity.getString(R.string.selectfile),0,false);
					path=null;
				} else if(multi)
					ret=new Intent("os.devwom.smanager.PICK_FILES");
				else if(dir)
					ret=new Intent("org.openintents.action.PICK_DIRECTORY");
				else if(selectDirs)
					ret=new Intent("org.openintents.action.PICK_DIRECTORIES");
				else if(selectFiles)
					ret=new Intent("os.devwom.smanager.PICK_ALL");
				else
					throw new RuntimeException("UX");
				ret.addCategory(Intent.CATEGORY_DEFAULT);
				// The other pickers receive the start directory as a file uri in the intent data.
				if(path != null)
					ret.setData(Uri.fromFile(new File(path)));
				// The result listener writes the reply later, when the picker returns.
				browser.startActivityForResult(ret,new GUIFragmentControler$10(browser,parent,outputStream,guiDataThread));
			} else
				writeResponse_smc_(browser.getActivity(),parent,1,pickHelp(),null,outputStream,guiDataThread);
		}
	}
}
