/*
 * Adapter for a list whose first row is an unfilled item_welove layout, followed by one row per
 * entry with its banner loaded by Glide and its description as text. addAll replaces the held
 * entries and refreshes the list.
 */
package photoeditor.fishlens.adview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import photoeditor.fishlens.R;

public class ItemWeLoveAdapter extends BaseAdapter {

    Context context;
    private ArrayList<WeLoveRespone.weLove> data = new ArrayList();
    private LayoutInflater inflater;

    public ItemWeLoveAdapter(Context c)
    {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context=c;
    }   

    
    public void addAll(ArrayList<WeLoveRespone.weLove> list) {
    	try 
    	{
            // Clear then copy replaces the contents; a null list throws inside addAll, is
            // swallowed, and leaves the adapter empty.
            data.clear();
    		data.addAll(list);
    	}
    	catch (Exception e) {
		}
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        // One extra for the leading row at position 0.
        return data.size()+1;
    }

    @Override
    public WeLoveRespone.weLove getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        if(position==0)
        {
            // Row 0 is returned with no data bound.
            view = inflater.inflate(R.layout.item_welove, null);
            return  view;
        }
        else {
            holder = new ViewHolder();
            // A new row is inflated on every call; the recycled view passed in is not reused.
            view = inflater.inflate(R.layout.item_welove, null);

            holder.imgWeLove = (ImageView) view.findViewById(R.id.imgWeLove);
            holder.txtWeLove = (TextView) view.findViewById(R.id.txtWeLove);
            try
            {
                // Rows are offset by one, so position 3 shows data index 2; a failed bind leaves
                // the row blank.
                Glide.with(context).load(data.get(position - 1).banner).fitCenter().into(holder.imgWeLove);
                // The empty-string prefix turns a null desc into the text "null" instead of
                // throwing.
                holder.txtWeLove.setText("" + data.get(position - 1).desc);
            }
            catch (Exception e)
            {

            }
        }
        return view;
    }


    public class ViewHolder
    {
        TextView txtWeLove;
        ImageView imgWeLove;

    }

}
