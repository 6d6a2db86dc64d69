package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's recording TabHost shadow so the real TabHost builds its tabs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
