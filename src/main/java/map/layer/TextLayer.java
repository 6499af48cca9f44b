package map.layer;

import elements.TextElement;

import spatial.SpatialRef;

/**
 *  A layer for normal map labels.
 */
public class TextLayer extends BaseLayer<TextElement>
{
	/**
	 * Has no style and no element source, so elements come only through the element store.
	 */
	protected TextLayer()
	{
		super( (SpatialRef)null );
	}
}
