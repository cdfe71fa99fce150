package fntd.core.io;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an XML file as written by FNTDoptions.saveAsXML: the root element carries the file version,
 * each option group is a child element with one attribute per value.
 */
public class ReadXML {
    private final Element root;

    public ReadXML(String fileName) throws IOException {
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read XML file " + fileName, e);
        }
    }

    /**
     * @param group        the name of the group element, "" for the root element
     * @param key          the attribute name
     * @param defaultValue returned when the group or the attribute is missing
     */
    public String getValue(String group, String key, String defaultValue) {
        Element element = group.isEmpty() ? root : null;
        for (Node n = root.getFirstChild(); element == null && n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(group))
                element = (Element) n;
        }
        if (element == null || !element.hasAttribute(key))
            return defaultValue;
        return element.getAttribute(key);
    }
}
