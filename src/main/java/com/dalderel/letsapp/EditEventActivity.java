/*
 * Hosts a four-page wizard for editing an existing event. Each page fragment reports changes
 * through callback methods that write into the shared Event or into activity fields such as the
 * guest array, the description and the cover photo uri. A ViewPager shows the pages, four step
 * buttons act as tabs, and the toolbar's title and left/right buttons follow either the selected
 * page or the category picker when it is on the back stack. Guests are loaded from the API when
 * the activity is created. Submitting with a name runs a fixed chain of checks; only when all pass
 * is the event handed to EventEditingService, an email draft offered for email-sourced guests, and
 * the activity finished with RESULT_OK.
 */
package com.dalderel.letsapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.EventCategory;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.CategoryPickerFragment;
import com.dalderel.letsapp.fragments.EditEventStep1Fragment;
import com.dalderel.letsapp.fragments.EditEventStep2Fragment;
import com.dalderel.letsapp.fragments.EditEventStep3Fragment;
import com.dalderel.letsapp.fragments.EditEventStep4Fragment;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditEventActivity extends BaseAuthenticatedActivity
        implements ViewPager.OnPageChangeListener, CategoryPickerFragment.Callbacks,
        EditEventStep1Fragment.Callbacks, EditEventStep2Fragment.Callbacks,
        EditEventStep3Fragment.Callbacks, EditEventStep4Fragment.Callbacks, FragmentManager.OnBackStackChangedListener {
    /**
     * Setter for ButterKnife.apply that ignores the index and gives every view in a list the same
     * selected state.
     */
    static final ButterKnife.Setter<View, Boolean> SELECTED = new ButterKnife.Setter<View, Boolean>() {
        @Override public void set(View view, Boolean value, int index) {
            view.setSelected(value);
        }
    };

    @InjectView(R.id.pgr) ViewPager mViewPager;
    @InjectViews({R.id.btn_step_1, R.id.btn_step_2, R.id.btn_step_3, R.id.btn_step_4})
    List<View> mVirtualTabs;
    @InjectView(R.id.toolbar) Toolbar mToolbar;
    @InjectView(R.id.txt_steps_hint) TextView mStepsHintTextView;
    /**
     * Filled by the guest API response or by setGuests, whichever runs last; while it is still
     * null, editEvent treats the event as having no guests.
     */
    private User[] mSelectedUsers;
    private Event mEvent;
    private ViewPagerAdapter mViewPagerAdapter;
    private Uri mCoverPhotoUri;
    /**
     * Kept apart from mEvent.tag_line and copied into it only when editEvent runs, so
     * setDescription leaves the event untouched until submission.
     */
    private String description;


    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        setContentView(R.layout.activity_create_event);
        // Precondition: the launching intent must carry an Event parcelable under "event", because
        // setData and every callback dereference mEvent.
        mEvent = getIntent().getParcelableExtra("event");
        ButterKnife.inject(this);
        mViewPagerAdapter = new ViewPagerAdapter();
        // With four pages, a limit of 3 keeps every step fragment alive, so input on one page
        // survives a jump to a distant step.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageTransformer(false,new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Scales pages by their distance from the centre: position 0 gives 1 and scale
                // 1.0, position 0.5 gives 0.5 and scale 0.75, and position ±1 gives 0 and scale
                // 0.5.
                float normalizedposition = Math.abs( Math.abs( position ) - 1 );
                page.setScaleX( normalizedposition /2 + 0.5f );
                page.setScaleY( normalizedposition /2 + 0.5f );
            }
        });
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_create_event_complement));
        mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_action_back, 0, 0, 0);
        mToolbar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_action_forward, 0);
        // Runs the page-0 selection logic directly so the first tab and the toolbar are set at
        // start. It must follow inject and setAdapter because it reads mVirtualTabs and the
        // adapter's page title.
        onPageSelected(0);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        setData();

    }

    void setData(){
        // The title goes into the hint view. The existing tag line seeds description, so an
        // unchanged description still passes editEvent's check.
        mStepsHintTextView.setText(mEvent.title);
        description = mEvent.tag_line;
        // The guest request is subscribed on a new thread and delivered to GuestsSubscriber on the
        // main thread; bindActivity ties that delivery to this activity.
        AndroidObservable.bindActivity(this,Api.with(this)
                .postLogin().getEventGuests(mEvent.id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new GuestsSubscriber());
    }
    @OnClick(R.id.btn_step_1)
    void gotoStep1() {
        mViewPager.setCurrentItem(0);
    }

    @OnClick(R.id.btn_step_2)
    void gotoStep2() {
        mViewPager.setCurrentItem(1);
    }

    @OnClick(R.id.btn_step_3)
    void gotoStep3() {
        mViewPager.setCurrentItem(2);
    }

    @OnClick(R.id.btn_step_4)
    void gotoStep4() {
        mViewPager.setCurrentItem(3);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Clears the selection on all four tabs, then selects the one at position; this relies on list
     * index matching page index.
     */
    @Override public void onPageSelected(int position) {
        ButterKnife.apply(mVirtualTabs, SELECTED, false);
        mVirtualTabs.get(position).setSelected(true);
        updateToolbarForPage();
    }

    @Override public void onPageScrollStateChanged(int state) {
    }



    /**
     * Replaces the main layout with the picker and records it on the back stack under
     * "Categories", which onBackStackChanged then shows as the toolbar title.
     */
    @Override public void pickCategory() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lyt_main, CategoryPickerFragment.newInstance(), "category_picker")
                .addToBackStack("Categories")
                .commit();
    }

    public class GuestsSubscriber extends Subscriber<List<User>> {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        /**
         * Copies the list into a fresh array of the same size, replacing any guests already held.
         * An empty list gives a zero-length array, which editEvent rejects.
         */
        public void onNext(List<User> users) {
            Logr.d("USERS",users.size()+"SIZE");
            mSelectedUsers = new User[users.size()];
            for (int i = 0; i < users.size(); i++)
                mSelectedUsers[i] = users.get(i);
            Logr.d("USERS",mSelectedUsers.length+"SIZESSS");
        }
    }

    @Override
    public void setGuestsCanInvite(boolean isEnabled) {
        mEvent.setting_guests_invite = isEnabled;
    }

    @Override
    public void setGuests(User[] selectedUsers) {
        mSelectedUsers = selectedUsers;
    }

    @Override
    public User[] getGuests(){
        return mSelectedUsers;
    }

    @Override
    public void onCategoryPicked(EventCategory category) {
        // Posts the updated event on the default EventBus so any subscriber can refresh. It then
        // pops the picker, which triggers onBackStackChanged and restores the page toolbar.
        mEvent.category = category;
        EventChangedEvent eventChangedEvent = new EventChangedEvent();
        eventChangedEvent.event = mEvent;
        EventBus.getDefault().post(eventChangedEvent);
        getSupportFragmentManager().popBackStack();
    }

    /**
     * While any entry is on the back stack, the top entry's name becomes the title, back stays
     * visible and forward is hidden. With an empty stack the toolbar reverts to the current page.
     */
    @Override public void onBackStackChanged() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount >= 1) {
            mToolbar.setTitle(getSupportFragmentManager()
                    .getBackStackEntryAt(stackCount - 1).getName());
            mToolbar.getLeftButton().setVisibility(View.VISIBLE);
            mToolbar.getRightButton().setVisibility(View.GONE);
        } else {
            updateToolbarForPage();
        }
    }

    private void updateToolbarForPage() {
        int tabIndex = mViewPager.getCurrentItem();
        // Needs a non-null title for the current item, and the adapter has titles for 0 to 3. Tab
        // 0 hides the left button, tab 3 hides the right one, and tabs 1 and 2 show both.
        mToolbar.setTitle(mViewPager.getAdapter().getPageTitle(tabIndex).toString());
        mToolbar.getLeftButton().setVisibility(tabIndex == 0 ? View.GONE : View.VISIBLE);
        mToolbar.getRightButton().setVisibility(tabIndex == 3 ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.bar_btn_left)
    void goBack() {
        // Back closes the picker first if it is open; otherwise it steps to the previous page and
        // does nothing on page 0.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            int tabIndex = mViewPager.getCurrentItem();
            if (tabIndex > 0)
                mViewPager.setCurrentItem(tabIndex - 1);
        }
    }

    @OnClick(R.id.bar_btn_right)
    void goForward() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        // Forward acts only when the back stack is empty and stops at the last page, so from page
        // 3 it does nothing.
        if (stackCount == 0) {
            int tabIndex = mViewPager.getCurrentItem();
            if (tabIndex < mViewPager.getAdapter().getCount() - 1)
                mViewPager.setCurrentItem(tabIndex + 1);
        }
    }

    /**
     * Builds a new step fragment for each page with newInstance(mEvent). As a state adapter it can
     * drop off-screen fragments and recreate them from their saved state.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Object fragment = super.instantiateItem(container, position);
            final Field savedFragmentStateField;
            // Give the restored fragment state a class loader that can unmarshal its parcelables
            try {
                savedFragmentStateField = Fragment.class.getDeclaredField(
                        "mSavedFragmentState");
                savedFragmentStateField.setAccessible(true);
                final Bundle savedFragmentState = (Bundle) savedFragmentStateField
                        .get(fragment);
                // Null when the fragment was newly created rather than restored, so there is no
                // bundle to give a class loader.
                if (savedFragmentState != null)
                    savedFragmentState.setClassLoader(Fragment.class.
                            getClassLoader());
            } catch (final Exception e) {
                // A failure here is only logged, and the fragment is still returned unchanged.
                Logr.w("CustomFragmentStatePagerAdapter",
                        "Could not get mSavedFragmentState field: " + e);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return EditEventStep1Fragment.newInstance(mEvent);
                case 1:
                    return EditEventStep2Fragment.newInstance(mEvent);
                case 2:
                    return EditEventStep3Fragment.newInstance(mEvent);
                case 3:
                    return EditEventStep4Fragment.newInstance(mEvent);
                default:
                    // Positions outside 0 to 3 throw; getCount keeps the pager inside that range.
                    throw new IllegalArgumentException("Asked for fragment beyond limit. requested:" + position);

            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
                case 0:
                    return "What's Happening?";
                case 1:
                    return "When";
                case 2:
                    return "Where";
                case 3:
                    return "Basic Info";


            }
            // Never reached for 0 to 3; any other position falls back to the base class's title.
            return super.getPageTitle(pos);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows an alert and jumps to
     * the page that edits that field. For example, a missing category sends the user to page 0
     * even when the time is also missing.
     */
    private void editEvent() {
        if (mEvent.title == null || mEvent.title.isEmpty()) {
            Crouton.showText(this, "Event Name can't be empty", Style.ALERT);
            mViewPager.setCurrentItem(3);
        } else {
            mEvent.tag_line = description;
            // Only null fails here; an empty description passes.
            if (mEvent.tag_line == null) {
                Crouton.showText(this, "Event Description can't be empty", Style.ALERT);
                mViewPager.setCurrentItem(3);


            } else if (mEvent.category == null) {
                Crouton.showText(this, "Please pick category", Style.ALERT);
                mViewPager.setCurrentItem(0);
            } else if (mEvent.starts_at == null && mEvent.TimeUpForVote == false) {
                Crouton.showText(this, "Please pick time or mark time as up for votes.", Style.ALERT);
                mViewPager.setCurrentItem(1);
            } else if (mEvent.location == null && mEvent.PlaceUpForVote == false) {

                Crouton.showText(this, "Please pick place or mark place as up for votes.", Style.ALERT);
                mViewPager.setCurrentItem(2);
            } else if (mSelectedUsers == null || mSelectedUsers.length == 0) {

                Crouton.showText(this, "You have to pick one guest at least.", Style.ALERT);
                mViewPager.setCurrentItem(0);
            } else {
                mEvent.IsPrivate = true;
                Toast.makeText(this, "Editing event", Toast.LENGTH_SHORT).show();

                // Guests are split by source. Only the email list goes to
                // sendEmailToEmailInvitees, while the service receives the whole array.
                List<User> noEmailPeople = new ArrayList<>();
                List<User> emailPeople = new ArrayList<>();
                for (User user : mSelectedUsers) {
                    if (user.source != User.UserSource.EMAIL) {
                        noEmailPeople.add(user);
                    } else {
                        emailPeople.add(user);
                    }
                }
                EventEditingService.editEvent(this, mEvent, mEvent.category.id, mCoverPhotoUri,mSelectedUsers);
                sendEmailToEmailInvitees(emailPeople);
                // The result must be set before finish so the caller receives RESULT_OK.
                this.setResult(RESULT_OK);
                finish();
            }
        }


    }



    @Override
    public void enableReminder(int minutes) {
        // The minutes value is kept when the reminder is later disabled, because the disable
        // methods only clear the flag.
        mEvent.IsReminderEnabled = true;
        mEvent.ReminderMinutes = minutes;

    }

    @Override
    public void disableReminder() {
        mEvent.IsReminderEnabled = false;
    }

    @Override
    public void enableRepeat(int minutes) {
        mEvent.IsRepeatEnabled = true;
        mEvent.settingRepeatEvery = minutes;

    }

    @Override
    public void disableRepeat() {
        mEvent.IsRepeatEnabled = false;
    }

    @Override
    public void setImageUri(Uri uri) {
        mCoverPhotoUri = uri;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void editEvent(String name) {
        mEvent.title = name;
        editEvent();
    }

    @Override
    public void setDateVotingEnabled(boolean enabled) {
        mEvent.TimeUpForVote = enabled;
    }

    @Override
    public void setEventTime(Calendar calendar) {
        mEvent.starts_at = calendar;
    }

    @Override
    public void setPlaceVotingEnabled(boolean enabled) {
        mEvent.PlaceUpForVote = enabled;
    }

    @Override
    public void setEventPlace(Place place) {
        mEvent.location = place;
    }


    public static class EventChangedEvent {
        public Event event;
    }

    /**
     * Does nothing for an empty list; otherwise it opens an email chooser with a prefilled
     * subject, BCC list and HTML body.
     */
    private void sendEmailToEmailInvitees(List<User> users) {

        if (!users.isEmpty()) {
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);

            emailIntent.setType("text/html");

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Join us at " + mEvent.title);
            final String body;

            // This second type replaces the text/html type set above.
            emailIntent.setType("message/rfc822");
            final ArrayList<String> email_recipients = new ArrayList<>();
            // Recipients are collected from all selected guests whose source is EMAIL and put in
            // BCC, so invitees do not see each other's addresses.
            for (final User user : mSelectedUsers) {

                if (user.source == User.UserSource.EMAIL) {
                    email_recipients.add(user.email);
                    Logr.v("EMAIL SEND TO", "EMAIL" + user.email);
                }
            }
            final String[] email_recipients_array = new String[email_recipients.size()];
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_BCC,
                    email_recipients.toArray(email_recipients_array));
            SimpleDateFormat ft;
            String date;
            // The day of the month picks the ordinal suffix. Days 1, 21 and 31 get "st", 2 and 22
            // get "nd", 3 and 23 get "rd", and 11, 12, 13 and all other days get "th". With no
            // start time the day is 0 and the format is never used.
            int dt = mEvent.starts_at == null ? 0 : mEvent.starts_at.get(Calendar.DAY_OF_MONTH);
            if (dt % 10 == 1 && !(dt == 11)) {
                ft = new SimpleDateFormat(" d'st of' MMMM, yyyy");
            } else if (dt % 10 == 2 && !(dt == 12)) {
                ft = new SimpleDateFormat(" d'nd of' MMMM, yyyy");
            } else if (dt % 10 == 3 && !(dt == 13)) {
                ft = new SimpleDateFormat(" d'rd of' MMMM, yyyy");
            } else {
                ft = new SimpleDateFormat(" d'th of' MMMM, yyyy");
            }


            date = "";
            if (mEvent.starts_at != null) {
                // Day 21 yields "21st of" followed by the month name and year, then a 12-hour
                // hh:mm time with an AM/PM marker.
                date = " on the" + ft.format(mEvent.starts_at.getTime());
                date += " " + DateFormat.format("hh:mm aa", mEvent.starts_at);
            }


            // The two bodies differ only in " at " plus the place name, which is added when a
            // location is set; both end with the same download links.
            if (mEvent.location != null) {
                body = "I've invited you to " +
                        mEvent.title + date +
                        " at " + mEvent.location.name + ", to share the full experience with us and get the latest updates on  " + mEvent.title + ", kindly download Let's app." + "<br><a href=\"" + "https://itunes.apple.com/us/app/letsapp/idYOUR_APP_STORE_ID?mt=8" + "\">" + "  i tunes " + "</a><br>" + "<a href=\"" + "https://play.google.com/store/apps/details?id=com.example.letsapp" + "\">" + "  Google Play " + "</a>";
            } else {
                body = "I've invited you to " +
                        mEvent.title + date +
                        ", to share the full experience with us and get the latest updates on  " + mEvent.title + ", kindly download Let's app." + "<br><a href=\"" + "https://itunes.apple.com/us/app/letsapp/idYOUR_APP_STORE_ID?mt=8" + "\">" + "  i tunes " + "</a><br>" + "<a href=\"" + "https://play.google.com/store/apps/details?id=com.example.letsapp" + "\">" + "  Google Play " + "</a>";
            }
            // Html.fromHtml turns the markup into styled text with link spans for the EXTRA_TEXT
            // extra.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    Html.fromHtml(body));

            startActivity(Intent.createChooser(emailIntent,
                    "Choose an Email client"));
        }
    }


}
