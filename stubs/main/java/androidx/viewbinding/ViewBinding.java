// Stand-in for androidx.viewbinding:viewbinding (the interface the hand-written binding classes implement);
// that library is not served from the package registries here.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
