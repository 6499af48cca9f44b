package monitor;

import map.layer.BaseLayer;

import java.util.List;

/** Hears when the schedulers start a round of layer or tile updates. Nothing watches them yet. */
public class UpdateMonitor {
    /**
     * Empty hooks; calling them has no effect.
     */
    public void prepare(List<BaseLayer<?>> layers) {
    }

    public void reset() {
    }
}
