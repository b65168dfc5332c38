/*
 * Drives the contextual toolbar shown while call history rows are multi-selected: it inflates the
 * contextual menu, routes select-all and delete taps to the hosting view's callbacks, and when the
 * mode ends tells the view and then clears the adapter's selection.
 */
package org.fenvavia.imsdroid.ContextualActionMode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import fr.drasatra.djanah.R;

import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;

public class ListCallHistoryToolbarActionModeCallback implements ActionMode.Callback {

    private final ActionModeViewCallbacks actionModeViewCallbacks;
    private final ScreenTabHistorySync.CallHistoryListAdapter callHistoryListAdapter;

    public ListCallHistoryToolbarActionModeCallback(final ActionModeViewCallbacks actionModeViewCallbacks,
                                                    final ScreenTabHistorySync.CallHistoryListAdapter callHistoryListAdapter) {
        this.actionModeViewCallbacks = actionModeViewCallbacks;
        this.callHistoryListAdapter = callHistoryListAdapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.call_history_contextual_menu, menu);
        // Returning true lets the action mode start; false would cancel it.
        return true;
    }

    /**
     * Invoked on every click in the Multi select toolbar
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_select_all:
                this.actionModeViewCallbacks.onSelectAll();
                return true;
            case R.id.action_delete:
                this.actionModeViewCallbacks.onDeleteActionClicked();
                return true;
            default:
                // Returning false leaves other menu items unhandled here.
                return false;
        }
    }

    /**
     * Clear selected items list on mode destruction
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.actionModeViewCallbacks.onDestroyActionMode();
        // Clearing here means the next action mode starts with no rows selected, however the mode
        // was closed.
        this.callHistoryListAdapter.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed, so it keeps the items inflated at creation.
        return false;
    }
}
