package com.zalvovo.app.listener;

/**
 * A single-result callback.
 * 
 * @param <T>
 *            the type of the result
 */
public interface Listener<T> {

	void onCallback(T t);
}
