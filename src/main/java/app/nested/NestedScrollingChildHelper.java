/*
 * Tracks, for one view, which ancestor accepted a nested scroll for each input type (touch and
 * non-touch), and forwards scroll, pre-scroll and fling events to that ancestor through
 * ViewParentCompat. startNestedScroll must run first. It walks up the parent chain and stores the
 * first parent that accepts, and the dispatch methods return false while no parent is stored or
 * nesting is disabled. stopNestedScroll notifies that parent and clears it. Scroll dispatches also
 * report how far the view moved in its window while the parent handled the event, and use one
 * shared two-element array when the caller passes no consumed array.
 */
package app.nested;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

public class NestedScrollingChildHelper {
    private final View view;
    private boolean nestedScrollingEnabled;
    /**
     * Parent that accepted the current touch nested scroll, or null when none is active;
     * nonTouchParent holds the same for non-touch input.
     */
    private ViewParent touchParent;
    private ViewParent nonTouchParent;
    /**
     * Scratch array created on first use and shared by both scroll dispatch paths when the caller
     * supplies no consumed array; its contents are overwritten on each use.
     */
    private int[] tempConsumed;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Returns true when a parent was notified, which needs nesting enabled, a stored parent for
     * type and at least one nonzero delta; the result does not say whether the parent consumed
     * anything.
     */
    private boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        if (this.isNestedScrollingEnabled()) {
            ViewParent parent = this.getParentForType(type);
            if (parent == null) {
                return false;
            }

            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;

                int[] actualConsumed;
                // Records the window position before the parent runs, so the value left afterwards
                // is the movement the parent caused; e.g. a location of (0,120) before and (0,100)
                // after yields (0,-20).
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // Only the internal scratch array is zeroed here; a caller-supplied consumed array
                // is passed through with whatever values it already holds.
                if (consumed == null) {
                    actualConsumed = this.ensureTempConsumed();
                    actualConsumed[0] = 0;
                    actualConsumed[1] = 0;
                } else {
                    actualConsumed = consumed;
                }

                ViewParentCompat.onNestedScroll(parent, this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, actualConsumed);
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }

                return true;
            } else {
                // With no movement on either axis the parent is not called, and offsetInWindow is
                // reset so callers never read a stale offset.
                if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private ViewParent getParentForType(int type) {
        switch (type) {
            case ViewCompat.TYPE_TOUCH:
                return this.touchParent;
            case ViewCompat.TYPE_NON_TOUCH:
                return this.nonTouchParent;
            // Unknown types yield null, so every dispatch for them returns false and
            // hasNestedScrollingParent reports false.
            default:
                return null;
        }
    }

    private int[] ensureTempConsumed() {
        if (this.tempConsumed == null) {
            this.tempConsumed = new int[2];
        }

        return this.tempConsumed;
    }

    /**
     * Types other than touch and non-touch are ignored, so no parent is ever stored for them.
     */
    private void setParentForType(int type, ViewParent parent) {
        switch (type) {
            case ViewCompat.TYPE_TOUCH:
                this.touchParent = parent;
                break;
            case ViewCompat.TYPE_NON_TOUCH:
                this.nonTouchParent = parent;
        }

    }

    /**
     * Both fling methods always go to the touch parent, regardless of any non-touch parent.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (this.isNestedScrollingEnabled()) {
            ViewParent parent = this.getParentForType(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, this.view, velocityX, velocityY, consumed);
            }
        }

        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (this.isNestedScrollingEnabled()) {
            ViewParent parent = this.getParentForType(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, this.view, velocityX, velocityY);
            }
        }

        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.dispatchNestedPreScrollWithType(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Asks the parent to consume part of dx/dy before the view scrolls itself; returns true if the
     * parent consumed anything on either axis.
     */
    public boolean dispatchNestedPreScrollWithType(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (this.isNestedScrollingEnabled()) {
            ViewParent parent = this.getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;

                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                if (consumed == null) {
                    consumed = this.ensureTempConsumed();
                }

                // consumed is cleared even when the caller supplies it, so the result reflects
                // only this parent; e.g. dy=30 with the parent taking 10 leaves consumed = {0,10}
                // and returns true.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, this.view, dx, dy, consumed, type);
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }

                return consumed[0] != 0 || consumed[1] != 0;
            } else {
                if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Drops the internal result, so callers learn only what the parent wrote into consumed.
     */
    public void dispatchNestedScrollWithConsumed(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        this.dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, ViewCompat.TYPE_TOUCH, null);
    }

    public boolean hasNestedScrollingParent() {
        return this.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    public boolean hasNestedScrollingParent(int type) {
        return this.getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return this.nestedScrollingEnabled;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        // An active nested scroll on the view is stopped through ViewCompat.stopNestedScroll
        // whenever nesting was enabled before the call, even when enabled is true again.
        if (this.nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(this.view);
        }

        this.nestedScrollingEnabled = enabled;
    }

    public boolean startNestedScroll(int axes) {
        return this.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    public boolean startNestedScroll(int axes, int type) {
        // A parent already stored for this type means a nested scroll is in progress, so the walk
        // is skipped and true returned.
        if (this.hasNestedScrollingParent(type)) {
            return true;
        } else {
            if (this.isNestedScrollingEnabled()) {
                ViewParent parent = this.view.getParent();
                View child = this.view;

                // Walks ancestors from the direct parent upward; the first whose
                // onStartNestedScroll returns true is stored, then told through
                // onNestedScrollAccepted, and no further ancestors are asked.
                while (parent != null) {
                    if (ViewParentCompat.onStartNestedScroll(parent, child, this.view, axes, type)) {
                        this.setParentForType(type, parent);
                        ViewParentCompat.onNestedScrollAccepted(parent, child, this.view, axes, type);
                        return true;
                    }
                    // child tracks the ancestor directly below parent; a parent that is not a View
                    // leaves it unchanged.
                    if (parent instanceof View) {
                        child = (View) parent;
                    }

                    parent = parent.getParent();
                }
            }

            return false;
        }
    }

    public void stopNestedScroll() {
        this.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    public void stopNestedScroll(int type) {
        // Does nothing when no parent is stored, so repeated calls notify the parent only once.
        ViewParent parent = this.getParentForType(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, this.view, type);
            this.setParentForType(type, null);
        }

    }

}
