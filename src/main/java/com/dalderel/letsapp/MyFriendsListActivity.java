/*
 * Hosts the friends screen: a pager of user-list fragments driven by three tab buttons, a search
 * box whose trimmed text is pushed to every fragment that accepts a filter, and a header that
 * shows a group name while the fragment back stack is non-empty. The add-friend button opens a
 * share dialog whose choices either start a people picker for a result (SMS, email), post to the
 * Facebook feed through the FacebookController session, or hand a tweet to the Twitter app. Picker
 * results come back through onActivityResult, which forwards every result to the Facebook session
 * before building an SMS or email intent from the chosen users. onCreate must inject views before
 * adding the search listener, since the fields are null until then.
 */
package com.dalderel.letsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.Searchable;
import com.dalderel.letsapp.fragments.UsersListFragment;
import com.dalderel.letsapp.fragments.UsersListFragmentNew;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.util.Logr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's friends and groups in a pager, with a header that switches to the
 * selected group's name when a group is opened.
 */
public class MyFriendsListActivity extends BaseAuthenticatedActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, UsersListFragment.Callbacks, TextWatcher, FragmentManager.OnBackStackChangedListener,

        FacebookController.FacebookSessionListener {

    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * The permission publishStory needs; if the session lacks any entry here, a permission request
     * is made instead of a post.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");
    /**
     * Filled by ButterKnife.inject in onCreate through the generated injector; before that call
     * these fields are null.
     */
    @InjectView(R.id.edtxt_search) EditText mSearchEditText;
    @InjectView(R.id.swtchr_header) ViewSwitcher mHeaderViewSwitcher;
    @InjectView(R.id.txt_group_name) TextView mGroupNameTextView;
    ViewPager mViewPager;
    FragmentPagerAdapter mPagerAdapter;
    /**
     * Set to true by publishStory when it requests publish permission instead of posting.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * Created at the end of onCreate; publishStory reads its session without a null check, so it
     * relies on onCreate having run.
     */
    FacebookController mFacebook;

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    /**
     * The override only delegates to the base class; the annotation binds the drawer button's
     * click to it.
     */
    @OnClick(R.id.btn_drawer)
    @Override
    public void toggleDrawer() {
        super.toggleDrawer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);
        // Must follow setContentView, because the views are found in the inflated layout, and
        // precede addTextChangedListener, which dereferences mSearchEditText.
        ButterKnife.inject(this);
        mSearchEditText.addTextChangedListener(this);

        mPagerAdapter = new MyFriendsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pgr);
        // A limit of 2 keeps up to two pages on each side of the current one alive, so with the
        // adapter's two pages both stay created and both are in the fragment manager when
        // afterTextChanged applies a filter.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);

        // Lets onBackStackChanged switch the header whenever an entry is pushed onto or popped
        // from the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this);


        // Only done on a fresh start; when the activity is recreated from saved state this step is
        // skipped.
        if (savedInstanceState == null) {
            // set default tab selected
            findViewById(R.id.btn_friends).setSelected(true);
        }

        // The activity is passed both as context and as the session listener; onActivityResult and
        // publishStory work through this controller's session.
        this.mFacebook = new FacebookController(this, this);


    }

    /**
     * While any entry is on the back stack, the header shows child 1 with the name of the bottom
     * entry (index 0), not the top one; for example, a single entry named "Work" shows "Group:
     * Work". When the last entry is popped, child 0 returns.
     */
    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mHeaderViewSwitcher.setDisplayedChild(1);
            mGroupNameTextView.setText("Group: " + getSupportFragmentManager().getBackStackEntryAt(0).getName());
        } else {
            mHeaderViewSwitcher.setDisplayedChild(0);

        }
    }

    /**
     * Acts only once per install: the "firstInstall" preference defaults to true, so the first
     * call moves the pager to index FACEBOOK (1) and stores false, and later calls do nothing.
     * apply() writes the preference asynchronously.
     */
    @Override
    public void goToFacebookFriends() {

        boolean firstInstall = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("firstInstall", true);

        if (firstInstall)
        {
            mViewPager.setCurrentItem(MyFriendsPagerAdapter.FACEBOOK);

            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("firstInstall", false).apply();

        }

    }

    /**
     * Keeps the three tab buttons mutually exclusive: the clicked one is selected, the other two
     * are cleared, and the pager moves to the matching index. Clicks from any other view id fall
     * through without effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_friends:
                findViewById(R.id.btn_groups).setSelected(false);
                findViewById(R.id.btn_facebook).setSelected(false);
                v.setSelected(true);
                mViewPager.setCurrentItem(MyFriendsPagerAdapter.ALL);
                break;
            case R.id.btn_facebook:
                findViewById(R.id.btn_groups).setSelected(false);
                findViewById(R.id.btn_friends).setSelected(false);
                v.setSelected(true);
                mViewPager.setCurrentItem(MyFriendsPagerAdapter.FACEBOOK);
                break;
            case R.id.btn_groups:
                findViewById(R.id.btn_facebook).setSelected(false);
                findViewById(R.id.btn_friends).setSelected(false);
                v.setSelected(true);
                mViewPager.setCurrentItem(MyFriendsPagerAdapter.GROUPS);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the FACEBOOK index has a case, and that case takes no action.
     */
    @Override
    public void onPageSelected(int pageNumber) {

        switch (pageNumber) {
            case MyFriendsPagerAdapter.FACEBOOK:

                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Popping triggers onBackStackChanged, which switches the header back to child 0 once the
     * stack is empty.
     */
    @OnClick(R.id.btn_back_to_all_groups)
    void backToAllGroups() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onProfileLoad(User person) {

    }

    @Override
    public void onFail() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Non-empty trimmed text becomes the filter of every Searchable fragment; for example, " ann "
     * is applied as "ann". Empty or whitespace-only text, such as "  ", calls reset instead of
     * setting an empty filter.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && !s.toString().trim().isEmpty()) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof Searchable) {
                    ((Searchable) frag).setFilter(s.toString().trim());
                }
            }
        } else {
            reset();
        }
    }

    /**
     * Called when the search text turns blank; each Searchable fragment currently in the manager
     * is reset.
     */
    void reset() {
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag instanceof Searchable) {
                ((Searchable) frag).reset();

            }
        }
    }

    @OnClick(R.id.btn_add_friend)
    void tellfriend() {
        if (0 == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The order must match the indexes handled in OnShareOptionSelectedListener: 0 SMS, 1
            // Email, 2 Facebook, 3 Twitter.
            String[] options = {"SMS", "Email", "Facebook", "Twitter"};

            builder.setTitle("");
            MyFriendsListActivity.OnShareOptionSelectedListener listener = new MyFriendsListActivity.OnShareOptionSelectedListener();
            builder.setItems(options, listener);
            builder.create().show();
        }
    }

    /**
     * Every result is first passed to the Facebook session so that login and permission flows it
     * started can complete; only then are picker results handled. Codes 3 and 4 are the ones
     * OnShareOptionSelectedListener uses for the SMS and email pickers, and the "selected" extra
     * carries the chosen users as a serialized list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (mFacebook != null) {
            mFacebook.getSession().onActivityResult(this, requestCode, resultCode, data);
        }

        // The data intent is read only for RESULT_OK, so a cancelled picker sends nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // getting a list of contacts
                sendSMS((List<User>) data.getSerializableExtra("selected"));
            }
            if (requestCode == 4) {
                this.sendEmailToEmailFriends((List<User>) data.getSerializableExtra("selected"));

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds a single email to all picked users. Every address goes into BCC, so recipients do not
     * see one another, and a chooser lets the user pick the mail app.
     */
    private void sendEmailToEmailFriends(List<User> emailContacts) {


        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/html");
        String subject = "Join us at ";
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // This replaces the earlier "text/html" type, so the intent is matched as message/rfc822,
        // the type mail apps register for.
        intent.setType("message/rfc822");

        final ArrayList<String> email_recipients = new ArrayList<String>();
        for (User u : emailContacts) {
            email_recipients.add(u.email);
        }
        // The array is sized exactly, so toArray fills and returns this same array; three users
        // give a three-element BCC list.
        String[] email_recipients_array = new String[email_recipients.size()];
        intent.putExtra(android.content.Intent.EXTRA_BCC, email_recipients.toArray(email_recipients_array));

        String text = "Hey,<br><br>I just downloaded LetsApp Social Planning Platform on my iPhone & its for free.<br><br>It is a smartphone planning application which replaces the ordinary way of planning occasions. This app lets me create plans, interact  and chat with friends, colleagues and family.<br><br>LetsApp is available for iPhone, Android, Web, and soon on Windows Phone.<br><br>Get it now from <a href=\"https://download.planner.example\">https://download.planner.example</a> and LetsApp me next time your plan something :)";

        // Html.fromHtml turns the markup into styled text, so the <br> tags become line breaks and
        // the anchor becomes a link in the body.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));


        MyFriendsListActivity.this.startActivity(Intent.createChooser(intent, "Choose an Email client"));


    }

    /**
     * Maps the dialog item index to a share route. SMS and email open the single-type people
     * picker in contact or email mode and wait under request codes 3 and 4, which onActivityResult
     * matches. Facebook and Twitter share at once, and the dialog is dismissed after any choice,
     * including an unknown index.
     */
    class OnShareOptionSelectedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:

                    Intent smsPickerIntent = new Intent(MyFriendsListActivity.this, PeoplePickerActivitySingleType.class);
                    smsPickerIntent.putExtra(PeoplePickerActivitySingleType.EXTRA_MODE, PeoplePickerActivitySingleType.MODE_SINGLE_FRAG_PICK_CONTACT);
                    MyFriendsListActivity.this.startActivityForResult(smsPickerIntent, 3);
                    break;
                case 1:
                    Intent emailPickerIntent = new Intent(MyFriendsListActivity.this, PeoplePickerActivitySingleType.class);
                    emailPickerIntent.putExtra(PeoplePickerActivitySingleType.EXTRA_MODE, PeoplePickerActivitySingleType.MODE_SINGLE_FRAG_PICK_EMAIL);
                    MyFriendsListActivity.this.startActivityForResult(emailPickerIntent, 4);
                    break;
                case 2:
                    shareFacebook();
                    break;

                case 3:
                    shareTwitter();
                    break;

                default:
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Shares plain text only through an app whose package name starts with "com.twitter.android".
     * The first matching activity is targeted explicitly by package and class; if none is
     * installed, a toast is shown and nothing is sent.
     */
    void shareTwitter() {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);

        String body = "LetsApp the Social Planning Platform for your smartphone. Download it at https://download.planner.example, LetsApp me next time you plan something :)";

        tweetIntent.putExtra(Intent.EXTRA_TEXT, body);
        tweetIntent.setType("text/plain");

        PackageManager packManager = this.getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // prefer the official Twitter app for the share
        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        if (resolved) {
            this.startActivity(tweetIntent);
        } else {
            Toast.makeText(this, "Twitter app isn't found",
                           Toast.LENGTH_LONG).show();
        }
    }

    void shareFacebook() {
        publishStory();
    }

    /**
     * Returns true when every element of subset is in superset, and true for an empty subset. With
     * PERMISSIONS ["publish_actions"] and granted ["email"], the loop returns false on the first
     * element.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing without a session. Without publish permission it requests that permission and
     * returns without posting; the permission flow reports back through onActivityResult. With the
     * permission, it posts a name, description, link and picture to the user's feed as an
     * asynchronous Graph request.
     */
    private void publishStory() {
        Session session = mFacebook.getSession();

        if (session != null) {

            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }

            String body = "Check out LetsApp, the Social Planning Platform, for your smartphone & it's for free. Download it today from https://download.planner.example & LetsApp me next time you plan something :)";


            Bundle postParams = new Bundle();
            postParams.putString("name", "LetsApp");
            postParams.putString("description", body);
            postParams.putString("link", "https://planner.example");
            postParams.putString("picture", "https://m1.behance.net/rendition/modules/132695967/disp/9309531d5c7fb2e43863a132059372ac.jpg");

            // Runs when the request finishes. The returned post id is read only so a missing one
            // is logged as a JSON error; the toast then shows the Facebook error message if there
            // is one, otherwise a success message.
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (response.getGraphObject() != null) {
                        JSONObject graphResponse = response
                                .getGraphObject()
                                .getInnerJSONObject();
                        try {
                            graphResponse.getString("id");
                        } catch (JSONException e) {
                            Logr.i("Sharing APP",
                                    "JSON error " + e.getMessage());
                        }
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(MyFriendsListActivity.this
                                                .getApplicationContext(),
                                       error.getErrorMessage(),
                                       Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MyFriendsListActivity.this
                                .getApplicationContext(),
                                       "Post has been successfully submitted!",
                                       Toast.LENGTH_LONG).show();
                    }
                }
            };

            Request request = new Request(session, "me/feed", postParams,
                                          HttpMethod.POST, callback);

            // execute runs the Graph request as an AsyncTask, so the network call stays off the
            // main thread and the callback reports back afterward.
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }

    }


    /**
     * Joins the picked numbers into one smsto: URI with ";" between them and opens the messaging
     * app with the body prefilled. For example, "111" and "222" build "111;222;", and
     * removeLastChar turns that into "smsto:111;222". An empty list sends nothing.
     */
    void sendSMS(List<User> mobileContacts) {
        if (!mobileContacts.isEmpty()) {

            String phoneNumbers = "";
            for (User c : mobileContacts) {
                phoneNumbers = phoneNumbers + c.phone_number + ";";
            }

            phoneNumbers = removeLastChar(phoneNumbers);


            Uri smsToUri = Uri.parse("smsto:" + phoneNumbers);
            Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
            it.putExtra("sms_body", "Check out LetsApp the Social Planning Platform for your smartphone & it for free. Download it today from https://download.planner.example & LetsApp me next time your plan something :)");
            startActivity(it);
        }
    }

    /**
     * Requires a non-empty string; sendSMS calls it only after appending at least one ";".
     */
    private static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * COUNT limits the pager to two positions: index 0 holds all friends, and index 1, named
     * FACEBOOK, holds the groups list. FragmentPagerAdapter calls getItem once per position and
     * then reuses the fragment kept in the manager.
     */
    class MyFriendsPagerAdapter extends FragmentPagerAdapter {

        final static int ALL = 0;
        final static int FACEBOOK = 1;
        final static int GROUPS = 2;
        final static int COUNT = 2;

        public MyFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any index other than 0 or 1 throws, so callers must stay below getCount.
         */
        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            switch (index) {
                case ALL:
                    fragment = UsersListFragmentNew.newAllMyFriendsInstance(false);
                    break;
                case 1:
                    fragment = UsersListFragment.newMyGroupsInstance(R.drawable.bk_ic_friends, false);
                    break;
                default:
                    throw new RuntimeException("Unknown fragment requested");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }

}
