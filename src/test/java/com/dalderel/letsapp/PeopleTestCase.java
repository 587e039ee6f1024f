package com.dalderel.letsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalderel.letsapp.social.facebook.FacebookController;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;

/** The people screens' tests: what their lists show, taps on rows, results handed back, Facebook signed in. */
public abstract class PeopleTestCase extends AppTestCase {

    /** The texts the user sees on a screen, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The rows of a list as its adapter shows them, whether scrolled into view or not. */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The row that starts with the text, as its list shows it. */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (!texts(row).isEmpty() && texts(row).get(0).startsWith(text)) {
                row.setTag(R.id.lyt, i);
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Taps the row that starts with the text (a section header opens or closes). */
    static void tap(AbsListView list, String text) {
        View row = row(list, text);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int position = (Integer) row.getTag(R.id.lyt);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        waitUntil("the tap is handled", () -> true);
    }

    /** The result a screen finished with, as the system hands it to the caller: through a parcel. */
    static Intent resultOf(Activity activity) {
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        result.setExtrasClassLoader(activity.getClassLoader());
        return result;
    }

    /** Signs in to Facebook as the app's Facebook sign-in does, with the stand-in's friends. */
    static void signInToFacebook(String friends) {
        System.setProperty("facebook.friends", friends);
        FacebookController facebook = new FacebookController(Robolectric.setupActivity(Activity.class), null);
        facebook.login();
        waitUntil("the Facebook session opens", () -> facebook.getSession().isOpened());
    }

    @After
    public void closeFacebook() {
        System.clearProperty("facebook.friends");
    }
}
