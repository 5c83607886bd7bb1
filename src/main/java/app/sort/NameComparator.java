/*
 * Orders NamedItem objects by name, ignoring case; any other argument type throws
 * ClassCastException at the casts.
 */
package app.sort;

import app.text.NamedItem;

import com.lorronia.bxla.activity.methods.MethSpelling;

import java.util.Comparator;

public class NameComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		NamedItem nm1 = (NamedItem) obj1;
		NamedItem nm2 = (NamedItem) obj2;

		return nm1.name.compareToIgnoreCase(nm2.name);
	}

	public NameComparator(MethSpelling.LoadTask owner) {
	}

}
