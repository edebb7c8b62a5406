/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves: written from
 * this app's callers.
 */
package kankan.wheel.widget;

/**
 * Told when the wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
