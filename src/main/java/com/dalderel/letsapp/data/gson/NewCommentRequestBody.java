/*
 * Builds the body {"comment":{"text":...}} from the comment text.
 */
package com.dalderel.letsapp.data.gson;

public class NewCommentRequestBody {

    NewComment comment = new NewComment();

    public NewCommentRequestBody(String comment) {
        // The parameter shadows the field, so this.comment is needed.
        this.comment.text = comment;
    }

    class NewComment {
        String text;
    }
}
