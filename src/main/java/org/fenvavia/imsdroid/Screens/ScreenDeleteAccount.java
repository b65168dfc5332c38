/*
 * Lets the user request deletion of their account after re-entering the password they signed in
 * with. The typed password is compared with the one held by the configuration service. If it
 * matches and no earlier request is still pending, the code sends the stored token to a REST
 * endpoint through Retrofit. It reads a processing time in hours from the reply and stores "now +
 * whole hours" under DELETE_ACCOUNT_PROCESS_TIME. That stored deadline is what blocks a second
 * request until it has passed.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.drasatra.djanah.CustomAlertDialog;
import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;

import java.util.Calendar;
import java.util.Objects;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.fenvavia.imsdroid.DeleteAccount.Model.DeleteAccountApiResponse;
import org.fenvavia.imsdroid.DeleteAccount.retrofit.DeleteAccountService;
import org.fenvavia.imsdroid.Utils.RetrofitClientRestAPI;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.PreferencesUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScreenDeleteAccount extends AppCompatBaseScreen {
    private static final String TAG = ScreenDeleteAccount.class.getCanonicalName();
    /**
     * Loaded once in onCreate and compared character for character in passwordIsValid.
     */
    private String currentPassword;
    private final INgnConfigurationService mConfigurationService;
    private TextInputLayout mPasswordInputLayout;
    private TextInputEditText mPasswordEditText;
    private Button mDeleteAccountBtn;
    private ScrollView scrollView;

    public ScreenDeleteAccount() {
        super(BaseScreen.SCREEN_TYPE.DELETEACCOUNT_T, TAG);
        // Fetched in the constructor so it is ready before onCreate reads the stored password from
        // it.
        mConfigurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(PreferencesUtils.getThemePreferencesResId());

        if (getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.settings_delete_account);
        }

        setContentView(R.layout.activity_screen_delete_account);

        scrollView = findViewById(R.id.activity_delete_account_scrollview);

        // When the soft keyboard opens, scroll to the bottom so the field and button stay visible;
        // post defers the scroll until the resized layout is in place.
        KeyboardVisibilityEvent.setEventListener(
                this,
                isOpen -> {
                    if(isOpen && scrollView != null) {
                        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                    }
                });

        /* Récupérons le mot de passe utilisé pour se connecté */
        currentPassword = mConfigurationService.getString(
                "IDENTITY_PASSWORD.",
                "DjanahPassword"
        );


        mPasswordInputLayout = findViewById(R.id.textinputlayout_password_delete_account);
        mPasswordEditText = findViewById(R.id.textinputedittext_password_delete_account);
        // Returning true when the password is invalid marks the Done action as handled, so the
        // default handling (closing the keyboard) is skipped and the error stays in view; a valid
        // password returns false and lets the default proceed.
        mPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                return !passwordIsValid();
            }
            return false;
        });

        mDeleteAccountBtn = findViewById(R.id.button_delete_account);
        mDeleteAccountBtn.setOnClickListener(v -> deleteAccount());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The method returns true for every key, so all key-down events are consumed here, and
        // Back closes the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until passwordIsValid passes; that call also shows any field error.
     */
    private void deleteAccount(){
        if(passwordIsValid()){
            // A default of 0 means no request was ever made, so any current time passes the check
            // below.
            long programmedDeleteTime = mConfigurationService.getLong("DELETE_ACCOUNT_PROCESS_TIME.", 0);
            Log.d(TAG, String.valueOf(programmedDeleteTime));
            Log.d(TAG, String.valueOf(Calendar.getInstance().getTimeInMillis()));
            // A new request is sent only once the stored deadline is in the past; otherwise the
            // "request already exists" dialog is shown.
            if(programmedDeleteTime < Calendar.getInstance().getTimeInMillis()){
                // Disabled so a second tap cannot send a duplicate call while this one is pending;
                // each callback path enables it again.
                mDeleteAccountBtn.setEnabled(false);
                /* Récupérons ici le token */
                String ivesHashtemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                DeleteAccountService deleteAccountService = RetrofitClientRestAPI.getRetrofitInstance().create(DeleteAccountService.class);
                Call<DeleteAccountApiResponse> mCall = deleteAccountService.getDeleteAccount(ivesHashtemp);

                mCall.enqueue(new Callback<DeleteAccountApiResponse>() {
                    @Override
                    public void onResponse(Call<DeleteAccountApiResponse> call, Response<DeleteAccountApiResponse> response) {


                        if(response.isSuccessful()){
                            mDeleteAccountBtn.setEnabled(true);
                            DeleteAccountApiResponse apiResponse = response.body();
                            if(apiResponse != null){
                                // The process time is expected as "<number> <unit>", and only the
                                // first token is parsed; e.g. "48 hours" gives 48.0. Any exception
                                // (a null field, an empty or non-numeric token) leaves 0.
                                float totalHours = 0;
                                try {
                                    String[] parts = apiResponse.getResponse().getProcessTime().split(" ");
                                    totalHours = Float.parseFloat(parts[0]);
                                }
                                catch (Exception ignore){}

                                // Zero, whether parsed or the result of a failure, is reported as
                                // an error.
                                if(totalHours != 0) {

                                    Objects.requireNonNull(mPasswordEditText.getText()).clear();

                                    // The fractional part is dropped: 36.5 gives 36, and the
                                    // deadline becomes now + 129600 seconds.
                                    int wholeHours = (int) totalHours;
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.SECOND, 60*60*wholeHours);
                                    long timeToSet = calendar.getTimeInMillis();

                                    mConfigurationService.putLong("DELETE_ACCOUNT_PROCESS_TIME.", timeToSet);

                                    // Rounded to the nearest day: 48 gives 2 and 36 gives
                                    // round(1.5) = 2, so both use the days message. 30 gives
                                    // round(1.25) = 1 and 12 gives 0, so both use the hours
                                    // message with the whole-hour count.
                                    int totalHoursToDays = Math.round(totalHours/24);
                                    if(totalHoursToDays > 1) {
                                        showDialog(getString(R.string.delete_account_request_success_days, totalHoursToDays));
                                    }
                                    else{
                                        showDialog(getString(R.string.delete_account_request_success_hours, String.valueOf(wholeHours)));
                                    }
                                }
                                else{
                                    showDialog(getString(R.string.delete_account_request_error));
                                }
                            }
                            else{
                                showDialog(getString(R.string.delete_account_request_error));
                            }

                        }else{
                            mDeleteAccountBtn.setEnabled(true);
                            Log.d(TAG, "No response from API. Error code= "+response.code());
                            showDialog(getString(R.string.delete_account_request_error));
                        }
                    }

                    @Override
                    public void onFailure(Call<DeleteAccountApiResponse> call, Throwable t) {
                        mDeleteAccountBtn.setEnabled(true);
                        Log.d(TAG, "deleteAccount onFailure: "+t.getMessage());
                        showDialog(getString(R.string.delete_account_request_error));
                    }
                });
            }
            else{
                showDialog(getString(R.string.delete_account_request_exist));
            }
        }
    }

    /**
     * Sets an error on the layout for an empty field or a mismatch and clears it on success.
     * requireNonNull throws if the field has no Editable.
     */
    private boolean passwordIsValid() {
        boolean isValid = false;

        if(Objects.requireNonNull(mPasswordEditText.getText()).length() == 0) {
            Log.d(TAG, "password text field is empty");
            mPasswordInputLayout.setError(getString(R.string.Mandatory_field));
        } else if(!mPasswordEditText.getText().toString().equals(currentPassword)) {
            mPasswordInputLayout.setError(getString(R.string.settings_check_password));
        } else{
            mPasswordInputLayout.setErrorEnabled(false);
            isValid = true;
        }

        return isValid;
    }

    /**
     * Shows a titled dialog whose single OK button only cancels it.
     */
    private void showDialog(String bodyDialog){
        CustomAlertDialog.show(
                this,
                0,
                getString(R.string.settings_delete_account),
                bodyDialog,
                "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                },
                null,
                null
        );
    }

}
