/*
 * Keeps the peak nodes shown in the expandable list as groups with optional children, rebuilt from
 * the database peaks. Out-of-range lookups return the shared empty node or a count of 0 instead of
 * throwing.
 */
package ixroren.ar;

import java.util.ArrayList;
import java.util.List;

public class PeakList {

    private List<PeakNode> items = new ArrayList<>();

    /**
     * The group index is checked first, then the child index against that group's child count.
     */
    private boolean isValidChild(int groupPos, int childPos) {
        return isValidGroup(groupPos) && (childPos >= 0) && (childPos < getChildCount(groupPos));
    }

    private boolean isValidGroup(int groupPos) {
        return (groupPos >= 0 && groupPos < getGroupCount());
    }

    public PeakNode getChild(int groupPosition, int childPosition) {
        return isValidChild(groupPosition, childPosition)
                ? items.get(groupPosition).getChildren().get(childPosition)
                : PeakNode.EMPTY;
    }

    public int getChildCount(int groupPosition) {
        return isValidGroup(groupPosition) ? items.get(groupPosition).getChildren().size() : 0;
    }

    public PeakNode getGroup(int groupPosition) {
        return isValidGroup(groupPosition) ? items.get(groupPosition) : PeakNode.EMPTY;
    }

    public int getGroupCount() {
        return items.size();
    }

    /**
     * Rebuilds from the database's current peaks, keeping only those with distance under 1000;
     * nodes get no children, so all groups are flat.
     */
    public void reload() {
        // Cleared first, so peaks no longer in the database, or now at distance 1000 or more, drop
        // out.
        items.clear();
        for (PeakInfo peak : AppState.INSTANCE.getDatabase().getPeaks()) {
            if (peak.getDistance() < 1000) {
                // Doubles print with a decimal point: altitude 2500.0 and distance 12.5 give
                // "Altitude : 2500.0 m" and "Distance : 12.5 Km".
                String subtitle = "Altitude : " + peak.getAltitude() + " m";
                String type = "Distance : " + peak.getDistance() + " Km";
                String desc = peak.getDescription();
                PeakNode node = new PeakNode(peak.getName(), subtitle, type, desc);
                node.setLocation(new Coordinate(peak.getLatitude(), peak.getLongitude()));
                items.add(node);
            }
        }
    }
}
