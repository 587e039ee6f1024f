/*
 * Inflates the bar's layout into itself and hands out the title view and the two buttons, so each
 * screen sets the title and wires the buttons' text and clicks itself. The views are looked up
 * once, in the constructor.
 */
package com.dalderel.letsapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalderel.letsapp.R;

/**
 * The screens' bar: a title between a left and a right button (ids bar_btn_left / bar_btn_right), hidden until shown.
 */
public class Toolbar extends RelativeLayout {

    private TextView mTitleTextView;
    private Button mLeftButton;
    private Button mRightButton;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the layout's views as children of this RelativeLayout, which is
        // why findViewById on this finds them straight after.
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);
        mTitleTextView = (TextView) findViewById(R.id.bar_title);
        mLeftButton = (Button) findViewById(R.id.bar_btn_left);
        mRightButton = (Button) findViewById(R.id.bar_btn_right);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setTitleTextColor(int color) {
        mTitleTextView.setTextColor(color);
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public Button getRightButton() {
        return mRightButton;
    }
}
