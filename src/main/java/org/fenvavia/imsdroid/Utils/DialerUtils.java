package org.fenvavia.imsdroid.Utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Wires the keys of a dialpad. The tag is the code the click listener reads back: 0-9 for the
 * digits, 10 for * and 11 for #.
 */
public class DialerUtils {

    public static void setDialerTextButton(Activity p_activity, int p_viewId, String p_digit, String p_letters, int p_tag, View.OnClickListener p_listener) {
        setDialerTextButton(p_activity.findViewById(p_viewId), p_digit, p_letters, p_tag, p_listener);
    }

    public static void setDialerTextButton(View p_button, String p_digit, String p_letters, int p_tag, View.OnClickListener p_listener) {
        if (p_button instanceof TextView) {
            ((TextView) p_button).setText(TextUtils.isEmpty(p_letters) ? p_digit : p_digit + " " + p_letters);
        }
        p_button.setTag(p_tag);
        p_button.setOnClickListener(p_listener);
    }
}
