/*
 * Supplies rows for an adapter view from saved image file paths. getView reuses rows through a
 * ThumbnailHolder, loads each thumbnail with Glide, opens the file in an external viewer on tap,
 * and deletes it after a Yes in a confirmation dialog. Deletion edits the list the caller passed
 * in, then refreshes the view.
 */
package photoeditor.fishlens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> imagePaths;

    public ImageListAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        // The list is stored by reference, not copied, so removals made on delete show in the
        // caller's list too.
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id changes when an earlier entry is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ThumbnailHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row only when no recycled view is offered; a recycled row already carries
        // its holder as the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_sketch, null);
            holder = new ThumbnailHolder(view);
            view.setTag(holder);
        } else {
            holder = (ThumbnailHolder) view.getTag();
        }

        Glide.with(context).load(imagePaths.get(position)).into(holder.thumbnailImage);

        // Listeners are set on every call, not only on inflation, because a recycled row must act
        // on its new position rather than the one it was first built for.
        holder.frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Builds a file URI from the raw path and asks any app that views images to
                    // open it; when none is installed the exception is printed and nothing else
                    // happens.
                    intent.setDataAndType(Uri.parse("file://" + imagePaths.get(position)), "image/*");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure to want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String path = imagePaths.get(position);
                                File file = new File(path);
                                // The entry leaves the list only when the file existed and was
                                // deleted; otherwise the list is unchanged. The media scanner is
                                // then told about the path so its index can update.
                                if (file.exists()) {
                                    String absolutePath = file.getAbsolutePath();
                                    if (file.delete()) {
                                        imagePaths.remove(position);
                                        notifyDataSetChanged();
                                        MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
        return view;
    }


    class ThumbnailHolder {

        SquareImageView thumbnailImage;
        FrameLayout frameLayout;
        ImageView deleteButton;

        ThumbnailHolder(View rowView) {
            frameLayout = (FrameLayout) rowView.findViewById(R.id.imagepanel);
            thumbnailImage = (SquareImageView) rowView.findViewById(R.id.imgThumb);
            deleteButton = (ImageView) rowView.findViewById(R.id.imgDelete);

        }
    }
}
