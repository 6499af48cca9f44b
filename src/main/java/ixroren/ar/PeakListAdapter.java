/*
 * Adapts PeakList to an expandable list view and, once registered as a location observer,
 * refreshes on each location update. onLocationUpdate reloads the list from the database and calls
 * notifyDataSetChanged, so the view asks again for counts and rows. Group and child rows share one
 * renderer and layout. Child rows hide the group indicator, and group rows show an expand or
 * collapse icon only when the group has children. Ids are positions.
 */
package ixroren.ar;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.melnerex.mountainpeakar.R;

import listeners.CameraStateListener;

public class PeakListAdapter extends BaseExpandableListAdapter implements CameraStateListener {

    private PeakList peakList;
    private PeakItemRenderer itemRenderer;

    private final Context context;

    public PeakListAdapter(Context ctx) {
        this.context = ctx;
        setPeakList(new PeakList());
        setItemRenderer(new PeakItemRenderer());
    }

    private void setPeakList(PeakList peakList) {
        this.peakList = peakList;
    }

    private void setItemRenderer(PeakItemRenderer renderer) {
        this.itemRenderer = renderer;
    }

    @Override
    public void onLocationUpdate(Location loc) {
        peakList.reload();
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.peakList.getChild(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's position within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Out-of-range positions give PeakNode.EMPTY, which renders as a blank row.
        PeakNode peak = (PeakNode) getChild(groupPosition, childPosition);
        View result = itemRenderer.getView(convertView, parent, peak, true);
        View indicator = result.findViewById(R.id.groupIndicator);
        // Requires the row layout to contain groupIndicator.
        indicator.setVisibility(View.GONE);
        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.peakList.getChildCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.peakList.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.peakList.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        PeakNode peak = (PeakNode) getGroup(groupPosition);
        View contentView = itemRenderer.getView(convertView, parent, peak, false);
        ImageView indicator = contentView.findViewById(R.id.groupIndicator);
        // reload creates nodes without children, so groups from it take the else branch. The tag
        // stores the expanded state as a Boolean.
        if (getChildrenCount(groupPosition) > 0) {
            indicator.setVisibility(View.VISIBLE);
            int imageResource = isExpanded ? R.drawable.compress : R.drawable.expand;
            indicator.setImageResource(imageResource);
            int color = ContextCompat.getColor(context, R.color.blue_nav_light);
            indicator.setColorFilter(color);
            indicator.setTag(isExpanded);
        } else {
            indicator.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
