/*
 * Builds a small horizontal bar in code: a logo image followed by a collapsed row of two text
 * entries. It is added to the top-left of the activity's decor view as soon as it is constructed.
 * Tapping the logo toggles the row, and each entry collapses the row before opening its page. One
 * entry opens QYMainActivity's user center, the other WebViewActivity with type 1. show and hide
 * only change visibility, while destroyFloat detaches the bar. The private constructor makes
 * Builder.setDefault the only way to create one.
 */
package com.pritario.floatmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritario.activity.WebViewActivity;
import com.pritario.util.CommonUtils;
import com.pritario.util.ResourceUtils;

/**
 * The SDK's floating logo over the game's window. Tapping it opens or closes a menu of two
 * entries: the user center and the web user center.
 */
public class FloatLogoMenu {
    private final Activity activity;
    private final LinearLayout floatView;
    private final LinearLayout menuView;

    private FloatLogoMenu(final Activity activity) {
        this.activity = activity;
        floatView = new LinearLayout(activity);
        floatView.setOrientation(LinearLayout.HORIZONTAL);
        floatView.setGravity(Gravity.CENTER_VERTICAL);

        ImageView logo = new ImageView(activity);
        // Resolved by name at run time; a name that is not found yields id 0.
        logo.setImageResource(ResourceUtils.getDrawableId(activity, "qy_float_logo"));
        floatView.addView(logo);

        menuView = new LinearLayout(activity);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setBackgroundColor(Color.WHITE);
        // GONE, unlike INVISIBLE, takes no space, so the bar is only as wide as the logo until
        // tapped.
        menuView.setVisibility(View.GONE);
        menuView.addView(createEntry("用户中心", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsed first, so the menu is closed when the player comes back to the game.
                menuView.setVisibility(View.GONE);
                CommonUtils.startMainActivity(activity, "UserCenterActivity");
            }
        }));
        menuView.addView(createEntry("网页用户中心", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("type", 1);
                activity.startActivity(intent);
            }
        }));
        floatView.addView(menuView);

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between VISIBLE and GONE; any other state, such as INVISIBLE, counts as
                // hidden and opens the row.
                menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // The decor view is a FrameLayout, so FrameLayout params with top-left gravity pin the bar
        // to the window corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatView, params);
    }

    private TextView createEntry(String text, View.OnClickListener listener) {
        TextView entry = new TextView(activity);
        entry.setText(text);
        entry.setTextColor(Color.parseColor("#333333"));
        // Padding is in raw pixels, so the entries get smaller on denser screens.
        entry.setPadding(20, 20, 20, 20);
        entry.setOnClickListener(listener);
        return entry;
    }

    public void show() {
        floatView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The row is collapsed too, so a later show brings back only the logo.
        menuView.setVisibility(View.GONE);
        floatView.setVisibility(View.GONE);
    }

    public void destroyFloat() {
        // Null once removed, so a second call does nothing.
        ViewGroup parent = (ViewGroup) floatView.getParent();
        if (parent != null) {
            parent.removeView(floatView);
        }
    }

    public static class Builder {
        public FloatLogoMenu setDefault(Activity activity) {
            return new FloatLogoMenu(activity);
        }
    }
}
