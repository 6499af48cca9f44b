package map.layer;

import config.MapConfig;

import core.MapView;
import core.Viewport;

import features.Feature;

import geometry.BoundingBox;

import layers.Layer;

import sources.ElementSource;
import sources.ElementStore;

import spatial.SpatialRef;

import tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Base class for layers that manage map elements.
 */
public abstract class BaseLayer<T extends Feature> extends Layer
{
	/**
	 * Replaced as a whole, never mutated in place, so readers get a consistent list. It is null
	 * after clearElements or a target change.
	 */
	private volatile List<T> elements;
	private volatile AtomicLong revision = new AtomicLong(); 
	/**
	 * Holds the elements currently taken from tileSource. It is used to detect which elements are
	 * new, which get setLayer, and which dropped out, which get release. The object is swapped
	 * under its own lock.
	 */
	private volatile Set<T> activeTiles = new HashSet<T>();
	/**
	 * Lazily caches whether a subclass overrides calculateVisibleElements. Null means not yet
	 * checked.
	 */
	private Boolean visibleCalcOverridden = null;
	
	protected BaseLayer<T>.TileListener primaryListener = null;
	protected BaseLayer<T>.TileListener secondaryListener = null;

	protected final ElementStore<T> tileCache;
	protected final ElementSource<T> tileSource;
	
	private class ReadTask implements Task
	{
		private final Viewport tile;
		
		public ReadTask( Viewport tile )
		{
			this.tile = tile;
		}
		
		/**
		 * Always reports valid, so the task is never discarded as stale by its validity check.
		 */
		@Override
		public boolean isValid() { return true; }
		
		@Override
		public void cancel() { }
		
		@Override
		public void run()
		{
			// Collect visible elements
			List<T> result = collectElements( tile );
			
			for ( T elem : result )
			{
				// Every collected element is stamped with the zoom of the viewport it was gathered
				// for.
				elem.setZoom( tile.zoom );
			}
			
			// Publish the new elements
			setElements( result );
		}
	}
	
	protected void postTask( Runnable task )
	{
		MapView map = getMap();
		
		if ( map != null )
			map.taskQueue.post( task, 0, this );
	}

	/**
	 *  Create the task that is executed to retrieve all visible elements for the current map view. The default
	 *  implementation creates a new ReadTask that uses {@link #collectElements} to collect the elements
	 *  in this layer.
	 * @param tile the tile that represents the current view
	 * @return a Runnable for retrieving all elements
	 */
	protected Task createTask( Viewport tile )
	{
		return new ReadTask( tile );
	}
	
	/**
	 *  Event that is used to calculate all visible elements in this layer for the current map view. This can
	 *  be overridden to customize the behavior whenever the viewport changes. Use {@link #setElements} or
	 *  {@link #addElement} to apply the results of this method.
	 * @param viewBounds the bounds in canonical coords for the current view
	 * @param zoom       the base 2 logarithm of the scale of the current map view
	 */
	public void calculateVisibleElements( BoundingBox viewBounds, int zoom )
	{
	}
	
	/**
	 *  Returns the current list of elements of this layer.
	 * @return a list of elements managed by this layer
	 */
	public List<T> getElements()
	{
		return elements;
	}
	
	/**
	 *  Returns a counter that is incremented whenever the element data of this layer changes.
	 *
	 *  @return a value that describes the current revision of the class internal data.
	 */
	public long getRevision(){
		return revision.get();
	}
	
	protected List<T> collectElements( Viewport tile )
	{
		MapView map = getMap();
		List<T> result = new ArrayList<T>();
		// Elements added directly through addElements come first, followed by the source's
		// elements.
		result.addAll( tileCache.query( tile ) );
		
		if ( map != null )
		{
			Feature screenElem = map.renderer.getSelectedItem();
			
			// The scene's active element is kept in the result even when the query no longer
			// returns it, but only if it belongs to this layer and this store.
			if ( screenElem != null && screenElem.getLayer() == this
				 && screenElem.getOwner() == tileCache
				 && !result.contains( screenElem ) )
			{
				result.add( (T) screenElem );
			}
		}

		if ( tileSource != null )
		{
			// Fetch data from the source
			Collection<T> elems = tileSource.query( tile );
			
			// A null result from the source is treated as empty, which releases all previously
			// active elements.
			if ( elems == null )
				elems = new ArrayList<T>();

			synchronized ( activeTiles )
			{
				// The +1 leaves room for the active element that may be added below.
				Set<T> newElems = new HashSet<T>( elems.size() + 1 );
				
				for ( T elem : elems )
				{
					if ( !activeTiles.contains( elem ) )
					{
						// setLayer runs only for elements that are newly seen, not again for
						// elements already active.
						elem.setLayer( this );
					}

					newElems.add( elem );
				}
					
				if ( map != null )
				{
					Feature screenElem = map.renderer.getSelectedItem();
					
					if ( screenElem != null && screenElem.getLayer() == this
						 && screenElem.getOwner() == tileSource
						 && !newElems.contains( screenElem ) )
					{
						newElems.add( (T) screenElem );
					}
				}

				// Elements that were active but are absent now get released. The check runs after
				// the active element is added, so that element is never released while the scene
				// is using it.
				for ( T elem : activeTiles )
				{
					if ( !newElems.contains( elem ) )
					{
						elem.release();
					}
				}
				
				result.addAll( newElems );
				// The set is refilled, not replaced, so every thread locks the same object.
				activeTiles.clear();
				activeTiles.addAll( newElems );
			}
		}
		
		return result;
	}
	
	/**
	 *  Refresh the render state of the specified element.
	 * @param elem element whose render state should be refreshed
	 */
	public void refreshElement( Feature elem )
	{
		// Does nothing while no target is set.
		if ( target != null )
		{
			elem.invalidate();
			
			revision.incrementAndGet();
			
			MapView map = getMap();
			
			if ( map != null )
				map.renderer.invalidate();
		}
	}
	
	/**
	 *  Clear the current element list of this layer.
	 */
	public void clearElements()
	{
		elements = null;
		revision.incrementAndGet();
	}
	
	public void onRelease()
	{
	}

	protected class TileListener implements ElementSource.Listener
	{
		@Override
		public void onElementChanged( Feature elem )
		{
			notifyChanged();
		}

		@Override
		public void onChanged()
		{
			notifyChanged();
		}
	}
	
	@Override
	public synchronized void attach( MapView map )
	{
		super.attach( map );
		
		if ( map != null && secondaryListener == null )
			attachListeners();
		else if ( map == null && secondaryListener != null )
			detachListeners();
	}

	protected void attachListeners()
	{
		// Register as listener to the tile source and tile cache
		if ( tileSource != null )
		{
			primaryListener = new TileListener();
			tileSource.addListener( primaryListener );
		}
		
		secondaryListener = new TileListener();
		tileCache.addListener( secondaryListener );
	}
	
	@Override
	public void setTarget( MapConfig target )
	{
		// Setting the same target again is a no-op.
		if ( target != this.target )
		{
			// Update target before removing elements
			this.target = target;
			
			// Clearing happens after the target is assigned, so consumers see the new target
			// together with the empty list.
			setElements( null );
			
			if ( target != null )
			{
				// Invalidate all elements currently in use
				synchronized ( activeTiles )
				{
					for ( T elem : activeTiles )
					{
						elem.invalidate();
					}
				}

				// The stored elements are invalidated, then the store is cleared and refilled with
				// the same elements, so the store registers them again.
				Collection<T> elements = tileCache.getAll();

				for ( T elem : elements )
				{
					elem.invalidate();
				}

				// Clear and re-add to tile cache
				tileCache.clear();
				tileCache.addAll( elements );
			}
			
			notifyChanged();
		}
	}

	public void addElement( T elem )
	{
		List<T> elems = new ArrayList<T>();
		elems.add( elem );
		addElements( elems );
	}
	
	public void addElements( Collection<? extends T> elems )
	{
		// The layer is set on each element before it goes into the store.
		for ( T elem : elems )
		{
			elem.setLayer( this );
		}
		
		tileCache.addAll( elems );
	}
	
	/**
	 *  Requests an update of all visible elements, either through an overridden calculateVisibleElements-Method
	 *  or through a posted task.
	 * @param tile the viewport to calculate which elements are visible
	 */
	public void requestElements( Viewport tile )
	{
		// The reflection lookup runs once per instance, and the result is then reused.
		if ( visibleCalcOverridden == null )
		{
			try
			{
				// Check if calculateVisibleElements was overridden
				visibleCalcOverridden = ( getClass()
					.getMethod( "calculateVisibleElements", BoundingBox.class, int.class )
					.getDeclaringClass() != BaseLayer.class );
			}
			catch ( SecurityException | NoSuchMethodException e )
			{ // Worst case no optimization
				visibleCalcOverridden = Boolean.FALSE;
			}
		}
		
		// The default path runs asynchronously on the map's task queue. An override runs on the
		// calling thread, with the viewport's bounds and zoom.
		if ( !visibleCalcOverridden )
		{
			postTask( createTask( tile ) );
		}
		else
		{ // overridden: compute synchronously
			calculateVisibleElements( tile.bounds, tile.zoom );
		}
	}
	
	public void removeElement( T elem )
	{
		List<T> elems = new ArrayList<T>();
		elems.add( elem );
		removeElements( elems );
	}
	
	public void removeElements( Collection<? extends T> elems )
	{
		// Elements are removed from the store before they are released.
		tileCache.removeAll( elems );
		
		for ( T elem : elems )
		{
			elem.release();
		}
	}

	/**
	 * Every call bumps the revision, including setElements(null).
	 */
	public void setElements( List<T> elems )
	{
		elements = elems;
		
		revision.incrementAndGet();

		MapView map = getMap();
		
		if ( map != null )
			map.renderer.updateLayerElements( this );
	}

	protected void detachListeners()
	{
		tileCache.removeListener( secondaryListener );
		secondaryListener = null;
		
		if ( tileSource != null )
		{
			tileSource.removeListener( primaryListener );
			primaryListener = null;
		}
	}
	
	/**
	 *  Enqueues an event that signals that there have been a visual change
	 *  to the assets managed by this layer.
	 */
	public void notifyChanged()
	{
		MapView map = getMap();
		
		if ( map != null )
			map.renderer.updateLayer( this );
	}
	
	protected BaseLayer( SpatialRef style )
	{		
		super( style );
		
		this.tileSource = null;
		// The store takes this layer's style, and there is no element source.
		this.tileCache = new ElementStore<T>( style );
	}
	
	protected BaseLayer( ElementSource<T> tileSource )
	{
		// The style comes from the source. tileSource must not be null.
		super( tileSource.getStyle() );

		this.tileSource = tileSource;
		this.tileCache = new ElementStore<T>( style );
	}
}
