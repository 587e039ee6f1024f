/*
 * Settings screen: on creation it loads the signed-in user's profile in the background and fills
 * the sound, show-friends, show-events and Facebook checkboxes from it. It then clears mIsLoading
 * so that only later toggles mark the form dirty. Saving sends the settings as a multipart PATCH,
 * stores the add-to-calendar choice on the device, and adds or removes the Facebook network link
 * according to mFacebookConnect, which the Facebook login callbacks set. A successful save updates
 * the stored user copy and closes the screen. A tell-a-friend dialog shares the app by SMS, email,
 * Facebook post or the Twitter app, and the contact pickers return through onActivityResult.
 */
package com.dalderel.letsapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.util.AddToCalendarSettingsHelper;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.dalderel.letsapp.view.Toolbar;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsActivity extends BaseAuthenticatedActivity implements CompoundButton.OnCheckedChangeListener, FacebookController.FacebookSessionListener, ResponseListener {
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean pendingPublishReauthorization = false;

    /**
     * Request id passed to patchUpdateMyProfile; onSuccess and onFailure act only on this id.
     */
    private static final int REQ_SAVE_SETTINGS = 162;
    /**
     * The Facebook permission that publishStory must hold before it posts to the feed.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * mIsDirty is set by any user toggle and makes onBackPressed ask before leaving. mIsLoading
     * starts true and is cleared at the end of onUserLoaded, so checkbox changes made while the
     * form is being filled are ignored.
     */
    private boolean mIsDirty = false;
    private boolean mIsLoading = true;

    @InjectView(R.id.chk_setting_connect_facebook)
    CompoundButton mConnectFacebookCheckbox;

    @InjectView(R.id.chk_setting_sound)
    CompoundButton mEnableSoundCheckbox;

    @InjectView(R.id.chk_setting_show_friends)
    CompoundButton mShowFriendsCheckbox;

    @InjectView(R.id.chk_setting_show_events)
    CompoundButton mShowEventsCheckbox;
    
    @InjectView(R.id.chk_setting_add_to_calendar)
    CompoundButton mAddToCalendarCheckbox;

    @InjectView(R.id.btn_change_password)
    Button mChangePasswordButton;
    
    @InjectView(R.id.btn_tell_friend)
    Button mTellFriend;
    
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    
    @InjectView(R.id.btn_logout)
    Button mLogoutButton;

    private User mCurrentUser = null;
    /**
     * Three states: null means no Facebook change to send, true (set by onProfileLoad) means link
     * the network on save, and false (set by submitChanges on disconnect) means unlink it.
     */
    private Boolean mFacebookConnect = null;
    /**
     * Filled by onProfileLoad before mFacebookConnect becomes true; submitChanges reads its id
     * when linking.
     */
    private User mFacebookProfile;
    /**
     * Created in onUserLoaded, so it is null until the profile arrives; code that runs only after
     * mCurrentUser is set can rely on it.
     */
    FacebookController mFacebook;

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Views must be injected right after setContentView and before the toolbar fields below
        // are touched.
        ButterKnife.inject(this);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_more));
	    mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_more_complement));
	    mToolbar.setTitle("Settings");
	    mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu, 0, 0, 0);
	    mToolbar.getLeftButton().setVisibility(View.VISIBLE);
	    mToolbar.getRightButton().setVisibility(View.VISIBLE);
	    mToolbar.getRightButton().setText ("Save");
	    mToolbar.getRightButton().setTextColor(Color.WHITE);
        
        // The request is subscribed on a new thread, but results are delivered on the main thread,
        // so onUserLoaded and the error handler may touch views. On failure the error is logged, a
        // toast is shown and the screen closes, because the form has nothing to show.
        Api.with(this).postLogin().getMyProfile().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                onUserLoaded(user);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Crashlytics.logException(throwable);
                Toast.makeText(SettingsActivity.this, "Error occurred when trying to get your settings.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        
        // The add-to-calendar state comes from device storage, not from the profile. Setting it
        // here fires no listener, because listeners are attached only in onUserLoaded.
        mAddToCalendarCheckbox.setChecked(AddToCalendarSettingsHelper.isOn(this));
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The Facebook session sees every result first so that its login and permission flows can
    	// finish; mFacebook is null until the profile loads.
    	if( mFacebook!=null ){
            mFacebook.getSession().onActivityResult(this, requestCode, resultCode, data);
        }
        
        // Request codes 3 and 4 are the SMS and email contact pickers launched by
        // OnShareOptionSelectedListener; each returns the chosen users as a serializable list
        // under the extra named selected.
        if (resultCode == RESULT_OK) {
        	if ( requestCode == 3 ) {
		    	List<User> mobileContacts = (List<User>) data.getSerializableExtra("selected");
		    	
		    	sendSMS(mobileContacts);
		    }
		    
		    if ( requestCode == 4 ) {
		    	List<User> emailContacts = (List<User>) data.getSerializableExtra("selected");
		    	
		    	sendEmailToEmailFriends(emailContacts);
		    }
		}
        super.onActivityResult(requestCode, resultCode, data);
		
	}

    /**
     * Runs on the main thread with the loaded profile. Network-type accounts (context.is_network)
     * cannot toggle Facebook or change password, and their connect checkbox gets no listener. For
     * other accounts the connect listener is attached before updateSettings, so onCheckedChanged
     * fires when updateSettings checks that box for a valid session, but mIsLoading is still true
     * and the change is ignored.
     */
    void onUserLoaded(User user) {
        mCurrentUser = user;
        mFacebook = new FacebookController(this, this);
        if (mCurrentUser.context.is_network) {
            mConnectFacebookCheckbox.setEnabled(false);
            mChangePasswordButton.setVisibility(View.GONE);
        } else {
            mConnectFacebookCheckbox.setEnabled(true);
            mChangePasswordButton.setVisibility(View.VISIBLE);
            mConnectFacebookCheckbox.setOnCheckedChangeListener(this);
        }
        updateSettings();
        mEnableSoundCheckbox.setOnCheckedChangeListener(this);
        mShowFriendsCheckbox.setOnCheckedChangeListener(this);
        mShowEventsCheckbox.setOnCheckedChangeListener(this);
        mAddToCalendarCheckbox.setOnCheckedChangeListener(this);
        // From here on every checkbox change counts as a user edit.
        mIsLoading = false;
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        // For REQ_SAVE_SETTINGS the checkbox states are copied into mCurrentUser, with the hide
        // flags inverted from the show boxes: a checked show-friends box gives
        // setting_hide_friends false. The user is then stored as JSON under current_app_user_0 and
        // the screen closes. Other ids do nothing beyond removeLoadingTask.
        removeLoadingTask();
        switch (id) {
            case REQ_SAVE_SETTINGS:
                Toast.makeText(this, "Settings saved.", Toast.LENGTH_SHORT).show();
                mCurrentUser.setting_sound = mEnableSoundCheckbox.isChecked();
                mCurrentUser.setting_hide_friends = !mShowFriendsCheckbox.isChecked();
                mCurrentUser.setting_hide_events = !mShowEventsCheckbox.isChecked();
                PreferencesHelper.setStringPreference(getApplicationContext(), "current_app_user_0", GsonHelper.getGson().toJson(mCurrentUser));
                finish();
                break;
        }
    }

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {
        // On failure the screen stays open with the edits intact, so the user can try again.
        removeLoadingTask();
        switch (id) {
            case REQ_SAVE_SETTINGS:
                Toast.makeText(this, "Error occurred when trying to save settings, please try again.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {

    }

    /**
     * Copies the profile flags into the checkboxes, inverting the hide flags. This method only
     * ever checks the connect box, never unchecks it, and does so only when the Facebook session
     * is valid.
     */
    private void updateSettings() {
        mEnableSoundCheckbox.setChecked(mCurrentUser.setting_sound);
        mShowFriendsCheckbox.setChecked(!mCurrentUser.setting_hide_friends);
        mShowEventsCheckbox.setChecked(!mCurrentUser.setting_hide_events);
        if (mFacebook.hasValidSession(this)) {
            mConnectFacebookCheckbox.setChecked(true);
        }
    }

    @Override
    @OnClick(R.id.bar_btn_left)
    public void toggleDrawer() {
        super.toggleDrawer();
    }

    @OnClick(R.id.bar_btn_right)
    public void submitChanges() {
        // Nothing is sent before the profile has loaded, which also guarantees that mFacebook
        // exists below.
        if (mCurrentUser == null)
            return;
        addLoadingTask();

        // Unchecking the connect box while a session is valid closes the session, clears its token
        // and marks the network for removal further down.
        if (!mConnectFacebookCheckbox.isChecked() && mFacebook.hasValidSession(this)) {
            mFacebook.getSession().closeAndClearTokenInformation();
            mFacebookConnect = false;
        }

        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        ContentType defaultContentType = ContentType.create("text/plain", Charset.defaultCharset());
        multipartEntity.setCharset(Charset.defaultCharset());
        // The booleans are sent as text parts; the hide fields are the inverse of the show boxes,
        // matching updateSettings.
        multipartEntity.addTextBody("user[setting_sound]", String.valueOf(mEnableSoundCheckbox.isChecked()), defaultContentType);
        multipartEntity.addTextBody("user[setting_hide_friends]", String.valueOf(!mShowFriendsCheckbox.isChecked()), defaultContentType);
        multipartEntity.addTextBody("user[setting_hide_events]", String.valueOf(!mShowEventsCheckbox.isChecked()), defaultContentType);
        
        // Add-to-calendar is stored on the device at once, whether or not the server update
        // succeeds.
        if(mAddToCalendarCheckbox.isChecked())
        	AddToCalendarSettingsHelper.setOn(this);
        else
        	AddToCalendarSettingsHelper.setOff(this);
        
        ApiRouter.patchUpdateMyProfile(REQ_SAVE_SETTINGS, multipartEntity, this, this);

        // Network link changes use request id 0, which no case in onSuccess or onFailure matches.
        // mFacebookProfile is non-null here because onProfileLoad sets it before setting
        // mFacebookConnect to true.
        if (Boolean.TRUE.equals(mFacebookConnect)) {
            ApiRouter.postAddUserNetwork(0, "facebook", mFacebookProfile.id, mFacebook.getSession().getAccessToken(), mFacebook.getSession().getApplicationId(), null, this);
        } else if (Boolean.FALSE.equals(mFacebookConnect)) {
            ApiRouter.deleteUserNetwork(0, "facebook", null, this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        // Ignores changes made while the form is being filled. Checking the connect box without a
        // valid session starts a Facebook login, whose outcome arrives through onConnect and
        // onProfileLoad.
        if (!mIsLoading) {
            if (checkBox == mConnectFacebookCheckbox) {
                if (checked && !mFacebook.hasValidSession(this)) {
                    mFacebook.login();
                }
            }
            // Any accepted change marks the form dirty and calls setRightViewText with Apply.
            mIsDirty = true;
            setRightViewText("Apply");
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, a dialog offers Cancel (stay on the screen), Apply Changes or
        // Discard. Apply Changes calls submitChanges and then leaves at once, without waiting for
        // the save response.
        if (mIsDirty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNeutralButton("Cancel", null);
            builder.setPositiveButton("Apply Changes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    submitChanges();
                    SettingsActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SettingsActivity.super.onBackPressed();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Unsaved changes found");
            builder.setMessage("You haven't saved your changes yet, what should we do?");
            builder.show();
        } else
            super.onBackPressed();
    }

    @Override
    public void onFail() {

    }

    @Override
    public void onConnect() {
        // Skips the profile and permission requests when the network is already marked for
        // linking, so a repeated connect does not fetch them again.
        if( !Boolean.TRUE.equals(mFacebookConnect) ){
            mFacebook.getMyFacebookProfile();
            mFacebook.requestPublishPermission();
        }
    }

    @Override
    public void onProfileLoad(User user) {
        Toast.makeText(this, "Welcome "+user.name, Toast.LENGTH_SHORT).show();
        // mFacebookProfile is set before mFacebookConnect, so submitChanges never sees true
        // without a profile.
        mFacebookProfile = user;
        mFacebookConnect = true;
    }
    
    
    @OnClick(R.id.btn_change_password)
    void changePassword(){
    	// Both button handlers do nothing until the profile has loaded.
    	if( mCurrentUser!=null ){
    		startActivity(new Intent(this, ChangePasswordActivity.class));
    	}
    }
        
    
    @OnClick(R.id.btn_logout) 
    void logout(){
    	if( mCurrentUser!=null ){
    		Session.logout(this);
    		// Drops the statically held profile image so it is not carried over to the next
    		// account.
    		ProfileSlidingMenuFragment.sProfileImageDrawable = null;
    		
    		Intent loginActivity = new Intent(this, LauncherActivity.class);
            ComponentName cn = loginActivity.getComponent();
            // makeRestartActivityTask builds an intent that clears the current task and starts
            // LauncherActivity as its root, so back navigation cannot return to the signed-in
            // screens.
            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
            
            startActivity(mainIntent);
    	}
    }
    
    /**
     * Handles a choice from the tell-a-friend list. which is the index into the options array
     * built in tellfriend: 0 SMS, 1 email, 2 Facebook, 3 Twitter. The two picker activities report
     * back to onActivityResult with request codes 3 and 4.
     */
    class OnShareOptionSelectedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			switch (which) {
				case 0:
					Intent pickContactsIntent = new Intent(SettingsActivity.this, PeoplePickerActivitySingleType.class);
			        pickContactsIntent.putExtra(PeoplePickerActivitySingleType.EXTRA_MODE, PeoplePickerActivitySingleType.MODE_SINGLE_FRAG_PICK_CONTACT);
			        startActivityForResult(pickContactsIntent, 3); 
			        break;
			    case 1:
					Intent pickEmailsIntent = new Intent(SettingsActivity.this, PeoplePickerActivitySingleType.class);
			        pickEmailsIntent.putExtra(PeoplePickerActivitySingleType.EXTRA_MODE, PeoplePickerActivitySingleType.MODE_SINGLE_FRAG_PICK_EMAIL);
			        startActivityForResult(pickEmailsIntent, 4); 
			        break;
				case 2:
					shareFacebook();
					break;
				case 3:
					shareTwitter();
					break;
			}

			dialog.dismiss();
		}

	}
    
    @OnClick(R.id.btn_tell_friend)
    void tellfriend(){
    	boolean facebookAppFound = false;
    	
		if( !facebookAppFound ){
			AlertDialog.Builder builder = new AlertDialog.Builder(this );
			// The order of these labels must match the cases in OnShareOptionSelectedListener.
			String[] options = {"SMS", "Email", "Facebook", "Twitter" };
			builder.setTitle("");
			OnShareOptionSelectedListener listener = new OnShareOptionSelectedListener();
			
			builder.setItems(options, listener);
			AlertDialog dlog = builder.create();
			dlog.show();
		}
    }
    
	
	/**
	 * Opens an email chooser with all the picked addresses in BCC, so recipients don't see each
	 * other. The second setType replaces text/html, leaving message/rfc822, the type that email
	 * apps register for.
	 */
	private void sendEmailToEmailFriends(List<User> emailContacts){
		Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/html");
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Join us at ");
        email.setType("message/rfc822");
        
        ArrayList<String> email_recipients = new ArrayList<String>();
    	
    	for(User u : emailContacts){
    		email_recipients.add(u.email);
    	}    
    	
    	// A presized array lets toArray fill it directly instead of allocating another.
    	String[] email_recipients_array = new String[email_recipients.size()];
    	
        email.putExtra(Intent.EXTRA_BCC, email_recipients.toArray(email_recipients_array));
        email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Hey,<br><br>I just downloaded LetsApp Social Planning Platform on my iPhone & its for free.<br><br>It is a smartphone planning application which replaces the ordinary way of planning occasions. This app lets me create plans, interact  and chat with friends, colleagues and family.<br><br>LetsApp is available for iPhone, Android, Web, and soon on Windows Phone.<br><br>Get it now from <a href=\"https://download.planner.example\">https://download.planner.example</a> and LetsApp me next time your plan something :)"));
        startActivity(Intent.createChooser(email, "Choose an Email client"));
	}
	
	void shareTwitter(){
		
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		String body1 = "LetsApp the Social Planning Platform for your smartphone. Download it at https://download.planner.example, LetsApp me next time you plan something :)";
		tweetIntent.putExtra(Intent.EXTRA_TEXT, body1);
		tweetIntent.setType("text/plain");

		// Lists the apps that handle a plain-text send and pins the intent to the first one whose
		// package starts with com.twitter.android, so it opens directly with no chooser. If no app
		// matches, a toast is shown and nothing starts.
		PackageManager packManager = getPackageManager();
		List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);

		boolean resolved = false;
		for(ResolveInfo resolveInfo: resolvedInfoList){
		    if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
		        tweetIntent.setClassName(
		            resolveInfo.activityInfo.packageName, 
		            resolveInfo.activityInfo.name );
		        resolved = true;
		        break;
		    }
		}
		if(resolved){
		    startActivity(tweetIntent);
		}else{
		    Toast.makeText(this, "Twitter app isn't found", Toast.LENGTH_LONG).show();
		}
	}
	
	void shareFacebook(){
		publishStory();
	}
	
	/**
	 * Returns true when every element of subset is in superset, and always true for an empty
	 * subset. For example, {publish_actions} checked against {email, publish_actions} gives true.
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
	 * Does nothing without a Facebook session. Without publish_actions it requests that permission
	 * and returns without posting, so sharing succeeds only on a later call. With the permission
	 * it posts a link story to me/feed asynchronously and reports the outcome in a toast.
	 */
	private void publishStory() {
		com.facebook.Session session = mFacebook != null ? mFacebook.getSession() : null;

	    if (session != null){

	        // Check for publish permissions    
	        List<String> permissions = session.getPermissions();
	        if (!isSubsetOf(PERMISSIONS, permissions)) {
	            pendingPublishReauthorization = true;
	            com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook
	                    .Session
	                    .NewPermissionsRequest(this, PERMISSIONS);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	            
	        } else {
	        	String body1 = "Check out LetsApp, the Social Planning Platform, for your smartphone & it's for free. Download it today from https://download.planner.example & LetsApp me next time you plan something :)";
	            Bundle postParams = new Bundle();
	            postParams.putString("name", "LetsApp");
	            postParams.putString("description", body1);
	            postParams.putString("link", "https://planner.example");
	            postParams.putString("picture", "https://m1.behance.net/rendition/modules/132695967/disp/9309531d5c7fb2e43863a132059372ac.jpg");

	            Request.Callback callback = new Request.Callback() {
	                @Override
	                public void onCompleted(Response response) {
	                    // A failed request carries no graph object
	                    if (response.getGraphObject() != null) {
	                        JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
	                        try {
	                            // Reading id only checks the response shape; a missing id is
	                            // logged, not shown to the user.
	                            innerJSONObject.getString("id");
	                        } catch (JSONException e) {
	                            Logr.i("Sharing APP", "JSON error "+ e.getMessage());
	                        }
	                    }
	                    // The toast depends on getError alone, so a response with no id but also
	                    // no error still reports success.
	                    FacebookRequestError error = response.getError();
	                    if (error != null) {
	                        Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
	                        } else {
	                            Toast.makeText(getApplicationContext(), "Post has been successfully submitted!" , Toast.LENGTH_LONG).show();
	                    }
	                }
	            };
	            Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
	            RequestAsyncTask task = new RequestAsyncTask(request);
	            task.execute();
	        }

	    }

	}
		
	
	/**
	 * Joins the picked numbers with semicolons into one smsto URI, so a single message goes to all
	 * of them; an empty list sends nothing. For the numbers 111 and 222, the loop builds 111;222;
	 * and removeLastChar trims it to 111;222.
	 */
	void sendSMS(List<User> mobileContacts) {
		String strnum = "";
		if( !mobileContacts.isEmpty() ){
	        
	    	for(User c : mobileContacts){
	    		strnum += c.phone_number+";"; 
	    	}
	    	
	    	strnum = removeLastChar(strnum);
	    	
	        // Build an intent...
	        Uri smsToUri = Uri.parse("smsto:"+strnum);
	        Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
	        // Attach some text for the user...
	        it.putExtra("sms_body", "Check out LetsApp the Social Planning Platform for your smartphone & it for free. Download it today from https://download.planner.example & LetsApp me next time your plan something :)");
	        // Submit the send sms intent.
	        startActivity(it);
	    }
	}
	
	/**
	 * Requires a non-empty string; sendSMS calls it only after appending at least one semicolon.
	 */
	private static String removeLastChar(String str) {
    	return str.substring(0, str.length() - 1);
	}

}
