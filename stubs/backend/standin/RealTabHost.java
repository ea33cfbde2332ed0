// Host setting for Robolectric (named in robolectric.properties): TabHost and its tab specs run its own Android
// code instead of Robolectric's built-in shadow, whose getTabWidget only looks in the activity's
// view tree and so finds no tabs inside a fragment that is still being built.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs likewise keep their own code. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
