package com.artifex.mupdfdemo.wheelview;

/**
 * Part of the wheel widget's replacement (see WheelView): the items a wheel shows, from an array.
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		return String.valueOf(items[index]);
	}
}
