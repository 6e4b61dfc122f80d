/*
 * Reads ViewGroup properties on any API level: layout mode returns 0 below API 18, and below API
 * 21 the transition-group flag is true when the tag flag is set, a background exists or a
 * transition name is present.
 */
package app.nested;

import android.os.Build;
import android.view.ViewGroup;

import core.ViewTagIds;

public final class ViewGroupCompat {

    public static int getLayoutMode(ViewGroup viewGroup) {
        if (Build.VERSION.SDK_INT >= 18) {
            return viewGroup.getLayoutMode();
        } else {
            return 0;
        }
    }

    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        if (Build.VERSION.SDK_INT >= 21) {
            return viewGroup.isTransitionGroup();
        } else {
            Boolean value = (Boolean) viewGroup.getTag(ViewTagIds.tag_transition_group);
            return (value != null && value) || viewGroup.getBackground() != null || ViewCompat.getTransitionName(viewGroup) != null;
        }
    }

}
