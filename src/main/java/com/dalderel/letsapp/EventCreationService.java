/*
 * Sends a new event to the backend in the background and reports the outcome in a notification.
 * The static createEvent packs an Event, category id, cover photo Uri and guests into intent
 * extras. onHandleIntent unpacks them on the IntentService worker thread into the instance fields,
 * and the private createEvent then POSTs them. createEventBody and the guest helpers read those
 * fields to build the multipart body, so the fields must be filled before the body is built. The
 * progress notification and the later success or failure notification share the tag "event" and
 * one id, so the result replaces the progress entry.
 */
package com.dalderel.letsapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.OkHttpRequest;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class EventCreationService extends IntentService {
    private static final String ACTION_CREATE_EVENT = "com.dalderel.letsapp.action.CREATE_EVENT";

    /**
     * Process-wide counter for notification ids, starting at 4095 and growing by one per request,
     * so the first event uses 4095 and the next 4096; being static, it restarts at 4095 in a new
     * process.
     */
    private static int lastNotificationId = 4095;

    /**
     * These fields hold only the request being handled; onHandleIntent overwrites them for each
     * intent, which works because IntentService handles intents one at a time on a single worker
     * thread.
     */
    private Event mEvent;
    private String mEventCategoryId;
    private Uri mEventPhotoUri;
    private List<User> mInitialGuests;

    /**
     * The extra keys written here must match the keys onHandleIntent reads, or the value silently
     * falls back to that reader's default. The cover Uri and category id travel beside the Event
     * rather than inside it.
     */
    public static void createEvent(Context ctx, Event event, String eventCategoryId, Uri coverPhotoUri, User[] guests) {
        Intent intent = new Intent(ctx, EventCreationService.class);
        intent.setAction(ACTION_CREATE_EVENT);

        intent.putExtra("event_name", event.title);
        intent.putExtra("event_tagline", event.tag_line);
        intent.putExtra("event_private", event.IsPrivate);
        intent.putExtra("event_photo", coverPhotoUri);
        intent.putExtra("event_category", eventCategoryId);
        intent.putExtra("repeat_enabled", event.IsRepeatEnabled);
        intent.putExtra("setting_repeat_every", event.settingRepeatEvery);
        intent.putExtra("setting_chatting_enabled", event.setting_chatting_enabled);
        intent.putExtra("time_undecided", event.TimeUpForVote);
        intent.putExtra("place_undecided", event.PlaceUpForVote);
        intent.putExtra("place", event.location);
        intent.putExtra("time", event.starts_at);
        intent.putExtra("tag_line", event.tag_line);
        intent.putExtra("reminder_enabled", event.IsReminderEnabled);
        intent.putExtra("reminder_minutes", event.ReminderMinutes);
        // The User array is stored as a Parcelable array and rebuilt on the other side with
        // User.fromParcelableArray.
        intent.putExtra("guests", guests);
        ctx.startService(intent);
    }

    public EventCreationService() {
        super("EventCreationService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, so nothing is posted and no notification appears.
        if (intent != null) {
            // Crashlytics is set up here so that the Crashlytics.log and logException calls in
            // createEventBody have an initialised kit.
            Fabric.with(this, new Crashlytics());
            mEvent = new Event();
            mEvent.title = intent.getStringExtra("event_name");
            mEvent.tag_line = intent.getStringExtra("event_tagline");
            // Missing boolean extras default to false, except chatting, which defaults to true;
            // missing ints default to 0.
            mEvent.IsPrivate = intent.getBooleanExtra("event_private", false);
            mEvent.TimeUpForVote = intent.getBooleanExtra("time_undecided", false);
            mEvent.PlaceUpForVote = intent.getBooleanExtra("place_undecided", false);
            mEventPhotoUri = intent.getParcelableExtra("event_photo");
            mEventCategoryId = intent.getStringExtra("event_category");
            mEvent.location = intent.getParcelableExtra("place");
            mEvent.starts_at = (Calendar) intent.getSerializableExtra("time");
            mEvent.IsRepeatEnabled = intent.getBooleanExtra("repeat_enabled", false);
            mEvent.settingRepeatEvery = intent.getIntExtra("setting_repeat_every", 0);
            mEvent.setting_chatting_enabled = intent.getBooleanExtra("setting_chatting_enabled", true);
            mEvent.IsReminderEnabled = intent.getBooleanExtra("reminder_enabled", false);
            mEvent.ReminderMinutes = intent.getIntExtra("reminder_minutes", 0);
            // The guest list is always non-null after this point. When the parceled array comes
            // back null, the list stays empty and no guest parts are added.
            mInitialGuests = new LinkedList<>();
            User[] guests = User.fromParcelableArray(intent.getParcelableArrayExtra("guests"));
            if (guests != null) {
                mInitialGuests.addAll(Arrays.asList(guests));
            }

            createEvent();
        }
    }

    /**
     * Shows an ongoing progress notification, then runs the HTTP request synchronously on the
     * worker thread. It then hands the same notification id to the success or failure handler.
     */
    private void createEvent() {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String contentText = "Creating Event " + mEvent.title;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Creating Event")
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setTicker("Submitting your event")
                        .setDefaults(64)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setOngoing(true);
        // Zero max and progress with indeterminate set to true give a spinning bar, not a
        // percentage.
        mBuilder.setProgress(0, 0, true);
        // The id is captured before the shared counter is bumped, so the outcome notification
        // reuses exactly this id and replaces the progress entry.
        int curr = lastNotificationId;
        lastNotificationId++;
        mNotificationManager.notify("event", curr, mBuilder.build());

        // The whole event, cover image included, goes in one multipart POST to the backend's
        // events endpoint.
        OkHttpRequest mHttpRequest = new OkHttpRequest(AppConfig.getBackendUrl() + "/api/events");
        mHttpRequest.setMethod("POST");

        mHttpRequest.setParams(createEventBody());
        mHttpRequest.setHeader("Accept", "application/vnd.mateegy version=1");
        // Without a stored token, the request is still sent, only with no Authorization header.
        String accessToken = PreferencesHelper.getStringPreference(getApplicationContext(), "oauth_access_token_0", null);
        if (accessToken != null) {
            mHttpRequest.setHeader("Authorization", "Bearer " + accessToken);
        }
        try {
            mHttpRequest.run();
            String mResponseBody = mHttpRequest.getResponse();
            int mResponseCode = mHttpRequest.getResponseCode();
            // Any 2xx code counts as success, for example 201. A code such as 422 or 500 takes the
            // failure path.
            if (mResponseCode >= 200 && mResponseCode < 300) {
                onEventCreationFinished(curr, mResponseBody);
            } else {
                onEventCreationFailed(curr);
            }
        } catch (Exception e) {
            onEventCreationFailed(curr);
        }
    }

    /**
     * Tapping the failure notification opens CreateEventActivity. Using the notification id as the
     * request code keeps each PendingIntent distinct, and FLAG_ONE_SHOT lets it fire only once.
     */
    private void onEventCreationFailed(int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent nextIntent = new Intent(this, CreateEventActivity.class);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                notificationId,
                nextIntent,
                PendingIntent.FLAG_ONE_SHOT);
        String contentText = "Event Creation Failed";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("LetsApp")
                        .setContentText(contentText)
                        .setDefaults(65)
                        .setOngoing(true)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(pending);

        mNotificationManager.notify("event", notificationId, mBuilder.build());
    }

    /**
     * The response body is parsed as an Event only to take its id for EventDetailsActivity. The
     * notification title comes from the title the user submitted, not from the response.
     */
    private void onEventCreationFinished(int notificationId, String response) {
        Event result = GsonHelper.getGson().fromJson(response, Event.class);
        Logr.d("CREATE", "Created Event " + response);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent nextIntent = new Intent(this, EventDetailsActivity.class);
        Logr.d("CREATE", result.id);
        nextIntent.putExtra("event_id", result.id);
        // The notification id doubles as the request code, so the pending intents of two finished
        // events do not overwrite each other's event_id extra.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                notificationId,
                nextIntent,
                PendingIntent.FLAG_ONE_SHOT);
        String contentText = "Event Created";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(mEvent.title)
                        .setContentText(contentText)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setOngoing(false)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(pending);

        mNotificationManager.notify("event", notificationId, mBuilder.build());

    }

    /**
     * Builds the form fields in the nested event[...] naming. Every text part uses the device's
     * default charset. Optional parts are added only when their setting is enabled or their value
     * is present.
     */
    private MultipartEntityBuilder createEventBody() {
        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        ContentType mTextContentType = ContentType.create("text/plain", Charset.defaultCharset());
        multipartEntity.setCharset(Charset.defaultCharset());
        multipartEntity.addTextBody("event[title]", mEvent.title, mTextContentType);
        multipartEntity.addTextBody("event[tag_line]", mEvent.tag_line, mTextContentType);
        multipartEntity.addTextBody("event[setting_chatting_enabled]", String.valueOf(mEvent.setting_chatting_enabled), mTextContentType);
        // The reminder interval is sent only when reminders are on. A disabled reminder therefore
        // sends no interval at all rather than 0.
        if (mEvent.IsReminderEnabled) {
            multipartEntity.addTextBody("event[setting_reminder_interval]", String.valueOf(mEvent.ReminderMinutes), mTextContentType);
        }
        if (mEventCategoryId != null) {
            multipartEntity.addTextBody("event[category_id]", String.valueOf(mEventCategoryId), mTextContentType);
        }
        // The cover is decoded through Picasso as an RGB_565 bitmap and re-encoded as a JPEG at
        // quality 100 into a temp file in the cache directory. That file's stream becomes the
        // cover part. Picasso's synchronous get() is fine here because this runs on the worker
        // thread, not the main thread.
        if (mEventPhotoUri != null) {
            boolean mIsSuccesfullyCompressed = false;
            try {
                File mNewFile = File.createTempFile("new_event_", ".jpg", getCacheDir());
                Crashlytics.log("Created temp file for compressing image " + mNewFile.getAbsolutePath());
                FileOutputStream mFileStream = new FileOutputStream(mNewFile);
                try {
                    Bitmap mImage = Picasso.with(this)
                            .load(mEventPhotoUri)
                            .config(Bitmap.Config.RGB_565).get();
                    mImage.compress(Bitmap.CompressFormat.JPEG, 100, mFileStream);
                } finally {
                    mFileStream.close();
                }
                multipartEntity.addBinaryBody("event[cover]", new FileInputStream(mNewFile), ContentType.create("image/jpeg", Charset.defaultCharset()), "cover.jpeg");
                // The flag is set only after the part was added, so any exception above leaves it
                // false and triggers the fallback.
                mIsSuccesfullyCompressed = true;
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage(), e);
            } catch (IOException e) {
                Crashlytics.logException(e);

            } finally {
                // Fall back to uploading the original image when compression did not succeed
                if (!mIsSuccesfullyCompressed) {
                    try {
                        // The fallback sends the original content straight from the Uri, still
                        // labelled as JPEG. If the Uri cannot be opened either, the body goes out
                        // with no cover part.
                        multipartEntity.addBinaryBody("event[cover]", getContentResolver().openInputStream(mEventPhotoUri), ContentType.create("image/jpeg", Charset.defaultCharset()), "cover.jpeg");
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }

            }
        }

        multipartEntity.addTextBody("event[setting_private]", String.valueOf(mEvent.IsPrivate), mTextContentType);
        if (mEvent.starts_at != null) {
            // The formatter takes the Calendar's own time zone, so the printed offset matches the
            // chosen zone. For example, 18:30 in a zone two hours ahead of UTC prints its time
            // part as 18:30:00+02:00, with no milliseconds.
            DateTimeFormatter mISO = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.forTimeZone(mEvent.starts_at.getTimeZone()));
            multipartEntity.addTextBody("event[starts_at]", mISO.print(mEvent.starts_at.getTimeInMillis()), mTextContentType);
        }

        // The server's decided flags are the inverse of the up-for-vote flags. When the time is up
        // for vote, the value sent is "false".
        multipartEntity.addTextBody("event[starts_at_decided]", String.valueOf(!mEvent.TimeUpForVote), mTextContentType);
        if (mEvent.IsRepeatEnabled) {
            // The repeat interval is sent only when repeat is enabled, just as the reminder
            // interval is.
            multipartEntity.addTextBody("event[setting_repeat_every]", String.valueOf(mEvent.settingRepeatEvery), mTextContentType);
        }
        // Guest inviting is always sent as enabled; nothing the caller passes changes it.
        multipartEntity.addTextBody("event[setting_guests_invite]", "true", mTextContentType);
        if (mEvent.location != null) {
            // A location that already has an id is referenced by that id alone. Otherwise a new
            // location is described by name, address and coordinates, plus the optional
            // foursquare_id.
            if (mEvent.location.id != null) {
                multipartEntity.addTextBody("event[location_attributes][id]", mEvent.location.id, mTextContentType);
            } else {
                if (mEvent.location.foursquare_id != null) {
                    multipartEntity.addTextBody("event[location_attributes][foursquare_id]", mEvent.location.foursquare_id, mTextContentType);
                }
                multipartEntity.addTextBody("event[location_attributes][name]", mEvent.location.name, mTextContentType);
                multipartEntity.addTextBody("event[location_attributes][address]", mEvent.location.address, mTextContentType);
                multipartEntity.addTextBody("event[location_attributes][longitude]", String.valueOf(mEvent.location.longitude), mTextContentType);
                multipartEntity.addTextBody("event[location_attributes][latitude]", String.valueOf(mEvent.location.latitude), mTextContentType);
            }

        }
        multipartEntity.addTextBody("event[location_decided]", String.valueOf(!mEvent.PlaceUpForVote), mTextContentType);
        // Guests follow every other field in the body.
        if (mInitialGuests != null) {
            addGuestsToMultipartEntity(multipartEntity);
        }

        return multipartEntity;
    }

    /**
     * The list position becomes the form index, so the first guest's fields go under
     * guests_attributes[0], the second's under [1], and so on.
     */
    private void addGuestsToMultipartEntity(MultipartEntityBuilder multipartBuilder) {
        for (int i = 0; i < mInitialGuests.size(); i++) {
            User person = mInitialGuests.get(i);
            addPersonToMultipartEntityAtIndex(i, person, multipartBuilder);
        }
    }

    /**
     * Picks the fields to send from the guest's source. Contacts send name and phone number,
     * FAKEGROUP entries send group_id, and MATEEGY users send id. Facebook guests send a networks
     * entry with provider and identifier. Any other source adds no parts, so that index is skipped
     * in the form.
     */
    private void addPersonToMultipartEntityAtIndex(int i, User person, MultipartEntityBuilder multipartBuilder) {
        ContentType mTextContentType = ContentType.create("text/plain", Charset.defaultCharset());
        if (person.source == User.UserSource.CONTACT) {
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][name]", person.name, mTextContentType);
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][phone_number]", person.phone_number, mTextContentType);
        } else if (person.source == User.UserSource.FAKEGROUP) {
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][group_id]", person.id, mTextContentType);
        } else if (person.source == User.UserSource.MATEEGY) {
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][id]", person.id, mTextContentType);
        } else if (person.source == User.UserSource.FACEBOOK) {
            // A Facebook guest's name is optional; the network identifier is always sent.
            if (person.name != null) {
                multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][name]", person.name, mTextContentType);
            }
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][provider]", "facebook", mTextContentType);
            multipartBuilder.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][identifier]", person.id, mTextContentType);
        }
    }


}
