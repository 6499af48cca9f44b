package features;

/** An entry of a marker layer: the geometry it draws is its feature. */
public class Marker extends Feature {
    private final Feature feature;

    public Marker(Feature feature) {
        this.feature = feature;
        // The style is copied once; later changes to the wrapped feature's style field are not
        // followed.
        this.style = feature.style;
    }

    /** A MeshFeature.Data, RibbonFeature.Data or LineFeature. */
    public Feature getFeature() {
        return feature;
    }
}
