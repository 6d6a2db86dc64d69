package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's recording TabSpec shadow so real tab indicators are made. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
