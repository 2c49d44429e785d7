/*
 * Stand-in for androidx.databinding:viewbinding, which no registry here serves: the one interface
 * that PermissionX's classes name.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
