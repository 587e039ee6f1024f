/*
 * Drives a four-page wizard for building a new event. A ViewPager shows one step fragment per
 * page, and the activity receives each step's callbacks, writing the values into one shared Event
 * plus a few side fields (description, guests, cover photo). Page changes keep the step buttons,
 * hint text and toolbar in sync. A category picker can be pushed over the pager on the fragment
 * back stack, and while it is there it takes over the toolbar and the back button. When the last
 * step calls createEvent with a name, the collected data is validated in a fixed order and handed
 * to EventCreationService, and email guests are offered a prefilled invitation through a share
 * chooser.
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

import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.EventCategory;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.CategoryPickerFragment;
import com.dalderel.letsapp.fragments.CreateEventStep1Fragment;
import com.dalderel.letsapp.fragments.CreateEventStep2Fragment;
import com.dalderel.letsapp.fragments.CreateEventStep3Fragment;
import com.dalderel.letsapp.fragments.CreateEventStep4Fragment;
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

public class CreateEventActivity extends BaseAuthenticatedActivity implements ViewPager.OnPageChangeListener, CategoryPickerFragment.Callbacks, CreateEventStep4Fragment.Callbacks, CreateEventStep3Fragment.Callbacks, CreateEventStep2Fragment.Callbacks, CreateEventStep1Fragment.Callbacks, FragmentManager.OnBackStackChangedListener
{
	/**
	 * Sets a view's selected state; ButterKnife.apply runs it over every step button so all are
	 * cleared before onPageSelected selects the current one.
	 */
	static final ButterKnife.Setter<View, Boolean> SELECTED = new ButterKnife.Setter<View, Boolean>()
	{
		@Override
		public void set(View view, Boolean value, int index)
		{
			view.setSelected(value);
		}
	};
	@InjectView(R.id.pgr)
	ViewPager      mViewPager;
	@InjectView(R.id.toolbar)
	Toolbar        mToolbar;
	/**
	 * The order matters because onPageSelected indexes this list directly with the pager position.
	 */
	@InjectViews({
		R.id.btn_step_1,
		R.id.btn_step_2,
		R.id.btn_step_3,
		R.id.btn_step_4
	})
	List<View>     mVirtualTabs;
	@InjectView(R.id.txt_steps_hint)
	TextView       mStepsHintTextView;
	/**
	 * Kept apart from mEvent and copied into its tag_line only when createEvent runs.
	 */
	private String description;
	/**
	 * The single Event that every step callback writes into; EventChangedEvent carries this same
	 * reference rather than a snapshot.
	 */
	private Event  mEvent;
	private User[] mSelectedUsers;
	private Uri    mCoverPhotoUri;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * ButterKnife.inject must come after setContentView, because it looks the views up in the
	 * inflated layout, and before mViewPager or mToolbar is touched.
	 */
	@Override
	protected void onCreate(Bundle savedBundle)
	{
		super.onCreate(savedBundle);
		setContentView(R.layout.activity_create_event);
		mEvent = new Event();
		ButterKnife.inject(this);
		mViewPagerAdapter = new ViewPagerAdapter();
		// A limit of 3 with 4 pages keeps every step fragment alive, so entered values survive a
		// jump between distant steps.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageTransformer(false, new ViewPager.PageTransformer()
		{
			@Override
			public void transformPage(View page, float position)
			{
				// Scale falls off with distance from the centre. Position 0 gives 1, so full size;
				// 0.5 gives 0.5, so scale 0.75; ±1 gives 0, so half size.
				final float normalizedposition = Math.abs(Math.abs(position) - 1);
				page.setScaleX(normalizedposition / 2 + 0.5f);
				page.setScaleY(normalizedposition / 2 + 0.5f);
			}
		});
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_create_event_complement));
		mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
		mToolbar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_forward, 0);
		// Setting the listener does not report the initial page, so tabs, hint and toolbar for
		// page 0 are set up by calling the handler directly.
		onPageSelected(0);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}
	@OnClick(R.id.btn_step_1)
	void gotoStep1()
	{
		mViewPager.setCurrentItem(0);
	}
	@OnClick(R.id.btn_step_2)
	void gotoStep2()
	{
		mViewPager.setCurrentItem(1);
	}
	@OnClick(R.id.btn_step_3)
	void gotoStep3()
	{
		mViewPager.setCurrentItem(2);
	}
	@OnClick(R.id.btn_step_4)
	void gotoStep4()
	{
		mViewPager.setCurrentItem(3);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	@Override
	public boolean isSlidingProfileEnabled()
	{
		return true;
	}
	@Override
	public void onPageSelected(int position)
	{
		// A position outside 0 to 3 would make get throw; the adapter's count of 4 keeps the pager
		// within that range. The hint counts down the steps left, and with no default branch any
		// other position would leave the text unchanged.
		ButterKnife.apply(mVirtualTabs, SELECTED, false);
		mVirtualTabs.get(position).setSelected(true);
		switch (position)
		{
			case 0:
				mStepsHintTextView.setText("3 steps away");
				break;
			case 1:
				mStepsHintTextView.setText("2 steps away");
				break;
			case 2:
				mStepsHintTextView.setText("1 steps away");
				break;
			case 3:
				mStepsHintTextView.setText("Almost done");
				break;
		}
		updateToolbarForPage();
	}
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
	@Override
	public void pickCategory()
	{
		// Replaces the main layout content with the picker and pushes an entry named "Categories",
		// which onBackStackChanged then shows as the toolbar title.
		getSupportFragmentManager().beginTransaction().replace(R.id.lyt_main, CategoryPickerFragment.newInstance(), "category_picker").addToBackStack("Categories").commit();
	}
	@Override
	public void setGuestsCanInvite(boolean guestsCanInvite)
	{
		mEvent.setting_guests_invite = guestsCanInvite;
	}
	@Override
	public void setGuests(User[] users)
	{
		mSelectedUsers = users;
	}
	/**
	 * Stores the category and posts the shared event, then pops the picker. The pop brings the
	 * back-stack count to 0, so onBackStackChanged restores the page toolbar.
	 */
	@Override
	public void onCategoryPicked(EventCategory category)
	{
		mEvent.category = category;
		EventChangedEvent event = new EventChangedEvent();
		event.event = mEvent;
		EventBus.getDefault().post(event);
		getSupportFragmentManager().popBackStack();
	}
	@Override
	public void onBackStackChanged()
	{
		// With an overlay on the stack, the title is the top entry's name and only the back button
		// shows; with an empty stack the toolbar returns to the current page's state.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count >= 1)
		{
			mToolbar.setTitle(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName());
			mToolbar.getLeftButton().setVisibility(View.VISIBLE);
			mToolbar.getRightButton().setVisibility(View.GONE);
		}
		else
		{
			updateToolbarForPage();
		}
	}
	private void updateToolbarForPage()
	{
		// The left button is hidden on page 0 and the right one on page 3; on pages 1 and 2 both
		// show.
		int currentPage = mViewPager.getCurrentItem();
		mToolbar.setTitle(mViewPager.getAdapter().getPageTitle(currentPage).toString());
		mToolbar.getLeftButton().setVisibility(currentPage == 0 ? View.GONE : View.VISIBLE);
		mToolbar.getRightButton().setVisibility(currentPage == 3 ? View.GONE : View.VISIBLE);
	}
	@OnClick(R.id.bar_btn_left)
	void goBack()
	{
		// Popping an overlay takes priority over paging. The pager steps back only when the stack
		// is empty, and on page 0 nothing happens.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count >= 1)
		{
			getSupportFragmentManager().popBackStack();
		}
		else
		{
			int currentItem = mViewPager.getCurrentItem();
			if (currentItem > 0)
			{
				mViewPager.setCurrentItem(currentItem - 1);
			}
		}
	}
	@OnClick(R.id.bar_btn_right)
	void goForward()
	{
		// Ignored while an overlay is open. Otherwise it advances until position getCount() - 1,
		// which is 3.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count == 0)
		{
			int currentItem = mViewPager.getCurrentItem();
			if (currentItem < mViewPager.getAdapter().getCount() - 1)
			{
				mViewPager.setCurrentItem(currentItem + 1);
			}
		}
	}
	/**
	 * The checks run in a fixed order, and the first failure shows an alert, jumps to the page
	 * holding that input and returns without creating anything. A missing name or a null
	 * description goes to page 3, a missing category or guests to page 0, a missing time to page 1
	 * and a missing place to page 2. Time and place also pass when they are marked up for vote.
	 */
	private void createEvent()
	{
		if (mEvent.title == null || mEvent.title.isEmpty())
		{
			Crouton.showText(this, "Event Name can't be empty", Style.ALERT);
			mViewPager.setCurrentItem(3);
			return;
		}
		mEvent.tag_line = description;
		if (mEvent.tag_line == null)
		{
			Crouton.showText(this, "Event Description can't be empty", Style.ALERT);
			mViewPager.setCurrentItem(3);
			return;
		}
		if (mEvent.category == null)
		{
			Crouton.showText(this, "Please pick category", Style.ALERT);
			mViewPager.setCurrentItem(0);
			return;
		}
		if (mEvent.starts_at == null && !mEvent.TimeUpForVote)
		{
			Crouton.showText(this, "Please pick time or mark time as up for votes.", Style.ALERT);
			mViewPager.setCurrentItem(1);
			return;
		}
		if (mEvent.location == null && !mEvent.PlaceUpForVote)
		{
			Crouton.showText(this, "Please pick place or mark place as up for votes.", Style.ALERT);
			mViewPager.setCurrentItem(2);
			return;
		}
		if (mSelectedUsers == null || mSelectedUsers.length == 0)
		{
			Crouton.showText(this, "You have to pick one guest at least.", Style.ALERT);
			mViewPager.setCurrentItem(0);
			return;
		}
		mEvent.IsPrivate = true;
		Toast.makeText(this, "Creating new event", Toast.LENGTH_SHORT).show();
		List<User> noEmailPeople = new ArrayList<>();
		List<User> emailPeople = new ArrayList<>();
		// Users whose source is EMAIL are collected separately; only that list's emptiness decides
		// whether the invitation step runs.
		for (User user : mSelectedUsers)
		{
			if(user.source != User.UserSource.EMAIL)noEmailPeople.add(user);
			else emailPeople.add(user);
		}
		// Every selected user is passed to the service whatever their source; the activity then
		// reports RESULT_OK and finishes.
		EventCreationService.createEvent(this, mEvent, mEvent.category.id, mCoverPhotoUri, mSelectedUsers);
		sendEmailToEmailInvitees(emailPeople);
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void enableReminder(int minutes)
	{
		mEvent.IsReminderEnabled = true;
		mEvent.ReminderMinutes = minutes;
	}
	@Override
	public void disableReminder()
	{
		mEvent.IsReminderEnabled = false;
	}
	@Override
	public void enableRepeat(int minutes)
	{
		mEvent.IsRepeatEnabled = true;
		mEvent.settingRepeatEvery = minutes;
	}
	@Override
	public void disableRepeat()
	{
		mEvent.IsRepeatEnabled = false;
	}
	@Override
	public void setImageUri(Uri uri)
	{
		mCoverPhotoUri = uri;
	}
	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}
	@Override
	public void setEnableChat(boolean enableChat)
	{
		mEvent.setting_chatting_enabled = enableChat;
	}
	@Override
	public void createEvent(String eventName)
	{
		// The name is stored first so that validation in createEvent sees it.
		mEvent.title = eventName;
		createEvent();
	}
	@Override
	public void setDateVotingEnabled(boolean enabled)
	{
		mEvent.TimeUpForVote = enabled;
	}
	@Override
	public void setEventTime(Calendar eventTime)
	{
		mEvent.starts_at = eventTime;
	}
	@Override
	public void setPlaceVotingEnabled(boolean enabled)
	{
		mEvent.PlaceUpForVote = enabled;
	}
	@Override
	public void setEventPlace(Place eventPlace)
	{
		mEvent.location = eventPlace;
	}
	/**
	 * Does nothing for an empty list. Otherwise it builds an ACTION_SEND intent whose BCC holds
	 * the email of each entry in mSelectedUsers with EMAIL source, and whose subject and body name
	 * the event.
	 */
	private void sendEmailToEmailInvitees(List<User> people)
	{
		if (!people.isEmpty())
		{
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Join us at " + mEvent.title);
			emailIntent.setType("message/rfc822");
			ArrayList<String> email_recipients = new ArrayList<>();
			for (User u : mSelectedUsers)
			{
				if (u.source == User.UserSource.EMAIL)
				{
					email_recipients.add(u.email);
					Logr.v("EMAIL SEND TO", "EMAIL" + u.email);
				}
			}
			String[] email_recipients_array = new String[email_recipients.size()];
			emailIntent.putExtra(android.content.Intent.EXTRA_BCC, email_recipients.toArray(email_recipients_array));
			// Without a start time, day is 0 and formats as "th", but date then stays empty, so
			// the format goes unused.
			final int day = mEvent.starts_at == null ? 0 : mEvent.starts_at.get(Calendar.DAY_OF_MONTH);
			SimpleDateFormat dateformat;
			// Picks the ordinal from the last digit and excludes 11 to 13. Days 1, 21 and 31 get
			// "st", 22 gets "nd", 23 gets "rd", and 12 (12 % 10 == 2 but day == 12) falls through
			// to "th".
			if (day % 10 == 1 && day != 11)
			{
				dateformat = new SimpleDateFormat(" d'st of' MMMM, yyyy");
			}
			else if (day % 10 == 2 && day != 12)
			{
				dateformat = new SimpleDateFormat(" d'nd of' MMMM, yyyy");
			}
			else if (day % 10 == 3 && day != 13)
			{
				dateformat = new SimpleDateFormat(" d'rd of' MMMM, yyyy");
			}
			else
			{
				dateformat = new SimpleDateFormat(" d'th of' MMMM, yyyy");
			}
			String date = "";
			if (mEvent.starts_at != null)
			{
				date = " on the" + dateformat.format(mEvent.starts_at.getTime());
				date += " " + DateFormat.format("hh:mm aa", mEvent.starts_at);
			}
			String message;
			// The place name appears only when a location is set. The body is HTML with line
			// breaks and two store links, which Html.fromHtml turns into styled text for
			// EXTRA_TEXT.
			if (mEvent.location != null)
			{
				message = "I've invited you to " + mEvent.title + date + " at " + mEvent.location.name + ", to share the full experience with us and get the latest updates on " + " " + mEvent.title + ", kindly download Let's app."
						+ "<br>" + "<a href=\"https://itunes.apple.com/us/app/letsapp/id848402724?mt=8\">  i tunes </a>" + "<br>" + "<a href=\"https://play.google.com/store/apps/details?id=com.dalderel.letsapp\">  Google Play </a>";
			}
			else
			{
				message = "I've invited you to " + mEvent.title + date + ", to share the full experience with us and get the latest updates on " + " " + mEvent.title + ", kindly download Let's app."
						+ "<br>" + "<a href=\"https://itunes.apple.com/us/app/letsapp/id848402724?mt=8\">  i tunes </a>" + "<br>" + "<a href=\"https://play.google.com/store/apps/details?id=com.dalderel.letsapp\">  Google Play </a>";
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
			startActivity(Intent.createChooser(emailIntent, "Choose an Email client"));
		}
	}
	/**
	 * Posted on the default EventBus when a category is picked; its event field is the activity's
	 * live mEvent.
	 */
	public static class EventChangedEvent
	{
		public Event event;
	}
	/**
	 * Supplies the four step fragments through the activity's support fragment manager, saving and
	 * restoring each fragment's state by position.
	 */
	class ViewPagerAdapter extends FragmentStatePagerAdapter
	{
		public ViewPagerAdapter()
		{
			super(getSupportFragmentManager());
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Reads Fragment's private mSavedFragmentState by reflection and gives that Bundle the
			// class loader that loaded Fragment, before the fragment restores from it. Any
			// reflection failure is only logged, and the fragment is returned either way.
			Object fragment = super.instantiateItem(container, position);
			try{
				Field saveFragmentStateField = Fragment.class.getDeclaredField("mSavedFragmentState");
				saveFragmentStateField.setAccessible(true);
				Bundle savedFragmentState = (Bundle)saveFragmentStateField.get(fragment);
				if (savedFragmentState != null) {
					savedFragmentState.setClassLoader(Fragment.class.getClassLoader());
				}
			}
			catch (Exception e) {
				Logr.w("CustomFragmentStatePagerAdapter", "Could not get mSavedFragmentState field: " + e);
			}
			return fragment;
		}
		@Override
		public Fragment getItem(int position)
		{
			// Builds a new fragment for each position; anything beyond 3 throws
			// IllegalArgumentException.
			Fragment fragment;
			switch (position)
			{
				case 0:
					fragment = CreateEventStep1Fragment.newInstance();
					break;
				case 1:
					fragment = CreateEventStep2Fragment.newInstance();
					break;
				case 2:
					fragment = CreateEventStep3Fragment.newInstance();
					break;
				case 3:
					fragment = CreateEventStep4Fragment.newInstance();
					break;
				default:
					throw new IllegalArgumentException("Asked for fragment beyond limit. requested:" + position);
			}
			return fragment;
		}
		@Override
		public CharSequence getPageTitle(int position)
		{
			// These titles reach the toolbar through updateToolbarForPage; other positions use the
			// superclass default.
			CharSequence sequence;
			switch (position)
			{
				case 0:
					sequence = "What's Happening?";
					break;
				case 1:
					sequence = "When";
					break;
				case 2:
					sequence = "Where";
					break;
				case 3:
					sequence = "Basic Info";
					break;
				default:
					sequence = super.getPageTitle(position);
			}
			return sequence;
		}
		@Override
		public int getCount()
		{
			// Must agree with the four step buttons, the switches in getItem and getPageTitle, and
			// the last page 3 hard-coded in updateToolbarForPage and createEvent.
			return 4;
		}
	}
}
