/*
 * Declares parent-side nested scroll callbacks with an extra type argument that tells touch from
 * non-touch input, covering start, acceptance, pre-scroll, scroll and stop.
 */
package app.nested;

import android.view.View;

import androidx.core.view.NestedScrollingParent;

public interface NestedScrollingParent2 extends NestedScrollingParent {
    void onNestedScrollAccepted(View child, View target, int axes, int type);
    void onStopNestedScroll(View target, int type);
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);
    boolean onStartNestedScroll(View child, View target, int axes, int type);
}
