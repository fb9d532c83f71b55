/*
 * Stand-in for the CLiX rule engine (org.raldadex.clx), which is not available here. It reads a rule file of
 * plain XPath rules, <rules><rule level="1" context="XPATH" test="XPATH" message="..."/></rules>, and reports
 * each node selected by a rule's context for which the rule's test is false.
 */
package org.raldadex.clx.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validates a document against the rules of one rule file.
 */
public class ClxValidator {

    private final List<Element> rules = new ArrayList<>();

    /**
     * Loads the rules of a rule file.
     *
     * @param ruleFile the rule file
     * @throws Exception if the file can not be parsed
     */
    public ClxValidator(File ruleFile) throws Exception {
        Document rulesDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ruleFile);
        NodeList ruleNodes = rulesDocument.getElementsByTagName("rule");
        for (int i = 0; i < ruleNodes.getLength(); i++) {
            rules.add((Element) ruleNodes.item(i));
        }
    }

    /**
     * Applies every rule to the whole document.
     *
     * @param document the document to check
     * @return the rule violations
     * @throws XPathExpressionException if a rule is not a valid XPath expression
     */
    public Collection<ClxValidationError> validateDeep(Document document) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<ClxValidationError> errors = new ArrayList<>();
        for (Element rule : rules) {
            NodeList nodes = (NodeList) xpath.evaluate(rule.getAttribute("context"), document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (!(Boolean) xpath.evaluate(rule.getAttribute("test"), node, XPathConstants.BOOLEAN)) {
                    errors.add(new ClxValidationError(Integer.parseInt(rule.getAttribute("level")), rule.getAttribute("message"), node));
                }
            }
        }
        return errors;
    }
}
