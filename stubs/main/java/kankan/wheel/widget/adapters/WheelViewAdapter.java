/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves: written from
 * this app's callers.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items a WheelView shows.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * The view of item index; convertView is an earlier view of this adapter that may be reused.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
