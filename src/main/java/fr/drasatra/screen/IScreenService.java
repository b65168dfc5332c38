/*
 * Contract of the screen service that BaseScreen fetches from the Engine. It covers navigation
 * between activities (show, back, return2screen, bringToFront, destroy), posting work to the UI
 * thread, and call and URL requests. It also holds getter and setter pairs for the web view's last
 * URL, home, splash and error display flags and cache state. BaseScreen's key routing relies on
 * getCurrentScreen and return2screen.
 */
package fr.drasatra.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnBaseService;

public interface IScreenService extends INgnBaseService {
	/**
	 * Its result becomes processKeyDown's return value for the back key on screens without a
	 * special case, so true means the key was consumed.
	 */
	public boolean return2screen();
	public boolean back();
	public boolean show(Class<? extends Activity> cls);
	public boolean show(Class<? extends Activity> cls, final String id);
	public boolean show(Class<? extends Activity> cls, final String id, boolean onlyOne, Bundle extras);
	public boolean bringToFront(final int sessionId, final String[]...extras);
	public boolean bringToFront(final String[]...extras);
	public boolean bringToFront(int sessionId, final String anId, boolean shared);
	public boolean destroy(final String id);
	
	public void runOnUiThread(Runnable runnable);
	
	boolean callRequest(final String remoteUri, final NgnMediaType type);
	
	public boolean sendUrl2service(String url);
	String getBaseUrl();
	String getGeolocUrl();
	
	
	public boolean isTablet(Context context);
	public void msgBoxExit(Context context);
	/**
	 * processKeyDown treats a null result as no screen and consumes no key.
	 */
	public IBaseScreen getCurrentScreen();
	public IBaseScreen getScreen(final String id);
	public void refresh();
	public void DestroyConfig();
	public boolean appIsExit();
	/**
	 * Verrouillage screen
	 */
	public boolean lockScreen(Activity activity);
	public boolean unlockScreen(Activity activity);
	public void hideKeyboard(Context context, View view);
	public String getWebViewLastUrl(boolean isHistory);
	public boolean isWebViewDisplayHomeWV();
	public boolean isWebViewDisplaySplashWV();
	public void setWebViewDisplayErrorWV(boolean display);
	public boolean isWebViewDisplayErrorWV();
	public void setWebViewCacheCleaned(boolean value);
	public boolean isWebViewCacheCleaned();
	public void setWebViewLastUrl(String url);
	public void clearUrlHistory();
	public String getWebViewHome();
	public void setWebViewLoader(WebView view);
	public void setWebViewDisplayHomeWV(boolean display);
	public void setWebViewDisplaySplashWV(boolean display);
	public boolean getWebViewLastUrlCanGoBack();
	public void setScreenPrefReference(BaseScreen oScreen);
	public void removeScreenPrefReference();
}
