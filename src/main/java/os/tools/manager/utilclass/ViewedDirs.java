/*
 * Remembers where each directory's list or grid was scrolled, keyed by the directory's encoded
 * path, so the position can be put back when the directory is shown again. addDir stores the first
 * visible position and the first child's top offset as an int pair. restoreDir reads that pair
 * back into a ListView or GridView.
 */
package os.tools.manager.utilclass;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import os.tools.browser.Fileroot;

public class ViewedDirs {
	/**
	 * Maps encoded path strings to int[2] {first visible position, top offset}; an offset of
	 * Integer.MIN_VALUE means none was recorded.
	 */
	private final HashMap list;
	private int cacheSize;
	private final static int DEFAULT_SIZE = 40;
	@SuppressWarnings("unused")
	private static String LOG_TAG = ViewedDirs.class.getName();
	
	public ViewedDirs(int size) {
		this.cacheSize = size;
		list = new HashMap();
	}

	public ViewedDirs() {
		this(DEFAULT_SIZE);
	}
	
	public void addDir(Fileroot f,int lastFirstVisiblePosition) {
		int[] data = new int[2];
		data[0]=lastFirstVisiblePosition;data[1]=Integer.MIN_VALUE;
		list.put(new String(f.getEncodedPath()), data);
	}

	public void addDir(Fileroot f, AbsListView view) {
		if(f!=null) {
			// For a new path, entries are removed in HashMap iteration order, which is arbitrary,
			// until at most cacheSize remain before the put.
			if(!list.containsKey(f.getEncodedPath())) {
				while(list.size()>cacheSize) {
					list.remove( ( (Map.Entry)list.entrySet().iterator().next() ).getKey() );
				}
			}
			int firstP = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			int tops=0;
			if(v==null) {
				tops=0;
			} else {
				tops=v.getTop();
			}
			if(view instanceof GridView) {
				int lefts=0;
				if(v==null) {
					lefts=-1;
				} else {
					lefts=v.getLeft();
				}
				if(lefts>=0) {
					int h=0;
					if(v==null) {
						h=0;
					} else {
						h=v.getHeight();
					}
					// count the columns of the first row
					int count=1;
					do {
						View vv = view.getChildAt(count);
						if(vv!=null && vv.getLeft()>lefts) {
							count++;
						} else {
							break;
						}
					} while(true);
					// If the first row is more than a third hidden, skip one row ahead: 3 columns,
					// firstP 6, h 90 and tops -40 (below -30) give 9.
					if(firstP>=count && tops < -h/3) {
						firstP+=count;
					}
				}
			}
			int[] data = new int[2];
			data[0]=firstP;data[1]=tops;
			// An empty view has no child 0, so nothing is stored for it.
			if(v!=null) {
				list.put(new String(f.getEncodedPath()), data);
			}
		}
	}
	
	public void restoreDir(Fileroot f, AbsListView view) {
		if(list.containsKey(f.getEncodedPath())) {
			int[] ps = (int[]) list.get(f.getEncodedPath());
			if(ps!=null) {
				// A view that is not a ListView is cast to GridView, which gets only the position
				// and no offset.
				if(view instanceof ListView) {
					((ListView)view).setSelectionFromTop(ps[0], (ps[1]==Integer.MIN_VALUE?view.getPaddingTop():ps[1]-view.getPaddingTop()));
				} else {
					((GridView)view).setSelection(ps[0]);
				}
			}
		}
	}

}
