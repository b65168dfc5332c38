/*
 * Wraps an Android PopupMenu whose actions forward in-call commands (microphone, speaker, text
 * draft, bell) to a ScreenInCallController and swap menu item icons to show on/off state.
 * isDisplayed follows visibility: showPopupMenuIvesUtils sets it and the dismiss listener
 * installed by the constructor clears it. The two tick flags live only here. They start false and
 * flip on each toggle, so an icon reflects how many toggles happened since construction, not state
 * read back from the controller. Only the three-argument constructor sets mController, which every
 * action method calls.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenvavia.imsdroid.Screens.ScreenInCallController;
import org.fenvavia.imsdroid.Screens.ScreenInCallModel;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class PopupMenuIvesUtils extends PopupMenu implements PopupMenu.OnMenuItemClickListener
{
    private static final String TAG = PopupMenuIvesUtils.class.getCanonicalName();
    private Context mContext;
    private ScreenInCallModel mModel;
    ScreenInCallController mController;
    boolean isDisplayed;
    boolean isFirstItemTicked;
    boolean isSecondItemTicked;

    public PopupMenuIvesUtils(ScreenInCallModel model, View view)
    {
        super(model.getMainContext(), view);
        mContext = model.getMainContext();
        isDisplayed = false;
        isFirstItemTicked = false;
        isSecondItemTicked = false;
        mModel = model;
        // Any dismissal, whether through hidePopupMenuIvesUtiles, a tap outside or an item
        // selection, clears the flag.
        setOnDismissListener(new OnDismissListener(){

            @Override
            public void onDismiss(PopupMenu menu)
            {
                isDisplayed = false;
            }
        });
        setOnMenuItemClickListener(this);
    }

    public PopupMenuIvesUtils(ScreenInCallModel model, View view, ScreenInCallController controller)
    {
        this(model, view);
        mController = controller;
    }

    public void showPopupMenuIvesUtils()
    {
        this.show();
        isDisplayed = true;
    }

    public void hidePopupMenuIvesUtiles()
    {
        this.dismiss();
    }

    /**
     * p_itemPosition is the item's index in the menu as used by Menu.getItem, not its resource id.
     * The ticked drawable shows after an odd number of calls and the unticked one after an even
     * number.
     */
    public void toggleMic(int p_itemPosition,  Drawable p_itemIdUnticked, Drawable p_itemIdTicked)
    {
        Drawable itemIdToSet;
        Log.d(TAG, String.format("toggleMic, p_itemPosition= %d", p_itemPosition));
        mController.toggleMic();
        isFirstItemTicked = !isFirstItemTicked;
        itemIdToSet = (isFirstItemTicked) ? p_itemIdTicked : p_itemIdUnticked;
        this.getMenu().getItem(p_itemPosition).setIcon(itemIdToSet);
    }

    public void toggleHP(int p_itemPosition,  Drawable p_itemIdUnticked, Drawable p_itemIdTicked)
    {
        Drawable itemIdToSet;
        mController.toggleHp();
        isSecondItemTicked = !isSecondItemTicked;
        itemIdToSet = (isSecondItemTicked) ? p_itemIdTicked : p_itemIdUnticked;
        getMenu().getItem(p_itemPosition).setIcon(itemIdToSet);

    }

    /**
     * Only the position is used, and only for logging. The drawable arguments are ignored, but the
     * signature matches the three arguments onMenuItemClick passes to a reflected Method.
     */
    public void sendTextDraft(int p_itemPosition,  Drawable p_itemIdUnticked, Drawable p_itemIdTicked)
    {
        Log.d(TAG, String.format("sendTextDraft, p_itemPosition= %d", p_itemPosition));
        mController.sendTextDraft(false);

    }

    public void sendBell(int p_itemPosition,  Drawable p_itemIdUnticked, Drawable p_itemIdTicked)
    {
        Log.d(TAG, String.format("sendBell, p_itemPosition = %d", p_itemPosition));
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_bell);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        int p_itemPosition = 0;
        Drawable p_itemIdUnticked = null;
        Drawable p_itemIdTicked = null;
        Method action = null;


        try
        {
            if (action != null)
            {
                action.invoke(this, p_itemPosition, p_itemIdUnticked, p_itemIdTicked);
            }
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Returning false tells PopupMenu the click was not consumed.
        switch (menuItem.getItemId())
        {
            default:
                return false;
        }

    }
}
