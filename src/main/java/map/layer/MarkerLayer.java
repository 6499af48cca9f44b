package map.layer;

import features.Marker;

import spatial.SpatialRef;

/**
 *  A layer for map markers.
 */
public class MarkerLayer extends BaseLayer<Marker>
{
	/**
	 * Has no style and no element source, so elements come only through the element store.
	 */
	protected MarkerLayer()
	{
		// The cast picks the SpatialRef constructor, because a bare null would be ambiguous.
		super( (SpatialRef)null );
	}
}
