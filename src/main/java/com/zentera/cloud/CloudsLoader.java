package com.zentera.cloud;

import com.zentera.aws.core.CloudException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the clouds XML file: {@code <clouds><cloud name=".." class=".."><instance><ip ip=".."/>...}.
 */
public class CloudsLoader {

    private final Document doc;

    public CloudsLoader(String cloudsDataXmlPath) {
        try {
            // Parsed once. Every lookup reads this in-memory document, so later edits to the file
            // are not seen.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(cloudsDataXmlPath));
        } catch (Exception e) {
            // A missing file, bad XML or parser failure all become CloudException.
            throw new CloudException("Cannot read clouds file " + cloudsDataXmlPath + ": " + e.getLocalizedMessage(), e);
        }
    }

    /** The value of /clouds/cloud[@name=cloudName]/element/childElement/@attribute, or null where the file has none. */
    public String getAttribute(String cloudName, String element, String childElement, String attribute) {
        // element, childElement and attribute are pasted into the expression, so each must be a
        // valid XPath name.
        return select(cloudName, element + "/" + childElement + "/@" + attribute);
    }

    /** The class attribute of the named cloud, or null where the file has no such cloud. */
    public String getCloudClass(String cloudName) {
        return select(cloudName, "@class");
    }

    private String select(String cloudName, String path) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The name is bound as the variable $name rather than pasted into the expression, so
        // quotes in it need no escaping.
        xpath.setXPathVariableResolver(name -> cloudName);
        try {
            // NODE gives the first match in document order. If two clouds share a name, the first
            // one wins.
            Node node = (Node) xpath.evaluate("/clouds/cloud[@name=$name]/" + path, doc, XPathConstants.NODE);
            return node == null ? null : node.getNodeValue();
        } catch (XPathExpressionException e) {
            throw new CloudException("Cannot read " + path + " of cloud " + cloudName, e);
        }
    }
}
