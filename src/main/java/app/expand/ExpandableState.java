/*
 * Holds an expanded flag and an expanded-component id for one view, and copies both to and from a
 * Bundle under fixed keys. restoreState overwrites both fields. When the restored flag is true, it
 * hands the view to its parent's p method, but only if that parent is a CoordinatorLayout.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableState {
    private final View view;
    private boolean expanded = false;
    private int expandedComponentId = 0;

    public ExpandableState(Expandable expandable) {
        // The cast requires the Expandable to also be a View; otherwise construction throws
        // ClassCastException.
        this.view = (View) expandable;
    }

    private void notifyParentLayout() {
        ViewParent parent = this.view.getParent();
        // instanceof is false for a null parent, so a detached view is skipped.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).p(this.view);
        }
    }

    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void restoreState(Bundle bundle) {
        // Missing keys fall back to false and 0, so an empty Bundle restores a collapsed state
        // with id 0.
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            notifyParentLayout();
        }
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentId);
        return bundle;
    }

    public void setExpandedComponentId(int i) {
        this.expandedComponentId = i;
    }
}
