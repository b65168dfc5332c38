/*
 * Builds light-themed alert dialogs whose body is an inflated custom layout with a title view and
 * a message view, plus optional positive and negative buttons; show() builds through create(),
 * displays the dialog and then adds an icon to the title.
 */
package fr.drasatra.djanah;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomAlertDialog {
    public static AlertDialog create(Context c, String title, String msg, String positiveBtn, DialogInterface.OnClickListener onPositiveBtnClick, String negativeBntText, DialogInterface.OnClickListener onNegativeBtnClick){
        View customDialog = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog, null);

        TextView titleTV = (TextView)customDialog.findViewById(R.id.custom_dialog_textView_title);
        // A null title is shown as empty text; the message is passed through unchanged.
        titleTV.setText(title==null?"":title);

        TextView msgTV = (TextView)customDialog.findViewById(R.id.custom_dialog_textView_msg);
        msgTV.setText(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(customDialog);
        // A button is added only when both its label and its listener are non-null, so passing
        // either as null leaves that button out.
        if(onPositiveBtnClick!=null && positiveBtn!=null)
            builder.setPositiveButton(positiveBtn, onPositiveBtnClick);
        if(onNegativeBtnClick!=null && negativeBntText!=null)
            builder.setNegativeButton(negativeBntText, onNegativeBtnClick);
        return builder.create();
    }

    /**
     * Creates and shows the dialog. A non-zero iconResId is drawn before the title.
     */
    public static AlertDialog show(Context c, int iconResId, String title, String msg, String positiveBtn, DialogInterface.OnClickListener onPositiveBtnClick, String negativeBntText, DialogInterface.OnClickListener onNegativeBtnClick){
        AlertDialog dialog = create(c, title, msg, positiveBtn, onPositiveBtnClick, negativeBntText, onNegativeBtnClick);
        dialog.show();
        // The title view is looked up through the dialog after show(), once the custom view is
        // part of its content; an iconResId of 0 leaves the title without an icon.
        if(iconResId!=0)
            ((TextView)dialog.findViewById(R.id.custom_dialog_textView_title)).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        return dialog;
    }
}
