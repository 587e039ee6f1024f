/*
 * Binds the fragment's message list and comment input from a view hierarchy, where both views must
 * be present. It clears both references again on reset.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventConversationFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, EventConversationFragment target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.lst_messages, "field 'mConversationsListView'");
    target.mConversationsListView = (ListView) view;
    
    view = finder.findRequiredView(source, R.id.edtxt_message_content, "field 'mNewCommentEditText'");
    target.mNewCommentEditText = (EditText) view;
  }

  /**
   * Nulling the fields lets an old view hierarchy be collected while the fragment object itself
   * lives on.
   */
  public static void reset(EventConversationFragment target)
  {
    target.mConversationsListView = null;
    target.mNewCommentEditText = null;
  }
}
