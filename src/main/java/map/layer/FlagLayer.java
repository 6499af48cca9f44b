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
	private boolean enabled2 = false;
	
	public FlagLayer( SpatialRef style )
	{
		super( style );
	}
	
	public boolean isEnabled2()
	{
		return enabled2;
	}
	
	/**
	 * Writes the same field that isEnabled2 reads.
	 */
	public void setEnabled( boolean enabled )
	{
		this.enabled2 = enabled;
	}
}
