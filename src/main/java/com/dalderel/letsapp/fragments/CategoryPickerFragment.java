/*
 * Shows the event categories from the app settings as a picker list and hands the tapped one to
 * the host activity. Attaching to an activity starts the settings request. Its subscriber fills
 * the shared adapter on success, or sets an error empty text on failure, and installs the adapter
 * in both cases. A click reads the category back from that adapter by position.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.AppSettings;
import com.dalderel.letsapp.data.EventCategory;
import com.dalderel.lib.adapter.BasicBaseAdapter;
import com.squareup.picasso.Picasso;

import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CategoryPickerFragment extends ListFragment {

    /**
     * Created with the fragment and reused by every load; the subscriber fills it and clicks read
     * from it, so click positions match the last list of items set.
     */
    CategoriesAdapter mAdapter = new CategoriesAdapter();

    public CategoryPickerFragment() {

    }

    public static CategoryPickerFragment newInstance() {
        CategoryPickerFragment fragment = new CategoryPickerFragment();
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundResource(R.drawable.bk_neutral_gradient);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The request runs on a new thread and delivers on the main thread, bound to the activity
        // so results stop once it is gone; it is started again on each attach, before the base
        // onAttach runs.
        AndroidObservable.bindActivity(activity, Api.with(activity).postLogin().getSettings())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(new CategoriesSubscriber());

        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Hosts that do not implement Callbacks get no notification of the pick.
        if (getActivity() instanceof Callbacks) {
            ((Callbacks)getActivity()).onCategoryPicked(mAdapter.getItem(position));
        }
    }

    public interface Callbacks {
        public void onCategoryPicked(EventCategory category);
    }

    public static class ViewHolder {
        @InjectView(R.id.txt_category_name) TextView categoryNameTextView;
        @InjectView(R.id.img_category_icon) ImageView categoryIconImageView;
    }

    public class CategoriesAdapter extends BasicBaseAdapter<EventCategory, ViewHolder> {
        public CategoriesAdapter() {
            super(R.layout.list_item_category, ViewHolder.class);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain list positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public void bindView(View view, EventCategory item, ViewHolder holder) {
            holder.categoryNameTextView.setText(item.name);
            // The icon is loaded only when a medium-size image exists; the name is always set.
            if (item.icon != null && item.icon.medium != null) {
                Picasso.with(getActivity())
                    .load(item.icon.medium.url)
                    .into(holder.categoryIconImageView);
            }
        }
    }

    public class CategoriesSubscriber extends Subscriber<AppSettings> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // setEmptyText needs the list view to exist, so a failure arriving while there is no
            // view is dropped; the adapter is still set so the empty text shows in place of the
            // list.
            if (getView() != null) {
                setEmptyText("Couldn't load the categories at the moment.");
                setListAdapter(mAdapter);
            }
        }

        @Override
        public void onNext(AppSettings appSettings) {
            // Replaces the adapter's items with the settings' categories, then sets the adapter so
            // the list is shown.
            mAdapter.setItems(appSettings.event_categories);
            setListAdapter(mAdapter);

        }
    }
}
