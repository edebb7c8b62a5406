/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves: written from
 * this app's callers. A vertical strip of the adapter's items with the current item in the
 * middle, cyclic when set, that animates scroll(items, time) with its interpolator.
 */
package kankan.wheel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    /** Items shown at once: the current one and one above and below it. */
    private static final int VISIBLE_ITEMS = 3;

    private WheelViewAdapter adapter;
    private final SparseArray<View> itemViews = new SparseArray<>();
    private final FrameLayout itemParent;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private Interpolator interpolator;
    private ValueAnimator scroller;
    private boolean cyclic = false;
    private int currentItem = 0;
    /** Items scrolled so far by the running scroll, fractional while it runs. */
    private float scrollOffset = 0;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemParent = new FrameLayout(context);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        itemViews.clear();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidate();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out of range indexes wrap round on a cyclic wheel and are ignored on another.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = normalize(index, count);
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    /**
     * Scrolls itemsToScroll items in time ms, then reports the finish and the new current item.
     */
    public void scroll(int itemsToScroll, int time) {
        stopScrolling();
        scroller = ValueAnimator.ofFloat(0, itemsToScroll);
        scroller.setDuration(time);
        if (interpolator != null) {
            scroller.setInterpolator(interpolator);
        }
        scroller.addUpdateListener(animation -> {
            scrollOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        scroller.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scroller = null;
                scrollOffset = 0;
                setCurrentItem(currentItem + itemsToScroll);
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        });
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
        scroller.start();
    }

    /**
     * Ends a running scroll at once, on the item it was heading for.
     */
    public void stopScrolling() {
        if (scroller != null) {
            scroller.end();
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private static int normalize(int index, int count) {
        return ((index % count) + count) % count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int itemHeight = getHeight() / VISIBLE_ITEMS;
        if (count == 0 || itemHeight == 0) {
            return;
        }
        int whole = (int) Math.floor(scrollOffset);
        float fraction = scrollOffset - whole;
        int middle = currentItem + whole;
        // Items move downwards as the wheel scrolls, like a slot machine's reel.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = middle - i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                index = normalize(index, count);
            }
            View item = getItemView(index);
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), itemHeight);
            int save = canvas.save();
            canvas.translate(0, (VISIBLE_ITEMS / 2 + i + fraction) * itemHeight);
            item.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private View getItemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            view = adapter.getItem(index, null, itemParent);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            itemViews.put(index, view);
        }
        return view;
    }
}
