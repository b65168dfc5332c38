/*
 * Hosts the contacts tab, swapping a contact list, a contact detail form and a search fragment
 * inside one or two layout holders, depending on whether the screen service reports a tablet. On
 * phones only holder one is used and each fragment replaces the previous one; on tablets the list
 * sits in holder one and the detail fragment in holder two, where it is cleared or switched
 * between ScreenAction modes instead of being replaced. The activity binds to
 * DjanahContactsService in onStart and unbinds in onStop, and mBound gates every call into that
 * service, which sets a refresh schedule and starts a background refresh. Fragments report back
 * through the three callback interfaces, and the activity answers by swapping fragments, updating
 * the header buttons and screen type, placing calls or showing toasts.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.BaseScreen.SCREEN_TYPE;

import org.fenvavia.imsdroid.Fragments.ContactListFragment;
import org.fenvavia.imsdroid.Fragments.DetailContactFragment;
import org.fenvavia.imsdroid.Fragments.SearchContactFragment;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;

public class ScreenTabContacts extends AppCompatBaseScreen implements
        ContactListFragment.ContactListFragmentCallBack,
        DetailContactFragment.DetailContactFragmentCallBack,
        SearchContactFragment.SearchContactFragmentCallBack
{
	/**
	 * Compared in onResume against the "fragmentToLoad" intent extra; an intent carrying 2 opens
	 * the detail fragment in ADD mode prefilled with the intent's "phoneNumber".
	 */
	public static int DETAIL_CONTACT_FRAGMENT_ID =2 ;

	private static String TAG = ScreenTabContacts.class.getCanonicalName();
	private ContactListFragment contactListFragment;
	private DetailContactFragment detailContactFragment;
	private SearchContactFragment searchContactFragment;
	
	/**
	 * Assigned in onCreate only on a fresh start; onResume assigns it when still null, so after a
	 * recreation from saved state it is set there instead.
	 */
	private FragmentManager fm;

    private ImageButton boutonLoupe,boutonAdd;
    
    /**
     * List position of the last contact picked through onContactSelected(contact, position);
     * back() hands it to the list fragment so the list can return to that entry.
     */
    private int contactPosition;
    
    private final INgnSipService mSipService;
    
    /**
     * Cleared in onPause so that each onResume fetches the ScreenWidgets instance again and
     * initialises it with this activity.
     */
    private ScreenWidgets mScreenWidgets = null;

    private DjanahContactsService djanahContactsService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; djanahContactsService is
     * only called while this is true.
     */
    private boolean mBound = false;

    
    /**
     * Holds the most recent dialog opened by launchDialog, so dismissDialog can close it when the
     * fragment's long request ends.
     */
    private ProgressDialog ringProgressDialog;
    
    /**
     * Started in onResume on a normal resume and cancelled in onPause and before each restart, so
     * at most one timer from this activity is pending.
     */
    private CountDownTimer countDownTimer  = null;
    /**
     * 30 * 1000 = 30000 ms, so 30 seconds after a resume the refresh schedule drops from fast to
     * slow.
     */
    private static final int DEFAULT_COUNTDOWN_TIMER = 30 * 1000;



	public ScreenTabContacts() {
		super(SCREEN_TYPE.TAB_CONTACTS_T, ScreenTabContacts.class
				.getCanonicalName());
		// Fetched once at construction; onPhoneNumberSelected checks its validity before trying to
		// place a call.
		mSipService = getEngine().getSipService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme is applied before the layout is inflated, so the views pick up the chosen
        // theme.
        setTheme(PreferencesUtils.getThemeResId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_tab_contacts_v3);
        boutonLoupe = (ImageButton) findViewById(R.id.screen_tab_contacts_v3_loupe);
        // Reuses a search fragment already registered under its tag or creates one, puts it in
        // holder one, marks the screen as the search screen and hides the search button.
        boutonLoupe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchContactFragment  = (SearchContactFragment)fm.findFragmentByTag(SearchContactFragment.SearchContactFragmentTag);

                if(searchContactFragment==null)
                {
                    searchContactFragment = new SearchContactFragment();
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, searchContactFragment,SearchContactFragment.SearchContactFragmentTag);
                ft.commit();
                setScreenType(BaseScreen.SCREEN_TYPE.TAB_SEARCH_CONTACTS_T_FRAGMENT);
                boutonLoupe.setVisibility(View.GONE);
            }
        });

        boutonAdd = (ImageButton) findViewById(R.id.screen_tab_contacts_v3_add);
        // Acts only when checkNetwork passes, which otherwise shows a toast. On tablets it clears
        // the detail pane in holder two and switches it to ADD; on phones it moves the detail
        // fragment into holder one, passing ADD through the "screenaction" argument only when a
        // new fragment is created.
        boutonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailContactFragment  = (DetailContactFragment)fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag);
                if(checkNetwork())
                {
                    if(isTablet()){
                        detailContactFragment.eraseContent();
                        detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.ADD);
                    }
                    else{
                        if(detailContactFragment==null)
                        {
                            detailContactFragment = new DetailContactFragment();
                            Bundle b = new Bundle();
                            b.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
                            detailContactFragment.setArguments(b);
                        }
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, detailContactFragment, DetailContactFragment.DetailContactFragmentTag);
                        ft.commit();
                        boutonAdd.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Fragments are added only on a fresh start; after recreation the FragmentManager restores
        // those already added, and adding them again would stack a second copy under the same tag.
        if (savedInstanceState == null) {

            fm = getFragmentManager();
            contactListFragment = (ContactListFragment) fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
            if(contactListFragment==null)
            {
                contactListFragment = new ContactListFragment();
            }
            fm.beginTransaction()
                    .add(R.id.screen_tab_contacts_v3_fragment_holder_one, contactListFragment, ContactListFragment.ContactListFragmentTag)
                    .commit();
			// On tablets the detail fragment gets the second holder, so it appears alongside the
			// list rather than replacing it.
			if(isTablet()){
                detailContactFragment = (DetailContactFragment)fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag);
                if(detailContactFragment==null)
                {
                    detailContactFragment = new DetailContactFragment();
                }
                fm.beginTransaction()
                        .add(R.id.screen_tab_contacts_v3_fragment_holder_two, detailContactFragment, DetailContactFragment.DetailContactFragmentTag)
                        .commit();
			}
		}


	}

	@Override
	protected void onPause()
	{
        super.onPause();
		Log.d(TAG, "onPause");
		mScreenWidgets = null;
        // Cancelling here keeps the timer's onFinish from firing while the screen is paused.
        if(countDownTimer!=null)
        {
            countDownTimer.cancel();
        }
        if (mBound) {
            // Slow down the background refresh while the screen is not visible
            djanahContactsService.setTimer(DjanahContactsService.DJANAH_CONTACTS_REQUEST_SCHEDULE_SLOW);
            djanahContactsService.startBackgroundPerform();
        }
	}

	/**
	 * Returns true when there is nothing to go back to: always on tablets, and on phones when
	 * neither the detail nor the search fragment is attached. Otherwise it puts the list back into
	 * holder one and returns false.
	 */
	@Override
	public boolean back()
	{
        Log.d(TAG, "BACK");
		if(isTablet()){

            // Hands the remembered position to the list before any detail form is cleared.
            contactListFragment =(ContactListFragment) fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
            if(contactListFragment!=null)
            {
                contactListFragment.setPosition(contactPosition);
            }
            // A detail pane that has a screen action is wiped, leaving the list as the visible
            // focus.
            if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null && detailContactFragment.getScreenAction()!=null)
            {
                detailContactFragment.eraseContent();
                return true;
            }
            return true;
		}
		else
		{
            if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)==null && fm.findFragmentByTag(SearchContactFragment.SearchContactFragmentTag)==null)
                return true;

            // When no list fragment is attached, a new one receives the saved position as
            // "contactlistfragmentscrollposition", e.g. 12 if contact 12 was last opened.
            contactListFragment = (ContactListFragment)fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
            if(contactListFragment==null)
            {
                contactListFragment = new ContactListFragment();
                Bundle b = new Bundle();
                b.putInt("contactlistfragmentscrollposition", contactPosition);
                contactListFragment.setArguments(b);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, contactListFragment,ContactListFragment.ContactListFragmentTag);
            ft.commit();
            boutonAdd.setVisibility(View.VISIBLE) ;
            boutonLoupe.setVisibility(View.GONE);
		}
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);

	    // Keep the latest intent so that onResume reads its extras
	    setIntent(intent);
	}
	
	

	@Override
	protected void onResume()
	{

		Log.d(TAG, "onResume");
		super.onResume();
	    // Needed when the activity was recreated from saved state, since onCreate then skips
	    // assigning fm.
	    if(fm==null)
	        fm = getFragmentManager();
        if (mScreenWidgets == null) {
            mScreenWidgets = ScreenWidgets.getInstance();
            mScreenWidgets.init(this);
        }
        // A missing extra gives 0, meaning no fragment was requested. The extras are removed below
        // so the request is handled once; the next resume takes the normal branch.
        int fragmentToLoad =  getIntent().getIntExtra("fragmentToLoad", 0);
        if(fragmentToLoad!=0)
        {
            Log.d(TAG, "fragment to load: " + fragmentToLoad);
            Log.d(TAG, "ACTION: " + getIntent().getSerializableExtra("screenaction"));
            String phoneNumber = getIntent().getStringExtra("phoneNumber");
            Log.d(TAG, "phoneNumber: " + phoneNumber);
            // clear these values
            getIntent().removeExtra("fragmentToLoad");
            getIntent().removeExtra("screenaction");
            getIntent().removeExtra("phoneNumber");

            // Example: an intent with fragmentToLoad 2 and phoneNumber set opens an ADD form
            // carrying that number. A tablet reuses the detail pane; a phone reuses an attached
            // detail fragment or creates one with the number and ADD in its arguments.
            if(fragmentToLoad==DETAIL_CONTACT_FRAGMENT_ID)
            {
                if(isTablet()){
                    detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.ADD);
                    detailContactFragment.eraseContent();
                    detailContactFragment.setPhoneNumber(phoneNumber);
                }
                else{
                    if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null)
                    {
                        Log.d(TAG,"DETAIL CONTACT FRAGMENT AFFICHE");
                        detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.ADD);
                        detailContactFragment.eraseContent();
                        detailContactFragment.setPhoneNumber(phoneNumber);
                    }
                    else{
                        detailContactFragment = new DetailContactFragment();
                        Bundle b = new Bundle();
                        b.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
                        b.putString("phoneNumber", phoneNumber);
                        detailContactFragment.setArguments(b);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, detailContactFragment, DetailContactFragment.DetailContactFragmentTag);
                        ft.commit();
                    }
                }
            }
        }
        else{
            if(countDownTimer!=null){
                countDownTimer.cancel();
            }
            // Normal resume: after 30 s the service is moved to the slow schedule; the empty
            // onTick ignores the one-second ticks.
            countDownTimer = new CountDownTimer(DEFAULT_COUNTDOWN_TIMER, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    refreshContactsList(DjanahContactsService.DJANAH_CONTACTS_REQUEST_SCHEDULE_SLOW);

                }

            }.start();
            // When already bound, refresh at once on the fast schedule; otherwise
            // onServiceConnected does so when the binding completes.
            if(mBound){
                refreshContactsList(DjanahContactsService.DJANAH_CONTACTS_REQUEST_SCHEDULE_FAST);
            }

            // A plain resume resets the tablet detail pane to EMPTY, and on phones swaps an
            // attached detail fragment back for the list.
            if(isTablet()){
                detailContactFragment  = (DetailContactFragment)fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag);
                if(detailContactFragment!=null) {
                    detailContactFragment.eraseContent();
                    detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.EMPTY);
                }
            }
            else
            {
                if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null)
                {
                    contactListFragment = (ContactListFragment)fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
                    if(contactListFragment==null)
                    {
                        contactListFragment = new ContactListFragment();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, contactListFragment,ContactListFragment.ContactListFragmentTag);
                    ft.commit();
                }
            }
        }
	}

	/**
	 * With no detail fragment attached, one is created with the contact and VIEW in its arguments
	 * and put in holder one; an attached one, such as the tablet pane, is updated in place.
	 */
	@Override
	public void onContactSelected(NgnContact p_contact) {
        detailContactFragment  = (DetailContactFragment)fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag);
        if(detailContactFragment==null)
        {
            detailContactFragment = new DetailContactFragment();
            Bundle b = new Bundle();
            b.putParcelable("ngncontact", p_contact);
            b.putSerializable("screenaction", DetailContactFragment.ScreenAction.VIEW);
            detailContactFragment.setArguments(b);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, detailContactFragment,DetailContactFragment.DetailContactFragmentTag);
            ft.commit();
        }
        else{
            detailContactFragment.setContact(p_contact);
            detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.VIEW);
        }
	}
    /**
     * Remembers the list position for back() before delegating to the single-argument overload.
     */
    @Override
    public void onContactSelected(NgnContact p_contact, int p_position) {
        contactPosition = p_position;
        onContactSelected(p_contact);
    }

    

	/**
	 * Shows the no-network message when the SIP service is not valid; otherwise asks the screen
	 * service for an AudioVideoT140 call and falls back to ScreenAV.makeCall when that request
	 * returns false.
	 */
	@Override
	public void onPhoneNumberSelected(String p_num) {
        if(!mSipService.isValid())
        {
            showNoNetworkMsg();
        }
        else{
            if(!mScreenService.callRequest(p_num,NgnMediaType.AudioVideoT140))
            {
                ScreenAV.makeCall(p_num);
            }
        }

    }

    /**
     * Fragments report their tag when shown. On phones the screen type and header buttons follow
     * the visible fragment, with the search screen leaving the add button as it is; on tablets
     * only the list brings the search button back.
     */
    @Override
    public void onDisplay(String p_fragmentTag) {
         Log.d(TAG,"ondisplay: " + p_fragmentTag);
         if(isTablet()==false){
            if(p_fragmentTag.equals(ContactListFragment.ContactListFragmentTag))
            {
                setScreenType(SCREEN_TYPE.TAB_CONTACTS_T);
                boutonLoupe.setVisibility(View.VISIBLE);
                boutonAdd.setVisibility(View.VISIBLE);
            }
            else if(p_fragmentTag.equals(DetailContactFragment.DetailContactFragmentTag))
            {
                setScreenType(SCREEN_TYPE.TAB_CONTACTS_T_FRAGMENT);
                boutonLoupe.setVisibility(View.GONE);
                boutonAdd.setVisibility(View.GONE);
            }
            else if(p_fragmentTag.equals(SearchContactFragment.SearchContactFragmentTag))
            {
                setScreenType(SCREEN_TYPE.TAB_SEARCH_CONTACTS_T_FRAGMENT);
                boutonLoupe.setVisibility(View.GONE);
            }
        }
        else{
            if(p_fragmentTag.equals(ContactListFragment.ContactListFragmentTag))
            {
                boutonLoupe.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onCloseRequest() {
        // The result of back() is not used here; the fragment just asks to close.
        back();
    }

    /**
     * Shows a toast, starts a refresh with the service's current schedule, and on tablets resets a
     * detail pane that has a screen action to EMPTY; the delete and add callbacks below follow the
     * same steps.
     */
    @Override
    public void onContactChange() {
        Toast.makeText(this, getString(R.string.Contact_successfully_modified), Toast.LENGTH_LONG).show();
        // start refresh
        if(mBound){
            djanahContactsService.startBackgroundPerform();
        }
        if(isTablet() && fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null && detailContactFragment.getScreenAction()!=null)
        {
            detailContactFragment.eraseContent();
            detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.EMPTY);
        }
    }

    /**
     * Same refresh and tablet pane reset as onContactChange, with a deletion toast.
     */
    @Override
    public void onContactDelete(NgnContact p_contact) {
        Toast.makeText(this, getString(R.string.Contact_successfully_deleted), Toast.LENGTH_LONG).show();
        // start refresh
        if(mBound){
            djanahContactsService.startBackgroundPerform();
        }
        if(isTablet() && fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null && detailContactFragment.getScreenAction()!=null)
        {
            detailContactFragment.eraseContent();
            detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.EMPTY);
        }
    }

    /**
     * Same refresh and tablet pane reset as onContactChange, with an addition toast.
     */
    @Override
    public void onContactAdd() {
        Toast.makeText(this, getString(R.string.Contact_successfully_added), Toast.LENGTH_LONG).show();
        // start refresh
        if(mBound){
            djanahContactsService.startBackgroundPerform();
        }
        if(isTablet() && fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null && detailContactFragment.getScreenAction()!=null)
        {
            detailContactFragment.eraseContent();
            detailContactFragment.setupScreen(DetailContactFragment.ScreenAction.EMPTY);
        }
    }

    /**
     * Paired with onLongRequestEnded; the fragment brackets its long request with these two calls.
     */
    @Override
    public void onLongRequestStarted() {
        launchDialog();
    }

    @Override
    public void onLongRequestEnded() {
        dismissDialog();
    }



    /**
     * For the Back key on tablets, a visible search fragment is swapped back for the list; then an
     * EMPTY detail pane returns false and an EDIT or VIEW pane is cleared and returns true, both
     * without calling the superclass. On phones an attached detail or search fragment is swapped
     * back for the list. All other cases reach super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(isTablet()){
                if(fm.findFragmentByTag(SearchContactFragment.SearchContactFragmentTag)!=null)
                {
                    contactListFragment = (ContactListFragment)fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
                    if(contactListFragment==null)
                    {
                        contactListFragment = new ContactListFragment();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, contactListFragment,ContactListFragment.ContactListFragmentTag);
                    ft.commit();
                }
                if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)!=null && detailContactFragment.getScreenAction()!=null)
                {
                     if(detailContactFragment.getScreenAction().equals(DetailContactFragment.ScreenAction.EMPTY))
                    {
                        return false;
                    }
                    else if(detailContactFragment.getScreenAction().equals(DetailContactFragment.ScreenAction.EDIT) || detailContactFragment.getScreenAction().equals(DetailContactFragment.ScreenAction.VIEW))
                    {
                        detailContactFragment.eraseContent();
                        return true;
                    }
                }
                fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);

            }
            else
            {
                if(fm.findFragmentByTag(DetailContactFragment.DetailContactFragmentTag)==null && fm.findFragmentByTag(SearchContactFragment.SearchContactFragmentTag)==null)
                {
                    fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
                }
                else
                {
                    contactListFragment = (ContactListFragment)fm.findFragmentByTag(ContactListFragment.ContactListFragmentTag);
                    if(contactListFragment==null)
                    {
                        contactListFragment = new ContactListFragment();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.screen_tab_contacts_v3_fragment_holder_one, contactListFragment,ContactListFragment.ContactListFragmentTag);
                    ft.commit();
                    boutonAdd.setVisibility(View.VISIBLE) ;
                    boutonLoupe.setVisibility(View.GONE);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }



    private boolean isTablet(){
        // Asked anew on each call rather than stored, so every branch uses the screen service's
        // current answer.
        return mScreenService.isTablet(this);
    }

    private void launchDialog()
    {
         // Indeterminate dialog with the Loading_wait title and an empty message; each call opens
         // a new dialog and replaces the stored reference.
         ringProgressDialog = ProgressDialog.show(this, getString(R.string.Loading_wait), "", true);

    }
    
    private void dismissDialog()
    {
        // Does nothing when no dialog was opened yet or the last one is already closed.
        if(ringProgressDialog!=null)
            if(ringProgressDialog.isShowing())
                ringProgressDialog.dismiss();
    }

    private Boolean checkNetwork(){
        // On false it shows the Network_required_to_complete_action toast, so callers only need to
        // skip their action.
        if(NgnEngine.getInstance().getNetworkService().IsConnected()){
            return true;
        }
        else{
            Toast.makeText(this, getString(R.string.Network_required_to_complete_action), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * The cast assumes the service returns its DjanahContactsBinder; once connected, the list is
     * refreshed on the fast schedule straight away.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to DjanahContactsService, cast the IBinder and get the service instance
            DjanahContactsService.DjanahContactsBinder binder = (DjanahContactsService.DjanahContactsBinder) service;
            djanahContactsService = binder.getService();
            mBound = true;
            refreshContactsList(DjanahContactsService.DJANAH_CONTACTS_REQUEST_SCHEDULE_FAST);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the stale service reference stays but is never called
            // while mBound is false.
            mBound = false;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Unbinding goes through the application context used in onStart, and mBound is cleared
        // here because onServiceDisconnected is not called for a normal unbind.
        getApplicationContext().unbindService(mConnection);
        mBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Bind to DjanahContactsService
        Intent intent = new Intent(this, DjanahContactsService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding completes asynchronously, so
        // mBound stays false until onServiceConnected runs.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sets the service's refresh schedule, fast or slow, then starts a background refresh; nothing
     * happens while unbound.
     */
    private void refreshContactsList(int schedule){
        if(mBound){
            djanahContactsService.setTimer(schedule);
            djanahContactsService.startBackgroundPerform();
        }
    }
}
