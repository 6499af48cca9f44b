/*
 * Keeps a layer's elements in memory and tells every registered listener through onChanged after
 * each addAll, removeAll or clear. Readers get a copy of the list taken at the time of the call,
 * so later changes do not reach a list they already hold.
 */
package sources;

import core.Viewport;
import features.Feature;
import spatial.SpatialRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Elements held in memory; safe to use from several threads. */
public class ElementStore<T extends Feature> implements ElementSource<T> {
    private final SpatialRef style;
    private final List<T> elements = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public ElementStore(SpatialRef style) {
        this.style = style;
    }

    /** Every element: the renderers leave out what is not in view. */
    @Override
    public Collection<T> query(Viewport view) {
        // The viewport is ignored, so every caller gets the whole store.
        return getAll();
    }

    public Collection<T> getAll() {
        // The copy lets a caller iterate or keep the result while other threads change the store.
        return new ArrayList<>(elements);
    }

    public void addAll(Collection<? extends T> added) {
        // Each element is marked as this store's before any reader can see it.
        for (T element : added)
            element.owner = this;
        elements.addAll(added);
        // Listeners are told once per batch, even when the batch is empty.
        changed();
    }

    public void removeAll(Collection<? extends T> removed) {
        elements.removeAll(removed);
        changed();
    }

    public void clear() {
        elements.clear();
        changed();
    }

    private void changed() {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // during the call.
        for (Listener listener : listeners)
            listener.onChanged();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public SpatialRef getStyle() {
        return style;
    }
}
