/*
 * Shows a PopupWindow of up to four rows whose clicks drive in-call actions on a
 * ScreenInCallController. Row one toggles the microphone, row two the speaker, row three sends the
 * text draft and row four sends a T.140 bell. The constructor hides all four rows and resets the
 * tick flags; a caller then passes each wanted row to addViewToContent, which shows it and routes
 * its clicks to onClick. Each click runs the matching action and then dismisses the window.
 * isDisplayed is set only by showAsDropDown and cleared by dismiss, so other show methods leave it
 * unchanged.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import fr.drasatra.djanah.R;

import org.fenvavia.imsdroid.Screens.ScreenInCallController;
import org.fenvavia.imsdroid.Screens.ScreenInCallModel;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class PopupWindowIvesUtils extends PopupWindow implements View.OnClickListener
{
    private static final String TAG = PopupWindowIvesUtils.class.getCanonicalName();
    private ScreenInCallModel mModel;
    private Context mContext;
    ScreenInCallController mController;
    private boolean isDisplayed = false;
    private boolean isFirstItemTicked;
    private boolean isSecondItemTicked;
    private View contentView;


    public PopupWindowIvesUtils(ScreenInCallModel model, ScreenInCallController controller, View p_content_view)
    {
        // Wrap-content sizing lets the window grow only with the rows made visible later.
        super(p_content_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mModel = model;
        mContext = model.getMainContext();
        mController = controller;
        contentView = p_content_view;
        //set all the items as invisible
        contentView.findViewById(R.id.popup_window_first_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_second_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_third_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_fourth_row).setVisibility(View.GONE);
        setItemTicked(1,false);
        setItemTicked(2,false);
    }

    /**
     * view should be one of the four row views inside contentView. A view with another id is shown
     * and clickable, but onClick then only dismisses the window.
     */
    public void addViewToContent(View view)
    {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        isDisplayed = false;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.popup_window_first_row:
                toggleMic();
                break;
            case R.id.popup_window_second_row:
                //je fais quoi quand je clic sur la deuxieme ligne
                toggleHP();
                break;
            case R.id.popup_window_third_row:
                sendTextDraft();
                break;
            case R.id.popup_window_fourth_row:
                sendBell();
                break;
            default:
                break;
        }
            // Dismissing after every click, unknown ids included, means the popup must be reopened
            // for each further action.
            this.dismiss();
    }

    /**
     * Ids other than 1 and 2 are ignored.
     */
    private void setItemTicked(int itemId, boolean ticked)
    {
        switch (itemId)
        {
            case 1:
                isFirstItemTicked = ticked;
                break;
            case 2:
                isSecondItemTicked = ticked;
                break;
        }
    }

    /**
     * After an odd number of toggles the inactive microphone icon is shown, and after an even
     * number the active one. DrawableUtils.getDrawable yields the int resource id that
     * setImageResource expects for the named drawable.
     */
    private void toggleMic()
    {
        int itemIdToSet;
        Log.d(TAG, String.format("toggleMic"));
        mController.toggleMic();
        isFirstItemTicked = !isFirstItemTicked;
        itemIdToSet = (isFirstItemTicked)?DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_mic_inactive"):DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_mic_active");
        ImageView firstImageView = (ImageView) this.contentView.findViewById(R.id.first_item_icon);
        firstImageView.setImageResource(itemIdToSet);
    }

    /**
     * Same odd/even rule as toggleMic, using the speaker icons in the second row's ImageView.
     */
    private void toggleHP()
    {
        int itemIdToSet;
        Log.d(TAG, String.format("toggleHP"));
        mController.toggleHp();
        isSecondItemTicked = !isSecondItemTicked;
        itemIdToSet = (isSecondItemTicked)?DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_hp_inactive"):DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_hp_active");

        ImageView secondImageView = (ImageView) this.contentView.findViewById(R.id.second_item_icon);
        secondImageView.setImageResource(itemIdToSet);


    }

    private void sendTextDraft()
    {
        Log.d(TAG, String.format("sendTextDraft"));
        mController.sendTextDraft(false);

    }

    private void sendBell()
    {
        Log.d(TAG, String.format("sendBell"));
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_bell);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff)
    {
        super.showAsDropDown(anchor, xoff, yoff);
        isDisplayed= true;
    }
    /**
     * True between a showAsDropDown call and the next dismiss.
     */
    public boolean isDisplayed()
    {
        return isDisplayed;
    }


}
