/*
 * Orders DateRule objects by their bound, earliest first. Because it is a raw Comparator, any
 * other element type throws ClassCastException.
 */
package de.rendavia.mticket.view.validation;

import java.util.Comparator;

public final class DateRuleComparator implements Comparator {

	public DateRuleComparator() {
	}

	@Override
	public final int compare(Object one, Object two) {
		DateRule date1 = (DateRule) one;
		DateRule date2 = (DateRule) two;

		return date1.getBound().compareTo(date2.getBound());
	}
}
