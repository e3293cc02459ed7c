/*
 * Dialog built in code: a title and a scrollable agreement text from string resources, with a
 * close button below that dismisses it.
 */
package com.pritario.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritario.R;

/**
 * Shows the user agreement, with a button that closes it.
 */
public class AgreementDialog extends Dialog {

    public AgreementDialog(Activity activity) {
        super(activity);
        setTitle(R.string.qy_agreement_title);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        ScrollView scrollView = new ScrollView(activity);
        TextView textView = new TextView(activity);
        textView.setText(R.string.qy_agreement);
        scrollView.addView(textView);
        // Height 0 with weight 1 gives the scroll view only the space the button leaves, so long
        // text scrolls instead of pushing the button out.
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button closeButton = new Button(activity);
        closeButton.setText(R.string.qy_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton);
        setContentView(layout);
    }
}
