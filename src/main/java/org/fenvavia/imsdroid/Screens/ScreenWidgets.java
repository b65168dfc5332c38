/*
 * Binds the header and tab bar views shared by the app's screens, wires their clicks to screen
 * navigation, and fills badges from configuration values. A screen passes itself to init on the
 * singleton, or to the public constructor; both copy the screen's screen service and configuration
 * service, then bindWidgets looks up the views, hides every tab selector, shows the one matching
 * the screen type, and refreshes the message count and prepaid balance. Only init registers with
 * the default EventBus, so only the singleton reacts to UpdateVMEvent, UpdateStatusEvent and
 * HideStatusEvent by re-reading configuration. The call center popup methods read further
 * configuration keys into popup views, each only when its view is set.
 */
package org.fenvavia.imsdroid.Screens;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScreenWidgets
{
    /**
     * Log tag shared by every message written by this class.
     */
    private static String TAG = ScreenWidgets.class.getCanonicalName();
    private static final int CLICK_LISTENER_DELAY = 2000;

    // Screen
    private AppCompatBaseScreen mScreen = null;
    /**
     * Copied from the screen and used by every click handler to navigate.
     */
    protected IScreenService mScreenService;
    /**
     * Source of all badge values; each update method reads it again instead of caching.
     */
    private INgnConfigurationService mConfigurationService;

    /**
     * A bus built with the generated subscriber index, separate from the default bus that init
     * registers with.
     */
    private EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();

    // Header
    private Button mIbBack;
    private RelativeLayout mIbSettingsContainer;

    // Tabbar
    private RelativeLayout mDialpadIconContainer;
    private RelativeLayout mContactsIconContainer;
    private RelativeLayout mHistoryIconContainer;
    private RelativeLayout mVideoMailIconContainer;
    private RelativeLayout mBookingIconContainer;

    /**
     * Tab selector indicators; after bindWidgets at most one of them is visible.
     */
    private ImageView mDialpadSelectorIV;
    private ImageView mContactsSelectorIV;
    private ImageView mHistorySelectorIV;
    private ImageView mMessagingSelectorIV;
    private ImageView mBookingSelectorIV;

    /**
     * Badge showing the message count as text read from configuration.
     */
    private TextView   mMessageNumberBadge;

    // Call Center
    private ImageView mCallCenterAvailabilityIV; // Red+Orange+Green

    private TextView  mCallCenterAvailabilityTV; // Waiting Users

    // Prepaid balance
    private TextView prepaidBalanceTV;
    /**
     * Prepaid logo and text are shown or hidden together by updatePrepaid.
     */
    private AppCompatImageView prepaidBalanceIV;

    /**
     * Holder idiom: class initialization runs once, so the instance is built exactly once, on the
     * first getInstance call.
     */
    private static class ScreenWidgetsHolder
    {
        private final static ScreenWidgets instance = new ScreenWidgets();
    }

    public static ScreenWidgets getInstance()
    {
        return ScreenWidgetsHolder.instance;
    }

    /**
     * Leaves every field null until init; until then each public update and display method does
     * nothing, because they check a field for null or, in updateMessagesNumber, swallow the
     * exception.
     */
    private ScreenWidgets()
    {
    }

    /**
     * Can be called again for each new screen; it rebinds all views to that screen's layout.
     */
    public void init(AppCompatBaseScreen p_screen)
    {
        mScreen = p_screen;
        mScreenService = p_screen.mScreenService;
        mConfigurationService = mScreen.getEngine().getConfigurationService();
        bindWidgets();
        // Unregistering first lets init run repeatedly, since EventBus throws if an object that is
        // already registered registers again.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Binds like init but never registers with EventBus, so an instance built here only changes
     * when its methods are called directly.
     */
    public ScreenWidgets(AppCompatBaseScreen p_screen)
    {
        mScreen = p_screen;
        mScreenService = p_screen.mScreenService;
        mConfigurationService = mScreen.getEngine().getConfigurationService();
        bindWidgets();
    }

    /**
     * Binds the header and tabbar widgets of the current screen and marks the selected tab.
     */
    private void bindWidgets()
    {
        Log.d(TAG, "bindWidgets");
        // Screen type decides which tab is marked selected in the switch below.
        BaseScreen.SCREEN_TYPE type = mScreen.getType();

        mIbBack = (Button)mScreen.findViewById(R.id.header_back);
        mIbSettingsContainer =(RelativeLayout) mScreen.findViewById(R.id.settings_icon_container);
        mDialpadIconContainer =(RelativeLayout) mScreen.findViewById(R.id.dialpad_icon_container);
        mContactsIconContainer =(RelativeLayout) mScreen.findViewById(R.id.contacts_icon_container);
        mHistoryIconContainer =(RelativeLayout) mScreen.findViewById(R.id.history_icon_container);
        mVideoMailIconContainer =(RelativeLayout) mScreen.findViewById(R.id.videomail_icon_container);
        mBookingIconContainer =(RelativeLayout) mScreen.findViewById(R.id.booking_icon_container);

        // The back button is hidden on every bound screen, though its click listener is still
        // attached below.
        mIbBack.setVisibility(View.GONE);
        mDialpadSelectorIV =(ImageView) mScreen.findViewById(R.id.tabbar_dialpad_button_selector);
        mContactsSelectorIV =(ImageView) mScreen.findViewById(R.id.tabbar_contacts_button_selector);
        mHistorySelectorIV =(ImageView) mScreen.findViewById(R.id.tabbar_history_button_selector);
        mMessagingSelectorIV =(ImageView) mScreen.findViewById(R.id.tabbar_messaging_button_selector);
        mBookingSelectorIV =(ImageView) mScreen.findViewById(R.id.tabbar_booking_button_selector);
        mCallCenterAvailabilityIV =(ImageView)mScreen.findViewById(R.id.call_center_availability_badge);
        mCallCenterAvailabilityTV =(TextView)mScreen.findViewById(R.id.call_center_waiting_users_count);

        // Hiding all selectors first means only the switch case can show one; screen types not
        // listed there end with none visible.
        mDialpadSelectorIV.setVisibility(View.GONE);
        mContactsSelectorIV.setVisibility(View.GONE);
        mHistorySelectorIV.setVisibility(View.GONE);
        mMessagingSelectorIV.setVisibility(View.GONE);
        mBookingSelectorIV.setVisibility(View.GONE);

        // Messages
        mMessageNumberBadge =(TextView) mScreen.findViewById(R.id.widget_tab_bar_badge_textview);
        // Badge is filled at bind time so it does not wait for the next UpdateVMEvent.
        updateMessagesNumber();

        // Prepaid balance
        prepaidBalanceTV =(TextView) mScreen.findViewById(R.id.header_prepaid_text);
        prepaidBalanceIV =(AppCompatImageView) mScreen.findViewById(R.id.header_prepaid_logo);
        updatePrepaid();

        // Example: TAB_MESSAGING selects the video mail container and shows the messaging
        // selector, because both refer to the same tab.
        switch (type)
        {
            case TAB_CONTACTS_T:
                mContactsIconContainer.setSelected(true);
                mContactsSelectorIV.setVisibility(View.VISIBLE);
                break;
            case TAB_HISTORY_T:
                mHistoryIconContainer.setSelected(true);
                mHistorySelectorIV.setVisibility(View.VISIBLE);
                break;
            case DIALER_T:
                mDialpadIconContainer.setSelected(true);
                mDialpadSelectorIV.setVisibility(View.VISIBLE);
                break;
            case TAB_MESSAGING:
                mVideoMailIconContainer.setSelected(true);
                mMessagingSelectorIV.setVisibility(View.VISIBLE);
                break;
            case TAB_BOOKING:
                mBookingIconContainer.setSelected(true);
                mBookingSelectorIV.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        mIbBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "Back clicked");
                // Navigation goes through the screen service rather than finishing the activity
                // directly.
                mScreenService.back();
            }
        });

        mIbSettingsContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.v(TAG, "Settings clicked");
                mScreenService.show(ScreenPreferencesV3.class);
            }
        });

        // Navigate to other tabs
        mDialpadIconContainer.setOnClickListener(new View.OnClickListener()
        {
            // Tab clicks always call show, even when the clicked tab is the current screen.
            public void onClick(View v)
            {
                Log.d(TAG, "Dialpad clicked");
                mScreenService.show(ScreenTabDialer.class);
            }
        });

        mContactsIconContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG, "Contacts clicked");
                mScreenService.show(ScreenTabContacts.class);
            }
        });

        mHistoryIconContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG, "History clicked");
                mScreenService.show(ScreenTabHistorySync.class);
            }
        });

        // The video mail container opens the messaging tab screen.
        mVideoMailIconContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG, "Videomail clicked");
                mScreenService.show(ScreenTabMessaging.class);
            }
        });

        mBookingIconContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG, "Booking clicked");
                mScreenService.show(ScreenTabBooking.class);
            }
        });
    }

    /**
     * Subscribe to UpdateVMEvent to refresh the messages number
     */
    @Subscribe
    public void updateMessageEvent(UpdateVMEvent vmEvent)
    {
        // No threadMode is given, so this runs on the thread that posted the event.
        updateMessagesNumber();
    }

    /**
     * Subscribe to UpdateStatusEvent to refresh the call center availability
     */
    @Subscribe
    public void updateCallCenterAvailabilityEvent(UpdateStatusEvent usEvent)
    {
        // Re-reads availability and waiting users from configuration instead of using fields of
        // the event.
        updateCallCenterAvailability();
    }

    /**
     * Subscribe to HideStatusEvent to hide the call center availability
     */
    @Subscribe
    public void hideCallCenterAvailabilityEvent(HideStatusEvent hsEvent)
    {
        // Hides both the availability badge and the waiting count.
        hideCallCenterAvailability();
    }

    /**
     * update the messages number
     * in the message tabs
     */
    public void updateMessagesNumber()
    {
        // Any exception, such as the NullPointerException from a null configuration service before
        // init, is swallowed and the badge keeps its text.
        try
        {
            // The default of "0" makes the badge show 0 when the key has never been set.
            String number = mConfigurationService.getString("IVES_VIDEO_MESSAGES_NUMBER.", "0");
            if (mMessageNumberBadge != null)
            {
                Log.d(TAG, "updateMessagesNumber: number of new messages affichage: " + number);
                mMessageNumberBadge.setText(number);
            }
        } catch (Exception e)
        {

        }
    }

    /**
     * set the messages number
     */
    public void setMessagesNumber(String p_number)
    {
        // Only the view text changes; configuration is untouched, so the next updateMessagesNumber
        // call shows the stored value again.
        if (mMessageNumberBadge != null)
        {
            Log.d(TAG, "setMessagesNumber to: " + p_number);
            mMessageNumberBadge.setText(p_number);
        }
    }

    /**
     * update the call center availability
     */
    public void updateCallCenterAvailability()
    {
        // Both views must have been found; otherwise neither visibility nor content changes.
        if (mCallCenterAvailabilityIV != null && mCallCenterAvailabilityTV != null)
        {
            // Both views are made visible first, and most switch cases then hide the count; a
            // value outside 0 to 2, such as 3, leaves both visible with the previous background
            // and text.
            showCallCenterAvailability();
            int availabilityValue = mConfigurationService.getInt("IVES_CALL_CENTER_AVAILABILITY.", 0);
            int waitingUsers = mConfigurationService.getInt("IVES_CALL_CENTER_WAITING_USERS.", 0);
            // Example: value 1 with 3 waiting users gives an orange badge showing "3"; value 1
            // with 0 waiting users gives orange with the count hidden; value 2 gives green and
            // value 0 gives red, both with the count hidden.
            switch (availabilityValue)
            {
                case 2:
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_green);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;
                case 1:
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_orange);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    if (waitingUsers >= 1)
                    {
                        mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
                    } else
                    {
                        mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    }
                    break;
                case 0:
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_red);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * hide the call center availability
     */
    public void hideCallCenterAvailability()
    {
        // Only the image view is checked before both views are changed.
        if (mCallCenterAvailabilityIV != null)
        {
            mCallCenterAvailabilityIV.setVisibility(View.GONE);
            mCallCenterAvailabilityTV.setVisibility(View.GONE);
        }
    }

    /**
     * show the call center availability
     */
    public void showCallCenterAvailability()
    {
        if (mCallCenterAvailabilityIV != null)
        {
            mCallCenterAvailabilityIV.setVisibility(View.VISIBLE);
            mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
        }
    }

    public void updatePrepaid()
    {
        // Null before init, in which case nothing changes.
        if (mConfigurationService != null)
        {
            if (mConfigurationService.getBoolean("IVES_PREPAID_BALANCE_STATUS.", false))
            {
                prepaidBalanceIV.setVisibility(View.VISIBLE);
                prepaidBalanceTV.setVisibility(View.VISIBLE);
                String balance = mConfigurationService.getString("IVES_PREPAID_BALANCE.", "");
                // An empty balance keeps the previous text while the views are still shown.
                if (!TextUtils.isEmpty(balance))
                {
                    prepaidBalanceTV.setText(balance);
                }
            } else
            {
                prepaidBalanceIV.setVisibility(View.GONE);
                prepaidBalanceTV.setVisibility(View.GONE);
            }
        }
    }










    // CALLCENTER INFO POPUP

    private PopupWindow popupWindowCallCenter;
    /**
     * Views of the call center info popup; each display method below checks its own view for null
     * before using configuration.
     */
    private View layoutPopup;
    private ImageView mCallCenterCompetenceIV;
    private TextView mCallCenterCompetenceTV;
    private TextView mCallCenterScheduleTV;
    private TextView mCallCenterStatusTV;
    private TextView mCallCenterNbAppelantTV;


    /**
     * Sizes the popup to its content and lets an outside touch dismiss it; the background drawable
     * is set because older Android versions only dismiss a PopupWindow on an outside touch when it
     * has a background.
     */
    private void displayCallCenterPopupWindow(final View p_anchorView)
    {
        popupWindowCallCenter.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindowCallCenter.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindowCallCenter.setOutsideTouchable(true);
        popupWindowCallCenter.setFocusable(true);
        popupWindowCallCenter.setBackgroundDrawable(new BitmapDrawable());

        // The popup is shown below the anchor view, and its competence text is filled after it is
        // shown.
        popupWindowCallCenter.showAsDropDown(p_anchorView);

        displayCallCenterCompetence();
    }


    /**
     * Display the call center competence
     */
    public void displayCallCenterCompetence()
    {
        if (mCallCenterCompetenceTV != null)
        {
            // An empty default means the text is cleared when the key is unset.
            String competence = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");

            mCallCenterCompetenceTV.setText(competence);

            // A new listener replaces the previous one on each call; a click opens the preferences
            // screen and then dismisses the popup.
            mCallCenterCompetenceTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mScreenService.show(ScreenPreferencesV3.class);
                    popupWindowCallCenter.dismiss();
                }
            });
        }

    }

    /**
     * Display the call center schedule
     */
    public void displayCallCenterSchedule()
    {
        if (mCallCenterScheduleTV != null)
        {
            String mCallCenterSchedule = mConfigurationService.getString("IVES_DJANAH_CALL_CENTER_SCHEDULE.", "");
            // An empty schedule leaves the previous text in place.
            if (mCallCenterSchedule.length() > 0)
            {
                mCallCenterScheduleTV.setText(mCallCenterSchedule);
            }
        }
    }

    /**
     * Display the call center status open/closed
     */
    public void displayCallCenterStatus()
    {
        if (mCallCenterStatusTV != null)
        {
            int statusInt = mConfigurationService.getInt("IVES_CALL_CENTER_AVAILABILITY.", 0);
            String mCallCenterStatus;
            // Only 0 counts as closed; any other value, including 1 (orange badge) and 2 (green
            // badge), shows Open in green.
            if (statusInt == 0)
            {
                mCallCenterStatus = mScreen.getApplicationContext().getResources().getString(R.string.Closed);
                mCallCenterStatusTV.setTextColor(mScreen.getApplicationContext().getResources().getColor(R.color.red));
            } else
            {
                mCallCenterStatus = mScreen.getApplicationContext().getResources().getString(R.string.Open);
                mCallCenterStatusTV.setTextColor(mScreen.getApplicationContext().getResources().getColor(R.color.green));
            }
            mCallCenterStatusTV.setText(mCallCenterStatus);
        }
    }

    /**
     * Display the call center number of awaiting users
     */
    public void displayCallCenterAwaitingUsers()
    {
        if (mCallCenterNbAppelantTV != null)
        {
            int awaitingUsers = mConfigurationService.getInt("IVES_CALL_CENTER_WAITING_USERS.", 0);
            // A trailing space is appended, so 4 waiting users shows as "4 ".
            mCallCenterNbAppelantTV.setText(Integer.toString(awaitingUsers) + " ");
        }
    }
}
