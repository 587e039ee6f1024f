/*
 * Checks the side drawer of the events screen for a signed-in Ann who has one pending friend
 * request from Bob. Opening the drawer must show her name, her photo and a pink badge of 1 on the
 * third row. Clicking each row must start its screen in order, and the create-event button and the
 * profile header must start theirs.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawerTest extends ScreenTestCase {

    @Test
    public void theDrawerShowsMeAndMyUnseenCountAndOpensEachScreen() {
        int ann = signInAnn();
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        // Bob's friend request to Ann is the unseen item that the badge counts.
        server.act(bob, "POST", "/api/friends", "{\"friend_id\":" + ann + "}");
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();

        click(events.getWindow().getDecorView(), R.id.btn_drawer);
        DrawerLayout drawer = (DrawerLayout) events.findViewById(R.id.base_drawer_layout);
        View menu = events.findViewById(R.id.base_drawer);
        // Each check calls computeScroll to move the drawer's slide on, because isDrawerOpen
        // becomes true only once the slide has run.
        waitUntil("the drawer opens", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        TextView name = (TextView) menu.findViewById(R.id.txt_person_name);
        waitUntil("my name shows", () -> "Ann Smith".equals(name.getText().toString()));
        ImageView photo = (ImageView) menu.findViewById(R.id.img_person_photo);
        waitUntilPictureShows(photo);
        ListView rows = (ListView) menu.findViewById(R.id.lst_side_menu);
        // Row 2 is the notifications row, as the screens array below shows.
        TextView badge = (TextView) rows.getChildAt(2).findViewById(R.id.txt_item_badge_pink);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        Class<?>[] screens = {EventsActivity.class, MyFriendsListActivity.class, NotificationsActivity.class, SettingsActivity.class};
        // Row indexes follow the order of the screens array. getNextStartedActivity takes each
        // started intent off the queue, so every click is checked against its own screen.
        for (int row = 0; row < screens.length; row++) {
            rows.performItemClick(rows.getChildAt(row), row, row);
            assertEquals(screens[row].getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        }
        // The create-event button sits inside row 0 and starts its own screen, separate from that
        // row's click.
        rows.getChildAt(0).findViewById(R.id.btn_create_event).performClick();
        assertEquals(CreateEventActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.lyt_profile).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
    }
}
