/*
 * Adds long-press multi-selection with a contextual action mode to an AbsListView. adaptToListView
 * takes over the list's click and long-click listeners, and it must be called first because every
 * other method uses the stored list. A long click starts the mode and toggles the item, also
 * checking the items between it and the last checked one. Taps during the mode toggle items, and
 * outside it they go to the list's previous click listener. Selection changes and the
 * ActionMode.Callback calls are passed to the given MultiChoiceModeListener, and the mode finishes
 * once no item is checked.
 */
package com.torvoza.android.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class ActionModeListAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {

    private ActionMode actionMode = null;
    private AbsListView absListView;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;
    /**
     * Anchor for range selection: the position of the last item checked by a tap or long click, or
     * -1 when there is none.
     */
    private int lastCheckIndex = -1;

	public void adaptToListView(AbsListView absListView, AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
        this.absListView = absListView;
        this.multiChoiceModeListener = multiChoiceModeListener;
        // Kept before it is replaced so that ordinary taps outside the action mode still reach it.
        onItemClickListener = absListView.getOnItemClickListener();
		absListView.setOnItemClickListener(this);
		absListView.setOnItemLongClickListener(this);
        // In this mode the list toggles an item's checked state itself before calling onItemClick,
        // so onItemClick reads the state after the toggle.
        absListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        lastCheckIndex = -1;
        if(actionMode == null) {
            if(onItemClickListener != null) {
                onItemClickListener.onItemClick(parent, view, position, id);
            }
            // Outside the action mode, this undoes the toggle the list made on the tap so that
            // nothing stays checked.
            absListView.setItemChecked(position, false);
        } else {
            if(absListView.isItemChecked(position)) {
                lastCheckIndex = position;
            }
            onItemCheckedStateChanged(actionMode, position, id, absListView.isItemChecked(position));
            // The forwarded change may have finished the mode, and onDestroyActionMode then sets
            // actionMode to null.
            if(actionMode != null) {
                actionMode.invalidate();
            }
        }
	}
	
	public void startActionMode() {
        if(actionMode == null) {
            actionMode = absListView.startActionMode(this);
        }
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		startActionMode();
        // The list does not toggle on a long click, so the state is flipped here.
        absListView.setItemChecked(position, !absListView.isItemChecked(position));
        onItemCheckedStateChanged(actionMode, position, id, absListView.isItemChecked(position));
        if(absListView.isItemChecked(position)) {
            // Range fill: with anchor 2 and a long click on 6, inc is 1 and items 3, 4 and 5 are
            // checked. With anchor 6 and a long click on 2, inc is -1 and items 5, 4 and 3 are
            // checked.
            if(lastCheckIndex != -1) {
                int inc = position > lastCheckIndex ? 1 : -1;
                for(int indexRunning = lastCheckIndex + inc; indexRunning != position; indexRunning += inc) {
                    absListView.setItemChecked(indexRunning, true);
                    onItemCheckedStateChanged(actionMode, indexRunning, absListView.getItemIdAtPosition(indexRunning), true);
                }
            }
            lastCheckIndex = position;
        } else {
            lastCheckIndex = -1;
        }
        if(actionMode != null) {
            actionMode.invalidate();
        }
		// Returning true consumes the long click so no ordinary click follows it.
		return true;
	}

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return multiChoiceModeListener.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return multiChoiceModeListener.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return multiChoiceModeListener.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        multiChoiceModeListener.onDestroyActionMode(mode);
        actionMode = null;
        // Ending the mode drops every check and the anchor, and invalidateViews redraws the rows
        // without their checked look.
        absListView.clearChoices();
        absListView.invalidateViews();
        lastCheckIndex = -1;
    }

    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        multiChoiceModeListener.onItemCheckedStateChanged(mode, position, id, checked);
        // Unchecking the last item ends the mode.
        if(absListView.getCheckedItemCount() == 0) {
            actionMode.finish();
        }
    }

    /**
     * Finishing a running mode also clears the selection through onDestroyActionMode.
     */
    public void unbind() {
        if(actionMode != null) {
            actionMode.finish();
        }
    }

}
