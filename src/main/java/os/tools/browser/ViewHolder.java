/*
 * Holds one list row's text and icon views and the file it shows.
 */
package os.tools.browser;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
  TextView lsinfo, archive;
  ImageView icon;
  Fileroot file;
}
