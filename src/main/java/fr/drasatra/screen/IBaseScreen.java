/*
 * Contract each screen exposes to the screen service: type, id, back and menu support.
 */
package fr.drasatra.screen;

import android.view.Menu;

public interface IBaseScreen {

	public BaseScreen.SCREEN_TYPE getType();
	
	public String getId();

	public boolean back();
	
	public boolean hasMenu();
	public boolean hasBack();
	public boolean createOptionsMenu(Menu menu);
}
