/*
 * Base screen that fixes the order of setup: it sets the subclass's layout, prepares a loading
 * overlay, calls the onInitView hook, and only then wires the navigation bar if the layout
 * contains R.id.navi_bar. Because of that order, navigationBar is still null during onInitView, so
 * setNavigationTitle called there has no effect. The loading overlay is inflated once and is then
 * added to or removed from the window's content frame on demand.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bralalin.view.NavigationBar;

public abstract class BaseActivity extends Activity {
    protected NavigationBar navigationBar;
    View loadingView;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initLoadingView();
        onInitView();

        if (findViewById(R.id.navi_bar) != null) {
            onInitNavigationBar((NavigationBar) findViewById(R.id.navi_bar));
        }
    }

    private void initLoadingView() {
        FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // Passing the parent with attach=false gives the view FrameLayout layout params without
        // adding it yet.
        loadingView = LayoutInflater.from(this).inflate(R.layout.activity_loading_view, contentView, false);
    }

    protected void showLoadingView() {
        // A view can have only one parent, so adding it again while shown would throw; the check
        // makes repeated calls harmless.
        if (loadingView.getParent() == null) {
            FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.addView(loadingView);
        }
    }

    protected void hideLoadingView() {
        FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.removeView(loadingView);
    }

    protected void onInitView() {
    }

    protected void onInitNavigationBar(NavigationBar navigationBar) {
        this.navigationBar = navigationBar;
        navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onRightClick(View naviBar) {

            }

            @Override
            public void onLeftClick(View naviBar) {
                // The default left-button action closes the screen; the right and center buttons
                // do nothing unless a subclass installs its own listener.
                BaseActivity.this.finish();
            }

            @Override
            public void onCenterClick(View naviBar) {

            }
        });
    }

    protected void setNavigationTitle(CharSequence string) {
        // Null when the layout has no navi_bar view or when called before onInitNavigationBar, for
        // example from onInitView.
        if (navigationBar != null) {
            navigationBar.setCenterText(string);
        }
    }

    protected void setNavigationTitle(int res) {
        setNavigationTitle(getResources().getText(res));
    }

    /**
     * Layout id passed to setContentView at the start of onCreate.
     */
    protected abstract int getLayoutRes();
}
