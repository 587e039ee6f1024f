/*
 * Dialog-styled activity configured entirely by intent extras: the message text, up to three
 * button labels, an optional photo URI, an "action", an "id" and a "type". A "type" of "event"
 * shows a detail button and makes both it and the photo open EventDetailsActivity for the id. A
 * "type" of "user" makes the photo open ProfileActivity for that id. Clicks dispatched through
 * onClick decide what the caller gets back: positive and negative return RESULT_OK with the
 * original extras plus a "positive" flag, while neutral and dismiss return RESULT_CANCELED.
 */
package com.dalderel.letsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalderel.letsapp.util.ImageUtilities;

public class ConfirmationDialogActivity extends Activity implements View.OnClickListener {


    /**
     * Read from the "action" extra; when present, a click on the photo goes through onClick.
     */
    private String mAction;
    /**
     * Read from the "id" extra; it is forwarded as "event_id" or "user_id" to detail screens,
     * depending on the type.
     */
    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation_with_photo);

        setMessage(getIntent().getStringExtra("text"));
        setPositiveButtonText(getIntent().getStringExtra("positive"));
        setNegativeButtonText(getIntent().getStringExtra("negative"));
        setNeutralButtonText(getIntent().getStringExtra("neutral"));

        mAction = getIntent().getStringExtra("action");
        mId = getIntent().getStringExtra("id");

        ImageView imageView = (ImageView) findViewById(R.id.img_dialog_image);
        String uri = getIntent().getStringExtra("photo_uri");
        // With no "photo_uri" extra, the image view keeps whatever the layout gives it.
        if (uri != null) {
            ImageUtilities.displayImage(this, uri, imageView, true, false);
        }

        if (mAction != null) {
            // For types "event" and "user" this listener is replaced below, because a view keeps
            // only its last click listener. The image case in onClick therefore runs only for
            // other types.
            imageView.setOnClickListener(this);
        }

        String type = getIntent().getStringExtra("type");

        // Hidden by default with INVISIBLE, which keeps its layout space; only the "event" type
        // reveals it.
        findViewById(R.id.btn_dialog_detail).setVisibility(View.INVISIBLE);
        if ("event".equals(type)) {
            findViewById(R.id.btn_dialog_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_dialog_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog itself stays open after launching details; only onClick paths
                    // call finish.
                    Intent showEventIntent = new Intent(getApplicationContext(), EventDetailsActivity.class);
                    showEventIntent.putExtra("event_id", mId);
                    startActivity(showEventIntent);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent showEventIntent = new Intent(getApplicationContext(), EventDetailsActivity.class);
                    showEventIntent.putExtra("event_id", mId);
                    startActivity(showEventIntent);
                }
            });
        } else if ("user".equals(type)) {

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent userProfileActivity = new Intent(getApplicationContext(), ProfileActivity.class);
                    userProfileActivity.putExtra("user_id", mId);
                    startActivity(userProfileActivity);
                }
            });
        }
    }

    public void setPositiveButtonText(String text) {
        Button button = (Button) findViewById(R.id.btn_dialog_positive);
        // A null label leaves the button exactly as the layout defines it; the other two setters
        // follow the same rule.
        if (text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }

    }

    public void setNegativeButtonText(String text) {
        Button button = (Button) findViewById(R.id.btn_dialog_negative);
        if (text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    public void setNeutralButtonText(String text) {
        Button button = (Button) findViewById(R.id.btn_dialog_neutral);
        if (text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String text) {
        TextView textView = (TextView) findViewById(R.id.txt_dialog_text);
        // A missing "text" extra passes null, which TextView shows as empty text.
        textView.setText(text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dismiss:
            case R.id.btn_dialog_neutral:
                setResult(RESULT_CANCELED);
                finish();

                break;
            case R.id.img_dialog_image:
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED with
                // no data.
                launchAction();
                finish();
                break;
            case R.id.btn_dialog_negative:
                Bundle args = new Bundle();
                // Re-putting "id" after copying the original extras overwrites it with the same
                // value.
                args.putString("id", getIntent().getStringExtra("id"));
                args.putBoolean("positive", false);

                Intent resultIntent = new Intent();
                // Copies every incoming extra into the result first. For example, input extras id
                // "42" and action "x" come back as id "42", action "x" and positive false.
                resultIntent.putExtras(getIntent());
                resultIntent.putExtras(args);
                setResult(RESULT_OK, resultIntent);
                finish();

                break;
            case R.id.btn_dialog_positive:
                Bundle resultArgs = new Bundle();
                resultArgs.putString("id", getIntent().getStringExtra("id"));
                // Same result as the negative branch except that "positive" is true, which lets
                // the caller tell the two apart while both report RESULT_OK.
                resultArgs.putBoolean("positive", true);

                Intent result = new Intent();
                result.putExtras(getIntent());
                result.putExtras(resultArgs);
                setResult(RESULT_OK, result);
                finish();

                break;
        }

    }

    private void launchAction() {
        if ("event".equals(mAction)) {
        }
    }
}
