/*
 * Adapter that shows each app entry with its name, a fixed Google Play caption and an icon loaded
 * by Glide, and opens the entry's link through Utils.OpenPlayStore on tap. Rows are recycled with
 * a ViewHolder kept in the view tag; addAll replaces the data and refreshes the list.
 */
package photoeditor.fishlens.adview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import photoeditor.fishlens.R;

public class PlayStoreAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because the click handler casts it.
     */
    Context context;
    private ArrayList<PlayStoreResponse.PlayStore> data = new ArrayList();
    private LayoutInflater inflater;

    public PlayStoreAdapter(Context c)
    {
        context=c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }   

    
    public void addAll(ArrayList<PlayStoreResponse.PlayStore> list) {
    	try 
    	{
            // Clear then copy replaces the contents; a null list throws inside addAll, is
            // swallowed, and leaves the adapter empty before the refresh.
            data.clear();
    		data.addAll(list);
    	}
    	catch (Exception e) {
		}
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public PlayStoreResponse.PlayStore getItem(int i) {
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
        // A new row and holder are built only when there is no view to recycle; otherwise the
        // holder comes back from the tag.
        if(view==null)
        {
            view = inflater.inflate(R.layout.addviewitem,null);
            holder = new ViewHolder();
            holder.txtname = (TextView)view.findViewById(R.id.txtname);
            holder.txtdescription = (TextView)view.findViewById(R.id.txtdescription);
            holder.imgimage = (ImageView)view.findViewById(R.id.imgimage);
            holder.adviewPlay = (LinearLayout)view.findViewById(R.id.adviewPlay);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        
        try
        {
            // A missing name shows as the text "null" because of the string concatenation.
            holder.txtname.setText("" + data.get(position).name);
            holder.txtdescription.setText("Get it on Google Play");
            // The image is scaled to 200x200 and shows the launcher icon until it loads; any
            // exception here is swallowed, leaving the row partly filled.
            Glide.with(context).load(data.get(position).image).fitCenter().override(200, 200).placeholder(R.mipmap.ic_launcher).into(holder.imgimage);
        }   
        catch (Exception e)
        {

        }
        // Set on every bind, so a recycled row opens the link of the position it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.OpenPlayStore((Activity) context, data.get(position).link);
            }
        });
        return view;
    }


    public class ViewHolder
    {
        TextView txtname,txtdescription;
        ImageView imgimage;
        LinearLayout adviewPlay;

    }

}
