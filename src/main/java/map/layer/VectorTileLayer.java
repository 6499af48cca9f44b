/*
 * Loads vector tiles for quadtree nodes, decodes them, and merges their labels and map items into
 * two item layers that keep element objects across rebuilds. updateTiles first looks for decoded
 * data in the map's memory cache for the node, then its ancestors, then its children. If the node
 * is not pending, it schedules a decode from persistent-cache bytes, from source-cache bytes via
 * DataSourceFetchTask, or a fresh fetch via loadTile. The tasks store results in tileDataCache and
 * the memory cache. rebuildGeometry records the drawn tiles, prunes tileDataCache to them and
 * calls rebuildLayers. The map-side caches and pending set are keyed by tileSize plus a node id.
 */
package map.layer;

import cache.PersistentCache;
import cache.TileMemoryCache;

import core.MapView;
import core.TileData;

import elements.MapItem;

import geometry.TileRect;

import labels.Label;
import labels.LabelData;

import layers.TiledLayer;

import logging.Log2;

import sources.TileSource;

import tasks.Task;

import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;

import geo.cache.LongHashMap;
import geo.cache.LongMap;

import vectortiles.TileDecoder;
import vectortiles.TileLayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  A layer that displays vector tiles and collects their items and labels.
 */
public class VectorTileLayer extends TiledLayer
{
	protected TileSource tileSource;
	protected TileDecoder tileDecoder;
	protected TileCallback tileCallback;
	
	/**
	 * Maps a node to its decoded data. Access goes through its own lock.
	 */
	private Map<QuadTreeNode, TileLayerData> tileDataCache = new HashMap<QuadTreeNode, TileLayerData>();

	/* Vars for caching the current layer and element state */
	private volatile List<MeshData> layerTiles;
	/**
	 * After the first rebuild with tiles, index 0 holds the FlagLayer of labels and index 1 the
	 * TouchableLayer of items; otherwise the list is empty.
	 */
	private volatile List<ItemLayer<?>> layers = new ArrayList<ItemLayer<?>>();
	/**
	 * Incremented once per rebuildGeometry.
	 */
	private volatile AtomicLong revisionCounter = new AtomicLong();

	/**
	 * Tasks go to the map's load queue at this layer's priority; with no map attached they are
	 * dropped.
	 */
	protected void postTask( Runnable task )
	{
		MapView map = getMap();
		
		if ( map != null )
			map.loadQueue.post( task, priority );
	}
	
	public void loadTile( QuadTreeNode n, QuadTreeNode baseNode )
	{
		// Throws when no source was set, before any zoom or map check.
		if ( tileSource == null )
			// Can not call loadTile without data source!
			throw new IllegalArgumentException( "VectorTileLayer: data source not set!" );
		
		// Create and run loader task
		int tileZoom = baseNode.level;

		// Only load tiles within the supported zoom range
		if ( tileZoom < minZoom || tileZoom > maxZoom )
			return;
		
		MapView map = getMap();
		
		if ( map == null )
			return;

		// The request is keyed by n in the pending set and memory cache, while baseNode is the
		// node fetched from the source; data is null, so run fetches it.
		postTask( new LoadTileTask( n, baseNode, null, map ) );
	}
	
	private class LoadTileTask implements Task
	{
		private final QuadTreeNode node;
		private final QuadTreeNode visibleNode;
		private final TileData data;
		private final MapView mapView;
		
		public LoadTileTask( QuadTreeNode node, QuadTreeNode visibleNode, TileData data, MapView mapView )
		{
			this.node = node;
			this.visibleNode = visibleNode;
			this.data = data;
			this.mapView = mapView;

			// The node is marked pending when the task is created, so updateTiles does not queue
			// it twice; both cancel and run clear the mark.
			mapView.pendingTiles.add( tileSize + node.id );
		}
		
		@Override
		public boolean isValid() { return true; }
		
		@Override
		public void cancel()
		{
			mapView.pendingTiles.remove( tileSize + node.id );
		}
		
		@Override
		public void run()
		{
			try
			{
				// Fetch data from source
				QuadTreeNode source = visibleNode;
				// Bytes passed in from the persistent cache skip the fetch from tileSource.
				TileData tileData = data;
				
				if ( tileData == null )
					tileData = tileSource.fetchTile( source );
				
				if ( tileData == null )
				{
					Log2.error( "LoadTileTask: no tile data" );
				}
				else
				{
					// Decode tile data
					TileLayerData tile =
						tileDecoder.decode( source, tileData, node, computeTileBounds( source, node ) );
					
					if ( tile == null )
					{
						Log2.error( "LoadTileTask: could not create tile" );
					}
					else
					{
						// Add raw data to the source cache and persistent cache
						byte[] rawData = tileData.getBytes();
						
						// tileDataCache is keyed by the fetched source node, but the memory cache
						// by the requested node.
						if ( useSourceCache  )
							mapView.sourceCache.put( tileSize + source.id, rawData );
						
						if ( usePersistentCache  )
							mapView.persistentCache.put( tileSize + source.id, rawData );
						
						synchronized ( tileDataCache )
						{
							tileDataCache.put( source, tile );
						}

						mapView.memoryCache.put( tileSize + node.id, tile );
					}
				}
			}
			catch ( Exception e )
			{
				// Any exception is only logged; the pending mark is still cleared below, so the
				// node can be requested again.
				Log2.error( "LoadTileTask: failed to fetch tile: " + e.getMessage() );
			}

			mapView.pendingTiles.remove( tileSize + node.id );

			mapView.renderer.invalidate();
		}
	}

	private class DataSourceFetchTask implements Task
	{
		private final QuadTreeNode node;
		private final QuadTreeNode visibleNode;
		private final MapView mapView;
		
		public DataSourceFetchTask( QuadTreeNode node, QuadTreeNode visibleNode, MapView mapView )
		{
			this.node = node;
			this.visibleNode = visibleNode;
			this.mapView = mapView;
			
			mapView.pendingTiles.add( tileSize + node.id );
		}
		
		@Override
		public boolean isValid() { return true; }
		
		@Override
		public void cancel()
		{
			mapView.pendingTiles.remove( tileSize + node.id );
		}
		
		@Override
		public void run()
		{
			// Read raw data from the source cache
			byte[] rawData = mapView.sourceCache.get( tileSize + visibleNode.id );
			
			if ( rawData != null )
			{
				TileData tileData = new TileData( rawData );
				TileLayerData tile =
					tileDecoder.decode( visibleNode, tileData, node, computeTileBounds( visibleNode, node ) );

				if ( tile == null )
				{
					Log2.error( "DataSourceFetchTask: could not create tile" );
				}
				else
				{
					byte[] data = tileData.getBytes();

					// Only the persistent cache is written, since these bytes already came from
					// the source cache.
					if ( usePersistentCache )
						mapView.persistentCache.put( tileSize + visibleNode.id, data );
					
					synchronized ( tileDataCache )
					{
						tileDataCache.put( visibleNode, tile );
					}
					
					mapView.memoryCache.put( tileSize + node.id, tile );
				}

				mapView.pendingTiles.remove( tileSize + node.id );

				mapView.renderer.invalidate();
			}
			else
			{
				// The mark is cleared before loadTile, whose LoadTileTask constructor adds the
				// same key again.
				mapView.pendingTiles.remove( tileSize + node.id );
				
				// Not in the source cache: start a new loadTile call
				if ( getMap() != null )
					loadTile( node, visibleNode );
			}
		}
	}
	

	/**
	 * Rebuilds the two item layers in three passes: index the old elements by id, move the old
	 * objects whose ids reappear to their new positions, then add the elements whose ids are new.
	 * Elements with id -1 are skipped in every pass.
	 */
	protected synchronized void rebuildLayers()
	{
		List<MeshData> drawTiles = layerTiles;

		// With no tiles to draw, layers is reset to an empty list, so the next rebuild creates new
		// FlagLayer and TouchableLayer objects.
		if ( drawTiles == null )
		{
			// Clear to initial state
			layers = new ArrayList<ItemLayer<?>>();
			return;
		}

		LongMap<Label> labels = new LongHashMap<Label>();
		LongMap<MapItem> items = new LongHashMap<MapItem>();
		
		// Collect the elements of the layers currently in use
		LongMap<Label> oldLabels = new LongHashMap<Label>();
		LongMap<MapItem> oldItems = new LongHashMap<MapItem>();
		
		for ( ItemLayer<?> srcLayer : layers )
		{
			@SuppressWarnings( "unchecked" )
			List<LabelData> elements = (List<LabelData>)srcLayer.getElements();
			
			for ( LabelData elem2 : elements )
			{
				// Ignore elements without id
				if ( elem2.getId() == -1 )
					continue;

				if ( elem2 instanceof MapItem )
				{
					MapItem item = (MapItem)elem2;
					
					oldItems.put( item.getId(), item );
				}
				else if ( elem2 instanceof Label )
				{
					Label label = (Label)elem2;
					
					oldLabels.put( label.getId(), label );
				}
			}
		}
		
		// Load the previous elements into their new positions
		for ( MeshData tile : drawTiles )
		{
			// Tiles with no decoded data, for example those pruned from tileDataCache, contribute
			// nothing.
			TileLayerData layerData = getTileData( tile.tileKey.node );
			
			if ( layerData == null )
				continue;
			
			for ( ItemLayer<?> srcLayer : layerData.getLayers() )
			{
				@SuppressWarnings( "unchecked" )
				List<LabelData> elements = (List<LabelData>)srcLayer.getElements();
				
				for ( LabelData elem : elements )
				{
					// Ignore elements without id
					if ( elem.getId() == -1 )
						continue;
					
					if ( elem instanceof MapItem )
					{
						MapItem item = (MapItem)elem;
						MapItem oldItem = oldItems.get( item.getId() );
						
						// When several tiles carry the same id, the first one seen sets the reused
						// object's position; the zoom is reset to 0.
						if ( oldItem == null
							 || items.containsKey( elem.getId() ) )
						{
							continue;
						}
						
						oldItem.setPosition( item.getPosition() );
						oldItem.setZoom( 0 );
						items.put( elem.getId(), oldItem );
					}
					else if ( elem instanceof Label )
					{
						Label label = (Label)elem;
						Label oldLabel = oldLabels.get( label.getId() );
						
						if ( oldLabel == null
							 || labels.containsKey( elem.getId() ) )
						{
							continue;
						}
						
						oldLabel.setPosition( label.getPosition() );
						oldLabel.setZoom( 0 );
						labels.put( elem.getId(), oldLabel );
					}
				}
			}
		}
		
		// Fill in the remaining new elements
		for ( MeshData tile : drawTiles )
		{
			TileLayerData layerData = getTileData( tile.tileKey.node );
			
			if ( layerData == null )
				continue;
			
			for ( ItemLayer<?> srcLayer : layerData.getLayers() )
			{
				@SuppressWarnings( "unchecked" )
				List<LabelData> elements = (List<LabelData>)srcLayer.getElements();
				
				for ( LabelData elem : elements )
				{
					// Ignore elements without id
					if ( elem.getId() == -1 )
						continue;

					if ( elem instanceof MapItem )
					{
						MapItem item = (MapItem)elem;

						// Ids already filled by reused objects in the second pass are skipped, so
						// each id appears once.
						if ( items.containsKey( elem.getId() ) )
							continue;
						
						items.put( elem.getId(), item );
					}
					else if ( elem instanceof Label )
					{
						Label label = (Label)elem;

						if ( labels.containsKey( elem.getId() ) )
							continue;

						labels.put( elem.getId(), label );
					}
				}
			}
		}

		// Re-create layers
		if ( layers.isEmpty() )
		{
			// Create layers if not yet present
			List<ItemLayer<?>> newLayers = new ArrayList<ItemLayer<?>>();

			// Both layers start hidden, and only the label layer has fading enabled.
			FlagLayer labelLayer = new FlagLayer( getStyle() );
			labelLayer.setVisible( false );
			labelLayer.setFadeEnabled( true );
			newLayers.add( labelLayer );

			ItemLayer<MapItem> itemLayer = new TouchableLayer( getStyle() );
			itemLayer.setVisible( false );
			newLayers.add( itemLayer );
			
			layers = newLayers;
		}
		
		((FlagLayer)layers.get( 0 )).setElements( new ArrayList<Label>( labels.values() ) );
		((TouchableLayer)layers.get( 1 )).setElements( new ArrayList<MapItem>( items.values() ) );
	}
	
	public List<ItemLayer<?>> getLayers()
	{
		return layers;
	}
	
	protected TileRect computeTileBounds( QuadTreeNode parent, QuadTreeNode node )
	{
		float x, y, f;
		
		x = y = 0.0f;
		f = 1.0f;
		
		// parent must be node or one of its ancestors; when they are equal, the loop does not run
		// and the result spans the whole unit square. Example: a node two levels below parent,
		// with childX 1 for the node and 0 for its parent, gives x = (0 + 1) * 0.5 = 0.5 and then
		// x = (0.5 + 0) * 0.5 = 0.25, with f = 0.25.
		for ( QuadTreeNode n = node; n != parent; n = n.parent )
		{
			x = ( x + QuadTreeNode.childX( 0, n.quadrant ) ) * 0.5f;
			y = ( y + QuadTreeNode.childY( 0, n.quadrant ) ) * 0.5f;

			f *= 0.5f;
		}
		
		// y + f is passed before x + f and y, so the vertical bounds are given top value first.
		return new TileRect( x, y + f, x + f, y );
	}

	public List<MeshData> getTiles()
	{
		return layerTiles;
	}

	public TileLayerData getTileData( QuadTreeNode key )
	{
		// The lock is shared with the load tasks and rebuildGeometry, which write the map from
		// other threads.
		synchronized ( tileDataCache )
		{
			return tileDataCache.get( key );
		}
	}
	
	protected class TileCallback implements TileSource.Listener
	{
	}
	
	protected void registerListener()
	{
		tileCallback = new TileCallback();
		tileSource.addListener( tileCallback );
	}
	
	protected void unregisterListener()
	{
		tileSource.removeListener( tileCallback );
		tileCallback = null;
	}

	@Override
	public boolean isReady() { return false; }
	
	@Override
	public synchronized void attach( MapView map )
	{
		super.attach( map );
		
		// The listener is registered once per attach and removed on detach, keeping at most one
		// callback on the source.
		if ( tileSource != null )
		{
			if ( map != null && tileCallback == null )
				registerListener();
			else if ( map == null && tileCallback != null )
				unregisterListener();
		}
	}
	
	@Override
	public boolean updateTiles( QuadTreeNode baseNode, List<TileKey> ref )
	{
		final MapView mapView = getMap();

		if ( mapView == null )
			return false;

		QuadTreeNode visibleNode = baseNode;
		
		// Climbs to the deepest level the source serves; that ancestor's data is later cut down to
		// the node via computeTileBounds.
		while ( visibleNode.level > tileSource.getMaxZoom() )
		{
			visibleNode = visibleNode.parent;
		}

		TileMemoryCache dataCache = mapView.memoryCache;
		PersistentCache dataSource = mapView.persistentCache;

		TileLayerData tile;

		TileKey parentTileKey;
		QuadTreeNode startNode = baseNode;

		// The loop body ends in a return or break on its first pass.
		long tileID = tileSize + startNode.id;
		while ( true )
		{
			// Cached tile data available?
			tile = dataCache.get( tileID );

			// An exact hit for the node is recorded and returns at once, without scheduling any
			// load.
			if ( tile != null )
			{
				synchronized ( tileDataCache )
				{
					tileDataCache.put( startNode, tile );
				}

				ref.add( new TileKey( tileID, startNode ) );

				// Nothing more to load
				return true;
			}

			// Look for cached data of a parent tile
			QuadTreeNode parentNode = startNode.parent;
			parentTileKey = null;

			// An ancestor's data is stored under startNode, so getTileData for the drawn node
			// returns the ancestor's decoded tile.
			while ( parentNode != null )
			{
				tileID = tileSize + parentNode.id;
				tile = dataCache.peek( tileID );

				if ( tile != null )
				{
					synchronized ( tileDataCache )
					{
						tileDataCache.put( startNode, tile );
					}

					parentTileKey = new TileKey( tileID, startNode );
					break;
				}
				else
				{
					parentNode = parentNode.parent;
				}
			}

			if ( parentTileKey != null )
			{
				ref.add( parentTileKey );
				break;
			}
			else
			{
				// With no ancestor data, each of the four children already in the memory cache is
				// added as a separate key.
				for ( int i = 0; i < 4; i++ )
				{
					startNode = baseNode.getChild( i );

					tileID = tileSize + startNode.id;
					tile = dataCache.peek( tileID );

					if ( tile != null )
					{
						synchronized ( tileDataCache )
						{
							tileDataCache.put( startNode, tile );
						}

						ref.add( new TileKey( tileID, startNode ) );
					}
				}
				break;
			}
		}

		// The new load is skipped while the node is pending. Otherwise the sources are tried in
		// order: persistent cache, then source cache, then a fetch.
		if ( !mapView.pendingTiles.contains( tileSize + baseNode.id ) )
		{
			byte[] rawData = null;

			if ( usesPersistentCache() )
				rawData =
					dataSource.get( tileSize + visibleNode.id );

			if ( rawData == null )
			{
				if ( usesSourceCache()
					 && mapView.sourceCache.containsKey( tileSize + visibleNode.id ) )
				{
					// Posted at Integer.MAX_VALUE directly, not at the layer priority that
					// postTask uses.
					mapView.loadQueue.post(
						new DataSourceFetchTask( baseNode, visibleNode, mapView ),
						Integer.MAX_VALUE );
				}
				else
				{
					loadTile( baseNode, visibleNode );
				}
			}
			else
			{
				mapView.loadQueue.post(	
					new LoadTileTask(
						baseNode,
						visibleNode,
						new TileData( rawData ),
						mapView ),
					Integer.MAX_VALUE );
			}
		}

		return true;
	}
	
	@Override
	public void rebuildGeometry( List<MeshData> updates )
	{
		// Set first, because rebuildLayers reads layerTiles.
		layerTiles = updates;
		
		// Clean stale tile data from cache
		Set<QuadTreeNode> tiles = new HashSet<QuadTreeNode>();
		
		if ( updates != null )
		{
			for ( MeshData tile : updates )
			{
				tiles.add( tile.tileKey.node );
			}
		}

		synchronized ( tileDataCache )
		{
			Iterator<Map.Entry<QuadTreeNode, TileLayerData>> iterator =
				tileDataCache.entrySet().iterator();

			while ( iterator.hasNext() )
			{
				QuadTreeNode k = iterator.next().getKey();

				// Removes data for every node not in updates; a null updates list empties the
				// cache.
				if ( !tiles.contains( k ) )
					iterator.remove();
			}
		}

		// Update tile layer data
		rebuildLayers();
		
		// Incremented after the rebuild, so a new revision always comes with new layer contents.
		revisionCounter.incrementAndGet();

		// Notify that a new set of layers is available
		MapView map = getMap();
		
		if ( map != null )
			map.renderer.updateLayerElements( this );
	}
	
	protected VectorTileLayer()
	{
		super( null, 0, 0, 0 );
	}
}
