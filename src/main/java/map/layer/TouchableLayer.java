/*
 * Keeps a list of the clickable elements in step with the layer's published elements and uses it
 * to answer touch events. attach moves one touch handler from the previous map's handler list to
 * the new map's. setElements picks out the ClickableItem elements before publishing, and
 * TouchListener hit-tests that list to decide whether a single-pointer touch is consumed.
 */
package map.layer;

import android.view.MotionEvent;

import core.MapView;

import elements.ClickableItem;
import elements.MapItem;

import input.TouchHandler;

import sources.ElementSource;

import spatial.SpatialRef;

import java.util.LinkedList;
import java.util.List;

/**
 *  A layer for touchable map elements.
 */
public class TouchableLayer extends ItemLayer<MapItem>
{
	protected List<ClickableItem> clickableItems = null;
	protected TouchListener touchListener = null;
	
	public TouchableLayer( SpatialRef style )
	{
		super( style );
	}
	
	public TouchableLayer( ElementSource<MapItem> tileSource )
	{
		super( tileSource );
	}
	
	@Override
	public synchronized void attach( MapView map )
	{
		MapView prevMap = getMap();
		
		// prevMap is read before super.attach, so the handler is removed from the same map it was
		// added to.
		if ( prevMap != null && touchListener != null )
		{
			prevMap.touchHandlers.remove( touchListener );
			touchListener = null;
		}
		
		super.attach( map );
		
		if ( map != null && touchListener == null )
		{
			touchListener = new TouchListener();
			map.touchHandlers.add( touchListener );
		}
	}
	
	@Override
	public void setElements( List<MapItem> elements )
	{
		// Stays null when elements is null or holds no ClickableItem, which onTouch treats as
		// nothing to hit.
		List<ClickableItem> clickables = null;
		
		if ( elements != null )
		{
			for ( MapItem elem : elements )
			{
				if ( elem instanceof ClickableItem )
				{
					if ( clickables == null )
					{
						clickables = new LinkedList<ClickableItem>();
					}
					
					clickables.add( (ClickableItem) elem );
				}
			}
		}
		
		// Set before super.setElements, so the renderer is told of new elements only once the
		// clickable list matches them.
		clickableItems = clickables;
		super.setElements( elements );
	}
	
	protected class TouchListener implements TouchHandler
	{
		@Override
		public boolean onTouch( MotionEvent e )
		{
			// Multi-pointer gestures are never consumed and pass on to other handlers.
			if ( e.getPointerCount() > 1 )
				return false;
			
			// The field is read once, so the loop walks one list even if setElements swaps it
			// meanwhile.
			List<ClickableItem> clickables = clickableItems;
			
			if ( clickables != null )
			{
				for ( ClickableItem p : clickables )
				{
					// The first enabled item whose hitTest accepts the point consumes the event,
					// and disabled items are skipped.
					if ( p.isEnabled() && p.hitTest( e.getX(), e.getY() ) )
					{
						return true;
					}
				}
			}

			return false;
		}
	}
}
