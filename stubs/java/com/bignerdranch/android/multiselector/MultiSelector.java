// Small stand-in for the bignerdranch MultiSelector library, written for this app: only the members the app calls.
package com.bignerdranch.android.multiselector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/** Selection mode plus the set of selected adapter positions; holders it has seen show their state as activated. */
public class MultiSelector {
    private final TreeSet<Integer> selected = new TreeSet<>();
    private final List<WeakReference<SwappingHolder>> holders = new ArrayList<>();
    private boolean selectable;

    public boolean isSelectable() { return selectable; }

    /** Does not clear the selection; the app calls clearSelections() itself. */
    public void setSelectable(boolean selectable) { this.selectable = selectable; }

    public void setSelected(SwappingHolder holder, boolean isSelected) {
        track(holder);
        int position = holder.getAdapterPosition();
        if (position < 0) return;
        if (isSelected) selected.add(position);
        else selected.remove(position);
        holder.itemView.setActivated(isSelected);
    }

    /** Selects or clears a position without its holder; the id is not used here. */
    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) selected.add(position);
        else selected.remove(position);
        refresh();
    }

    /** Ascending; a new list on every call. */
    public List<Integer> getSelectedPositions() { return new ArrayList<>(selected); }

    public void clearSelections() {
        selected.clear();
        refresh();
    }

    void track(SwappingHolder holder) {
        for (WeakReference<SwappingHolder> ref : holders) if (ref.get() == holder) return;
        holders.add(new WeakReference<>(holder));
    }

    private void refresh() {
        for (Iterator<WeakReference<SwappingHolder>> it = holders.iterator(); it.hasNext(); ) {
            SwappingHolder holder = it.next().get();
            if (holder == null) it.remove();
            else holder.itemView.setActivated(selected.contains(holder.getAdapterPosition()));
        }
    }
}
