/*
 * BaseAdapter over a list. getView inflates the row layout only when no recycled view is offered
 * and keeps a ViewHolder in the view's tag. It then hands holder and item to the subclass's
 * bindViewHolder. The list reference is kept, not copied, so changes to it show after
 * notifyDataSetChanged.
 */
package com.pritario.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that inflates itemLayoutId for each row and lets the subclass bind it.
 */
public abstract class SimpleListAdapter<T> extends BaseAdapter {
    private final Context context;
    private final int itemLayoutId;
    private final List<T> values;

    public SimpleListAdapter(Context context, int itemLayoutId, List<T> values) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.values = values;
    }

    protected abstract void bindViewHolder(ViewHolder holder, T item);

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public T getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // With attachToRoot false, the list adds the row itself, while parent still supplies
            // the layout params.
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every call because a recycled holder still carries the position of its earlier
        // row.
        holder.setPosition(position);
        bindViewHolder(holder, getItem(position));
        return convertView;
    }
}
