/*
 * List adapter that shows each stored user's name. When a row's delete icon is tapped, it posts a
 * code-10001 MessageEvent with the username and row position on the default EventBus, and leaves
 * the removal to whichever subscriber handles that code. View ids are looked up by name at runtime
 * through ResourceUtils.
 */
package com.pritario.account;

import android.content.Context;
import android.view.View;

import com.pritario.adapter.SimpleListAdapter;
import com.pritario.adapter.ViewHolder;
import com.pritario.bean.UserItem;
import com.pritario.common.MessageEvent;
import com.pritario.util.ResourceUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserAccountAdapter extends SimpleListAdapter<UserItem> {

    private Context context;

    public UserAccountAdapter(Context context, int itemLayoutId, List<UserItem> values) {
        super(context, itemLayoutId, values);
        this.context = context;
    }

    @Override
    protected void bindViewHolder(final ViewHolder holder, final UserItem userItem) {
        holder.setText(ResourceUtils.getViewId(context, "tv_userAccount"), userItem.username);
        holder.setOnClickListener(ResourceUtils.getViewId(context, "iv_delUserAccount"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it reflects where the row
                // sits when tapped.
                EventBus.getDefault().post(new MessageEvent(10001, 0, userItem.username, holder.getPosition()));
            }
        });
    }
}
