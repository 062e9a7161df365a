/*
 * Matches XPath name steps against nodes of the JSON tree. Text nodes (JsonString values) never
 * match. An element matches when the step accepts any name, or when the element's name equals the
 * step's local name.
 */
package com.draritra.json.xpath;

import com.draritra.xpath.SNNameStep;

import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

/**
 * SNNameStepJSON extends SNNameStep.
 * Overrides the matches method.
 */
public class SNNameStepJSON extends SNNameStep {

    
    public SNNameStepJSON(IterableAxis axis, String prefix, String localName,
            PredicateSet predicateSet) {
        super(axis, prefix, localName, predicateSet);
    }

    /**
     * Overrides the matches method in SNNameStep
     * To handle JSON navigator specific element, isDocument etc
     */
    @Override
    public boolean matches(Object node, ContextSupport contextSupport) throws JaxenException {

        
        // The cast assumes the context was built with the JSON navigator; any other navigator
        // throws a ClassCastException here.
        SNXPathNavigatorJSON nav = (SNXPathNavigatorJSON)contextSupport.getNavigator();
        String nodeName = null;

        // Elements are tested first, so the root element, which the navigator names "doc", is
        // matched by its name like any other element.
        if (nav.isElement(node)) {
            nodeName = nav.getElementName(node);
        } else if (nav.isText(node)){
            return false;
        } else if (nav.isDocument(node)){
            return false;
        }

        // A step that matches any name accepts the node without comparing names.
        if (matchesAnyName) {
            return true;
        }

        String searchName = getLocalName();

        // The comparison is exact and case-sensitive on the local name; this method never consults
        // the prefix.
        if (nodeName.equals(searchName)) {
            return true;
        }

        return false;
    }
 

}
