package org.fenvavia.imsdroid.ContextualActionMode;

/**
 * Interface used to make any custom Activity/Fragment implement anonymous functions used of
 * the Mutli select action toolbar.
 *
 * Activity view (Fragment or list) must extends this interface and pass it to the mutli select adapter
 */
public interface ActionModeViewCallbacks {

    /**
     * Used to specify additional logic when calling ActionMode.finish()
     */
    public void onDestroyActionMode();

    /**
     * Function invoked when user clicks on Toolbar delete button
     */
    public void onDeleteActionClicked();

    /**
     * Function invoked when user clicks on an item used to update the selection count
     *
     * @param position position in adapter
     */
    public void onListItemSelect(final int position);

    /**
     * Called when the user selects all items from a view (Usually activity) that
     * can hold different items
     */
    public void onSelectAll();
}
