/*
 * Generic list-backed base for the app's adapters: it owns the item list, the inflater and the
 * context, answers count, item and id from the list, and leaves getView to subclasses. The add,
 * remove, set and clear helpers only change the list, so callers must call notifyDataSetChanged
 * for the view to redraw.
 */
package com.norvilio.forrest_s.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 父适配器
 * @ClassName MyBaseAdapter
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

	/**
	 * Subclasses read and change this list directly in getView and in their dialogs.
	 */
	protected List<T> lists;

	protected LayoutInflater inflater;

	protected Context context;

	public MyBaseAdapter(Context context) {
		this.context = context;
		this.lists = new ArrayList<T>();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show in the
	 * adapter.
	 */
	public MyBaseAdapter(Context context, ArrayList<T> lists) {
		this.lists = lists;
		inflater = LayoutInflater.from(context);
	}

	public List<T> getlist(){
		return lists;
	}
	
	public void addData(T t){
		lists.add(t);
	}
	
	public void removeData(T t){
		lists.remove(t);
	}
	
	public void addList(List<T> list) {
		lists.addAll(list);
	}

	public void removeList(List<T> list){
		lists.removeAll(list);
	}
	
	/**
	 * Clears then copies, so the adapter keeps its own list object.
	 */
	public void setList(List<T> list){
		lists.clear();
		lists.addAll(list);
	}
	
	public void clear() {
		lists.clear();
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent) ;

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public T getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever items are inserted or removed.
		return position;
	}

}
