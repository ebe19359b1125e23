/*
 * Generic single-method callback that hands the chosen item of type T to the listener.
 */
package com.alrenia.interfaces;

public interface OnSelectedListener<T> {
    void onSelected(T item);
}
