// Small stand-in for the bignerdranch MultiSelector library, written for this app: only the members the app calls.
package com.bignerdranch.android.multiselector;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Row holder whose itemView is activated while its position is selected in the MultiSelector. */
public class SwappingHolder extends RecyclerView.ViewHolder {
    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        if (multiSelector != null) multiSelector.track(this);
    }
}
