package app.connectionless;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zai;

/**
 * Handler that decides per request whether it applies and which features it needs.
 */
public abstract class FeatureHandler extends zai {
    
    /**
     * The source value is passed unchanged to the parent constructor.
     */
    public FeatureHandler(int apiSource) {
        super(apiSource);
    }
    
    public abstract boolean shouldHandle(zabq request);
    
    public abstract Feature[] getFeatures(zabq request);
}
