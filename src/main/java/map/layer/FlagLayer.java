package map.layer;

import labels.Label;

import spatial.SpatialRef;

/**
 *  A layer for map labels with an additional enabled flag.
 */
public class FlagLayer extends ItemLayer<Label>
{
	/**
	 * Kept separate from the visibility flag inherited from ItemLayer. It starts out false.
	 */
	private boolean fadeEnabled = false;
	
	public FlagLayer( SpatialRef style )
	{
		super( style );
	}
	
	public boolean isFadeEnabled()
	{
		return fadeEnabled;
	}
	
	/**
	 * Writes the same field that isFadeEnabled reads.
	 */
	public void setFadeEnabled( boolean enabled )
	{
		this.fadeEnabled = enabled;
	}
}
