/*
 * Orders strings alphabetically ignoring case; a null argument throws NullPointerException.
 */
package com.dratatec.topics.tools;

import java.util.Comparator;

public class LanguageComparator_EN implements Comparator<String> {

	@Override
	public int compare(String ostr1, String ostr2) {
		return ostr1.compareToIgnoreCase(ostr2);
	}
}
