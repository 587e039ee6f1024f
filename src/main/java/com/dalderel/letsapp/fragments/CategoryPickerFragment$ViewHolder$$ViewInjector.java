/*
 * Looks up a category row's icon and name views by id, casts them and stores them in the holder's
 * fields; reset sets both fields back to null.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class CategoryPickerFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CategoryPickerFragment.ViewHolder target, Object source) {
    View view;
    // Each lookup is required, so a row layout missing either id fails here with an error quoting
    // the given field description.
    view = finder.findRequiredView(source, R.id.img_category_icon, "field 'categoryIconImageView'");
    target.categoryIconImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_category_name, "field 'categoryNameTextView'");
    target.categoryNameTextView = (TextView) view;
  }

  public static void reset(CategoryPickerFragment.ViewHolder target) {
    target.categoryIconImageView = null;
    target.categoryNameTextView = null;
  }
}
