/*
 * Shows the call history for the configured login in a list fed by a CallHistoryViewModel
 * LiveData, and lets the user call a number back, add it to contacts, or delete entries. Updates
 * reach the list through callHistoryObserver while a shared CallHistoryThreadPool polls
 * periodically. Scrolling, selection and deletion pause that polling and the observer, and each
 * path that ends one of them restarts both. Deletion has two phases: rows are first removed from
 * the adapter's list and an undo snackbar is shown, and per-entry server requests go out only when
 * the snackbar is dismissed without undo; a failure puts the rows back. Deleting every row skips
 * the snackbar and instead uses a confirmation dialog and a single delete-all request.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.imsdroid.CallHistory.model.APIBasicResponse;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryViewModel;
import org.fenvavia.imsdroid.CallHistory.retrofit.CallHistoryService;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.ContextualActionMode.ActionModeAdapterCallbacks;
import org.fenvavia.imsdroid.ContextualActionMode.ActionModeViewCallbacks;
import org.fenvavia.imsdroid.ContextualActionMode.ListCallHistoryToolbarActionModeCallback;
import org.fenvavia.imsdroid.Fragments.DetailContactFragment;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.SwipeToDeleteCallback;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as both the host activity and the ActionModeViewCallbacks target, so the contextual toolbar
 * callback reports selection, delete and destroy events back into this screen.
 */
public class ScreenTabHistorySync extends AppCompatBaseScreen implements ActionModeViewCallbacks {
    private static final String TAG = ScreenTabHistorySync.class.getCanonicalName();
    /**
     * Inner-class adapter that reads and writes this screen's actionMode, timers and pool
     * directly.
     */
    CallHistoryListAdapter adapter;
    RecyclerView recyclerView;
    TextView emptyView;
    private ScreenWidgets mScreenWidgets = null;
    String login;
    String hashTemp;
    /**
     * True while a delete-all request is in flight; onDestroyActionMode reads it so that it does
     * not restart polling before that request's callback does.
     */
    boolean deleteAllEntries = false;
    /**
     * Five-second delay started when scrolling stops; when it finishes, polling restarts.
     */
    CountDownTimer countDownTimer;
    CountDownTimer customCountDownTimer;
    CallHistoryThreadPool callHistoryThreadPool;
    /**
     * The single row removed by a swipe that is waiting on the snackbar outcome, or null when no
     * single-row deletion is pending. When set, it takes priority over listToRestore both in the
     * snackbar's dismiss handler and in restoreItem.
     */
    CallHistoryEvent mRecentlyDeletedItem;
    int mRecentlyDeletedItemPosition;
    /**
     * Rows removed through the action mode, keyed by the position each had before removal. Entries
     * are dropped as their server deletion succeeds, so whatever is left is what restoreItem puts
     * back.
     */
    HashMap<Integer, CallHistoryEvent> listToRestore = new HashMap<>();
    /**
     * Pre-removal positions whose server deletion succeeded; restoreItem moves each reinsertion
     * down by one for every confirmed position above it.
     */
    private final List<Integer> confirmedDeletedPositions = new LinkedList<>();
    /**
     * Set by restoreItem so that the snackbar's dismiss handler, which also runs after an undo,
     * does not send the deletion.
     */
    private boolean userDismissedSnackBar = false;
    private ActionMode actionMode;
    private CallHistoryService service;
    private AlertDialog deleteCallHistoryAlertDialog = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * False while the loader is showing; item clicks, long clicks and swipes are ignored during
     * that time.
     */
    private boolean mAllItemsEnabled = true;
    private SwipeToDeleteCallback swipeToDeleteCallback;
    private int deleteSeveralEntriesSuccessfulCount = 0;
    private CallHistoryViewModel callHistoryViewModel;
    private final INgnSipService mSipService;
    private final INgnConfigurationService mConfigurationService;

    /**
     * Both services are taken from the engine at construction, before onCreate, and kept for the
     * life of the screen.
     */
    public ScreenTabHistorySync() {
        super(BaseScreen.SCREEN_TYPE.TAB_HISTORY_T, TAG);
        mSipService = getEngine().getSipService();
        mConfigurationService = getEngine().getConfigurationService();
    }

    /**
     * An empty result swaps the list for the empty view and leaves the adapter untouched. A
     * non-empty result replaces the adapter's list, and that list is then the one deletions edit
     * in place.
     */
    final Observer<List<CallHistoryEvent>> callHistoryObserver = new Observer<List<CallHistoryEvent>>() {
        @Override
        public void onChanged(final List<CallHistoryEvent> callHistoryEvents) {
            if (callHistoryEvents.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.setHistory(callHistoryEvents);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(PreferencesUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tab_history_sync);

        // Both values are read once here and passed to the ViewModel and to every delete request;
        // if either is empty, deletions are refused and the rows are put back.
        login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
        hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");

        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.screen_tab_history_recyclerview);
        adapter = new CallHistoryListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        // With no item animator, the insert and remove notifications used by deletion and undo
        // take effect at once instead of animating.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // Polling resumes five seconds after scrolling stops, but not while rows are
                    // selected, because selection keeps polling off until the action mode ends.
                    case RecyclerView.SCROLL_STATE_IDLE: // == 0
                        // The view has stopped scrolling
                        if (actionMode == null)
                            waitTimer();
                        break;
                    // A drag or a fling cancels both timers and stops polling so the list is not
                    // refreshed while it moves; the idle state starts the delay again afterwards.
                    case RecyclerView.SCROLL_STATE_DRAGGING: // == 1
                        // The user is currently dragging the view
                        stopCountdownTimer();
                        stopCustomCountdownTimer();
                        stopCallHistoryThreadPool();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING: // == 2
                        // The view is flinging. ie: the user stopped dragging and the view has some momentum on it
                        stopCountdownTimer();
                        stopCustomCountdownTimer();
                        stopCallHistoryThreadPool();
                        break;
                    default:
                        break;
                }
            }
        });

        // Drag & swipe actions
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(adapter);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
        // Kept in a field so that setAllItemsEnabled, onListItemSelect and onDestroyActionMode can
        // turn swiping on and off.
        this.swipeToDeleteCallback = swipeToDeleteCallback;

        // Get a new or existing ViewModel
        callHistoryViewModel = ViewModelProviders.of(this).get(CallHistoryViewModel.class);

        // Add an observer on the LiveData returned by getHistory.
        // The onChanged() method fires when the observed data changes and the activity is
        // in the foreground.

        callHistoryViewModel.init(this, login, "calls", hashTemp);

        // Observation starts only after init has been given the login, the "calls" argument and
        // hashTemp.
        setupObserver();

        swipeRefreshLayout = findViewById(R.id.swipeToRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_material_dark));
        // The layout serves only as a progress spinner: its pull gesture is disabled, and
        // showLoader and hideLoader toggle setRefreshing directly.
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Registers callHistoryObserver only when the LiveData has no observer at all, so the many
     * restart paths that call this can run repeatedly without adding it twice.
     */
    private void setupObserver() {
        if (!callHistoryViewModel.getHistory().hasObservers())
            callHistoryViewModel.getHistory().observe(this, callHistoryObserver);
    }

    /**
     * Removing the observer freezes the displayed list, so the positions the selection is keyed by
     * stay valid while the action mode is open.
     */
    private void deleteObserver() {
        if (callHistoryViewModel.getHistory().hasObservers())
            callHistoryViewModel.getHistory().removeObserver(callHistoryObserver);
    }

    /**
     * Shown while a deletion is pending; it also blocks item input so that no second deletion or
     * selection starts against a list that is in the middle of being edited.
     */
    private void showLoader() {
        swipeRefreshLayout.setRefreshing(true);
        setAllItemsEnabled(false);
    }

    private void hideLoader() {
        swipeRefreshLayout.setRefreshing(false);
        setAllItemsEnabled(true);
    }

    private boolean isAllItemsEnabled() {
        return mAllItemsEnabled;
    }

    /**
     * Swiping follows the same flag, because a swipe starts a deletion.
     */
    private void setAllItemsEnabled(final boolean enabled) {
        mAllItemsEnabled = enabled;
        swipeToDeleteCallback.setSwipable(enabled);
    }

    @Override
    protected void onStart() {
        mScreenService.lockScreen(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // ScreenWidgets is fetched and initialised again after each pause, because onPause clears
        // the reference.
        mScreenService.lockScreen(this);
        if (mScreenWidgets == null) {
            mScreenWidgets = ScreenWidgets.getInstance();
            mScreenWidgets.init(this);
        }

        // Finish the previous action mode if exist
        if (actionMode != null) {
            // An action mode left open across a pause is closed, so its position-keyed selection
            // is not reused against a list that may have changed.
            actionMode.finish();
        }

        // The pool is a shared instance fetched again, and its polling started, on every resume.
        callHistoryThreadPool = CallHistoryThreadPool.getInstance();
        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenWidgets = null;
        // The delete-all confirmation is cancelled when the screen pauses, so it cannot be
        // confirmed after the user has left.
        if (deleteCallHistoryAlertDialog != null && deleteCallHistoryAlertDialog.isShowing()) {
            deleteCallHistoryAlertDialog.cancel();
        }

        // Both timers are cancelled so that neither one restarts polling while the screen is
        // paused.
        stopCountdownTimer();
        stopCustomCountdownTimer();
    }

    /**
     * Does nothing until onResume has fetched the pool instance.
     */
    private void stopCallHistoryThreadPool() {
        if (callHistoryThreadPool != null)
            callHistoryThreadPool.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the action mode if one is open, which ends the selection, and otherwise
        // returns to the previous screen; in both cases the key is consumed. Any other key also
        // goes through return2screen, and its result decides whether the event is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (actionMode != null)
                    actionMode.finish();
                else
                    mScreenService.return2screen();
                return true;
            default:
                return mScreenService.return2screen();
        }
    }

    /**
     * Cancels any earlier delay first, so stopping, restarting and stopping a scroll yields a
     * single restart five seconds after the last stop. onTick does nothing; the 1000 ms interval
     * is only there because CountDownTimer needs one.
     */
    private void waitTimer() {
        stopCountdownTimer();

        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Stop the thread if it is already running
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }
        }.start();
    }

    private void startCustomCountdownTimer(final int p_endInMillis, final int p_interval) {
        stopCustomCountdownTimer();
        customCountDownTimer = new CountDownTimer(p_endInMillis, p_interval) {

            public void onTick(long millisUntilFinished) {
                if (callHistoryThreadPool != null) {
                    callHistoryThreadPool.launchOnceTimestamp();
                }
            }

            public void onFinish() {
                // Stop the thread if it is already running
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }

        }.start();
    }

    /**
     * Cancelling a timer that has already finished or been cancelled has no effect, so these can
     * be called from any path.
     */
    private void stopCountdownTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    private void stopCustomCountdownTimer() {
        if (customCountDownTimer != null)
            customCountDownTimer.cancel();
    }

    /**
     * Binds the history rows and keeps the selection in a SparseBooleanArray keyed by adapter
     * position. Only selected positions are stored, so its size equals the selected count.
     */
    public class CallHistoryListAdapter extends RecyclerView.Adapter<CallHistoryListAdapter.CallHistoryViewHolder> implements ActionModeAdapterCallbacks {

        private final LayoutInflater mInflater;
        private final SparseBooleanArray selectedItemsIds;
        /**
         * Holds the same list object that was passed to setHistory; deleteItem,
         * onDeleteActionClicked and restoreItem edit it in place.
         */
        private List<CallHistoryEvent> mHistory; // Cached copy of the call history

        CallHistoryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            selectedItemsIds = new SparseBooleanArray();
        }

        @Override
        public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
            View itemView = mInflater.inflate(R.layout.screen_tab_history_item_av, parent, false);
            return new CallHistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CallHistoryViewHolder holder, final int position) {
            if (mHistory != null) {
                final CallHistoryEvent current = mHistory.get(position);
                holder.dateTV.setText(current.getReadable_date());

                // Show contact name if we have it otherwise we show the number
                // For the number 9999 we show the last name
                if (current.getAlreadyInContact()) {
                    // When a first name is present, the row shows the last name followed by the
                    // first name, each URL-decoded as UTF-8; for example Doe%20Jr and Ann become
                    // "Doe Jr Ann". If decoding throws, the raw values are shown instead.
                    if (!TextUtils.isEmpty(current.getFirstName()))
                        try {
                            holder.remoteTV.setText(URLDecoder.decode(current.getLastName(), "UTF-8") + " " + URLDecoder.decode(current.getFirstName(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error decoding contact name : " + e.getMessage());
                            holder.remoteTV.setText(current.getLastName() + " " + current.getFirstName());
                        }
                    else
                        try {
                            holder.remoteTV.setText(URLDecoder.decode(current.getLastName(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error decoding contact lastName : " + e.getMessage());
                            holder.remoteTV.setText(current.getLastName());
                        }
                } else if (current.getCallNumber().equals("9999")) {
                    // Not in contacts but the number equals 9999: the decoded last name is shown
                    // instead of the number.
                    try {
                        holder.remoteTV.setText(URLDecoder.decode(current.getLastName(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error decoding 9999 name: " + e.getMessage());
                        holder.remoteTV.setText(current.getLastName());
                    }
                } else
                    holder.remoteTV.setText(current.getCallNumberToDisplay());

                // Listeners capture the bind-time position and event, so they are replaced on
                // every bind. With input enabled, a click toggles selection while the action mode
                // is open; otherwise, if SIP is registered and callRequest returns false, a call
                // is placed through ScreenAV.makeCall.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAllItemsEnabled()) {
                            if (actionMode != null)
                                onListItemSelect(position);
                            else if (mSipService.isRegistered()
                                    && !mScreenService.callRequest(current.getCallNumber(), NgnMediaType.AudioVideoT140)) {
                                ScreenAV.makeCall(current.getCallNumber());
                            }
                        }
                    }
                });

                // A long click starts or extends the selection even when no action mode is open;
                // returning true consumes it so that no click follows.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isAllItemsEnabled()) {
                            onListItemSelect(position);
                        }
                        return true;
                    }
                });

                // Reset first because holders are recycled; a null call type leaves the icon
                // transparent instead of showing a previous row's icon.
                holder.callTypeIV.setImageResource(android.R.color.transparent);

                if (current.getCallType() != null) {
                    // Outgoing and relayed outgoing share one icon, and incoming and relayed
                    // incoming share another. Failed and missed calls share the missed-incoming
                    // icon. Conference, videomail, relay and any unknown string fall back to the
                    // outgoing icon.
                    switch (current.getCallType()) {
                        case "outgoingCalls":
                        case "relayedOutgoingCalls":
                            holder.callTypeIV.setImageResource(R.drawable.ic_picto_appel_sortant);
                            break;
                        case "incomingCalls":
                        case "relayedIncomingCalls":
                            holder.callTypeIV.setImageResource(R.drawable.ic_picto_appel_entrant);
                            break;
                        case "missedOutgoingCalls":
                            holder.callTypeIV.setImageResource(R.drawable.ic_picto_appel_sortant_manque);
                            break;
                        case "failedCalls":
                        case "missedCalls":
                            holder.callTypeIV.setImageResource(R.drawable.ic_picto_appel_entrant_manque);
                            break;
                        case "conference":
                        case "videomail":
                        case "relay":
                        default:
                            holder.callTypeIV.setImageResource(R.drawable.ic_picto_appel_sortant);
                            break;
                    }
                }

                // add to contact
                if (!current.getAlreadyInContact()) {
                    // The click listener is set and cleared together with the icon, because a
                    // recycled holder could otherwise keep the add action of an earlier row.
                    holder.addToContactIV.setVisibility(View.VISIBLE);
                    holder.addContactContainerV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens ScreenTabContacts on its detail-contact fragment in ADD mode
                            // with this row's number filled in.
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragmentToLoad", ScreenTabContacts.DETAIL_CONTACT_FRAGMENT_ID);
                            bundle.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
                            bundle.putString("phoneNumber", current.getCallNumber());
                            mScreenService.show(ScreenTabContacts.class, null, true, bundle);
                        }
                    });
                } else {
                    holder.addToContactIV.setVisibility(View.GONE);
                    holder.addContactContainerV.setOnClickListener(null);
                }

                // The activation state reflects the position-keyed selection and drives the row's
                // selected look.
                final boolean isSelected = selectedItemsIds.get(position);
                holder.itemView.setActivated(isSelected);

            } else {
                // Covers the case of data not being ready yet.
                holder.remoteTV.setText("");
            }
        }

        /**
         * getItemCount() is called many times, and when it is first called,
         * mHistory has not been updated (means initially, it's null, and we can't return null).
         */
        @Override
        public int getItemCount() {
            if (mHistory != null)
                return mHistory.size();
            else return 0;
        }

        /**
         * Replaces the whole list and rebinds every row; the list object itself is kept, not
         * copied.
         */
        void setHistory(List<CallHistoryEvent> history) {
            mHistory = history;
            notifyDataSetChanged();
        }

        /**
         * Polling and both timers are stopped, and input is disabled, before the row is removed,
         * so no refresh reinserts it while the snackbar is up. The event and its position are
         * remembered for an undo or for the server request.
         */
        public void deleteItem(int position) {
            stopCountdownTimer();
            stopCustomCountdownTimer();
            stopCallHistoryThreadPool();
            showLoader();

            mRecentlyDeletedItem = mHistory.get(position);
            mRecentlyDeletedItemPosition = position;
            mHistory.remove(position);
            notifyItemRemoved(position);
            // A count of 1 gives the singular snackbar text.
            showUndoSnackbar(1);
        }

        @Override
        public void toggleSelection(int position) {
            // Deleting the key, rather than storing false, keeps the array holding only selected
            // positions.
            if (selectedItemsIds.get(position)) {
                selectedItemsIds.delete(position);
            } else {
                selectedItemsIds.put(position, true);
            }
            notifyItemChanged(position);
        }

        @Override
        public void clearSelection() {
            selectedItemsIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getSelectedCount() {
            return selectedItemsIds.size();
        }

        @Override
        public List<CallHistoryEvent> getSelectedItems() {
            // SparseBooleanArray keeps its keys in ascending order, so items come back in list
            // order; for example, selecting positions 4 and then 1 yields row 1 followed by row 4.
            List<CallHistoryEvent> list = new LinkedList<CallHistoryEvent>();
            for (int i = 0; i < selectedItemsIds.size(); ++i) {
                list.add(mHistory.get(selectedItemsIds.keyAt(i)));
            }
            return list;
        }

        /**
         * Keys are the rows' current positions. onDeleteActionClicked stores this map as
         * listToRestore so that restoreItem can reinsert each row where it was.
         */
        public HashMap<Integer, CallHistoryEvent> getMapSelectedItems() {
            HashMap<Integer, CallHistoryEvent> mapSelectedItems = new HashMap<Integer, CallHistoryEvent>();
            for (int i = 0; i < selectedItemsIds.size(); ++i) {
                mapSelectedItems.put(selectedItemsIds.keyAt(i), mHistory.get(selectedItemsIds.keyAt(i)));
            }
            return mapSelectedItems;
        }

        /**
         * Marks every position from 0 to getItemCount() - 1; with 6 rows, the selection holds keys
         * 0 to 5 and the title becomes "6".
         */
        @Override
        public void selectAll() {
            clearSelection();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                selectedItemsIds.put(i, true);
            }
            if (actionMode != null && adapter.getSelectedCount() > 0)
                actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
        }

        /**
         * Looks up each row's views once when the holder is created, so binding does not search
         * the view hierarchy again.
         */
        class CallHistoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView remoteTV;
            private final TextView dateTV;
            private final ImageView callTypeIV;
            private final ImageView addToContactIV;
            private final View addContactContainerV;

            private CallHistoryViewHolder(View itemView) {
                super(itemView);
                remoteTV = itemView.findViewById(R.id.screen_tab_history_item_av_textView_remote);
                dateTV = itemView.findViewById(R.id.screen_tab_history_item_av_textView_date);
                callTypeIV = itemView.findViewById(R.id.screen_tab_history_item_av_imageView_type);
                addToContactIV = itemView.findViewById(R.id.screen_tab_history_item_av_imageView_add_contact);
                addContactContainerV = itemView.findViewById(R.id.view_container_add_contact_listener);
            }
        }
    }

    /**
     * Resets userDismissedSnackBar for this snackbar, so its dismissal sends the pending deletion
     * unless undo is pressed. For p_entries of 3, the text is "3 " followed by the plural string.
     */
    private void showUndoSnackbar(final int p_entries) {
        View view = findViewById(R.id.screen_tab_history_recyclerview);
        userDismissedSnackBar = false;
        String text = "";
        if (p_entries == 1)
            text = getString(R.string.item_deleted);
        else
            text = p_entries + " " + getString(R.string.items_deleted);

        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);

        // Undo puts the rows back and re-enables input; restoreItem sets the flag that stops the
        // dismissal below from deleting them.
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreItem();
                hideLoader();
            }
        });
        snackbar.show();

        // Although it is added after show, the callback still receives the dismissal, which
        // happens on timeout, on swipe-away, or after the undo action.
        snackbar.addCallback(new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
            }

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // A pending single-row swipe deletion is handled before a multi-row one; nothing
                // is sent when undo set the flag.
                if (!userDismissedSnackBar) {
                    if (mRecentlyDeletedItem != null)
                        deleteOneEntry(mRecentlyDeletedItem);
                    else if (listToRestore.size() > 0)
                        deleteSeveralEntries(listToRestore);
                }
                super.onDismissed(transientBottomBar, event);
            }
        });
    }

    /**
     * Used both by undo and by every failure path of the delete requests. Setting
     * userDismissedSnackBar first stops a snackbar that is still showing from sending the deletion
     * when it is dismissed later.
     */
    private void restoreItem() {
        userDismissedSnackBar = true;

        // Put the deleted entries back into the displayed list
        if (mRecentlyDeletedItem != null && mRecentlyDeletedItemPosition >= 0) {
            Log.d(TAG, "restoreItem cdrDate: " + mRecentlyDeletedItem.getCdr_date() + " | cdrId: " + mRecentlyDeletedItem.getCdr_id());

            // The single row goes back at its old index and the list scrolls to it; clearing the
            // field afterwards stops a second restore from inserting it again.
            adapter.mHistory.add(mRecentlyDeletedItemPosition, mRecentlyDeletedItem);
            adapter.notifyItemInserted(mRecentlyDeletedItemPosition);
            recyclerView.scrollToPosition(mRecentlyDeletedItemPosition);

            clearRecentlyDeletedItem();
        } else if (listToRestore.size() > 0) {
            // Iterating a TreeMap copy restores rows in ascending key order, so each lower row is
            // back in place before a higher one is inserted. Example: rows 1, 3 and 4 are removed
            // and row 1 is confirmed deleted; row 3 goes to index 2 and row 4 to index 3.
            for (Map.Entry<Integer, CallHistoryEvent> entry : new TreeMap<>(listToRestore).entrySet()) {
                CallHistoryEvent tempCallHistory = entry.getValue();
                Log.d(TAG, "restoreItem id: " + entry.getKey() + " |sessionId: " + tempCallHistory.getSessionId() + " | nom: " + tempCallHistory.getFirstName() + " " + tempCallHistory.getLastName());

                // Each entry goes back at the position it had before deletion, less the confirmed
                // rows above it, with one insert notification per row.
                int position = entry.getKey();
                for (Integer confirmedKey : confirmedDeletedPositions)
                    if (confirmedKey < entry.getKey())
                        position--;
                adapter.mHistory.add(position, entry.getValue());
                adapter.notifyItemInserted(position);
            }

            // Cleared so that the next dismissal or the end of the action mode does not see
            // leftover rows.
            listToRestore.clear();
        }

        // Re-observing and restarting polling here covers undo, which has no other restart path
        // after deleteItem or onDestroyActionMode left polling off.
        setupObserver();
        // Restart the periodic history requests
        if (callHistoryThreadPool != null)
            stopCallHistoryThreadPool();
        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
    }

    /**
     * Swiping is turned off on the first selection and stays off until onDestroyActionMode. The
     * action mode is started when the first row becomes selected and finished when the last one is
     * deselected.
     */
    @Override
    public void onListItemSelect(int position) {
        swipeToDeleteCallback.setSwipable(false);
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null)
            // there are some selected items,
            // Android will create the action mode
            actionMode = startSupportActionMode(new ListCallHistoryToolbarActionModeCallback(this, adapter));
        else if (!hasCheckedItems && actionMode != null)
            // there no selected items, finish the action mode
            actionMode.finish();

        // While the action mode is open, polling, both timers and the observer are stopped so that
        // no refresh changes the positions the selection is keyed by; the title shows the selected
        // count, for example "3".
        if (actionMode != null) {
            //Stops all operations because we are in action mode
            stopCallHistoryThreadPool();
            stopCountdownTimer();
            stopCustomCountdownTimer();
            if (customCountDownTimer != null)
                stopCustomCountdownTimer();
            deleteObserver();

            if (adapter.getSelectedCount() > 0)
                actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
        }

    }

    @Override
    public void onDestroyActionMode() {
        actionMode = null;
        swipeToDeleteCallback.setSwipable(true);
        // Si aucune entrée à restaurer alors on restart le thread
        if (listToRestore.isEmpty() && !deleteAllEntries) {
            setupObserver();

            // Restart the periodic history requests
            if (callHistoryThreadPool != null)
                stopCallHistoryThreadPool();
            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
        }
    }

    @Override
    public void onDeleteActionClicked() {
        // With every row selected, it asks for confirmation and deletes everything; otherwise the
        // selected rows are removed locally, and the server deletion waits for the snackbar.
        if (adapter.getSelectedCount() > 0) {
            if (adapter.getSelectedCount() == adapter.getItemCount()) {
                showAlertDialog();
            } else {
                showLoader();
                // listToRestore gets a new map so that a later restore sees only this selection;
                // confirmed positions from an earlier batch are cleared for the same reason.
                listToRestore = adapter.getMapSelectedItems();
                confirmedDeletedPositions.clear();
                // Remove the selected entries from the displayed list, the server deletion happens when the snackbar is dismissed
                for (Map.Entry<Integer, CallHistoryEvent> entry : listToRestore.entrySet()) {
                    CallHistoryEvent tempCallHistory = entry.getValue();
                    Log.d(TAG, "onDeleteActionClicked id: " + entry.getKey() + " |sessionId: " + tempCallHistory.getSessionId() + " | nom: " + tempCallHistory.getFirstName() + " " + tempCallHistory.getLastName());
                    // Removal is by object, using the event's equals, and not by position, so
                    // earlier removals do not shift the rows that are still to be removed.
                    adapter.mHistory.remove(tempCallHistory);
                }
                adapter.notifyDataSetChanged();

                adapter.clearSelection();
                // Finishing here runs onDestroyActionMode while listToRestore is non-empty, so
                // polling stays off until the deletion resolves.
                if (actionMode != null)
                    actionMode.finish();

                showUndoSnackbar(listToRestore.size());
            }
        }
    }

    @Override
    public void onSelectAll() {
        adapter.selectAll();
    }

    private void deleteOneEntry(final CallHistoryEvent event) {
        // The Retrofit service is created on first use and shared by all three delete methods.
        if (service == null) {
            service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
        }

        // The request needs the login, hashTemp, and the entry's cdr date and id. If any of them
        // is empty, nothing is sent and the row is put back with an error toast.
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(hashTemp) && !TextUtils.isEmpty(event.getCdr_date()) && !TextUtils.isEmpty(event.getCdr_id())) {

            Log.d(TAG, "deleteOneEntry cdrDate: " + event.getCdr_date() + " | cdrId: " + event.getCdr_id() + " | sessionID: " + event.getSessionId());

            try {
                service.deleteOneEntry(login, event.getCdr_date(), event.getCdr_id(), hashTemp).enqueue(new Callback<APIBasicResponse>() {
                    @Override
                    public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                        // On success, the entry is removed through the ViewModel and the pending
                        // single deletion is cleared before observing and polling resume.
                        if (response.isSuccessful()) {
                            // Remove the call history entry from the database, the observer will detect the change and update the data displayed on the screen
                            if (callHistoryViewModel != null) {
                                callHistoryViewModel.deleteOneEntry(event);
                                adapter.notifyDataSetChanged();
                            }

                            clearRecentlyDeletedItem();
                            setupObserver();

                            // Restart the periodic history requests
                            if (callHistoryThreadPool != null)
                                stopCallHistoryThreadPool();
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                        } else {
                            Log.d(TAG, "deleteOneEntry : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().encodedPath());
                            // When the HTTP status is unsuccessful, the row is put back with a
                            // toast; restoreItem also re-observes and restarts polling.
                            toastMessage(R.string.unable_delete_entry);
                            restoreItem();
                            setupObserver();

                            // Restart the periodic history requests
                            if (callHistoryThreadPool != null)
                                stopCallHistoryThreadPool();
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                        }
                        hideLoader();
                    }

                    @Override
                    public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                        // A network failure is handled like an unsuccessful status, but the loader
                        // is hidden first.
                        Log.d(TAG, "deleteOneEntry : onFailure: " + t.getMessage() + " received from url: " + call.request().url().encodedPath());
                        hideLoader();
                        toastMessage(R.string.unable_delete_entry);
                        restoreItem();
                        setupObserver();

                        // Restart the periodic history requests
                        if (callHistoryThreadPool != null)
                            stopCallHistoryThreadPool();
                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                    }
                });
            } catch (Exception e) {
                // An exception while building or enqueuing the call is handled like a failed
                // response.
                Log.e(TAG, "Exception in deleteOneEntry: " + e.getMessage());
                hideLoader();
                toastMessage(R.string.unable_delete_entry);
                restoreItem();
                setupObserver();
                // Restart the periodic history requests
                if (callHistoryThreadPool != null)
                    stopCallHistoryThreadPool();
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }
        } else {
            toastMessage(R.string.unable_delete_entry);
            restoreItem();
            hideLoader();
        }
    }

    /**
     * This function loop through the chosen entries and delete them one by one.
     **/
    private void deleteSeveralEntries(final HashMap<Integer, CallHistoryEvent> p_entryList) {
        // Sends one request per entry, each through the single-entry endpoint. When called from
        // the snackbar, p_entryList is listToRestore itself, so removing a confirmed key below
        // also shrinks p_entryList.
        if (p_entryList.size() > 0) {
            if (service == null) {
                service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
            }

            // Loop through the HashMap and send a request to delete each entry
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(hashTemp)) {

                for (final Map.Entry<Integer, CallHistoryEvent> entry : p_entryList.entrySet()) {
                    Log.d(TAG, "deleteSeveralEntries id: " + entry.getKey() + " = " + entry.getValue().getSessionId());

                    try {
                        service.deleteOneEntry(login, entry.getValue().getCdr_date(), entry.getValue().getCdr_id(), hashTemp).enqueue(new Callback<APIBasicResponse>() {
                            @Override
                            public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                                if (response.isSuccessful()) {
                                    // Remove the call history entry from the database, the observer will detect the change and update the data displayed on the screen
                                    if (callHistoryViewModel != null) {
                                        callHistoryViewModel.deleteOneEntry(entry.getValue());
                                    }
                                    // On each successful deletion we remove the entry from listToRestore HashMap
                                    deleteSeveralEntriesSuccessfulCount++;
                                    // The key leaves listToRestore and joins
                                    // confirmedDeletedPositions, so a later restore reinserts only
                                    // unconfirmed rows and shifts their positions accordingly.
                                    removeEntryFromListToRestore(entry.getKey());
                                    confirmedDeletedPositions.add(entry.getKey());

                                    // If all entries has been deleted successfully then start the thread again
                                    if (p_entryList.isEmpty()) {
                                        // Reached only once the last entry's success has emptied
                                        // the shared map, so observing and polling resume a single
                                        // time.
                                        setupObserver();

                                        // Restart the periodic history requests
                                        if (callHistoryThreadPool != null)
                                            stopCallHistoryThreadPool();
                                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                    }
                                } else {
                                    Log.d(TAG, "deleteSeveralEntries : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().encodedPath());
                                    // One failed entry puts back every row still in listToRestore,
                                    // not just this one.
                                    toastMessage(R.string.unable_delete_entry);
                                    restoreItem();
                                    setupObserver();

                                    // Restart the periodic history requests
                                    if (callHistoryThreadPool != null)
                                        stopCallHistoryThreadPool();
                                    callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                }
                                hideLoader();
                            }

                            @Override
                            public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                                Log.d(TAG, "deleteSeveralEntries : onFailure: " + t.getMessage() + " received from url: " + call.request().url().encodedPath());
                                hideLoader();
                                toastMessage(R.string.unable_delete_entry);
                                restoreItem();
                                setupObserver();

                                // Restart the periodic history requests
                                if (callHistoryThreadPool != null)
                                    stopCallHistoryThreadPool();
                                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "Exception in deleteSeveralEntries: " + e.getMessage());
                        hideLoader();
                        toastMessage(R.string.unable_delete_entry);
                        restoreItem();
                        setupObserver();

                        // Restart the periodic history requests
                        if (callHistoryThreadPool != null)
                            stopCallHistoryThreadPool();
                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                    }
                }
            } else {
                // Without a login or hashTemp, nothing is sent and all the rows are restored.
                toastMessage(R.string.unable_delete_entry);
                restoreItem();
                hideLoader();
            }
        }
    }

    /**
     * Sends one delete-all request. The flag set before enqueuing is cleared in every outcome;
     * while it is set, onDestroyActionMode leaves the restart of polling to these callbacks.
     */
    private void deleteAllEntries() {
        if (service == null) {
            service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
        }

        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(hashTemp)) {
            Log.d(TAG, "deleteAllEntries");
            deleteAllEntries = true;
            try {
                service.deleteAll(login, hashTemp).enqueue(new Callback<APIBasicResponse>() {
                    @Override
                    public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                        if (response.isSuccessful()) {
                            // Remove all entries from the database, the observer will detect the change and update the data displayed on the screen
                            if (callHistoryViewModel != null) {
                                callHistoryViewModel.deleteAllEntries();
                                adapter.notifyDataSetChanged();
                            }
                            setupObserver();
                            // Restart the periodic history requests
                            if (callHistoryThreadPool != null)
                                stopCallHistoryThreadPool();
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            deleteAllEntries = false;
                        } else {
                            Log.d(TAG, "deleteAllEntries : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().encodedPath());
                            // Delete-all removed no rows locally, so a failure has nothing to
                            // restore and only shows a toast.
                            toastMessage(R.string.unable_delete_call_history);
                            setupObserver();

                            // Restart the periodic history requests
                            if (callHistoryThreadPool != null)
                                stopCallHistoryThreadPool();
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            deleteAllEntries = false;
                        }
                        hideLoader();
                    }

                    @Override
                    public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                        Log.d(TAG, "deleteAllEntries : onFailure: " + t.getMessage() + " received when requesting: " + call.request().url().encodedPath());
                        hideLoader();
                        toastMessage(R.string.unable_delete_call_history);
                        setupObserver();

                        // Restart the periodic history requests
                        if (callHistoryThreadPool != null)
                            stopCallHistoryThreadPool();
                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                        deleteAllEntries = false;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception in deleteAllEntries: " + e.getMessage());
                hideLoader();
                toastMessage(R.string.unable_delete_call_history);
                setupObserver();

                // Restart the periodic history requests
                if (callHistoryThreadPool != null)
                    stopCallHistoryThreadPool();
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                deleteAllEntries = false;
            }
        } else {
            // With an empty login or hashTemp, nothing is sent and the flag is never set.
            hideLoader();
            toastMessage(R.string.unable_delete_call_history);
        }
    }

    /**
     * Confirming shows the loader and sends the request before finishing the action mode, so
     * deleteAllEntries is already true when onDestroyActionMode checks it. The negative button,
     * labelled with the undo string, only dismisses the dialog; the dialog is kept in a field so
     * that onPause can cancel it.
     */
    private void showAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.clear_call_history)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete all the call history entries
                        showLoader();
                        deleteAllEntries();
                        if (actionMode != null)
                            actionMode.finish();
                    }
                })
                .setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (deleteCallHistoryAlertDialog != null && deleteCallHistoryAlertDialog.isShowing())
                            deleteCallHistoryAlertDialog.cancel();
                    }
                });
        // Get the AlertDialog from create()
        deleteCallHistoryAlertDialog = builder.create();
        deleteCallHistoryAlertDialog.show();
    }

    /**
     * Once the field is null, the snackbar dismissal and restoreItem fall through to their
     * multi-row branch.
     */
    private void clearRecentlyDeletedItem() {
        if (mRecentlyDeletedItem != null)
            mRecentlyDeletedItem = null;
    }

    /**
     * The key is the row's pre-removal position; HashMap.remove ignores a key that is not present.
     */
    private void removeEntryFromListToRestore(Integer p_key) {
        if (listToRestore.size() > 0)
            listToRestore.remove(p_key);
    }

    /**
     * Shows a long toast from a string resource; every deletion error goes through here.
     */
    private void toastMessage(int p_resId) {
        Toast.makeText(this, p_resId, Toast.LENGTH_LONG).show();
    }
}
