/*
 * Wraps BottomSheetBehavior so that one flag, set with setLocked, blocks every user-driven way of
 * moving the sheet: direct touches, and nested scrolls and flings from a scrolling child. Each
 * override short-circuits while locked and otherwise defers to the Material implementation.
 * Programmatic state changes pass through untouched.
 */
package digital.layers.Portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet the user cannot drag while locked; code can still change its state.
 */
public class LockableBottomSheetBehavior extends BottomSheetBehavior<View> {
    private boolean locked = false;

    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * The constructor CoordinatorLayout uses when the behavior is named in a layout's
     * layout_behavior attribute.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        // Returning false while locked leaves the touch to the sheet's children instead of
        // starting a drag.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Refusing here means the pre-scroll and stop calls are not made for that gesture; their
        // own checks cover a lock set mid-scroll.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        if (!locked) {
            // Skipped while locked, so consumed stays untouched and the scrolling child keeps the
            // whole scroll.
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int type) {
        if (!locked) {
            // Skipped while locked, so the sheet is not settled into a new state at the end of the
            // gesture.
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, float velocityX, float velocityY) {
        // False while locked, so the fling is left to the scrolling child.
        return !locked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
