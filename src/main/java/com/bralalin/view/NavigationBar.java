/*
 * Inflates the bar's layout into itself and routes clicks on the three areas to one listener. The
 * bar itself is the click listener of all three areas. onClick tells them apart by id and passes
 * the clicked area, not the bar, to the callback.
 */
package com.bralalin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralalin.boom.R;

/**
 * The bar of R.layout.navi_bar: left, centre and right parts, each reporting its clicks.
 */
public class NavigationBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Kept so that setCenterText can change the title without a lookup.
     */
    private TextView centerTextView;
    private OnNavigationBarClickListener listener;

    public interface OnNavigationBarClickListener {
        void onLeftClick(View naviBar);

        void onCenterClick(View naviBar);

        void onRightClick(View naviBar);
    }

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views are added under this RelativeLayout and the
        // ids below resolve among them.
        LayoutInflater.from(context).inflate(R.layout.navi_bar, this, true);
        centerTextView = (TextView) findViewById(R.id.center_tv);
        findViewById(R.id.left_layout).setOnClickListener(this);
        findViewById(R.id.center_layout).setOnClickListener(this);
        findViewById(R.id.right_layout).setOnClickListener(this);
    }

    public void setOnNavigationBarClickListener(OnNavigationBarClickListener listener) {
        this.listener = listener;
    }

    public void setCenterText(CharSequence text) {
        centerTextView.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Clicks made before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.left_layout) {
            listener.onLeftClick(v);
        } else if (v.getId() == R.id.center_layout) {
            listener.onCenterClick(v);
        } else {
            // The left and centre ids were checked above, so among the three registered areas this
            // is the right one.
            listener.onRightClick(v);
        }
    }
}
