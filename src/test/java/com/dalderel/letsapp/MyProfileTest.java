/*
 * Drives the profile screen and its edit screen in Robolectric against the test server, checking
 * what the profile shows, what a saved edit sends and that blank names are stopped on the device.
 * Each test signs a user in first. openMyProfile builds the profile screen and waits for its
 * loading layout to go away. openEditProfile reaches the edit screen the way a user does: it taps
 * the profile's right bar button and builds EditProfileActivity from the intent that tap started.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyProfileTest extends ScreenTestCase {

    /**
     * Waiting for lyt_loading to become GONE ensures the profile's fields are filled before any
     * assertion reads them.
     */
    private MyProfileActivity openMyProfile() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        waitUntil("the profile loads", () -> profile.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
        return profile;
    }

    private EditProfileActivity openEditProfile() {
        MyProfileActivity profile = openMyProfile();
        click(profile.getWindow().getDecorView(), R.id.bar_btn_right);
        // getNextStartedActivity pops the intent the bar button started, so the edit screen is
        // built with exactly the extras the profile gave it.
        return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    @Test
    public void myProfileShowsMyDetailsAndCounts() {
        // Ann has one friend and one event of her own, so both counts checked below should read 1.
        int ann = signInAnn();
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        server.befriend(ann, bob);
        server.addEvent(ann, "Picnic", "2030-02-14T19:30:00+02:00", bob);

        MyProfileActivity profile = openMyProfile();

        assertEquals("Ann Smith", text(profile, R.id.txt_display_name));
        assertEquals("ann@example.com", text(profile, R.id.txt_email));
        assertEquals("1", text(profile, R.id.txt_friends_count));
        assertEquals("1", text(profile, R.id.txt_events_count));
        waitUntilPictureShows((ImageView) profile.findViewById(R.id.img_profile_photo));
        click(profile.getWindow().getDecorView(), R.id.view_events);
        // A user_id of "me" shows the events list was opened for the signed-in user rather than
        // for a numeric id.
        assertEquals("me", shadowOf(profile).getNextStartedActivity().getStringExtra("user_id"));
        click(profile.getWindow().getDecorView(), R.id.bar_btn_left);
        DrawerLayout drawer = (DrawerLayout) profile.findViewById(R.id.base_drawer_layout);
        // The drawer slides open over time, and each poll calls computeScroll to step it so
        // isDrawerOpen can turn true.
        waitUntil("the drawer opens", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
    }

    @Test
    public void editingMyProfileSendsTheNewNameAndPicture() throws Exception {
        signInAnn();
        EditProfileActivity edit = openEditProfile();
        // The first-name field is prefilled from the loaded profile, taking "Ann" from "Ann
        // Smith".
        assertEquals("Ann", text(edit, R.id.edtxt_first_name));

        View form = edit.getWindow().getDecorView();
        type(form, R.id.edtxt_first_name, "Anna");
        type(form, R.id.edtxt_last_name, "Brown");
        click(form, R.id.img_profile_photo);
        // Tapping the photo must start a chooser for a result, and its intent is kept so the
        // picked photo can be handed back against it.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A real 40x40 JPEG is written to the cache so the screen has a decodable file behind the
        // Uri it receives.
        File photo = new File(edit.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the gallery hands back the picked photo's Uri
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(form, R.id.btn_save);

        // The success toast marks the end of the save round trip, and after it the edit screen
        // should have finished itself.
        waitUntil("the profile is saved", () -> "profile changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
        MyProfileActivity again = openMyProfile();
        assertEquals("Anna Brown", text(again, R.id.txt_display_name));
        waitUntilPictureShows((ImageView) again.findViewById(R.id.img_profile_photo));
        // The reopened profile fetched its picture from /uploads/, which shows the new photo was
        // uploaded and is served back.
        assertTrue(server.requests().toString().contains("GET /uploads/"));
    }

    @Test
    public void blankNamesAreRefusedBeforeAnythingIsSent() {
        signInAnn();
        EditProfileActivity edit = openEditProfile();
        View form = edit.getWindow().getDecorView();

        // Two spaces count as blank, and each refusal appears as a crouton with its own message.
        type(form, R.id.edtxt_first_name, "  ");
        clickThenSeeCrouton(edit, R.id.btn_save, "First name can't be empty.");
        type(form, R.id.edtxt_first_name, "Anna");
        type(form, R.id.edtxt_last_name, "");
        clickThenSeeCrouton(edit, R.id.btn_save, "Last name can't be empty.");

        // After both refusals no PATCH has reached the server and the edit screen is still open.
        assertFalse(serverGot("PATCH /api/profile"));
        assertFalse(edit.isFinishing());
    }
}
