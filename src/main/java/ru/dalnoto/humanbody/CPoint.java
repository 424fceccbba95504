/*
 * A mutable pair of int coordinates, such as the banner size.
 */
package ru.dalnoto.humanbody;

public class CPoint {
	public int x, y;
}
