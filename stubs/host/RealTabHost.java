// Host setting: Robolectric's own TabHost shadow keeps tabs in a list without the real tab views,
// so the app's tab bar (TabWidget children, touch listeners) runs on the framework's TabHost instead.
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
