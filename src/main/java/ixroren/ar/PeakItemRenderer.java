/*
 * Fills a list row with a peak node's title, subtitle, type and a fixed peak icon. A new row is
 * inflated only when the list offers no view to recycle.
 */
package ixroren.ar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerex.mountainpeakar.R;

public class PeakItemRenderer {

    /**
     * Assumes the row layout has data_title, data_subtitle, data_type and image_subtitle views.
     */
    private void bindView(Context ctx, View layout, PeakNode item, boolean dimmed) {
        TextView pointName = layout.findViewById(R.id.data_title);
        pointName.setText(item.getTitle());

        TextView pointDescription = layout.findViewById(R.id.data_subtitle);
        pointDescription.setText(item.getSubtitle());

        TextView pointType = layout.findViewById(R.id.data_type);
        pointType.setText(item.getType());

        ImageView image = layout.findViewById(R.id.image_subtitle);
        image.setImageResource(R.drawable.a_peak);
    }

    public View getView(View convertView, ViewGroup parent, PeakNode item, boolean dimmed) {
        View view = convertView;
        // Inflates through the activity held in AppState, so init must have run. attachToRoot is
        // false because the list view adds the row itself.
        Activity parentActivity = AppState.INSTANCE.getArView();
        if (view == null) {
            view = parentActivity.getLayoutInflater().inflate(ListLayout.VIEW.getLayoutRes(), parent, false);
        }
        bindView(parentActivity, view, item, dimmed);
        return view;
    }
}
