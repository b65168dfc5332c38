/*
 * Lets a user ask for a password reset by login and email. One text watcher serves both fields and
 * enables the send button only while the login is non-empty and the email matches the platform
 * email pattern. A click stores both trimmed values and runs the inner AsyncTask on the thread
 * pool. That task builds a GET URL from the screen service's web-view home, waits for network,
 * fetches the page and reduces the outcome to one of three codes. onPostExecute handles the code
 * on the UI thread, and a layout listener hides the top layout while the soft keyboard takes up
 * space.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;

public class ScreenLostPassword extends BaseScreen  implements TextWatcher
{
	private static final String TAG = ScreenLostPassword.class.getCanonicalName();

	private EditText editTextLoginLostPassword = null;
	private EditText editTextEmail = null;
	private Button buttonSendPassword = null;
	private View mViewLostPassword;
	private RelativeLayout mTopLayoutViewLostPassword;

	/**
	 * Boxed flags kept between callbacks, because each afterTextChanged recomputes only the flag
	 * of the field that changed.
	 */
	private Boolean isValidLogin = false;
	private Boolean isValidEmail = false;
	private String mLogin;
	private String mEmail;
	/**
	 * Holds the latest task and is replaced on each click.
	 */
	private sendUrl2service mSendUrl2Service = null;
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private ProgressBar mProgressbar = null;
	private InputMethodManager mKeyboardManager = null;

	public ScreenLostPassword() 
	{
		super(SCREEN_TYPE.LOSTPASSWORD_T, TAG);
		Log.d(TAG, "Build ScreenLostPassword");
		mConfigurationService = getEngine().getConfigurationService();
		mSipService = getEngine().getSipService();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_login_v3_lostpassword);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");
		// Views are looked up and listeners attached here rather than in onCreate, so this runs
		// again on every resume. The button starts disabled until both fields validate.
		buttonSendPassword = (Button) findViewById(R.id.view_login_v3_c_signin_btn);
		deActivateButton(buttonSendPassword);
		mProgressbar = (ProgressBar) findViewById(R.id.progressBar_lostpassword);
		mProgressbar.setVisibility(View.GONE);

		mKeyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		editTextLoginLostPassword = (EditText) findViewById(R.id.view_login_v3_c_input_login);
		editTextEmail = (EditText) findViewById(R.id.view_login_v3_lostpassword_input_email);

		editTextLoginLostPassword.addTextChangedListener(this);
		editTextEmail.addTextChangedListener(this);

		buttonSendPassword.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.v(TAG, "Reset Password button clicked");
				// Trimmed values are stored in fields and passed on. Validation in
				// afterTextChanged ran on the untrimmed text.
				mLogin = editTextLoginLostPassword.getText().toString().trim();
				mEmail = editTextEmail.getText().toString().trim();
				getPasswordResetLink(mLogin, mEmail);
			}
		});

		// Computed once per resume and captured by the layout listener below.
		final int softbuttonsBarHeight = getSoftbuttonsbarHeight();
		final View activityRootView = findViewById(R.id.view_login_lostpassword_container);
		mTopLayoutViewLostPassword = (RelativeLayout) findViewById(R.id.view_login_v3_lostpassword_top_layout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() 
            {

                public void onGlobalLayout() 
                {
    				// Root height minus the container height and the navigation bar height. For
    				// example, a 1920 px root, a 1050 px container and a 126 px bar give 744,
    				// which is above 100, so the top layout is hidden.
    				int heightDiff = activityRootView.getRootView().getHeight() - (activityRootView.getHeight() + softbuttonsBarHeight);
    				if (heightDiff > 100) 
    				{ // if more than 100 pixels, its probably a keyboard...
    				   Log.v(TAG, "soft keyboard is shown");
   				   mTopLayoutViewLostPassword.setVisibility(View.GONE);
    				} 
    				else 
    				{
    					Log.v(TAG, "soft keyboard is hidden");
    					mTopLayoutViewLostPassword.setVisibility(View.VISIBLE);
    				}
                }
            });

	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();  
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) 
	{
	}

	@Override
	public void afterTextChanged(Editable editable) 
	{   // checks Email pattern / login at least one char
		// enables "valid" button
		if (editable == editTextEmail.getEditableText())
		{
			isValidEmail = isValidEmail(editable.toString());
		}
		else if (editable == editTextLoginLostPassword.getEditableText())
		{
			// One character of any kind, spaces included, makes the login valid.
			isValidLogin = editable.toString().length() >= 1;
		}
		// Also disabled on resume and when a request starts.
		if ((isValidEmail) && isValidLogin)
			activateButton(buttonSendPassword);
		else
			deActivateButton(buttonSendPassword);
	}

	private boolean isValidEmail(String email)
	{
		// The pattern must match the whole string, so any text around an address makes it invalid.
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return true;
		else
			return false;
	}


	private void activateButton(Button b)
	{
		b.setEnabled(true);
	}

	private void deActivateButton(Button b)
	{
		b.setEnabled(false);
	}

	protected void getPasswordResetLink(String p_login, String p_email)
	{
		Log.d(TAG, "getPasswordResetLink " + p_login + " / " + p_email);
		// Progress is shown and the button disabled before the task starts, so a second click
		// cannot start another request while this one runs.
		mProgressbar.setVisibility(View.VISIBLE);
		deActivateButton(buttonSendPassword);

		try
		{
			// The constructor throws if encoding or URI building fails. That exception is caught
			// below and logged, and the task is not started.
			mSendUrl2Service = new sendUrl2service(this, p_login, p_email);
			mSendUrl2Service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getPasswordResetLink failed :" + e.getMessage());
		}
	}

	protected void hideKeypad()
	{
		try
		{
			// The login field's window token is used to close the keyboard for the whole window.
			mKeyboardManager.hideSoftInputFromWindow(editTextLoginLostPassword.getWindowToken(), 0);
			editTextLoginLostPassword.clearFocus();
			editTextEmail.clearFocus();
		}
		catch (Exception e)
		{
			Log.e(TAG,"[t140/ChatManager] error hideKeypad " + e.getMessage());
		}
	}

	private int getSoftbuttonsbarHeight() 
	{
		// getRealMetrics is only available with API 17 and +
		if (Build.VERSION.SDK_INT >= 21) 
		{
			// Returns the real display height minus the usable height that getMetrics reports
			// without the navigation bar. For example, real 1920 and usable 1794 give 126. It
			// returns 0 below SDK 21 or when no bar takes space.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int usableHeight = metrics.heightPixels;
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int realHeight = metrics.heightPixels;
			if (realHeight > usableHeight)
				return realHeight - usableHeight;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * Codes 1 to 3 are produced by doInBackground and consumed by onPostExecute.
	 */
	private class sendUrl2service extends AsyncTask<String , String , Integer >
	{
		private static final int SENDURL2SERVICE_OK = 1;
		private static final int SENDURL2SERVICE_CONNECT_KO = 2;
		private static final int SENDURL2SERVICE_IDENT_KO = 3;
		private Context mCtx;
		private String mStringUrl = null;
		private URI mSourceUri = null;

		protected sendUrl2service (Context p_context, String p_login, String p_passwordMail) throws Exception
		{
			try
			{
				mCtx = p_context;
				// The URL is the web-view home followed by "&page=send_password.php", then a query
				// string. String.format fills in the login and email, and the whole query string,
				// its '?', '=' and '&' included, is URL-encoded as UTF-8 before being appended.
				StringBuilder sb = new StringBuilder(mScreenService.getWebViewHome());
				sb.append("&page=send_password.php");
				
				StringBuilder sb2 = new StringBuilder();
				sb2.append("?login=%s");
				sb2.append("&emailmepw=%s");
				sb2.append("&hash=passwordreset");
				sb2.append("&loginbutton=loginbutton");
				mStringUrl = String.format(sb2.toString(), p_login, p_passwordMail);
				mStringUrl = URLEncoder.encode(mStringUrl, "UTF-8");
				sb.append(mStringUrl);
				// new URI throws URISyntaxException on an invalid result. It is not caught here
				// and leaves through the constructor's throws clause to getPasswordResetLink.
				mSourceUri = new URI(sb.toString());
				Log.v(TAG, "URL TO OPEN = " + sb);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "sendUrl2service creation failed 2" + e.getMessage());
				throw  e;
			}

		}

		@Override
		protected Integer doInBackground(String... baseUrl) 
		{
			// Because this is the default, any exception in the request path below is reported as
			// an identification failure.
			Integer resultCode = SENDURL2SERVICE_IDENT_KO;
			Integer responseCode = 0;
			HttpURLConnection connection = null;
			
			INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
			Log.d(TAG, "doInBackground : Start http request ");
		
			int i = 0;
			// Polls the network up to 20 times at 500 ms each, about 10 s in all. A cancel returns
			// CONNECT_KO at once, and an interrupt is only printed and still counts as a try.
			while ((i < 20) && !networkService.IsConnected())
			{
				try 
				{
					if (isCancelled())
						return SENDURL2SERVICE_CONNECT_KO;
					Thread.sleep(500);
					Log.d(TAG, "doInBackground wait network!");
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				i++;
			}
			// Checked again after the loop, since the last wait can end with the network still
			// down.
			if (!networkService.IsConnected())
			{
				Log.d(TAG, "doInBackground no network started !");
				return SENDURL2SERVICE_CONNECT_KO;
			}
			
			Log.d(TAG, "doInBackground launch connection");
			try 
			{
				connection = (HttpURLConnection) new URL(mSourceUri.toString()).openConnection();
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// getResponseCode sends the request implicitly, so this is the first real network
				// exchange.
				responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					Log.d(TAG, "firstResponseCode: " + String.valueOf(responseCode));
				}
				// Only one redirect hop is followed, by opening a fresh connection to the Location
				// header with the same settings. A redirect returned by that target is not
				// followed and counts as a non-200 status.
				if( responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)
				{
					String newUrl = connection.getHeaderField("Location");

				    Log.d(TAG, "HTTP " + String.valueOf(responseCode) +" newURL= " + newUrl);
					connection.disconnect();
					connection = (HttpURLConnection) new URL(newUrl).openConnection();
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Accept-Charset", "UTF-8");
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
				}
				// On the first connection, which is already connected by getResponseCode, this has
				// no effect. After a redirect it opens the new connection.
				connection.connect();
				responseCode = connection.getResponseCode();
				// Any status other than 200, for example 404 or 500, gives IDENT_KO.
				if (responseCode != HttpURLConnection.HTTP_OK) 
				{
					Log.d(TAG, "An error occured calling [" + mSourceUri + "] page.");
					resultCode = SENDURL2SERVICE_IDENT_KO;
				}
				else
				{
					Log.d(TAG, "Page [" + mSourceUri + "] called successfully.");
					resultCode = SENDURL2SERVICE_OK; 
				}
				connection.disconnect();

			} 
			catch (Exception e) 
			{
				Log.e(TAG, "sendUrl2service [" + mSourceUri + "] error" + e.getMessage());
				if (connection != null)
					connection.disconnect();
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			Log.d(TAG, "onPostExecute result:" + result);
			// Runs on the UI thread, so views and toasts can be touched directly.
			switch (result)
			{
			case SENDURL2SERVICE_OK :
				Log.d(TAG, "sendURL2SERVICE success");
				hideKeypad();
				Toast.makeText(mCtx, getString(R.string.view_lost_password_email_sent), Toast.LENGTH_LONG).show();
				// Clearing the fields fires afterTextChanged for each, which sets both flags false
				// and leaves the button disabled.
				editTextLoginLostPassword.getText().clear();
				editTextEmail.getText().clear();
				mScreenService.show(ScreenLogin.class); 
				break;

			case SENDURL2SERVICE_CONNECT_KO:
				Log.w(TAG, "sendURL2SERVICE network failed");
				// The button is re-enabled so the user can retry with the same input.
				activateButton(buttonSendPassword);
				Toast.makeText(mCtx, getString(R.string.view_connecting_network_failed), Toast.LENGTH_LONG).show();
				break;
				
			case SENDURL2SERVICE_IDENT_KO:
				Log.w(TAG, "sendURL2SERVICE identification failed");
				activateButton(buttonSendPassword);
				Toast.makeText(mCtx, getString(R.string.view_lostpassword_login_or_email_incorrect), Toast.LENGTH_LONG).show();
				break;
				
			default:
				break;
			}
			// Runs after every outcome, including an unexpected code, so the progress bar never
			// stays visible.
			mProgressbar.setVisibility(View.GONE);		
		}
	}

}
