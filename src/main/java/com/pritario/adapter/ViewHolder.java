/*
 * Wraps one inflated row, so the adapter can record its current position and bind text and clicks
 * by view id.
 */
package com.pritario.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * One row of a SimpleListAdapter: its view and position.
 */
public class ViewHolder {
    private final View itemView;
    private int position;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Package-private, so only the adapter updates it, on each getView.
     */
    void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Looks the view up on each call; the id must name a TextView inside this row.
     */
    public void setText(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        itemView.findViewById(viewId).setOnClickListener(listener);
    }
}
