/*
 * Tests the event conversation screen that Ann opens from the details of the event set up by
 * annInvitesBob("Picnic"). Comments are loaded newest first, twenty at a time. Scrolling to the
 * top asks for older ones with a "before" query. Once loading is done, the screen polls for new
 * comments with an "after" query, which polling detects in the server's request log. The tests
 * also cover posting and what the screen does when loading or posting fails.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.data.EventComment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EventCommentsTest extends EventTestCase {
    @Before
    public void aPicnic() {
        annInvitesBob("Picnic");
    }

    private View openConversation() {
        // The conversation is reached as a user would reach it: signed in as Ann, through the
        // event's details.
        signIn(ann);
        return root(clickThrough(openDetails(party), R.id.lyt_event_comments, EventConversationActivity.class));
    }

    /** Whether the conversation waits for new comments: a request for those after the last one shown. */
    private static boolean polling() {
        return server.requests().stream().anyMatch(r -> r.query.containsKey("after"));
    }

    private void bobComments(int count) {
        // Comments are numbered from c1, so c1 is the oldest and the highest number is the newest.
        for (int i = 1; i <= count; i++) {
            server.act(bob, "POST", "/api/events/" + party + "/comments", "{\"comment\":{\"text\":\"c" + i + "\"}}");
        }
    }

    private static String textAt(ListView list, int position) {
        // Passing null builds a fresh row, so the text read comes only from the item at this
        // position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_message_content)).getText().toString();
    }

    @Test
    public void readsTheConversationThenOlderComments() {
        bobComments(25);
        ListView list = (ListView) openConversation().findViewById(R.id.lst_messages);
        // Of the 25 comments, the newest 20 load first: c6 to c25, since 25 - 20 + 1 = 6.
        waitUntil("the newest comments load", () -> list.getCount() == 20 && serverGot("GET /api/events/" + party + "/comments"));
        assertEquals("c6", textAt(list, 0));
        assertEquals("c25", textAt(list, 19));

        // Scrolling to the top triggers the request for older comments.
        list.setSelection(0);
        // Only c1 to c5 remain, which brings the count to 25.
        waitUntil("the older comments load", () -> list.getCount() == 25);
        assertEquals("c1", textAt(list, 0));
        list.setSelection(0);
        // Scrolling to the top again with nothing older left shows this toast instead.
        waitUntil("there are no more", () -> "No more comments".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> r.query.containsKey("after")));
    }

    @Test
    public void postsACommentAndNotAnEmptyOne() {
        View root = openConversation();
        ListView list = (ListView) root.findViewById(R.id.lst_messages);
        EditText message = (EditText) root.findViewById(R.id.edtxt_message_content);
        // Waiting for polling ensures the first load has finished before anything is typed.
        waitUntil("the empty conversation loads", EventCommentsTest::polling);

        // A comment of only spaces is rejected on the device and sends nothing.
        type(root, R.id.edtxt_message_content, "   ");
        click(root, R.id.btn_message_send);
        assertEquals("Comment can't be empty", message.getError().toString());

        type(root, R.id.edtxt_message_content, "See you there");
        click(root, R.id.btn_message_send);
        // IsLoaded marks a comment that the server has confirmed, not just one added to the list
        // locally.
        waitUntil("the comment is confirmed", () -> list.getCount() == 1 && ((EventComment) list.getAdapter().getItem(0)).IsLoaded);
        assertEquals("See you there", textAt(list, 0));
        assertTrue(server.act(bob, "GET", "/api/events/" + party + "/comments", null).contains("\"text\":\"See you there\""));

        type(root, R.id.edtxt_message_content, "Bring snacks");
        // The keyboard's send action posts the comment just like the send button.
        message.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil("the keyboard's send posts it", () -> server.act(bob, "GET", "/api/events/" + party + "/comments", null).contains("Bring snacks"));
        // Exactly two POSTs were made, which shows the blank comment never reached the server.
        assertEquals(2, server.requests().stream().filter(r -> r.method.equals("POST")).count());
    }

    @Test
    public void olderCommentsThatFailToLoadAreAskedForAgain() {
        bobComments(25);
        ListView list = (ListView) openConversation().findViewById(R.id.lst_messages);
        waitUntil("the newest comments load", () -> list.getCount() == 20);
        // Failing starts only after the first page loads, and the pattern matches the comments
        // path of any event id.
        server.fail("GET", "/api/events/\\d+/comments", 500);

        waitUntil("the older ones asked for again", () -> {
            // Scrolling to the top on every check keeps asking. Two or more "before" requests show
            // that a failed request for older comments doesn't stop later ones.
            list.setSelection(0);
            return server.requests().stream().filter(r -> r.query.containsKey("before")).count() >= 2;
        });
    }

    @Test
    public void anEmptyConversationShowsTheFirstCommentOfAnother() {
        ListView list = (ListView) openConversation().findViewById(R.id.lst_messages);
        waitUntil("it waits for new comments", EventCommentsTest::polling);

        server.act(bob, "POST", "/api/events/" + party + "/comments", "{\"comment\":{\"text\":\"Hi all\"}}");
        waitUntil("the comment shows", () -> list.getCount() == 1);
        assertEquals("Hi all", textAt(list, 0));
        // No toast may show, such as an error or "No more comments", when the first comment
        // arrives through polling.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsWhenTheCommentsFailToLoadAndWaitsForNewOnes() {
        server.fail("GET", "/api/events/\\d+/comments", 500);
        openConversation();
        waitUntil("the error shows", () -> "Error loading comments, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // Even after the load fails, the screen still goes on to poll for new comments.
        waitUntil("it waits for new comments", EventCommentsTest::polling);
    }

    @Test
    public void aCommentThatFailsToPostGoesBackToTheBox() {
        View root = openConversation();
        ListView list = (ListView) root.findViewById(R.id.lst_messages);
        waitUntil("the empty conversation loads", EventCommentsTest::polling);
        server.fail("POST", "/api/events/\\d+/comments", 500);

        type(root, R.id.edtxt_message_content, "See you there");
        click(root, R.id.btn_message_send);
        waitUntil("the failure shows", () -> "Your comment couldn't be posted, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // A comment that fails to post is taken off the list, and its text is put back in the box
        // so it can be sent again.
        assertEquals(0, list.getCount());
        assertEquals("See you there", ((EditText) root.findViewById(R.id.edtxt_message_content)).getText().toString());
    }
}
