/*
 * Builds name steps that use JSON name matching: each one is an SNNameStepJSON on the axis's
 * iterable form, with a predicate set from createPredicateSet; other kinds of step come from
 * SNXPathFactory.
 */
package com.draritra.json.xpath;

import com.draritra.xpath.ISupportDiscard;
import com.draritra.xpath.SNXPathFactory;

import org.jaxen.JaxenException;
import org.jaxen.expr.Step;
import org.jaxen.expr.iter.IterableAxis;

/**
 * Factory Class to create SNNameStepJSON object
 */
public class SNXPathJSONFactory extends SNXPathFactory {
    
    
    public SNXPathJSONFactory(ISupportDiscard parent) {
        super(parent);
    }

    
    public Step createNameStep(int axis, String prefix, String localname) throws JaxenException {
        IterableAxis iter = getIterableAxis(axis);
        return new SNNameStepJSON(iter, prefix, localname, createPredicateSet());
    }

}
