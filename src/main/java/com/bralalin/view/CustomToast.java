/*
 * Builds the toast's view in code on each call: a translucent black horizontal bar with 12 dp
 * padding that holds the icon and the white text. It is shown with the application context, so no
 * activity is needed.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalin.boom.MyApplication;
import com.bralalin.boom.R;
import com.bralalin.util.DensityUtils;

/**
 * A toast with a succeed or fail icon beside the text. Call it on the main thread.
 */
public class CustomToast {

    public static void showToast(int resId, boolean succeed, boolean longTime) {
        showToast(MyApplication.getAppContext().getString(resId), succeed, longTime);
    }

    public static void showToast(String text, boolean succeed, boolean longTime) {
        Context context = MyApplication.getAppContext();
        // 12 dp pads the bar on every side and also separates the text from the icon, e.g. 12 × 2
        // + 0.5 = 24.5, which gives 24 px at density 2.
        int padding = DensityUtils.dp2px(12);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Alpha 0xcc is 204 of 255, about 80% opaque.
        layout.setBackgroundColor(0xcc000000);

        ImageView icon = new ImageView(context);
        icon.setImageResource(succeed ? R.drawable.toast_succeed : R.drawable.toast_fail);
        layout.addView(icon);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
