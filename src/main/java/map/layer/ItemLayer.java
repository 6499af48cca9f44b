package map.layer;

import core.MapView;

import labels.LabelData;

import sources.ElementSource;

import spatial.SpatialRef;

/**
 *  A layer whose elements can be shown or hidden.
 */
public class ItemLayer<T extends LabelData> extends BaseLayer<T>
{
	/**
	 * Defaults to true in both constructors. The flag is only stored here; reading it is left to
	 * getVisible.
	 */
	private boolean visible;
	
	protected ItemLayer( SpatialRef style )
	{
		super( style );
		
		visible = true;
	}
	
	protected ItemLayer( ElementSource<T> tileSource )
	{
		super( tileSource );

		visible = true;
	}
	
	/**
	 *  Set the visibility of this layer.
	 * @param visible true if this layer is visible
	 */
	public void setVisible( boolean visible )
	{
		// The flag is stored before the redraw request, so the redraw sees the new value. Without
		// an attached map, only the flag changes.
		this.visible = visible;
		
		MapView map = getMap();
		
		if ( map != null )
			map.renderer.invalidate();
	}
	
	public boolean getVisible()
	{
		return this.visible;
	}
}
