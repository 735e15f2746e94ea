package app.jingle;

import jid.Jid;
import xml.XmlElement;
import xmpp.stanza.IQ;

public class JingleIq extends IQ {

    JingleContent content = null;
    ReasonElement reason = null;
    XmlElement jingleElement = new XmlElement("jingle");

    private void prepareElement() {
        children.clear();

        jingleElement.clearChildren();
        jingleElement.setAttribute("xmlns", "urn:xmpp:jingle:1");
        if (content != null) {
            jingleElement.addChild(content);
        }
        if (reason != null) {
            jingleElement.addChild(reason);
        }
        children.add(jingleElement);
        setAttribute("type", "set");

    }

    @Override
    public String toString() {
        prepareElement();
        return super.toString();
    }

    /**
     * return the content child element, creating it if not set.
     *
     * @return the content child element.
     */
    public JingleContent getContent() {
        if (content == null) {
            content = new JingleContent();
        }
        return content;
    }

    @Override
    public XmlElement addChild(XmlElement xmlElement) {
        if ("jingle".equals(xmlElement.getName())) {
            XmlElement dataChild = xmlElement.getFirstChild("content");
            if (dataChild != null) {
                content = new JingleContent();
                content.setChildren(dataChild.getChildren());
                content.setAttributes(dataChild.getAttributes());
            }

            dataChild = xmlElement.getFirstChild("reason");
            if (dataChild != null) {
                reason = new ReasonElement();
                reason.setChildren(dataChild.getChildren());
                reason.setAttributes(dataChild.getAttributes());
            }

            jingleElement.setAttributes(xmlElement.getAttributes());
        }
        return xmlElement;
    }

    /**
     * Returns the action attribute, or null if not present in the Jingle element.
     *
     * @return the action attribute, or null if not present.
     */
    public String getAction() {
        return jingleElement.getAttribute("action");
    }

    /**
     * return reason element.
     *
     * @return reason element or null
     */
    public ReasonElement getReason() {
        return reason;
    }

    /**
     * Returns the sid attribute, or null if not present in the Jingle element.
     *
     * @return the sid attribute, or null if not present.
     */
    public String getSid() {
        return jingleElement.getAttribute("sid");
    }

    /**
     * Returns true if the specified action is a match for the action of this Jingle.
     *
     * @param action the action to match against this Jingle element.
     * @return true if the Jingle's action matches the specified action.
     */
    public boolean isAction(String action) {
        return action.equalsIgnoreCase(getAction());
    }

    /**
     * Sets the action for this Jingle packet.
     *
     * @param action the action to set.
     */
    public void setAction(String action) {
        jingleElement.setAttribute("action", action);
    }

    /***
     * Sets the content child element
     *
     * @param content, the content element
     * @return this packet
     */
    public JingleIq setContent(JingleContent content) {
        this.content = content;
        return this;
    }

    /**
     * Sets the initiator attribute
     **/
    public void setInitiator(Jid jid) {
        jingleElement.setAttribute("initiator", jid.toString());
    }

    public JingleIq setReason(ReasonElement reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Sets the Jingle session id attribute.
     *
     * @param sid the session id.
     */
    public void setSid(String sid) {
        jingleElement.setAttribute("sid", sid);
    }
}
