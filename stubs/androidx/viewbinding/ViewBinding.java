// Stand-in for androidx.viewbinding, which no registry reached here serves: only what
// ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
