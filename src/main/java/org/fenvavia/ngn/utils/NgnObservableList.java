package org.fenvavia.ngn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * A list whose observers are told each time its content is replaced. The list handed out by getList()
 * is never changed afterwards, so readers can walk it while a new content is being set.
 */
public class NgnObservableList<T> extends Observable {
	private List<T> mList;

	public NgnObservableList() {
		super();
		mList = new ArrayList<T>();
	}

	public synchronized List<T> getList() {
		return mList;
	}

	public void setList(List<T> list) {
		synchronized (this) {
			mList = list;
		}
		setChanged();
		notifyObservers();
	}
}
