/*
 * Tests the "tell a friend" dialog on the friends list and on the settings screen. The choose
 * helper clicks a button and then clicks the dialog entry whose text matches. For SMS and Email,
 * pickContacts builds the people picker from the intent that the choice started, expands a
 * section, taps names, and presses done. It then hands the picker's result code and data back to
 * the first activity with receiveResult. The tests check the SMS or mail intent started after
 * that, the Facebook and Twitter toasts, or that nothing started. Device contacts come from
 * DeviceContacts.register() and the user comes from the server.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TellAFriendTest extends PeopleTestCase {

    /** Picks one of the "tell a friend" dialog's options: SMS, Email, Facebook, Twitter (before answers are handed on). */
    private static void choose(Activity activity, int button, String option) {
        // The click opens the options dialog, so the latest AlertDialog shadow read next is that
        // dialog.
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = dialog.getListView();
        // Every entry is compared by equals. A text that matches none clicks nothing and does not
        // fail, so a misspelt option shows up only in the later assertions.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals(option)) {
                // The row view comes from the adapter so the dialog's item listener gets a real
                // view, with position and id both set to i.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        // The condition holds at once, so this gives waitUntil a single pass before the caller
        // goes on.
        waitUntil("the choice is handled", () -> true);
    }

    /** Picks the named contacts in the picker the option opened, and hands the choice back. */
    private static void pickContacts(Activity activity, String section, String... names) {
        // getNextStartedActivity removes the picker intent from the queue. After it, the queue
        // holds only what the activity starts in reaction to the result.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker is built from that same intent, so its extras decide which contacts it lists.
        PeoplePickerActivitySingleType picker = Robolectric.buildActivity(PeoplePickerActivitySingleType.class, pick).setup().get();
        ExpandableListView list = picker.findViewById(R.id.base_expandable_list);
        // The section header carries the count of contacts in it, so waiting for "Contacts (2)"
        // also waits for the contacts to load.
        waitUntil("the contacts show", () -> rows(list).contains(section));
        // The section is tapped first to expand it; otherwise the name rows would not exist to be
        // tapped.
        tap(list, section);
        for (String name : names) {
            tap(list, name);
        }
        click(picker.getWindow().getDecorView(), R.id.btn_done);
        // The original pick intent is passed as the request, so the activity's result handling
        // gets the picker's code and data as if the picker had finished.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), resultOf(picker));
    }

    @Test
    public void invitesContactsBySmsAndByEmail() {
        int ann = user("Ann Smith");
        // Two phone contacts and one e-mail contact, so the SMS picker shows "Contacts (2)" and
        // the Email picker shows "Email (1)".
        DeviceContacts.register().add(1, "Zed Phone", "phone", "+201000000009").add(2, "Yan Phone", "phone", "+201000000008")
                .add(3, "Xi Mail", "email", "xi@example.com");
        signIn(ann);
        MyFriendsListActivity activity = Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();

        choose(activity, R.id.btn_add_friend, "SMS");
        pickContacts(activity, "Contacts (2)", "Zed Phone", "Yan Phone");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers are joined with semicolons in the order picked: Zed, then Yan.
        assertEquals("smsto:+201000000009;+201000000008", sms.getDataString());

        // no contact picked: no message
        choose(activity, R.id.btn_add_friend, "SMS");
        // Done is pressed with nothing picked.
        pickContacts(activity, "Contacts (2)");
        assertNull(shadowOf(activity).getNextStartedActivity());

        choose(activity, R.id.btn_add_friend, "Email");
        pickContacts(activity, "Email (1)", "Xi Mail");
        // The started intent wraps the mail intent in EXTRA_INTENT, so the mail intent is
        // unwrapped before it is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The picked addresses go as BCC.
        assertArrayEquals(new String[]{"xi@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void anUnreadableAddressBookShowsNoContactsAndARotatedPickerKeepsThePicked() {
        int ann = user("Ann Smith");
        signIn(ann);
        MyFriendsListActivity activity = Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();
        choose(activity, R.id.btn_add_friend, "SMS");
        // With no contacts registered the section reads "Contacts (0)", and pressing done starts
        // nothing.
        pickContacts(activity, "Contacts (0)");
        assertNull(shadowOf(activity).getNextStartedActivity());

        DeviceContacts.register().add(1, "Zed Phone", "phone", "+201000000009");
        choose(activity, R.id.btn_add_friend, "SMS");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The controller is kept, rather than only the activity, so the picker can be recreated.
        ActivityController<PeoplePickerActivitySingleType> picker = Robolectric.buildActivity(PeoplePickerActivitySingleType.class, pick).setup();
        waitUntil("the contacts show", () -> rows((ExpandableListView) picker.get().findViewById(R.id.base_expandable_list)).contains("Contacts (1)"));
        tap(picker.get().findViewById(R.id.base_expandable_list), "Contacts (1)");
        tap(picker.get().findViewById(R.id.base_expandable_list), "Zed Phone");
        // The picker is recreated between the taps and done. The picked contact must survive the
        // new instance for the SMS below to hold Zed's number.
        picker.recreate();
        // After recreate, picker.get() returns the new instance, so done and the result are read
        // from it.
        click(picker.get().getWindow().getDecorView(), R.id.btn_done);
        shadowOf(activity).receiveResult(pick, shadowOf(picker.get()).getResultCode(), resultOf(picker.get()));
        assertEquals("smsto:+201000000009", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void postsToFacebookOnceAllowedAndSharesThroughTwitter() {
        int ann = user("Ann Smith");
        signInToFacebook("");
        signIn(ann);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // mFacebook is set when the settings finish loading. The test waits for it so the Facebook
        // choice finds it set.
        waitUntil("the settings load", () -> activity.mFacebook != null);

        // the first choice asks for the permission to publish, the second posts
        choose(activity, R.id.btn_tell_friend, "Facebook");
        assertNull(ShadowToast.getTextOfLatestToast());
        choose(activity, R.id.btn_tell_friend, "Facebook");
        waitUntil("the post is sent", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Post has been successfully submitted!", ShadowToast.getTextOfLatestToast());

        choose(activity, R.id.btn_tell_friend, "Twitter");
        // No activity resolves a plain-text ACTION_SEND yet, so the Twitter choice only shows a
        // toast.
        assertEquals("Twitter app isn't found", ShadowToast.getTextOfLatestToast());
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.PostActivity";
        // Registers an activity for a plain-text ACTION_SEND in the Twitter package, so the second
        // Twitter choice starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        choose(activity, R.id.btn_tell_friend, "Twitter");
        assertEquals("com.twitter.android.PostActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingFacebookBeforeTheSettingsLoadPostsNothing() {
        signIn(user("Ann Smith"));
        // create() only, without start and resume, so Facebook is chosen before the settings have
        // loaded. After they load, no toast may appear.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        choose(activity, R.id.btn_tell_friend, "Facebook");
        waitUntil("the settings load", () -> activity.mFacebook != null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
