/*
 * Fills a message row holder with its avatar, poster name, time and text views, each of which the
 * row layout must contain, plus an optional pending-progress bar. Reset drops all five references
 * so the holder no longer points into the row.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventConversationFragment$MessageViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, EventConversationFragment.MessageViewHolder target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.img_poster_avatar, "field 'userProfileImageView'");
    target.userProfileImageView = (ImageView) view;
    
    view = finder.findRequiredView(source, R.id.txt_message_poster, "field 'userNameTextView'");
    target.userNameTextView = (TextView) view;
    
    view = finder.findRequiredView(source, R.id.txt_message_time, "field 'timestampTextView'");
    target.timestampTextView = (TextView) view;
    
    view = finder.findRequiredView(source, R.id.txt_message_content, "field 'commentTextView'");
    target.commentTextView = (TextView) view;
    
    // A row layout without this bar leaves the field null, and the adapter checks for that before
    // changing the bar's visibility.
    view = finder.findOptionalView(source, R.id.prgrs_message_pending);
    target.loadingProgressBar = (ProgressBar) view;
  }

  public static void reset(EventConversationFragment.MessageViewHolder target)
  {
    target.userProfileImageView = null;
    target.userNameTextView = null;
    target.timestampTextView = null;
    target.commentTextView = null;
    target.loadingProgressBar = null;
  }
}
