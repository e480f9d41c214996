/*
 * Keeps the list's items in mItems and implements getView with the view-holder pattern. A subclass
 * builds a row view and a holder once, the holder finds the row's child views, and every getView
 * call then binds the current item through fillContent. add and clearAll change mItems and notify
 * the list at once.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器基类，子类提供条目View和ViewHolder
 */
public abstract class VHAdapter extends BaseAdapter {
	protected Activity mContext;
	protected ArrayList<Object> mItems = new ArrayList<Object>();

	public VHAdapter(Activity inContext) {
		mContext = inContext;
	}

	protected abstract View createItemView(int position);

	protected abstract VH createViewHolder(int position);

	protected abstract class VH {
		public abstract void fillComponent(View itemview, int position);

		public abstract void fillContent(Object obj, int position);
	}

	public void add(Object obj) {
		mItems.add(obj);
		notifyDataSetChanged();
	}

	public void add(int index, Object obj) {
		mItems.add(index, obj);
		notifyDataSetChanged();
	}

	public void clearAll() {
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes whenever items are inserted ahead of a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH holder;
		if (convertView == null) {
			convertView = createItemView(position);
			holder = createViewHolder(position);
			holder.fillComponent(convertView, position);
			// The holder is kept as the view's tag, so a recycled convertView skips createItemView
			// and fillComponent and goes only through fillContent.
			convertView.setTag(holder);
		} else {
			holder = (VH) convertView.getTag();
		}
		holder.fillContent(getItem(position), position);
		return convertView;
	}
}
