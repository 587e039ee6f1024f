/*
 * Shows an event's comment thread as a chat list anchored to the bottom and lets the user post new
 * comments. Each new view loads the full list, then chains requests for comments newer than the
 * last known id. Scrolling to the top loads older comments. Posted text appears at once as a
 * pending local entry; the server reply later fills in its id, time and author. On failure the
 * entry is removed and the text goes back into the input. All comments live in one shared list
 * that the inner adapter renders, with one row layout for other people's messages and another for
 * one's own or pending ones.
 */
package com.dalderel.letsapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.data.EventComment;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.NewCommentRequestBody;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.DateUtilities;
import com.dalderel.letsapp.util.ImageUtilities;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import rx.Subscriber;

public class EventConversationFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, ResponseListener, AbsListView.OnScrollListener {
    /**
     * The event id travels in the arguments bundle, and onCreateView reads it back under the same
     * key.
     */
    public static EventConversationFragment newInstance(String eventId) {
        EventConversationFragment eventConversationFragment = new EventConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("event_id", eventId);
        eventConversationFragment.setArguments(bundle);
        return eventConversationFragment;
    }

    private String mEventId;
    @InjectView(R.id.lst_messages)
    ListView mConversationsListView;
    @InjectView(R.id.edtxt_message_content)
    EditText mNewCommentEditText;
    View mView;

    private MessagesListAdapter mEventCommentsAdapter = new MessagesListAdapter();
    /**
     * Single source of rows for the adapter. The initial load replaces its contents, earlier pages
     * go at the front, and newer pages and local posts go at the end.
     */
    private List<EventComment> mEventComments = new LinkedList<EventComment>();
    private Timer mTimer;

    /**
     * Id of the oldest loaded comment and the cursor for paging backward. Null means nothing older
     * is left, which stops the scroll trigger.
     */
    private String mFirstCommentId;
    /**
     * Id of the newest loaded comment and the cursor for the newer-comments request. If it is
     * still null when a request is made, "0" is used.
     */
    private String mLastCommentId;
    /**
     * Set while an earlier-comments request is running, so repeated scroll callbacks at the top
     * don't start a second one.
     */
    boolean isLoadingEarlierComments = false;

    static final int REQ_ADD_COMMENT = 164;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstanceState) {
        // Keeps the fragment and its comment list across configuration changes, while the view
        // itself is rebuilt and re-injected each time.
        setRetainInstance(true);
        mView = layoutInflater.inflate(R.layout.frgmt_event_conversation, root, false);
        mEventId = getArguments().getString("event_id");
        // Injection must come before setupListView and the listener wiring below, because both
        // dereference the injected fields.
        ButterKnife.inject(this, mView);
        setupListView();
        mNewCommentEditText.setOnEditorActionListener(this);
        mView.findViewById(R.id.btn_message_send).setOnClickListener(this);
        return mView;
    }

    private void setupListView() {
        // Normal transcript mode, together with stacking from the bottom, keeps the newest comment
        // in view when rows are added while the user is already at the end.
        mConversationsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mConversationsListView.setStackFromBottom(true);
        mConversationsListView.setOnScrollListener(this);
        mConversationsListView.setAdapter(mEventCommentsAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view triggers a full reload, which replaces the list rather than appending to
        // it.
        loadEventComments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    private void loadEventComments() {
        ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
                .listEventComments(mEventId), new EventCommentsSubscriber());
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This check runs on every scroll callback while row 0 is visible. The flag and the
        // non-null cursor are what limit it to one request at a time and stop it once the oldest
        // page has been reached.
        if (!isLoadingEarlierComments && absListView.getFirstVisiblePosition() == 0
                && mFirstCommentId != null) {
            loadEarlierComments();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_message_send:
                addNewComment();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // The bit test accepts more than DONE. For example, IME_ACTION_SEND (4) & IME_ACTION_DONE
        // (6) is 4, so Send also posts. Enter from a hardware keyboard counts as well.
        if ((actionId & EditorInfo.IME_ACTION_DONE) != 0
                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            handled = true;
            // Soft keyboard actions come without a key event; hardware keys send on key up
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                ; // Do nothing here
            else
                addNewComment();
        }

        // Returning true for Enter key-downs as well consumes them, so the editor does not apply
        // its own handling to them.
        return handled;
    }

    private void addNewComment() {
        String newContent = mNewCommentEditText.getText().toString();

        // Whitespace-only text counts as empty, and the text is kept in the field with an error
        // shown.
        if (newContent.trim().isEmpty()) {
            mNewCommentEditText.setError("Comment can't be empty");
        } else {
            // The field is cleared before the request so the user can type the next comment, and
            // on failure the subscriber puts the text back.
            mNewCommentEditText.getText().clear();

            // The same object goes to the subscriber and into the list, so onError can remove
            // exactly this entry.
            EventComment newLocalComment = new EventComment();
            ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
                    .addEventComments(mEventId, new NewCommentRequestBody(newContent)).retry(3), new NewCommentSubscriber(newLocalComment));

            newLocalComment.text = newContent;
            // IsLoaded false marks the comment as pending. Its row shows the progress bar instead
            // of the time, and NewCommentSubscriber searches only pending entries for its match.
            newLocalComment.IsLoaded = false;
            newLocalComment.user = new User();
            newLocalComment.user.name = "You";
            // A null user id selects the own-message layout and keeps this row from being grouped
            // with the row above it.
            newLocalComment.user.id = null;
            mEventComments.add(newLocalComment);
            mEventCommentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    @Override
    public void onSuccess(int id, String url, String params, LoadingTaskUiParams properties, boolean isCache) {


    }

    private void onNoMoreCommentsAvailable() {
        Toast.makeText(getActivity(), "No more comments", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isCache) {

    }

    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isCache) {
    }

    /**
     * Reads mEventComments directly, with no copy, so each change to that list is followed by
     * notifyDataSetChanged.
     */
    class MessagesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEventComments.size();
        }

        @Override
        public EventComment getItem(int i) {
            return mEventComments.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Server ids are numeric strings parsed as longs. A pending comment without an id
            // falls back to the absolute value of its hash code.
            return getItem(i).id != null ? Long.parseLong(getItem(i).id) : Math.abs(getItem(i).hashCode());
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            EventComment comment = getItem(position);
            // Type 1, the own-message layout, covers pending local comments (null user id),
            // comments with no context, and comments the server marks as the caller's own.
            // Everything else is type 0.
            if (comment.user.id == null || comment.context == null || comment.context.is_self) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            MessageViewHolder viewHolder;
            EventComment thisComment = mEventComments.get(position);

            // A recycled view always matches this position's view type, because the list recycles
            // by getItemViewType, so a layout is chosen only when inflating.
            if (view == null) {
                if (getItemViewType(position) == 0)
                    view = getActivity().getLayoutInflater().inflate(R.layout.list_item_event_conversation, viewGroup, false);
                else
                    view = getActivity().getLayoutInflater().inflate(R.layout.list_item_event_conversation_me, viewGroup, false);
            }
            // The holder is cached in the tag so each row view is injected only once.
            if (view.getTag() != null)
                viewHolder = (MessageViewHolder) view.getTag();
            else {
                viewHolder = new MessageViewHolder();
                ButterKnife.inject(viewHolder, view);
                view.setTag(viewHolder);
            }

            viewHolder.commentTextView.setText(thisComment.text);
            viewHolder.userNameTextView.setText(thisComment.user.name);

            Picasso.with(getActivity())
                    .load(thisComment.user.getAvatarPhotoUrl())
                    .transform(new ImageUtilities.CircularTransformation())
                    .placeholder(viewHolder.userProfileImageView.getDrawable())
                    .into(viewHolder.userProfileImageView);

            // Times are first shifted by translateTimeByTimezone. Comments less than a week old
            // then get a relative phrase, and older ones an abbreviated-month date.
            if (thisComment.created_at != null)
                viewHolder.timestampTextView.setText(DateUtils.getRelativeDateTimeString(getActivity(), DateUtilities
                        .translateTimeByTimezone(thisComment.created_at).getTimeInMillis(), 0L, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH));

            // Confirmed comments show their time, and pending ones show the progress bar wherever
            // the row layout has one.
            if (thisComment.IsLoaded) {
                viewHolder.timestampTextView.setVisibility(View.VISIBLE);
                if (viewHolder.loadingProgressBar != null)
                    viewHolder.loadingProgressBar.setVisibility(View.GONE);
            } else {
                viewHolder.timestampTextView.setVisibility(View.GONE);
                if (viewHolder.loadingProgressBar != null)
                    viewHolder.loadingProgressBar.setVisibility(View.VISIBLE);
            }

            // A comment from the same user as the row above hides its name and time, so
            // consecutive messages are grouped. Rows without a user id are never grouped. This
            // block runs after the IsLoaded block and sets the timestamp's visibility again,
            // replacing what that block set.
            if (position > 1 && getItem(position - 1).user != null && getItem(position - 1).user.id != null
                    && thisComment.user != null && getItem(position - 1).user.id.equals(thisComment.user.id)) {
                viewHolder.userNameTextView.setVisibility(View.GONE);
                viewHolder.timestampTextView.setVisibility(View.GONE);
            } else {
                viewHolder.userNameTextView.setVisibility(View.VISIBLE);
                viewHolder.timestampTextView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Row view references, filled by their injector and stored in the row's tag.
     */
    public class MessageViewHolder {
        @InjectView(R.id.img_poster_avatar)
        ImageView userProfileImageView;
        @InjectView(R.id.txt_message_poster)
        TextView userNameTextView;
        @InjectView(R.id.txt_message_time)
        TextView timestampTextView;
        @InjectView(R.id.txt_message_content)
        TextView commentTextView;
        @Optional
        @InjectView(R.id.prgrs_message_pending)
        ProgressBar loadingProgressBar;
    }

    /**
     * Handles the full initial load: it replaces the list, sets both paging cursors, then starts
     * the newer-comments chain. onError starts that chain too, so fetching newer comments begins
     * even if the first load fails.
     */
    private class EventCommentsSubscriber extends Subscriber<List<EventComment>> {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(getActivity(), "Error loading comments, please try again", Toast.LENGTH_SHORT).show();
            loadRecentComments();
        }

        @Override
        public void onNext(List<EventComment> eventComments) {
            mEventComments.clear();
            mEventComments.addAll(0, eventComments);

            if (mEventComments.size() > 0) {
                mFirstCommentId = mEventComments.get(0).id;
                mLastCommentId = mEventComments.get(mEventComments.size() - 1).id;
            } else
                mFirstCommentId = null;

            mEventCommentsAdapter.notifyDataSetChanged();

            loadRecentComments();
        }
    }

    /**
     * Requests comments older than mFirstCommentId. With no cursor, it only shows the "No more
     * comments" toast.
     */
    public void loadEarlierComments() {
        if (mFirstCommentId != null) {
            isLoadingEarlierComments = true;
            ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
                    .listEventComments(mEventId, mFirstCommentId, null), new EarlierCommentsSubscriber());
        } else
            onNoMoreCommentsAvailable();
    }

    /**
     * Clears the in-flight flag on completion or error so the next scroll to the top can page
     * again.
     */
    private class EarlierCommentsSubscriber extends Subscriber<List<EventComment>> {
        @Override
        public void onCompleted() {
            isLoadingEarlierComments = false;
        }

        @Override
        public void onError(Throwable e) {
            isLoadingEarlierComments = false;
        }

        @Override
        public void onNext(List<EventComment> eventComments) {
            // An empty page means the oldest comment is already loaded, and nulling the cursor
            // stops onScroll from asking for more.
            if (eventComments.size() == 0) {
                onNoMoreCommentsAvailable();
                mFirstCommentId = null;
            } else {
                mEventComments.addAll(0, eventComments);
                if (mEventComments.size() > 0) {
                    mFirstCommentId = mEventComments.get(0).id;
                    mEventCommentsAdapter.notifyDataSetChanged();
                    // After prepending n comments, selecting index n-1 keeps the reader near the
                    // rows they were viewing instead of jumping to the new first row. For example,
                    // with 20 new comments it selects row 19, the last one of the new page, right
                    // above the old first row.
                    mConversationsListView.setSelection(eventComments.size() - 1);
                } else
                    mFirstCommentId = null;
            }
        }
    }

    /**
     * Its subscriber calls this again after every result, so requests run back to back until one
     * fails; onError does not reschedule.
     */
    public void loadRecentComments() {
        if (mLastCommentId == null)
            mLastCommentId = "0"; // no comments yet: every comment is newer
        ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
                .listEventComments(mEventId, null, mLastCommentId), new LaterCommentsSubscriber());
    }

    private class LaterCommentsSubscriber extends Subscriber<List<EventComment>> {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(List<EventComment> eventComments) {
            if (eventComments.size() > 0) {
                // Only the last id of the page is compared with the cursor. A page ending at the
                // cursor's id is treated as already seen and is not appended.
                String recentCommentId = eventComments.get(eventComments.size() - 1).id;
                if (!recentCommentId.equals(mLastCommentId)) {
                    mLastCommentId = recentCommentId;
                    mEventComments.addAll(eventComments);
                    mEventCommentsAdapter.notifyDataSetChanged();
                    // Moves the list to the newest comment after appending.
                    mConversationsListView.setSelection(mEventComments.size() - 1);
                }
            }

            // Keep polling for newer comments
            loadRecentComments();
        }
    }

    /**
     * Matches the server's reply to the pending entry that addNewComment created.
     */
    private class NewCommentSubscriber extends Subscriber<EventComment> {
        EventComment localComment;

        public NewCommentSubscriber(EventComment localComment) {
            this.localComment = localComment;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Removes the exact local object passed in, then puts its text back at the start of
            // the input, ahead of anything typed since.
            mEventComments.remove(localComment);
            mEventCommentsAdapter.notifyDataSetChanged();
            mNewCommentEditText.getText().insert(0, localComment.text);
            Toast.makeText(getActivity(), "Your comment couldn't be posted, please try again", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(EventComment eventComment) {
            // Match the newest pending local comment with the same text
            for (int i = mEventComments.size() - 1; i >= 0; i--) {
                EventComment currentComment = mEventComments.get(i);
                if (!currentComment.IsLoaded && currentComment.text.equals(eventComment.text)) {
                    currentComment.id = eventComment.id;
                    // The confirmed time comes from the device clock, not from the server's reply.
                    currentComment.created_at = Calendar.getInstance();
                    currentComment.user = eventComment.user;
                    currentComment.IsLoaded = true;
                    // If the confirmed id is newer than the poll cursor, the entry stays and the
                    // cursor moves to it, so polling won't fetch it again. For example, with
                    // cursor "41" a reply with id "42" keeps the entry and sets the cursor to
                    // "42", while a reply with id "40" removes the entry.
                    if (mLastCommentId != null && eventComment.id != null && Integer.valueOf(eventComment.id) > Integer.valueOf(mLastCommentId))
                        mLastCommentId = currentComment.id;
                    else // the newer comments polled have shown it already
                        mEventComments.remove(i);
                    mEventCommentsAdapter.notifyDataSetChanged();
                    mConversationsListView.setSelection(mEventComments.size() - 1);
                    break;
                }
            }
        }
    }

}
