/*
 * Receives progress reports: the file being processed, optionally its size in bytes, and
 * increments of bytes copied.
 */
package os.tools.browser;

public interface ProgressStatus {
  public void setProcessingFile(String filename);
  public void setProcessingFile(String filename, long bytes);
  public void incDataCopied(long bytes);
}
