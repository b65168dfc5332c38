package org.fenvavia.imsdroid.ContextualActionMode;

import java.util.List;

/**
 * Interface used to make any custom adapter implement anonymous functions required by the Mutli select
 * ActionMode toolbar.
 *
 */
public interface ActionModeAdapterCallbacks<T> {

    void toggleSelection(int position);

    void clearSelection();

    int getSelectedCount();

    /**
     * Selection read by the toolbar; clearSelection empties it when the action mode ends.
     */
    List<T> getSelectedItems();

    /**
     * Called when the user selects all items from a view (Usually activity) that
     * can hold different items
     */
    public void selectAll();
}
