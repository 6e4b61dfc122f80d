// Stand-in for androidx.viewbinding (no registry here serves it): the two types that
// colorpickerview 2.2.4's generated bindings call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
