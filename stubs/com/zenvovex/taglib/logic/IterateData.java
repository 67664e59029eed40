/*
 * Stand-in for the maker's tag library (not served by any registry):
 * a form that hands out the rows of a list.
 */
package com.zenvovex.taglib.logic;

import java.util.Iterator;

public interface IterateData {
	public Iterator getIterator(String key);
}
