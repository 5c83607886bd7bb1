/*
 * Holder of one name, which starts as an empty string rather than null.
 */
package app.text;

public class NamedItem {

	public String name = "";

	public NamedItem() {
	}

}
