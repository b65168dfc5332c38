/*
 * Button that applies the Open Sans Regular face from the app's assets. All three standard view
 * constructors call init after super, so both XML inflation and creation in code get the font.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomOpenSsRegBtn extends Button {

    public CustomOpenSsRegBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(this);
    }

    public CustomOpenSsRegBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this);
    }

    public CustomOpenSsRegBtn(Context context) {
        super(context);
        init(this);
    }

    private void init(final CustomOpenSsRegBtn p_this) {

        // Skipped in the layout editor's preview; on a device the font is loaded from assets again
        // for each button created.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/opensans_Regular.ttf");
            setTypeface(tf);
        }
    }
}
