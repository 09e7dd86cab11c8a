/*
 * Holds one value per cube face. Every indexed or ordered access uses the same face order: back,
 * bottom, front, left, right, top. make(Iterable), getOrderedNames, iterator and setAt all follow
 * it, so the nth name matches the nth face. setterIterator fills the faces in this order, either
 * directly or through setters bound to one face each.
 */
package com.zalreto.gl;

import com.zalreto.utils.SetterIterator;
import com.zalreto.utils.alpha.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CubeElements<T> implements Iterable<T> {

	public T left;
	public T right;
	public T bottom;
	public T top;
	public T front;
	public T back;

	/**
	 * Takes the first six elements in face order and ignores any extras. With fewer than six, the
	 * iterator's next call fails.
	 */
	public static <T> CubeElements<T> make(Iterable<T> faces) {
		CubeElements<T> result = new CubeElements<T>();
		Iterator<T> facesIter = faces.iterator();
		result.back = facesIter.next();
		result.bottom = facesIter.next();
		result.front = facesIter.next();
		result.left = facesIter.next();
		result.right = facesIter.next();
		result.top = facesIter.next();
		return result;
	}

	/**
	 * The same object is assigned to all six faces.
	 */
	public static <T> CubeElements<T> make(T face) {
		CubeElements<T> result = new CubeElements<T>();
		result.back = face;
		result.bottom = face;
		result.front = face;
		result.left = face;
		result.right = face;
		result.top = face;
		return result;
	}

	/**
	 * Returns a new list each time, in the same order as iterator, so names and faces can be
	 * walked side by side.
	 */
	public static Iterable<String> getOrderedNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add(BACK_KEY);
		result.add(BOTTOM_KEY);
		result.add(FRONT_KEY);
		result.add(LEFT_KEY);
		result.add(RIGHT_KEY);
		result.add(TOP_KEY);
		return result;
	}

	@Override
	public Iterator<T> iterator() {
		// Arrays.asList copies the current references, including nulls, so fields assigned later
		// are not seen by an iterator already made.
		return Arrays.asList(back, bottom, front, left, right, top).iterator();
	}

	/**
	 * Index 0 to 5 follows the face order; any other index is ignored.
	 */
	private void setAt(int index, T t) {
		switch (index) {
		case 0:
			back = t;
			break;
		case 1:
			bottom = t;
			break;
		case 2:
			front = t;
			break;
		case 3:
			left = t;
			break;
		case 4:
			right = t;
			break;
		case 5:
			top = t;
			break;
		default:
			break;
		}
	}

	public SetterIterator<T> setterIterator() {
		return new SetterIterator<T>() {

			private class ActionImpl implements Action<T> {
				private int index;

				public Action<T> init(int index) {
					this.index = index;
					return this;
				}

				@Override
				public void run(T t) {
					setAt(index, t);
				}
			}

			private int current;

			@Override
			public void setAndMove(T t) {
				// Past the sixth face, setAt ignores the value, and current keeps growing.
				setAt(current, t);
				current++;
			}

			@Override
			public Action<T> getNextSetter() {
				// Returns null once all six faces have been handed out.
				if (current >= 6)
					return null;

				// The index is fixed when the setter is made, so it writes its face whenever it
				// runs; for example, the third call returns the setter for index 2, front.
				// setAndMove and this method share current.
				return new ActionImpl().init(current++);
			}

			@Override
			public boolean hasNext() {
				return current < 6;
			}
		};
	}

	private final static String BACK_KEY = "back";
	private final static String BOTTOM_KEY = "bottom";
	private final static String FRONT_KEY = "front";
	private final static String LEFT_KEY = "left";
	private final static String RIGHT_KEY = "right";
	private final static String TOP_KEY = "top";

}
