/*
 * Fills a row's ViewHolder with its name, photo and details views by id, failing with the quoted
 * field name if one is missing. reset clears all three references so the holder no longer points
 * at the row's views.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class SimplePeopleListFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.fragments.SimplePeopleListFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_person_name, "field 'mPersonNameTextView'");
    target.mPersonNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_person_photo, "field 'mProfilePictureImageView'");
    target.mProfilePictureImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_person_details, "field 'mPersonDetailsTextView'");
    target.mPersonDetailsTextView = (TextView) view;
  }

  public static void reset(com.dalderel.letsapp.fragments.SimplePeopleListFragment.ViewHolder target) {
    target.mPersonNameTextView = null;
    target.mProfilePictureImageView = null;
    target.mPersonDetailsTextView = null;
  }
}
