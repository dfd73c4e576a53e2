// Stand-in for androidx.databinding:viewbinding, which no registry here serves: only the member
// that the generated bindings call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one layout, starting from its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
