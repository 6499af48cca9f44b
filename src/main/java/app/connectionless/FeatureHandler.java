package app.connectionless;

import com.google.android.gms.common.api.internal.d1_2;
import com.google.android.gms.common.api.internal.n0_2;

import common.RenderLayer;

/**
 * Handler that decides per request whether it applies and which layers it supplies.
 */
public abstract class FeatureHandler extends d1_2 {
    
    /**
     * The source value is passed unchanged to the parent constructor.
     */
    public FeatureHandler(int apiSource) {
        super(apiSource);
    }
    
    public abstract boolean shouldHandle(n0_2 request);
    
    public abstract RenderLayer[] getFeatures(n0_2 request);
}
