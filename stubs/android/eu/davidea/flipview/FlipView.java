/*
 * Stand-in for the FlipView library (eu.davidea:flipview), whose only served build needs a newer Java
 * than these machines have. Account/ShowMyCoupons only declares a field of this type: a plain layout.
 */
package eu.davidea.flipview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Nothing flips here and there are no front or back views, unlike the FlipView library, which
 * flips between them.
 */
public class FlipView extends FrameLayout {

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
