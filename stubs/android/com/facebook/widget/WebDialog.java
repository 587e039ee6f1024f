// Stand-in for the Facebook SDK 3 web dialog (app requests): a plain dialog with the message, the recipient, Send and
// Cancel, and no network. Send completes with a request id when the session is open; Cancel or back completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicInteger;

public class WebDialog extends Dialog {
    private static final AtomicInteger sRequestCount = new AtomicInteger();

    private final OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, final Session session, final Bundle parameters, String message, OnCompleteListener listener) {
        super(context);
        mListener = listener;
        setTitle("Facebook");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(message + "\n" + parameters.getString("to", ""));
        layout.addView(text);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        layout.addView(cancel);
        setContentView(layout);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (session == null || !session.isOpened()) {
                    complete(null, new FacebookException("No open Facebook session to send the request from"));
                } else {
                    Bundle values = new Bundle();
                    values.putString("request", String.valueOf(sRequestCount.incrementAndGet()));
                    values.putString("to", parameters.getString("to"));
                    complete(values, null);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel and back give a plain FacebookException here, whereas the Facebook SDK
                // reports a cancelled dialog with its subclass FacebookOperationCanceledException.
                complete(null, new FacebookException("User canceled the request"));
            }
        });
    }

    private void complete(Bundle values, FacebookException error) {
        if (mListener != null) {
            mListener.onComplete(values, error);
        }
    }

    public static class RequestsDialogBuilder {
        private final Context mContext;
        private final Session mSession;
        private final Bundle mParameters;
        private String mMessage = "";
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
            mSession = session;
            mParameters = parameters == null ? new Bundle() : parameters;
        }

        public RequestsDialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mSession, mParameters, mMessage, mListener);
        }
    }
}
