/*
 * Long-press handler for the MD5 text: it copies the given string to the clipboard through the
 * older android.text.ClipboardManager and confirms with a toast naming the value. It returns true
 * so that the long press is consumed.
 */
package os.tools.plugins;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import os.tools.scriptmanager.R;

class Md5LongClickListener implements View.OnLongClickListener {
    final String md5;
    final propertiesSMFileroot outer;

    Md5LongClickListener(propertiesSMFileroot outer, String md5) {
        this.outer = outer;
        this.md5 = md5;
    }

    @Override
    public boolean onLongClick(View view) {
        ClipboardManager cbMngr = (ClipboardManager) outer.v.getContext().getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cbMngr.setText(md5);
        Toast.makeText(outer.v.getContext(),
                outer.v.getContext().getString(R.string.strcopied, md5), Toast.LENGTH_SHORT)
                .show();
        return true;
    }
}
