/*
 * A list entry with title, subtitle, type, description, an optional coordinate and child nodes.
 * Ordering, equality and hashing all use only the title, so two nodes with the same title are
 * equal and interchangeable in sets and sorting, whatever their other fields hold. toString prints
 * all fields by reflection.
 */
package ixroren.ar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class PeakNode implements Comparable<PeakNode>, Serializable {

    /**
     * Shared placeholder returned for out-of-range lookups; callers must not add children to it,
     * since every caller gets the same list.
     */
    public static final PeakNode EMPTY = new PeakNode("", "", "", "");

    private String title;
    private String subtitle;
    private String type;
    private String description;

    private Coordinate location;
    /**
     * Created empty and returned directly by getChildren, so callers add children to this same
     * list.
     */
    private List<PeakNode> children;

    /**
     * Creation time in milliseconds; not part of equality, ordering or hashing.
     */
    private long createdAt;
    private boolean visible;

    public PeakNode(String title, String subtitle, String type, String desc) {
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.description = desc;

        children = new ArrayList<>();
        visible = true;
        createdAt = System.currentTimeMillis();
    }

    @Override
    public int compareTo(PeakNode other) {
        // Compares titles only, consistent with equals and hashCode.
        return new CompareToBuilder()
                .append(getTitle(), other.getTitle())
                .toComparison();
    }

    public List<PeakNode> getChildren() {
        return children;
    }

    public String getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        PeakNode obj = (PeakNode) other;
        return new EqualsBuilder()
                .append(getTitle(), obj.getTitle())
                .isEquals();
    }

    public void setLocation(Coordinate loc) {
        this.location = loc;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd, and 33 and 99 are.
        return new HashCodeBuilder(33, 99)
                .append(getTitle())
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the child list, each element through its own
        // toString.
        return ToStringBuilder.reflectionToString(this);
    }
}
