/*
 * Wraps a logged-in screen in one base layout that holds a drawer, the screen's own content and a
 * loading view. onCreate inflates that base layout through the lazy getContentView, so a subclass
 * that calls setContentView after super.onCreate gets its layout placed inside the content area,
 * with its right bar button wired to onRightButtonClicked. A counter of running tasks decides when
 * the loading view shows. Main-thread event handlers log the user out on an invalid token, or push
 * the unseen-notification count into the drawer's menu.
 */
package com.dalderel.letsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.letsapp.event.Events;

/**
 * Base of the screens of a logged-in user: the profile drawer, the right button of the screen's bar
 * and the loading indicator.
 */
public class BaseAuthenticatedActivity extends BaseNonauthenticatedActivity {

    private DrawerLayout mDrawerLayout;
    private ViewGroup mContentView;
    private View mLoadingView;
    /**
     * Number of unfinished loading tasks. It never goes below zero, and the loading view is hidden
     * only when it reaches zero.
     */
    private int mLoadingTasks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the base layout now, before the drawer check below reads mDrawerLayout.
        getContentView();

        if (!isSlidingProfileEnabled()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (savedInstanceState == null) {
            // Added only on first creation. After a recreation the fragment manager restores the
            // menu itself, so adding it again would stack a second copy.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.base_drawer, new ProfileSlidingMenuFragment())
                    .commit();
        }
    }

    /**
     * Puts the screen's layout inside the base layout, which holds the drawer. Works before and after super.onCreate.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup contentView = getContentView();
        // Clearing first makes a second call replace the screen's layout instead of adding to the
        // first.
        contentView.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentView);

        View rightView = contentView.findViewById(R.id.bar_btn_right);
        if (rightView != null) {
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightButtonClicked();
                }
            });
        }
    }

    private ViewGroup getContentView() {
        // The base layout is set only once, and later calls reuse the views found here.
        // mLoadingView and mDrawerLayout stay null until this has run.
        if (mContentView == null) {
            super.setContentView(R.layout.base_authenticated);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);
            mContentView = (ViewGroup) findViewById(R.id.base_content);
            mLoadingView = findViewById(R.id.base_loading);
        }
        return mContentView;
    }

    public boolean isSlidingProfileEnabled() {
        return isSlidingProfileEnabled;
    }

    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void setRightViewImage(Drawable drawable) {
        TextView rightView = getRightView();
        if (rightView != null) {
            rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    public void setRightViewText(String text) {
        TextView rightView = getRightView();
        if (rightView != null) {
            rightView.setText(text);
        }
    }

    private TextView getRightView() {
        TextView rightView = (TextView) getContentView().findViewById(R.id.bar_btn_right);
        if (rightView != null) {
            // Looking the button up also makes it visible, so setting its image or text reveals a
            // button the layout may have hidden.
            rightView.setVisibility(View.VISIBLE);
        }
        return rightView;
    }

    public void addLoadingTask() {
        mLoadingTasks++;
        mLoadingView.setVisibility(View.VISIBLE);
    }

    public void removeLoadingTask() {
        // Example: two addLoadingTask calls then one removeLoadingTask leave the count at 1 and
        // the view shown. A second remove hides it, and a third keeps the count at 0.
        if (mLoadingTasks > 0) {
            mLoadingTasks--;
        }
        if (mLoadingTasks == 0) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as online.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void onEventMainThread(Events.InvalidTokenEvent event) {
        Session.logout(getApplicationContext());
        // Drops the static profile picture so it isn't shown after logout.
        ProfileSlidingMenuFragment.sProfileImageDrawable = null;

        Intent goToLauncherActivity = new Intent(this, LauncherActivity.class);
        ComponentName cn = goToLauncherActivity.getComponent();
        // The restart intent clears the task, so no screen of the logged-out user stays on the
        // back stack.
        startActivity(IntentCompat.makeRestartActivityTask(cn));
    }

    public void onEventMainThread(Events.OnUnseenNotificationsChangedEvent event) {
        // Stored statically so a menu created later still shows the count. A menu already in the
        // drawer is refreshed now.
        ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT = event.unseen_notifications_count;
        ProfileSlidingMenuFragment menu = (ProfileSlidingMenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.base_drawer);
        if (menu != null) {
            menu.refresh();
        }
    }
}
