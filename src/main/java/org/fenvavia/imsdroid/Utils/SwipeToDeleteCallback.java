/*
 * Lets the user swipe call history rows left or right to delete them, and paints a red strip with
 * a delete icon behind the row while it slides. The constructor loads the icon through the main
 * activity's application context, so that activity must exist when this callback is built.
 * onSwiped hands the swiped position to the adapter's deleteItem, and onChildDraw repaints the
 * strip and icon on each frame of the swipe. setSwipable switches swiping on or off through
 * isItemViewSwipeEnabled.
 */
package org.fenvavia.imsdroid.Utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private ScreenTabHistorySync.CallHistoryListAdapter mAdapter;
    private Drawable icon;
    private final ColorDrawable background;
    private boolean mSwipable = true;

    public SwipeToDeleteCallback(ScreenTabHistorySync.CallHistoryListAdapter adapter) {
        // Drag flags of 0 turn off reordering, and the swipe flags allow both directions.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(Engine.getInstance().getMainActivity().getApplicationContext(),
                R.drawable.ic_delete_white_24dp);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Dragging is never enabled, so no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read when the swipe finishes, and deleteItem is left to remove the
        // matching entry.
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // The superclass shifts the row by dX, and the strip and icon are then sized against the
        // row's unshifted bounds.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // The strip runs 20 px past the row's moving edge so no gap shows between the strip and
        // the sliding row.
        int backgroundCornerOffset = 20;

        // The icon sits as far in from the side edge as from the top, for example a 72 px row and
        // a 24 px icon give a 24 px margin.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The strip grows from the left edge by dX, for example dX = 100 gives a strip 120 px
            // wide.
            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Empty bounds hide the strip when the row rests at dX = 0.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipable;
    }

    public void setSwipable(boolean enable) {
        mSwipable = enable;
    }
}
