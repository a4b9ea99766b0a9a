/*
 * List adapter that shows connection entries, each with its name, URI text and icon. It turns row
 * clicks into calls on the entry itself. Subclasses implement the entry-level onClick and
 * onLongClick. The adapter registers itself as the view listener and finds each view's entry
 * through the view's tag.
 */
package os.tools.plugins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import os.tools.scriptmanager.R;

public abstract class UrisAdapter extends ArrayAdapter implements View.OnLongClickListener, View.OnClickListener
{
	public UrisAdapter(Context context, List objects) 
	{
		super(context, R.layout.connection_list_item, R.id.name, objects);
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent)
	{
	    ViewHolder holder;
	
	    // The listeners and the holder are attached only when a row is inflated, and recycled rows
	    // keep them. That is why the item is bound again below on every call.
	    if (convertView == null) 
	    {
	    	holder = new ViewHolder();
	        
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.connection_list_item, parent, false);
	        holder.name = (TextView) convertView.findViewById(R.id.name);
	        holder.conInfo = (TextView) convertView.findViewById(R.id.coninfo);
	        holder.icon = (ImageView)convertView.findViewById(R.id.icon);
	        convertView.setTag(holder);
	        
	        convertView.setOnLongClickListener(this);
	        convertView.setOnClickListener(this);
	    }
	    else
	    {
	        holder = (ViewHolder) convertView.getTag();
	    }
	
	    PluginManager$connectionInfo el = (PluginManager$connectionInfo) getItem(position);
	    // Storing the current entry in the holder lets a recycled row report the entry it now
	    // shows, not the one it was created for.
	    holder.item = el;
	    holder.name.setText(el.name);
	    holder.conInfo.setText(el.uri.toString());
	    holder.icon.setImageBitmap(el.bmp);
	    
	    return convertView;
	}
	
	public abstract void onClick(PluginManager$connectionInfo el);
	public abstract boolean onLongClick(PluginManager$connectionInfo el);

	@Override
	public boolean onLongClick(View v) 
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		return onLongClick(holder.item);
	}

	@Override
	public void onClick(View v) 
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		onClick(holder.item);
	}
	
	private class ViewHolder 
	{
		TextView name;
		TextView conInfo;
		ImageView icon;
		PluginManager$connectionInfo item;
	}
}
