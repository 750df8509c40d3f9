/*
 * Builds and parses small XML trees. parse wraps the input in a synthetic root so that one element
 * or several siblings can be read. It converts the DOM into nodes and unwraps the result when it
 * holds a single element. toString writes the tree back out, escaping text and attribute values.
 */
package de.norlalin.efm.client.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element built in memory and written out by {@link #toString()}. A node without a name
 * is a fragment: it writes only its children.
 */
public class XmlNode {
    private final String name;
    private final String text;
    /**
     * LinkedHashMap keeps attributes in insertion order, so they are written in the order they
     * were set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<XmlNode> children = new ArrayList<XmlNode>();

    public XmlNode(String name) {
        this(name, null);
    }

    public XmlNode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public void setAttribute(String key, String value) {
        // A null value is stored as "", so write never meets a null value; setAttribute("id",
        // null) writes id="".
        attributes.put(key, value == null ? "" : value);
    }

    public void addChild(XmlNode child) {
        children.add(child);
    }

    /** Parses one element or a run of sibling elements (a fragment); "" gives an empty fragment. */
    public static XmlNode parse(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<r>" + (xml == null ? "" : xml) + "</r>")));
            // The root is given no name, so the result starts out as a fragment.
            XmlNode fragment = convert(doc.getDocumentElement(), null);
            // A lone element is returned as itself. "<a/>" gives node a, while "<a/><b/>" gives a
            // nameless node holding both.
            if (fragment.children.size() == 1 && fragment.text == null) {
                return fragment.children.get(0);
            }
            return fragment;
        } catch (Exception e) {
            // Any parser or configuration failure becomes an IllegalArgumentException, with the
            // input in the message.
            throw new IllegalArgumentException("no XML: " + xml, e);
        }
    }

    private static XmlNode convert(Node element, String name) {
        StringBuilder text = new StringBuilder();
        NodeList list = element.getChildNodes();
        List<XmlNode> kids = new ArrayList<XmlNode>();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                kids.add(convert(n, n.getNodeName()));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        // Text is kept only when there are no child elements. <a>x<b/></a> keeps just b, while
        // whitespace inside an element without children is kept as its text.
        String t = kids.isEmpty() && text.length() > 0 ? text.toString() : null;
        XmlNode node = new XmlNode(name, t);
        node.children.addAll(kids);
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            node.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return node;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        // A nameless node writes only its children; its attributes and text are not written.
        if (name == null) {
            for (XmlNode c : children) {
                c.write(sb);
            }
            return;
        }
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        // A node with no children and no text, or empty text, is written self-closed, as in <a
        // id="1"/>.
        if (children.isEmpty() && (text == null || text.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (XmlNode c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * Ampersands are replaced first, so the entities added later are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
