/*
 * Runs a two-step phone verification. The user picks a calling code, which defaults to +20, from a
 * list built from libphonenumber's supported regions. enterMobileNumber sends the full number, and
 * on success the number entry is swapped for a code field. sendCode posts that code, and on
 * success the session is marked verified and continueToApp opens the events screen, adding the
 * friends list on the first run. Each network call is bound to the activity and observed on the
 * main thread. Each shows a progress dialog that its subscriber dismisses on success or error.
 */
package com.dalderel.letsapp;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.LetsAppError;
import com.dalderel.letsapp.data.gson.VerifyPhoneNumberRequestBody;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.inmite.android.lib.dialogs.IListDialogListener;
import eu.inmite.android.lib.dialogs.ListDialogFragment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VerifyPhoneActivity extends BaseNonauthenticatedActivity implements View.OnClickListener, IListDialogListener {

    @InjectView(R.id.edt_country_code)
    TextView mCountryCodeEditText;

    @InjectView(R.id.edt_mobile_number)
    EditText mMobileNumberEditText;

    @InjectView(R.id.btn_enter_mobile_number)
    Button mEnterMobileNumberButton;

    @InjectView(R.id.btn_cancel)
    Button mCancelButton;

    @InjectView(R.id.btn_send_request_code)
    Button mSendRequestCodeButton;

    @InjectView(R.id.edt_code)
    EditText mCodeEditText;

    @InjectView(R.id.holder_mobile_number)
    View mMobileNumberHolder;

    /**
     * Maps each country display name to its Locale. pickCountryCode fills it, and
     * onListItemSelected reads it to turn a chosen label back into a region code. Opening the
     * picker again overwrites the same keys.
     */
    private Map<String, Locale> mLocaleMap = new LinkedHashMap<>();
    private String mRegionCode;
    private Subscription mSubscription;
    /**
     * Used until a country is picked, and prefixed directly to the typed number.
     */
    String mCountryCode = "+20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        ButterKnife.inject(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @OnClick(R.id.btn_send_request_code)
    void sendCode() {
        showProgressDialog("Sending Verification Codem", "please wait...");
        // The code text is sent as typed. subscribeOn moves the request to a new thread, while
        // results arrive on the main thread.
        AndroidObservable.bindActivity(this, Api.with(this).postLogin().verifyMobileNumber(new VerifyPhoneNumberRequestBody(mCodeEditText.getText().toString())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new VerificationSubscriber());
    }

    @OnClick(R.id.btn_cancel)
    void cancel() {
        // The session is cleared before the launcher starts. makeRestartActivityTask clears the
        // task, so Back cannot return to this screen.
        Session.logout(this);

        Intent loginActivity = new Intent(this, LauncherActivity.class);
        ComponentName cn = loginActivity.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        startActivity(mainIntent);
    }

    @OnClick(R.id.btn_enter_mobile_number)
    void enterMobileNumber() {
        showProgressDialog("Entering Phone Number", "please wait...");
        // The country code and the typed text are joined with no validation. For example, "+20"
        // and "1001234567" become "+201001234567".
        AndroidObservable.bindActivity(this, Api.with(this).postLogin().editMobileNumber(new TypedString(mCountryCode + mMobileNumberEditText.getText().toString())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new ResponseSubscriber());
    }

    /**
     * Tries to read the error body as a LetsAppError and toasts its message. If reading the body
     * throws a RuntimeException, it toasts defaultMsg instead. If the body reads as null, nothing
     * is shown.
     */
    public void showRetrofitError(RetrofitError error, String defaultMsg) {
        try {
            LetsAppError peepsError = (LetsAppError) error.getBodyAs(LetsAppError.class);
            if (peepsError != null)
                Toast.makeText(this, peepsError.errorMessageSentence, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ex) {
            Toast.makeText(this, defaultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void continueToApp() {
        Intent feedIntent = new Intent(this, EventsActivity.class);
        ComponentName cn = feedIntent.getComponent();
        IntentCompat.makeRestartActivityTask(cn).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Intent friendsIntent = new Intent(this, MyFriendsListActivity.class);
        // EventsActivity sits at the bottom of the new stack. On the first run the friends list is
        // pushed on top, so Back from it leads to events.
        TaskStackBuilder builder = TaskStackBuilder.create(this).addNextIntent(feedIntent);

        // "first_run" counts as true when unset. It is stored as false right away, so later
        // verifications go straight to events.
        boolean firstInstall = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("first_run", true);

        if (firstInstall) {
            builder.addNextIntent(friendsIntent);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("first_run", false).apply();
        }

        builder.startActivities();
    }

    @OnClick(R.id.edt_country_code)
    void pickCountryCode() {
        final ListDialogFragment.SimpleListDialogBuilder simpleListDialogBuilder = new ListDialogFragment.SimpleListDialogBuilder(this, getSupportFragmentManager());
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Set<String> supportedRegions = phoneNumberUtil.getSupportedRegions();

        // The dialog covers the list building and is dismissed once the list is shown.
        showProgressDialog("", "Loading...");

        // Sorts the region codes and maps each one to a Locale with an empty language, recording
        // its display name in mLocaleMap. Each code is then formatted with format_country_phones
        // from the name and calling code. The labels are sorted again, so the dialog lists them in
        // label order.
        mSubscription = AndroidObservable.bindActivity(this, Observable.from(supportedRegions).toSortedList().flatMap(new Func1<List<String>, Observable<?>>() {
            @Override
            public Observable<?> call(List<String> strings) {
                return Observable.from(strings).map(new Func1<String, String>() {
                    @Override
                    public String call(String regionCode) {
                        Locale locale = new Locale("", regionCode);
                        mLocaleMap.put(locale.getDisplayCountry(), locale);
                        return getString(R.string.format_country_phones, locale.getDisplayCountry(), phoneNumberUtil.getCountryCodeForRegion(regionCode));
                    }
                });
            }
        }).toSortedList()).subscribe(new Action1<List<Object>>() {
            @Override
            public void call(List<Object> objects) {
                simpleListDialogBuilder.setItems(objects.toArray(new String[objects.size()]));
                simpleListDialogBuilder.show();
                dismissProgressDialog();

            }
        }, Schedulers.computation());
    }

    @Override
    public void onListItemSelected(String value, int number) {
        // Splits the label at " (+" and uses the part before it as the display name. If the label
        // lacks that marker, the whole label is used as the key. If the name is not in mLocaleMap,
        // the country code stays unchanged.
        String[] splittedString = value.split(" \\(\\+");
        if (splittedString.length != 0) {
            Locale selectedCountryLocale = mLocaleMap.get(splittedString[0]);
            if (selectedCountryLocale != null) {
                mRegionCode = selectedCountryLocale.getCountry();
                setCountryCode(mRegionCode);
            }
        }
    }

    /**
     * Turns a region into its calling code with a leading plus. For example, "EG" gives 20, which
     * becomes "+20", and that value is both stored and shown.
     */
    private void setCountryCode(String regionCode) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        int countryCode = phoneNumberUtil.getCountryCodeForRegion(regionCode);
        mCountryCode = "+" + countryCode;
        mCountryCodeEditText.setText(mCountryCode);
    }

    /**
     * Handles the editMobileNumber reply. On success it reveals the code field and send button and
     * hides the number entry, so only the second step remains.
     */
    private class ResponseSubscriber extends Subscriber<Response> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            dismissProgressDialog();
            // Retrofit errors can carry a server message, which showRetrofitError shows. Any other
            // error gets a generic alert.
            if (e instanceof RetrofitError) {
                showRetrofitError((RetrofitError) e, "Error Entering Phone Number");
            } else {
                Crouton.showText(VerifyPhoneActivity.this, "Error Entering Phone Number", Style.ALERT);
            }
        }

        @Override
        public void onNext(Response response) {
            dismissProgressDialog();
            mSendRequestCodeButton.setVisibility(View.VISIBLE);
            mCodeEditText.setVisibility(View.VISIBLE);
            mEnterMobileNumberButton.setVisibility(View.GONE);
            mMobileNumberHolder.setVisibility(View.GONE);
            Toast.makeText(VerifyPhoneActivity.this, "Phone Number Entered Successfully!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the verifyMobileNumber reply. Any error gets the same alert, without reading a
     * server message.
     */
    private class VerificationSubscriber extends Subscriber<Response> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            dismissProgressDialog();
            Crouton.showText(VerifyPhoneActivity.this, "Error Verifying Number", Style.ALERT);
        }

        @Override
        public void onNext(Response response) {
            dismissProgressDialog();
            Toast.makeText(VerifyPhoneActivity.this, "Phone Number Verified Successfully!", Toast.LENGTH_SHORT).show();
            // The verified flag is saved before continueToApp starts the next screens.
            Session.setMobileVerified(VerifyPhoneActivity.this, true);
            continueToApp();
        }
    }
}
