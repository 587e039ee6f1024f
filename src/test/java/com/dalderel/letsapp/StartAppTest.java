package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README, "Start the app"): the replacement server, then the launcher activity of the manifest
 * under Robolectric against it; prints what each login page shows. {@code mvn -B test -Dtest=StartAppTest}
 */
public class StartAppTest extends AppTestCase {

    @Test
    public void showsTheLoginPages() {
        Intent start = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();

        ViewPager pager = (ViewPager) launcher.findViewById(R.id.pgr);
        System.out.println("LetsApp against the server at " + server.url() + ", showing login page " + pager.getCurrentItem());
        List<List<String>> pages = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pages.add(visibleTexts(launcher.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pgr + ":" + page).getView(), new ArrayList<String>()));
            System.out.println("login page " + page + ": " + pages.get(page));
        }
        assertEquals("[Log in with Facebook]", pages.get(pager.getCurrentItem()).toString());
        assertTrue(pages.get(0).contains("Log in") && pages.get(0).contains("Register"));
    }

    /** The texts (a hint in brackets where a field is empty) of the visible views. */
    static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            TextView text = (TextView) view;
            texts.add(text.length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
