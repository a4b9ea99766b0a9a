/*
 * Holds one script entry: its path, alias, argument string, parent, favorite index, directory
 * marker and the flag bits kept by configScriptFlags. getCmdLine turns path and arguments into a
 * shell command line, getScriptShellLine picks the interpreter from the script's first line, and
 * runAsync passes this object and its environment to a new androidShellPty. compareTo sets the
 * listing order from the flags, favorite index and alias, while equals and hashCode compare the
 * stored fields.
 */
package os.tools.filterscript;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.androidSH;
import os.tools.manager.androidShellPty;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.termProcess$GUIHandlerControler;

/**
 * The raw Comparable interface is why compareTo(Object) casts and delegates to the typed overload.
 */
public class configScript extends configScriptFlags  implements Comparable {
	final static private int FIRST_ID = 0;
	private long id=-1L;
	private String args;
	private final String myname;
	private String alias;
	private final String parent;

	private final int favoriteIndex;
	private final boolean isDirectory;
	protected boolean selected;
	/**
	 * checkIds is true only for the public constructor that takes an explicit id, so callers
	 * passing a real id must pass one above zero, while the other public path uses FIRST_ID
	 * without the check.
	 */
	private configScript(long id, String myname, String alias, int flags, String args, String parent,
			   final int favoriteIndex, final boolean isDirectory,boolean checkIds) {
		super();
		if (checkIds){
			if (id<=0){
				throw new RuntimeException("Invalid id");
			} 	
		}
		this.id=id;
		this.set(flags);
		this.args = args;
		this.myname = myname;
		this.alias = alias;
		this.parent=parent;
		this.favoriteIndex=favoriteIndex;
		this.isDirectory=isDirectory;
		selected=false;
	}
	/**
	 * Minimal entry for a bare path: no flags are set, the parent is "/", the favorite index is
	 * Integer.MAX_VALUE, and the alias is the last path element, so "/sdcard/run.sh" gets alias
	 * "run.sh".
	 */
	public configScript(String myname) {
		id=FIRST_ID;
		this.args="";
		this.myname = myname;
		this.parent="/";
		this.favoriteIndex=Integer.MAX_VALUE;
		this.isDirectory=false;
		alias = new File(myname).getName();
		selected=false;
	}
	public configScript(String myname, String alias, int flags, String args,String parent,final int favoriteIndex, final boolean isDirectory) {
	    this(FIRST_ID,myname,alias,flags,args,parent,favoriteIndex,isDirectory,false);	 			
	}
	public configScript(long id,String myname, String alias, int flags, String args,String parent, final int favoriteIndex, final boolean isDirectory) {
	    this(id,myname,alias,flags,args,parent,favoriteIndex,isDirectory,true);
	}
	public String toString() {
		String result;
		result = "configScript:"+" name:" + myname +" alias:"+alias
		+" flags 0x"+Integer.toHexString(this.getFlags())+" Arglist:" + args+" parent="+parent
		+ " favoriteIndex="+favoriteIndex
		+ " isDIr="+isDirectory
		+ "\n";
		return result;
	}
	public void setArgs(String args) {
		this.args=args;
	}
	/**
	 * Joins the array with spaces, wrapping any element that contains a space in single quotes,
	 * then drops the leading space: {"a","b c"} becomes "a 'b c'". A null array leaves args
	 * unchanged; an empty one sets it to "".
	 */
	public void setArgs(String[] newArgs) {
		if (newArgs!=null){
			this.args = "";
			for (int i = 0; i < newArgs.length; i++) {
				if (newArgs[i].indexOf(' ') >= 0)
					this.args += " '" + newArgs[i] + "'";
				else
					this.args += " " + newArgs[i];
			}
			if (args.length()>0){
				this.args = this.args.substring(1);
			}
		}
	}
	public String getArgs() {
		// Returns "" for both a null and an empty argument string.
		return (args!=null && args.length()!=0)?args:"";
	}
	/**
	 * get the cmdline of the script
	 * @return
	 */
	public String getCmdLine() {
		String finalPath;
		// With flag 1 set, the stored name goes through Misc.getUnemulatedPath before use.
		if (getFlag(1) == true) {
			finalPath = Misc.getUnemulatedPath(myname);
		} else {
			finalPath = myname;
		}
		String result;
		// With flag 16 set the path is left unquoted; otherwise it is wrapped in single quotes,
		// and in both cases each embedded ' becomes '\'' so "/a/it's.sh" turns into
		// '/a/it'\''s.sh'. Arguments are appended raw after one space.
		if (getFlag(16) ) {
			// Protect ' with '\''
			result = finalPath.replace("'", "'\\''");
			if (args != null)
				result= result + " " + args;
		} else {
			// Protect ' with '\''
			result = "'"+finalPath.replace("'", "'\\''")+"'";
			if (args != null){
				result = result	+ " " + args;
			}

		}
		return result;
	}
	
	/**
	 * get the script shell
	 * @return
	 */
		public String getScriptShellLine() throws IOException {
			final String result;
			// Flag 16 skips reading the file and uses androidSH's shell name; flag 1 chooses
			// FilerootFile over a plain FileInputStream to open the script.
			if (getFlag(16) ) {
				result=androidSH.getShellName();
			} else {
				InputStream is;
			 	if (getFlag(1)){
			     			is=new FilerootFile(getRealpath()).getInputStream();
			     	}else{
	

				 		is=new FileInputStream(getRealpath());   	
			     	}
			     DataInputStream in=new DataInputStream(is);
			     String firstLine=in.readLine();
				 
 			  try {
			    	 in.close();
			    	 is.close();
				} catch (IOException e) {
					 	e.printStackTrace();
				}
				// An empty file fails; a first line without "#!" falls back to the default shell;
				// otherwise the text after "#!" minus leading spaces must start with "/" and its
				// first word must exist, and the whole rest is returned, so "#! /system/bin/sh -x"
				// gives "/system/bin/sh -x".
				if (firstLine==null){
					throw new IOException("Empty Script");
				}else if (!firstLine.startsWith("#!")){
					result=androidSH.getShellName();
				}else{
					String [] splitt;
					String shline=firstLine.substring(2);
					while (shline.startsWith(" "))shline=shline.substring(1);
					if (!shline.startsWith("/") )throw new IOException("Interpreter must start with /");
					splitt=shline.split(" ",2);
					if (!new FilerootFile(splitt[0]).exists()){
						throw new IOException(splitt[0]+" does not exist");
					}else{
						result=shline;
					}
				}
			}
			return result;
		}
 
	/*
	 * run a shell
	 * @param controler 
	 * @param termRows 
	 * @param termCols 
	 * @param  ifEmuClean
	 * @param envAdditions
	 * @return
	 * @throws ScriptCtlException 
	 */
	androidShellPty shell;
	public androidShellPty runAsync(termProcess$GUIHandlerControler controler, int termRows, int termCols, boolean ifEmuClean, String[] envAdditions,String runColor) throws SMDaemon$ScriptCtl$ScriptCtlException {
		androidShellPty result;
		synchronized(this){
				try {
					// The caller's array is copied into one slot longer so it is not altered, and
					// the last slot gets SM_ALIAS: {"A=1"} becomes {"A=1","SM_ALIAS=<alias>"}.
					if (envAdditions==null || envAdditions.length==0){
						envAdditions=new String[1];
					}else{
						final String[] chArr=envAdditions;
						envAdditions=new String[chArr.length+1];
						System.arraycopy(chArr,0,envAdditions,0,chArr.length);
					} 
					envAdditions[envAdditions.length-1]="SM_ALIAS="+alias;
					shell=new androidShellPty(controler,this,termRows,termCols,ifEmuClean,envAdditions,runColor);
					result=shell;	 
            }catch (IOException e){
               		throw new RuntimeException("su not found "+androidSH.getSuFile(),e);
            }
		}
		return result;	 
	}
	public String getRealpath() {
		return myname;
	}
	public String getBaseName() {
		// split drops trailing empty strings, so "/a/b.sh" gives "b.sh" and "dir/" gives "dir"; a
		// name made only of slashes splits to an empty array and throws.
		final String pliegues[]=myname.split("/");
		if (pliegues.length>0){
			return pliegues[pliegues.length-1];
		}else{
			throw new RuntimeException("Strange name X"+myname+"X");
		}
	}
	
	public String getAlias() {
		return alias;
	}

	/**
	 * A null alias is ignored and keeps the current one.
	 */
	public void setAlias(final String newAlias) {
		if (newAlias!=null)
		    this.alias = newAlias;
	}

 
	public boolean equals(Object o) {
		boolean result;
		// The argument is cast without a type check, so a non-configScript throws
		// ClassCastException.
		configScript other=(configScript) o;
		result = super.equals(other);
		result = result && other.alias.equals(alias);
		result = result && other.myname.equals(myname);
		result = result && other.args.equals(args);
		result = result && other.parent.equals(parent);
		result = result && other.favoriteIndex == favoriteIndex;
		result = result && other.isDirectory == isDirectory;
		return result;
	}

	public int hashCode() {
		// Uses only alias, name and parent beyond the inherited hash; objects equal under equals
		// share these fields, so their hashes match.
		return ((super.hashCode()*31+alias.hashCode())*31+myname.hashCode())*31+parent.hashCode();
	}

	public int compareTo(Object other) {
		return compareTo((configScript) other);
	}

	public int compareTo(configScript other) {
		int result;
		// Bit 0x10 is masked out of both sides, so it never affects ordering.
		final int myFlags=this.getFlags()&~0x10;
		final int otherFlags=other.getFlags()&~0x10;
		final int TESTED=4;
		// When exactly one side has the TESTED bit, that side sorts first. When both or neither
		// have other flags, order is by favorite index and then alias. Otherwise the flagged side
		// comes first: flags 0 against 2 gives 2, placing this after the other.
		if  (( (myFlags & TESTED)^(otherFlags & TESTED)) != 0 ) {
			result = (otherFlags & TESTED) - (myFlags & TESTED);
		} else if ( ((myFlags!=0) && (otherFlags!=0))||((myFlags|otherFlags)==0) ){
		/* Ascending order by favorite index, then by alias */
			if 		(favoriteIndex<other.favoriteIndex)result=-1;
			else if (favoriteIndex>other.favoriteIndex)	result=+1;
			else												result=alias.compareTo(other.alias);			
		} else {
			/* Flagged ones first */
			result = otherFlags - myFlags;
		}
		return result;
	}

 

	public String getParent() {
		return parent;
	}
	public int getFavoriteIndex() {
		return favoriteIndex;
	}
	public boolean getIsDirectory() {
		return isDirectory;
	}
	public long getId() {
		
		return id;
	}
	/**
	 * Returns the id it was given.
	 */
	public long setId(final long id) {
		this.id=id;
		return id;
		
	}

}
