/*
 * Reads the "layout" property and converts it with PageLayout.from, passing null when the value is
 * missing or not a string.
 */
package app.layout

import publication.PropertyBag

val PropertyBag.layout: PageLayout? get() {
    return PageLayout.from(get("layout") as? String?)
}
