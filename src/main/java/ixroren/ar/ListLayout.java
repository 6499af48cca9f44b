/*
 * Maps each list layout choice to its Android layout resource id; only one choice exists.
 */
package ixroren.ar;

import com.melnerex.mountainpeakar.R;

public enum ListLayout {
    VIEW(R.layout.list_view);

    private final int layoutRes;

    ListLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

}
