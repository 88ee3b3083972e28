/*
 * Two public strings with no checks; either may be null.
 */
package app.core.model;

/** A label and its value, one row of a card. */
public class NameValueItem {
    public String name;
    public String value;
}
