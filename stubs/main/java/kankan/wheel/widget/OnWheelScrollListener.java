/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves: written from
 * this app's callers.
 */
package kankan.wheel.widget;

/**
 * Told when a scroll of the wheel starts and when it has finished.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
