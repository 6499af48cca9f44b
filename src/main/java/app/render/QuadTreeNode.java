/*
 * Node of a tile quadtree over a planar area. A root takes its bounds from a tile rectangle
 * shifted by an offset. Each child takes one quarter of its parent's bounds, doubles the parent's
 * tile x and y plus a quadrant bit, and derives its id from the parent's. Child links, screenError
 * and visibility are public, mutable and left for callers to fill. Equality compares grid index,
 * base source, bounds and tile counts.
 */
package app.render;

import app.animation.TerrainTileBuilder;
import geometry.Point2D;
import geometry.TileIndex;
import geometry.TileRect;

public class QuadTreeNode extends TileIndex {

    public QuadTreeNode firstChild;
    public QuadTreeNode fourthChild;
    public QuadTreeNode parent;
    public QuadTreeNode secondChild;
    public QuadTreeNode thirdChild;
    
    /**
     * Root nodes hold -1; a child holds the quadrant it was built with.
     */
    public final int quadrant;
    public final double centerX;
    public final double centerY;
    public final double maxX;
    public final double maxY;
    public final double minX;
    public final double minY;
    public final TerrainTileBuilder terrainBuilder;
    public float screenError;
    /**
     * Both counts start at 1 and take part in equals.
     */
    public int tileCountX = 1;
    public int tileCountY = 1;
    public VisibilityCone visibility;
    
    public QuadTreeNode(TerrainTileBuilder terrainBuilder, Point2D boundsOffset, TileRect tileRect, int x, int y, int z) {
        // Roots sit at level 0, with z in the slot where children get their derived id.
        super(x, y, 0, (long) z);
        this.quadrant = -1;
        this.terrainBuilder = terrainBuilder;
        this.parent = null;
        // Bounds are centered on the rectangle's midpoint plus the offset: minX 0, maxX 10 and
        // offset x 5 give centerX 10, minX 5 and maxX 15.
        this.centerX = (tileRect.minX + tileRect.maxX) * 0.5d + boundsOffset.x;
        this.centerY = (tileRect.minY + tileRect.maxY) * 0.5d + boundsOffset.y;
        this.minX = this.centerX - (tileRect.getWidth() * 0.5d);
        this.maxX = this.centerX + (tileRect.getWidth() * 0.5d);
        this.minY = this.centerY - (tileRect.getHeight() * 0.5d);
        this.maxY = this.centerY + (tileRect.getHeight() * 0.5d);
    }
    
    public QuadTreeNode(TerrainTileBuilder terrainBuilder, QuadTreeNode parent, int quadrant) {
        // A child's id is the parent id times 4, plus 1, plus the quadrant. Under root id 0,
        // quadrant 2 gets id 3, and the children of id 3 get 13 to 16.
        super(childX(parent.x, quadrant), childY(parent.y, quadrant), parent.level + 1, (long) (parent.id * 4) + 1 + (long) quadrant);
        this.quadrant = quadrant;
        this.terrainBuilder = terrainBuilder;
        this.parent = parent;
        double maxX;
        double maxY;
        // Each quadrant takes one quarter of the parent's bounds
        switch (quadrant) {
            // Quadrants 0 and 1 take the upper half in Y and quadrants 2 and 3 the lower half.
            // Because childY adds 1 for 2 and 3, the tile y index grows as Y falls. Any quadrant
            // outside 0 to 2 takes the lower-left quarter.
            case 0:
                this.minX = parent.minX;
                this.minY = parent.centerY;
                maxX = parent.centerX;
                maxY = parent.maxY;
                break;
                
            case 1:
                this.minX = parent.centerX;
                this.minY = parent.centerY;
                maxX = parent.maxX;
                maxY = parent.maxY;
                break;
                
            case 2:
                this.minX = parent.centerX;
                this.minY = parent.minY;
                maxX = parent.maxX;
                maxY = parent.centerY;
                break;
                
            default:
                this.minX = parent.minX;
                this.minY = parent.minY;
                maxX = parent.centerX;
                maxY = parent.centerY;
                break;
        }
        this.maxX = maxX;
        this.maxY = maxY;
        // The center is recomputed from the quarter, so the next level splits this node and not
        // the parent.
        this.centerX = (this.minX + this.maxX) * 0.5d;
        this.centerY = (this.minY + this.maxY) * 0.5d;
    }

    @Override
    public boolean equals(Object obj) {
        // Needs the same class, equal TileIndex fields, equal base sources, and identical bounds
        // and tile counts. Children, parent, screenError and visibility are not compared.
        boolean result = false;
        
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                final QuadTreeNode other = (QuadTreeNode) obj;
                
                if (super.equals(obj)) {
                    if (terrainBuilder.getBaseSource().equals(other.terrainBuilder.getBaseSource())) {
                        result = minX == other.minX && minY == other.minY && maxX == other.maxX && maxY == other.maxY && tileCountX == other.tileCountX && tileCountY == other.tileCountY;
                    }
                }
            }
        }
        // result is false if you fall through
        
        return result;
    }

    /**
     * Quadrants 1 and 2 lie on the right and give 2x + 1; the others give 2x, so x 3 gives 7 or 6.
     */
    public static int childX(int x, int quadrant) {
        int childX = x * 2;
        int result;
        
        if (quadrant != 1) {
            if (quadrant != 2) {
                result = childX;
            } else {
                result = childX + 1;
            }
        } else {
            result = childX + 1;
        }
        
        return result;
    }

    /**
     * Quadrants 2 and 3 give 2y + 1; the others give 2y.
     */
    public static int childY(int y, int quadrant) {
        int childY = y * 2;
        int result;
        
        if (quadrant != 2) {
            if (quadrant != 3) {
                result = childY;
            } else {
                result = childY + 1;
            }
        } else {
            result = childY + 1;
        }
        
        return result;
    }

    public QuadTreeNode getChild(int quadrant) {
        QuadTreeNode result;
        
        // Any value other than 0, 1 or 2 returns fourthChild; unset links are null.
        switch (quadrant) {
            case 0:
                result = firstChild;
                break;
                 
            case 1:
                result = secondChild;
                break;
                
            case 2:
                result = thirdChild;
                break;
                
            default:
                result = fourthChild;
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // Adds the long bit patterns of bound fields with small multipliers. The long sum wraps on
        // overflow, and the int cast keeps its low 32 bits.
        return (int) (Double.doubleToLongBits(this.minX) + (Double.doubleToLongBits(this.minX) * 2) + (Double.doubleToLongBits(this.maxX) * 3) + (Double.doubleToLongBits(this.maxY) * 5));
    }
}
