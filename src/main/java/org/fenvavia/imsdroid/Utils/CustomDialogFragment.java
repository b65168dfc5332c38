package org.fenvavia.imsdroid.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import fr.drasatra.djanah.R;

/**
 * Only non-empty texts are kept. A null or "" title, message or button label leaves that part out
 * of the dialog.
 */
public class CustomDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
    public interface CustomDialogFragmentListener {
        /**
         * button_1 is the positive button, button_2 the negative one and button_3 the neutral one.
         */
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
        void onDialogNeutralClick(DialogFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    private CustomDialogFragmentListener listener;

    private String title, message;
    private String button_1_text, button_2_text, button_3_text;

    /**
     * Used by the system when it re-creates the dialog (rotation, restored process): the texts then
     * come back from the arguments.
     */
    public CustomDialogFragment() {
    }

    public CustomDialogFragment(String p_title, String p_message, String p_button_1_text, String p_button_2_text, String p_button_3_text) {

        if(!TextUtils.isEmpty(p_title)){
            this.title = p_title;
        }

        if(!TextUtils.isEmpty(p_message)){
            this.message = p_message;
        }

        if(!TextUtils.isEmpty(p_button_1_text)){
            this.button_1_text = p_button_1_text;
        }

        if(!TextUtils.isEmpty(p_button_2_text)){
            this.button_2_text = p_button_2_text;
        }

        if(!TextUtils.isEmpty(p_button_3_text)){
            this.button_3_text = p_button_3_text;
        }

        final Bundle arguments = new Bundle();
        arguments.putStringArray("texts", new String[] {title, message, button_1_text, button_2_text, button_3_text});
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] texts = getArguments() != null ? getArguments().getStringArray("texts") : null;
        if (texts != null) {
            title = texts[0]; message = texts[1];
            button_1_text = texts[2]; button_2_text = texts[3]; button_3_text = texts[4];
        }

        // Use the Builder class for convenient dialog construction creating a custom dialog in the java code
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        if(!TextUtils.isEmpty(this.title)){
            // Add the title
            builder.setTitle(this.title);
        }

        if(!TextUtils.isEmpty(this.message)){
            // Add the message
            builder.setMessage(this.message);
        }

        if(!TextUtils.isEmpty(this.button_1_text)){
            // Add positive action button
            builder.setPositiveButton(this.button_1_text, (dialog, id) -> {
                // listener is set in onAttach, so a click always reaches the host that the
                // fragment is attached to.
                listener.onDialogPositiveClick(this);
            });
        }

        if(!TextUtils.isEmpty(this.button_2_text)){
            // Add negative action button
            builder.setNegativeButton(this.button_2_text, (dialog, id) -> {
                listener.onDialogNegativeClick(this);
            });
        }

        if(!TextUtils.isEmpty(this.button_3_text)){
            // Add middle action button
            builder.setNeutralButton(this.button_3_text, (dialog, id) -> {
                listener.onDialogNeutralClick(this);
            });
        }


        // Create the AlertDialog object and return it
        return builder.create();
    }

    //CREATE THE INTERFACE TO COMMUNICATE WITH THE ACTIVITY WHICH CATCHES THE USER
    //CLICK ACTION ON THE DIALOG
    @Override
    public void onAttach(Context context) {
        // The host context must implement CustomDialogFragmentListener. If it does not, attaching
        // fails with a ClassCastException naming the activity.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CustomDialogFragmentListener so we can send events to the host
            listener = (CustomDialogFragmentListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement CustomDialogFragmentListener");
        }
    }
}
