/*
 * An XML element whose name is always fixed to reason.
 */
package app.jingle;

import xml.XmlElement;

public class ReasonElement extends XmlElement {

    public ReasonElement() {
        super("reason");
    }
}
