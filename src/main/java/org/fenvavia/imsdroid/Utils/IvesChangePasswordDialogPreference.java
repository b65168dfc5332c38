/*
 * Preference dialog that changes the stored identity password in three gated steps. The typed
 * current password must match IDENTITY_PASSWORD. from configuration before the first new-password
 * field is enabled. The confirmation field is enabled only once the new password is long enough,
 * contains none of ^ % ' and differs from the current one. A single TextWatcher, this object,
 * serves all three fields and sets isValidPassword when the confirmation matches. Closing with the
 * positive button persists the new password only when that flag is set.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.INgnConfigurationService;

public class IvesChangePasswordDialogPreference extends DialogPreference implements TextWatcher {

    private static String TAG = IvesChangePasswordDialogPreference.class.getCanonicalName();

    private final INgnConfigurationService mConfigurationService;
    

    private AppCompatEditText ediTextOldPassword;
    private AppCompatEditText ediTextFirstNewPassword;
    private AppCompatEditText ediTextSecondNewPassword;

    private String currentPassword;
    private String newPassword;
    private View layout;
    private Context mContext;
    private TextView errorDisplayTV;
    /**
     * The minimum is checked in afterTextChanged, and the maximum is enforced by a LengthFilter as
     * the user types. A 7-character new password keeps the confirmation disabled, 8 characters
     * enable it, and a 21st character is not accepted.
     */
    private final int NEW_PASSWORD_MIN_CHARACTERS = 8;
    private final int NEW_PASSWORD_MAX_CHARACTERS = 20;
    /**
     * Set to true only in the confirmation branch of afterTextChanged. It is reset when the first
     * new field is edited, when a wrong old password is typed, and each time the dialog view is
     * created.
     */
    private Boolean isValidPassword = false;

    public IvesChangePasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        mConfigurationService = Engine.getInstance().getConfigurationService();
     }

    @Override
    protected View onCreateDialogView() {

        // The views are rebuilt every time the dialog opens, so the field references and flag
        // start fresh for each opening.
        layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_change_password, null);

        // Read at each opening rather than at construction, so the comparison uses the value
        // stored at that moment.
        currentPassword = mConfigurationService.getString("IDENTITY_PASSWORD.", "DjanahPassword");
        isValidPassword = false;

        // The same filter array is applied to all three fields, capping each at 20 characters.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(NEW_PASSWORD_MAX_CHARACTERS);

        ediTextOldPassword = (AppCompatEditText) layout.findViewById(R.id.layout_change_password_old_password_edit);
        ediTextOldPassword.addTextChangedListener(this);
        ediTextOldPassword.setFilters(filterArray);

        ediTextFirstNewPassword = (AppCompatEditText) layout.findViewById(R.id.layout_change_password_new_password_edit);
        ediTextFirstNewPassword.addTextChangedListener(this);
        // Both new-password fields start disabled and are enabled only from afterTextChanged.
        ediTextFirstNewPassword.setEnabled(false);
        ediTextFirstNewPassword.setFilters(filterArray);

        ediTextSecondNewPassword = (AppCompatEditText) layout.findViewById(R.id.layout_change_password_confirm_password_edit);
        ediTextSecondNewPassword.addTextChangedListener(this);
        ediTextSecondNewPassword.setEnabled(false);
        ediTextSecondNewPassword.setPadding(10,0,10,10);
        ediTextSecondNewPassword.setFilters(filterArray);

        errorDisplayTV = (TextView) layout.findViewById(R.id.layout_change_password_error_display);
        errorDisplayTV.setVisibility(View.GONE);
        errorDisplayTV.setTextColor(mContext.getResources().getColor(R.color.red));

        return layout;
    }

    /**
     * Whenever the initial value is applied, newPassword is cleared and the persisted value is
     * overwritten with "", so a previously saved password does not remain as this preference's
     * stored value.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore,defaultValue);
        newPassword = "";
        persistString("");

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Finds which field changed by comparing the Editable instance with each field's
     * getEditableText, since one watcher serves all three.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if(s == ediTextOldPassword.getEditableText()){
            // The typed text must equal the stored password exactly, case included.
            if(s.toString().equals(currentPassword)){
                ediTextFirstNewPassword.setEnabled(true);
                errorDisplayTV.setVisibility(View.GONE);
            }else{
                    isValidPassword = false;
                    ediTextFirstNewPassword.setEnabled(false);
                    errorDisplayTV.setText(mContext.getResources().getString(R.string.settings_check_current_password));
                    errorDisplayTV.setVisibility(View.VISIBLE);
            }
        }else if(s == ediTextFirstNewPassword.getEditableText()) {
            // a confirmation typed before no longer confirms the edited password
            isValidPassword = false;
            int firstPasswdLength = s.toString().length();
            // Any of the three characters blocks confirmation, and this check runs before the
            // length check. For example, "abc%defgh" shows the unauthorized-characters error even
            // though it has 9 characters.
            if(s.toString().contains("^") || s.toString().contains("%") || s.toString().contains("'")) {
                ediTextSecondNewPassword.setEnabled(false);
                errorDisplayTV.setText(mContext.getResources().getString(R.string.settings_password_unauthorized_characters));
                errorDisplayTV.setVisibility(View.VISIBLE);
            }else {

                errorDisplayTV.setVisibility(View.GONE);

                // With fewer than 8 characters the error stays hidden and the confirmation field's
                // enabled state is left as it was.
                if (firstPasswdLength >= NEW_PASSWORD_MIN_CHARACTERS ) {
                    if(s.toString().equals(currentPassword)) {
                        errorDisplayTV.setText(mContext.getResources().getString(R.string.settings_password_old_and_new_different));
                        errorDisplayTV.setVisibility(View.VISIBLE);
                       ediTextSecondNewPassword.setEnabled(false);
                    }else{
                        ediTextSecondNewPassword.setEnabled(true);
                        errorDisplayTV.setVisibility(View.GONE);
                        // Comparing with confirmation text already typed shows a mismatch as soon
                        // as the first field is edited afterwards.
                        if (ediTextSecondNewPassword.getText().length() != 0) {
                            if (!ediTextFirstNewPassword.getText().toString().equals(ediTextSecondNewPassword.getText().toString())) {
                                errorDisplayTV.setText(mContext.getResources().getString(R.string.settings_password_mismatch));
                                errorDisplayTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }
            }
        }else if(s == ediTextSecondNewPassword.getEditableText()){
            int secondPasswdLength = s.toString().length();
            // A confirmation shorter than 8 characters changes nothing, including the flag.
            if (secondPasswdLength >= NEW_PASSWORD_MIN_CHARACTERS ) {
                if(s.toString().equals(ediTextFirstNewPassword.getText().toString())) {
                    isValidPassword = true;
                    errorDisplayTV.setVisibility(View.GONE);
                }else {
                    isValidPassword = false;
                    errorDisplayTV.setText(R.string.settings_password_mismatch);
                    errorDisplayTV.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    /**
     * On a positive close, the first field's text is persisted only when the confirmation was
     * validated and shouldPersist allows it. A negative close discards the input.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            Log.d(TAG,"positiveResult");
            newPassword = ediTextFirstNewPassword.getText().toString();
            if(isValidPassword) {
                Log.d(TAG,"CONFIRMATION");
                if (shouldPersist()) {
                    Log.d(TAG,"positiveResult && shouldPersist");
                    persistString(newPassword);
                }
            }
        }

    }
}
