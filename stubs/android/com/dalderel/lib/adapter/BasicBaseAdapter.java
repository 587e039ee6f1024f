// Replacement for the maker's list adapter base: inflates the item layout, ButterKnife-injects a view holder, binds each item.
package com.dalderel.lib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicBaseAdapter<T, VH> extends BaseAdapter {
    private final int mLayoutRes;
    private final Class<VH> mHolderClass;
    private List<T> mItems = new ArrayList<>();

    protected BasicBaseAdapter(int layoutRes, Class<VH> holderClass) {
        mLayoutRes = layoutRes;
        mHolderClass = holderClass;
    }

    public void setItems(List<T> items) {
        mItems = items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        VH holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
            holder = newHolder();
            ButterKnife.inject(holder, view);
            view.setTag(holder);
        } else {
            holder = (VH) view.getTag();
        }
        bindView(view, getItem(position), holder);
        return view;
    }

    protected abstract void bindView(View view, T item, VH holder);

    private VH newHolder() {
        try {
            return mHolderClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Can't create view holder " + mHolderClass.getName(), e);
        }
    }
}
