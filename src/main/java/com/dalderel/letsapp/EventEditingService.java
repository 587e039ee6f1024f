/*
 * Sends an edited event to the backend as a multipart PATCH request on the service's background
 * worker thread, and reports progress and outcome through a status-bar notification. The static
 * editEvent packs the event fields, category id, cover photo Uri and guest array into Intent
 * extras. onHandleIntent unpacks them into the instance fields mEvent, mInitialGuests,
 * mEventPhotoUri and mEventCategoryId, then calls the private editEvent. That method posts an
 * ongoing progress notification, builds the body through createEventBody and the guest helpers,
 * and runs the request. It then replaces the notification, under the same tag and id, with a
 * success or a failure one. The fields are rewritten for each intent before they are read, so each
 * request sees only its own values.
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

public class EventEditingService extends IntentService {
    /**
     * Action set on every intent built by the static editEvent; onHandleIntent does not check it,
     * so any intent delivered to the service is handled as an edit.
     */
    private static final String ACTION_EDIT_EVENT = "com.dalderel.letsapp.action.EventEditingService";
    /**
     * Source of notification ids for the process: the first edit uses 4095, the next 4096, and so
     * on. One edit keeps its id for the progress, success and failure notifications, so each later
     * one replaces the earlier.
     */
    private static int lastNotificationId = 4095;
    /**
     * Rebuilt from the extras of the intent being handled; read by editEvent, createEventBody and
     * both result callbacks.
     */
    private Event mEvent;
    /**
     * Guests in the order they were passed; a guest's list position becomes its index in the
     * guests_attributes field names.
     */
    private List<User> mInitialGuests;
    /**
     * Cover photo to upload; null means no event[cover] part is added.
     */
    private Uri mEventPhotoUri;
    /**
     * Category id to send; null leaves event[category_id] out of the body.
     */
    private String mEventCategoryId;






    /**
     * Packs the event into extras and starts the service, returning at once; the upload happens
     * later in onHandleIntent. The keys here must match the ones read there: the tag line is put
     * under both event_tagline and tag_line, but only event_tagline is read back. Passing guests
     * through the Parcelable[] overload requires User to be Parcelable, and starts_at travels as a
     * Serializable Calendar.
     */
    public static void editEvent(Context context, Event event, String eventCategoryId, Uri eventCoverPhotoUri, User[] guests) {
        Intent editingService = new Intent(context, EventEditingService.class);
        editingService.setAction(ACTION_EDIT_EVENT);
        editingService.putExtra("event_id", event.id);
        editingService.putExtra("event_name", event.title);
        editingService.putExtra("event_tagline", event.tag_line);
        editingService.putExtra("event_private", event.IsPrivate);
        editingService.putExtra("event_photo", eventCoverPhotoUri);
        editingService.putExtra("event_category", eventCategoryId);
        editingService.putExtra("repeat_enabled", event.IsRepeatEnabled);
        editingService.putExtra("setting_repeat_every", event.settingRepeatEvery);
        editingService.putExtra("setting_chatting_enabled", event.setting_chatting_enabled);
        editingService.putExtra("reminder_enabled", event.IsReminderEnabled);
        editingService.putExtra("reminder_minutes", event.ReminderMinutes);
        editingService.putExtra("time_undecided", event.TimeUpForVote);
        editingService.putExtra("place_undecided", event.PlaceUpForVote);
        editingService.putExtra("place", event.location);
        editingService.putExtra("time", event.starts_at);
        editingService.putExtra("tag_line", event.tag_line);
        editingService.putExtra("guests", guests);

        context.startService(editingService);
    }

    public EventEditingService() {
        super("EventEditingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logr.d("START SERvice", "createEvent");
        // A null intent, which the system may deliver when restarting the service, is ignored and
        // nothing is sent.
        if (intent != null) {
            // Starts Crashlytics in this process so the Crashlytics.log and logException calls in
            // createEventBody have a running kit.
            Fabric.with(this, new Crashlytics());

            mEvent = new Event();
            mEvent.id = intent.getStringExtra("event_id");
            mEvent.title = intent.getStringExtra("event_name");
            mEvent.tag_line = intent.getStringExtra("event_tagline");
            // Missing boolean extras default to false, except chatting, which defaults to true;
            // missing int extras default to 0.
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
            // A fresh list for each intent, so guests from an earlier edit never carry over; if no
            // guest array comes back, the list stays empty.
            mInitialGuests = new LinkedList<>();
            User[] guests = User.fromParcelableArray(
                    intent.getParcelableArrayExtra("guests"));
            if (guests != null) {
                 mInitialGuests.addAll(Arrays.asList(guests));
            }

            editEvent();
        }
    }

    /**
     * Runs synchronously on the worker thread. It shows an indeterminate progress notification and
     * sends the PATCH. It then passes the same notification id to onEventEditingFinished for a 2xx
     * status, or to onEventEditingFailed for any other status or any exception thrown while
     * building or running the request.
     */
    private void editEvent() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String resultText = "Editing Event " + mEvent.title;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Editing Event")
                .setContentText(resultText)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setTicker("Submitting your changes")
                .setDefaults(64)
                .setContentIntent(PendingIntent.getActivity(this,0,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        // Max and progress are both 0 with indeterminate set, so the bar animates without a
        // percentage.
        mBuilder.setProgress(0,0,true);

        // Post-increment: this edit takes the current value and the next edit gets one more.
        int id = lastNotificationId++;
        // Tag plus id identify the notification; the result methods notify with the same pair to
        // replace this one.
        mNotificationManager.notify("event", id, mBuilder.build());

        String eventUri = AppConfig.getBackendUrl() + "/api/events/" + mEvent.id;

        OkHttpRequest mHttpRequest = new OkHttpRequest(eventUri);
        mHttpRequest.setMethod("PATCH");

        // The body is built here, before the request runs, so the photo compression in
        // createEventBody also happens on this worker thread.
        mHttpRequest.setParams(createEventBody());
        mHttpRequest.setHeader("Accept", "application/vnd.mateegy version=1");


        // Read under the same key EventsActivity checks; when it is absent the request is sent
        // without an Authorization header.
        String accessToken = PreferencesHelper.getStringPreference(getApplicationContext(), "oauth_access_token_0", null);
        if (accessToken != null) {
            mHttpRequest.setHeader("Authorization", "Bearer " + accessToken);
        }

        try {
            mHttpRequest.run();
            String mResponseBody = mHttpRequest.getResponse();
            int mResponseCode = mHttpRequest.getResponseCode();
            // Only statuses 200 to 299 count as success; for example 204 succeeds, while 304 or
            // 422 goes to the failure path.
            if (mResponseCode >= 200 && mResponseCode < 300) {
                onEventEditingFinished(id, mResponseBody);
            } else {
                onEventEditingFailed(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onEventEditingFailed(id);
        }
    }


    /**
     * Replaces the progress notification with a failure one whose tap opens CreateEventActivity.
     * The notification id doubles as the PendingIntent request code, so failed edits with
     * different ids get separate PendingIntents; FLAG_ONE_SHOT allows each to be sent once.
     */
    private void onEventEditingFailed(int notificationId) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent failIntent = new Intent(this, CreateEventActivity.class);
        PendingIntent failurePendingIntent = PendingIntent.getActivity(this, notificationId, failIntent, PendingIntent.FLAG_ONE_SHOT);

        final String resultText = "Event Editing Failed";

        // Ongoing stops the user from swiping it away, while auto-cancel still removes it once
        // tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LetsApp")
                .setContentText(resultText)
                .setDefaults(65)
                .setOngoing(true)
                .setAutoCancel(true);

        mBuilder.setContentIntent(failurePendingIntent);

        mNotificationManager.notify("event", notificationId, mBuilder.build());
    }


    /**
     * Replaces the progress notification with a success one whose tap opens EventDetailsActivity
     * for mEvent.id. The response body is only logged, so the title shown is the local event title
     * rather than anything returned by the server.
     */
    private void onEventEditingFinished(int notificationId, String response) {
        Logr.d("CREATE", "Created Event " + response);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent eventDetails = new Intent(this, EventDetailsActivity.class);
        Logr.d("CREATE", mEvent.id);
        eventDetails.putExtra("event_id", mEvent.id);

        PendingIntent eventDetailsPendingIntent = PendingIntent.getActivity(this, notificationId, eventDetails, PendingIntent.FLAG_ONE_SHOT);

        final String resultText = "Event Edited";

        // Not ongoing, so it can be dismissed; auto-cancel also clears it on tap.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mEvent.title)
                .setContentText(resultText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(false)
                .setAutoCancel(true);

        mBuilder.setContentIntent(eventDetailsPendingIntent);

        mNotificationManager.notify("event", notificationId, mBuilder.build());
    }

    /**
     * Builds the multipart form using bracketed nested field names such as event[title], with
     * every text part typed text/plain in the device default charset. Optional fields appear only
     * when their flag or value is set. The cover photo is first tried as a recompressed JPEG from
     * a temp file, then as the original stream.
     */
    private MultipartEntityBuilder createEventBody() {
        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        ContentType contentType = ContentType.create("text/plain", Charset.defaultCharset());
        multipartEntity.setCharset(Charset.defaultCharset());

        multipartEntity.addTextBody("event[title]", mEvent.title, contentType);
        multipartEntity.addTextBody("event[tag_line]", mEvent.tag_line, contentType);
        multipartEntity.addTextBody("event[setting_chatting_enabled]",String.valueOf(mEvent.setting_chatting_enabled), contentType);
        // The reminder interval is sent only when reminders are on; otherwise the part is absent
        // rather than 0.
        if (mEvent.IsReminderEnabled) {
            multipartEntity.addTextBody("event[setting_reminder_interval]", String.valueOf(mEvent.ReminderMinutes), contentType);
        }

        if (mEventCategoryId != null) {
            multipartEntity.addTextBody("event[category_id]", String.valueOf(mEventCategoryId), contentType);
        }
        if (mEventPhotoUri != null) {
            // Becomes true only after the compressed file is added as a part; the finally block
            // reads it to decide whether to fall back.
            boolean hasCompressedSuccesfully = false;
            try{
                // Created in the app cache directory with a unique generated name.
                File imageTempFile = File.createTempFile("new_event_", ".jpg", getCacheDir());
                Crashlytics.log("Created temp file for compressing image " + imageTempFile.getAbsolutePath());

                FileOutputStream fos = new FileOutputStream(imageTempFile);
                try {
                    // Picasso's get() loads synchronously, which this worker thread allows;
                    // RGB_565 decodes at 2 bytes per pixel with no alpha, half the memory of
                    // ARGB_8888.
                    Picasso.with(this).load(mEventPhotoUri).config(Bitmap.Config.RGB_565).get().compress(Bitmap.CompressFormat.JPEG, 100, fos); // 100 is compression quality;
                } finally {
                    // Closed in finally so the file handle is released even when loading or
                    // compressing throws.
                    fos.close();
                }

                // The part reads from the temp file when the body is written, so the file must
                // still exist when the request runs.
                multipartEntity.addBinaryBody("event[cover]", new FileInputStream(imageTempFile), ContentType.create("image/jpeg", Charset.defaultCharset()), "cover.jpeg");
                hasCompressedSuccesfully = true;
            }catch (FileNotFoundException e){
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp",e.getMessage(),e);
            }catch (IOException e){
                // Other I/O failures, such as a failed load, are only reported to Crashlytics; the
                // fallback in finally still runs.
                Crashlytics.logException(e);
            }finally{
                // fall back to the original image when compressing failed
                if(!hasCompressedSuccesfully){
                    try{
                        // Streams the photo straight from the content resolver; if that cannot be
                        // opened either, no event[cover] part is sent and the rest of the body is
                        // still built.
                        multipartEntity.addBinaryBody("event[cover]", getContentResolver().openInputStream(mEventPhotoUri), ContentType.create("image/jpeg", Charset.defaultCharset()), "cover.jpeg");
                    }catch (FileNotFoundException e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }

        }


        multipartEntity.addTextBody("event[setting_private]", String.valueOf(mEvent.IsPrivate), contentType);

        /******** Time *****************/
        if (mEvent.TimeUpForVote) {
            // An empty starts_at signals that the time is up for vote; this branch wins even when
            // a time is set.
            multipartEntity.addTextBody("event[starts_at]", "", contentType);
        } else if (mEvent.starts_at != null) {
            // Formats in the Calendar's own time zone, so a Calendar in a +02:00 zone prints its
            // local time followed by +02:00, with no milliseconds.
            DateTimeFormatter isoFormatterWithTimeZone = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.forTimeZone(mEvent.starts_at.getTimeZone()));
// Format miliseconds from date
            String startsAtISO = isoFormatterWithTimeZone.print(mEvent.starts_at.getTimeInMillis());
            multipartEntity.addTextBody("event[starts_at]", startsAtISO, contentType);
        }
        // Always sent, as the inverse of TimeUpForVote, even when no starts_at part was added.
        multipartEntity.addTextBody("event[starts_at_decided]", String.valueOf(!mEvent.TimeUpForVote), contentType);

        /******** Repeat ***************/
        if (mEvent.IsRepeatEnabled) {
            // The repeat interval is sent only while repeating is on.
            multipartEntity.addTextBody("event[setting_repeat_every]", String.valueOf(mEvent.settingRepeatEvery), contentType);
        }

        /********** Guests *************/
        multipartEntity.addTextBody("event[setting_guests_invite]", "true", contentType);

        /********* Location **************/
        if (mEvent.PlaceUpForVote) {
            // Place up for vote sends an empty location id, taking precedence over any location
            // set.
            multipartEntity.addTextBody("event[location_attributes][id]", "", contentType);
        } else if (mEvent.location != null) {
            // A location with an id is sent by id alone; one without an id is sent by name,
            // address and coordinates, with foursquare_id added only when present.
            if (mEvent.location.id != null) {
                multipartEntity.addTextBody("event[location_attributes][id]", mEvent.location.id, contentType);
            } else {
                if (mEvent.location.foursquare_id != null) {
                    multipartEntity.addTextBody("event[location_attributes][foursquare_id]", mEvent.location.foursquare_id, contentType);
                }
                multipartEntity.addTextBody("event[location_attributes][name]", mEvent.location.name, contentType);
                multipartEntity.addTextBody("event[location_attributes][address]", mEvent.location.address, contentType);
                multipartEntity.addTextBody("event[location_attributes][longitude]", String.valueOf(mEvent.location.longitude), contentType);
                multipartEntity.addTextBody("event[location_attributes][latitude]", String.valueOf(mEvent.location.latitude), contentType);
            }
        }

        // Always sent, as the inverse of PlaceUpForVote, like starts_at_decided.
        multipartEntity.addTextBody("event[location_decided]", String.valueOf(!mEvent.PlaceUpForVote), contentType);


        // After onHandleIntent the list is never null, so this check only matters if the field was
        // never set.
        if (mInitialGuests != null) {
            addGuestsToMultipartEntity( multipartEntity);
        }
        return multipartEntity;
    }

    /**
     * Passes each guest's list position as its index, so three guests use indices 0, 1 and 2; a
     * guest whose source matches no branch adds no parts, leaving its index unused.
     */
    private void addGuestsToMultipartEntity(MultipartEntityBuilder multipartEntity) {
        for (int i = 0; i < mInitialGuests.size(); i++) {
            User person = mInitialGuests.get(i);
            addPersonToMultipartEntityAtIndex( i, person,  multipartEntity);
        }
    }
    /**
     * Picks the fields that identify a guest from its source: CONTACT by name and phone number,
     * FAKEGROUP by group_id, MATEEGY by id, and FACEBOOK by a networks entry plus the name when
     * known. For example, a Facebook guest at index 2 adds
     * event[guests_attributes][2][networks_attributes][0][provider] = facebook and its id as the
     * identifier.
     */
    private void addPersonToMultipartEntityAtIndex(int i, User person, MultipartEntityBuilder multipartEntity) {
        ContentType contentType = ContentType.create("text/plain", Charset.defaultCharset());
        if (person.source == User.UserSource.CONTACT) {
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][name] =" + person.name);
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][name]", person.name, contentType);
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][phone_number] =" + person.phone_number);
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][phone_number]",  person.phone_number, contentType);
        }
        else if (person.source == User.UserSource.FAKEGROUP) {
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][group_id]", person.id, contentType);
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][group_id] =" + person.id);
        }
        else if (person.source == User.UserSource.MATEEGY) {
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][id]", person.id, contentType);
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][id] =" + person.id);
        }
        else if (person.source == User.UserSource.FACEBOOK) {
            if (person.name != null) {
                Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][name] =" + person.name);
                multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][name]", person.name, contentType);
            }
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][provider] =facebook");
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][provider]",  "facebook", contentType);
            Logr.v("multipartEntity.addTextBody", "event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][identifier] =" + person.id);
            multipartEntity.addTextBody("event[guests_attributes][" + String.valueOf(i) + "][networks_attributes][0][identifier]", person.id, contentType);
        }
    }

}
