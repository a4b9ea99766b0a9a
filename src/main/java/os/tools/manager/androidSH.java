/*
 * Finds an su binary and a plain shell once, when the class is first loaded, and wraps one spawned
 * shell process for line-based command input and output. Each instance starts either the su path
 * or the sh path. It writes commands to the shell's stdin and reads stdout one line at a time
 * through a buffer, while a background thread drains stderr.
 */
package os.tools.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class androidSH
{
 private final static String LOG_TAG = androidSH.class.getName();
 private static String SU_SHELL = null;
 private static String SH_SHELL = null;
 private static String SH_NAME = null;

 public static String getShell(boolean su)
 {
  return su ? SU_SHELL : SH_SHELL;
 }

 /**
  * If no listed shell exists in any of the directories, this throws during class loading, so every
  * later use of androidSH fails too.
  */
 private static void testShells()
 {
  String[] pos =
   {
   "/system/bin/", "/system/xbin/", "/bin/", "/sbin/"
  };
  String[] shell =
   {
   "sh", "bash", "ash", "csh"
  };
  suFile = new boolean[pos.length];

  // The su search is retried up to 10 times with a 10 ms pause between rounds; the first directory
  // in pos order that holds su wins.
  for (int j = 0; j < 10; j++)
  {
   boolean finded = false;

   for (int i = 0; i < pos.length; i++)
   {
    File f = new File(pos[i] + "su");
    if ( (suFile[i] = f.exists()) && !finded)
     finded = true;
   }

   if (finded)
   {
    for (int i = 0; i < pos.length; i++)
    {
     if (suFile[i])
     {
      SU_SHELL = pos[i] + "su";
      break;
     }
    }
    break;
   }
   else
   {
    try
    {
     Thread.sleep(10);
    }
    catch (InterruptedException ex)
    {
    }
   }
  }

  // Shell names are tried in order, and each name is checked in every directory before the next
  // name is tried, so sh in /sbin wins over bash in /system/bin.
  for (int i = 0; i < shell.length; i++)
  {
   SH_NAME = shell[i];

   for (int idir = 0; idir < pos.length; idir++)
   {
    File f = new File(pos[idir] + SH_NAME);
    if (f.exists())
    {
     SH_SHELL = pos[idir] + SH_NAME;
     break;
    }
   }
   if (SH_SHELL != null)
    break;
  }

  // When no su is found, the su path falls back to /system/bin/su, so getShell(true) never returns
  // null.
  if (SU_SHELL == null)
   SU_SHELL = "/system/bin/su";

  if (SH_SHELL == null)
  {
   SH_NAME = null;
   throw new RuntimeException("sh not found");
  }
 }

 /**
  * Reports which directories held su as a list of booleans in pos order, each preceded by a space,
  * e.g. " true false false false".
  */
 public static String getSuFile()
 {
  String files = "";
  for (int j = 0; j < suFile.length; j++)
  {
   files = files + " " + suFile[j];
  }
  return files;
 }

 public static String getShellName()
 {
  return SH_NAME;
 }

 static boolean[] suFile;
 static
 {
  testShells();
 }

 public androidSH(boolean su) throws IOException
 {
  process = Runtime.getRuntime().exec(new String[]
    {
    getShell(su)
  });
  stdin = process.getOutputStream();
  InputStream stderr = process.getErrorStream();
  stdout = process.getInputStream();

  // drain the shell's stderr in the background
  new Thread(LOG_TAG)
  {
   // Draining stderr keeps the shell from blocking once its error pipe fills.
   InputStream stderr;
   @Override
   public void run()
   {
    byte[] buff = new byte[1024];
    try
    {
     while (stderr.read(buff) > 0)
     {
     }
    }
    catch (IOException ex)
    {
    }
   }

   Thread setStrm(InputStream stderr)
   {
    this.stderr = stderr;
    return this;
   }
  }
  .setStrm(stderr).start();
 }

 Process process;
 OutputStream stdin = null;
 InputStream stdout = null;

 String buff = "";
 byte[] toRead = new byte[1024];

 public void write(String cmd) throws IOException
 {
  stdin.write(cmd.getBytes());
  stdin.flush();
 }

 public int waitFor() throws InterruptedException
 {
  return process.waitFor();
 }

 public String readLineOut() throws IOException
 {
  // Keeps reading until the buffer holds a newline; a read that returns zero or fewer bytes is
  // treated as end of stream.
  while (buff.indexOf('\n') < 0)
  {
   int bcount = stdout.read(toRead);
   if (bcount > 0)
   {
    buff += new String(toRead, 0, bcount);
   }
   else
   {
    throw new IOException("EOF SM read=" + bcount + " space=" + toRead.length);
   }
  }
  // Only the first line is returned and the rest stays in buff for the next call; e.g. buff "a\nb"
  // returns "a" and leaves "b".
  String[] ret = buff.split("\n", 2);
  if (ret[1] == null)
   buff = "";
  else
   buff = ret[1];
  return ret[0];
 }

 protected void finalize() throws Throwable
 {
  try
  {
   // Asks the shell to exit when the wrapper is garbage collected.
   this.stdin.write("exit\n".getBytes());
   this.stdin.flush();
  }
  catch (IOException e)
  {
   e.printStackTrace();
  }
  super.finalize();
 }

 public void flush() throws IOException
 {
  this.stdin.flush();
 }
}
