/*
 * Builds in code a confirmation popup that asks whether to delete one saved account. The layout is
 * a title, a stretching spacer and a right-aligned row with cancel and confirm buttons. Confirm
 * closes the popup and posts a code 10001 MessageEvent on the default EventBus carrying 1 and the
 * account's list index, and a subscriber acts on it. toggle shows or hides the popup and dims the
 * host activity window while it is open.
 */
package com.pritario.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritario.activity.QYMainActivity;
import com.pritario.common.MessageEvent;
import com.pritario.util.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

public class AccountDeleteDialog extends PopupWindow{

    private Activity activity;

    /**
     * index is the account's position in the history list and is sent back unchanged in the
     * confirm event; msg is shown inside the title question.
     */
    public AccountDeleteDialog(Activity activity,  String msg, final int index) {
        super();
        this.activity = activity;
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundResource(ResourceUtils.getDrawableId(activity,"shape_white_bg"));
        rootLayout.setPadding(30, 30, 30, 30);
        //标题
        TextView tvTitle=new TextView(activity);
        tvTitle.setText("确定要删除账号"+msg+"?");
        tvTitle.setTextSize(16);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setSingleLine();

        rootLayout.addView(tvTitle);

        TextView spacerView=new TextView(activity);
        // Zero height with weight 1 lets the spacer take up the free space and push the button row
        // to the bottom.
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        rootLayout.addView(spacerView);

        //按钮组
        LinearLayout menuGroupLayout=new LinearLayout(activity);
        menuGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
        menuGroupLayout.setGravity(Gravity.RIGHT);

        TextView tvCancel=new TextView(activity);
        tvCancel.setText("取消");
        tvCancel.setTextSize(16);
        tvCancel.setTextColor(Color.parseColor("#c7de70"));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        menuGroupLayout.addView(tvCancel);

        // An empty 60-pixel-wide TextView acts as the gap between the two buttons.
        TextView buttonGap=new TextView(activity);
        buttonGap.setWidth(60);

        menuGroupLayout.addView(buttonGap);

        TextView tvSure=new TextView(activity);
        tvSure.setText("确定");
        tvSure.setTextSize(16);
        tvSure.setTextColor(Color.parseColor("#c7de70"));
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The payload is dataOne = 1 and dataTwo = index, so subscribers must read the
                // index from getDataTwo.
                EventBus.getDefault().post(new MessageEvent(10001, 1, index));
            }
        });
        menuGroupLayout.addView(tvSure);

        rootLayout.addView(menuGroupLayout);

        setContentView(rootLayout);

        // The size comes from screen dimensions stored on QYMainActivity; for example, 1920x1080
        // gives a 768x324 popup.
        setWidth((int) (QYMainActivity.screenWidth * 0.4));
        setHeight((int) (QYMainActivity.screenHeight * 0.3));

        // Focusable plus outside-touchable lets the popup take key input and close when the user
        // taps outside it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        this.update();

        // A fully transparent background lets the white rounded shape of the content show without
        // a rectangular frame around it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);



    }

    /**
     * 设置窗口显示
     *
     * @param v 参照的view
     */
    public void toggle(View v) {

        // Shows the popup centered on the window that holds v. The dismiss listener is attached
        // here, so the dim is undone however the popup closes: cancel, confirm or an outside tap.
        if (!isShowing()) {
            showAtLocation(v, Gravity.CENTER, 0, 0);
                    /*设置背景变暗*/
            setWindowAlpha(0.8f);
            setOnDismissListener(new DismissListener());
        } else {
            dismiss();
        }
    }

    /**
     * Changes the alpha of the host activity's own window: 0.8 makes it partly see-through behind
     * the popup and 1.0 restores it.
     */
    private void setWindowAlpha(float alpha) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        activity.getWindow().setAttributes(layoutParams);
    }

    class DismissListener implements OnDismissListener {
        @Override
        public void onDismiss() {
            setWindowAlpha(1.0f);
        }
    }
}
