/*
 * Feeds an array of drawable resource ids to a CoverFlow, one ImageView per id. setResources
 * replaces the array and notifies observers. Each id also serves as the item and as its item id.
 * getView reuses the view it is given when that is an ImageView, and sizes it to the parent's
 * imageWidth and full height.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Shows drawable resources in a CoverFlow, one image each.
 */
@SuppressWarnings("deprecation")
public class ResourceImageAdapter extends BaseAdapter {

    private final Context context;
    private int[] resourceIds = new int[0];

    public ResourceImageAdapter(Context context) {
        this.context = context;
    }

    public void setResources(int[] resourceIds) {
        this.resourceIds = resourceIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resourceIds.length;
    }

    @Override
    public Object getItem(int position) {
        return resourceIds[position];
    }

    @Override
    public long getItemId(int position) {
        return resourceIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        image.setImageResource(resourceIds[position]);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The cast means the parent must be a CoverFlow, or a ClassCastException is thrown.
        image.setLayoutParams(new Gallery.LayoutParams(((CoverFlow) parent).imageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }
}
