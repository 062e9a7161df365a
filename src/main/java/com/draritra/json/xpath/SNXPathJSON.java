/*
 * Compiles an XPath expression for use over the JSON tree. It supplies SNXPathJSONFactory, so name
 * steps get JSON name matching. First-node and next-node selection are forwarded to a
 * SelectFirstImpl bound to this object, and a discard flag is kept for ISupportDiscard callers.
 */
package com.draritra.json.xpath;

import com.draritra.xpath.ISelectFirst;
import com.draritra.xpath.ISupportDiscard;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.expr.XPathFactory;

/**
 * Extends BaseXPath
 * Implements ISupportDiscard, ISelectFirst
 */
public class SNXPathJSON extends BaseXPath implements ISupportDiscard,ISelectFirst {
    
    /**
     * Built in the field initializer, so every constructor, including the no-argument one, gets a
     * selector bound to this object.
     */
    private SelectFirstImpl fSelectFirstImpl = new SelectFirstImpl(this); 
    private boolean fDiscard = false;
   
    public SNXPathJSON(String xpathExpr) throws JaxenException {
        super(xpathExpr);
    }
    
    /**
     * The expression is parsed by the delegated constructor before the navigator is attached.
     */
    public SNXPathJSON(String xpath, SNXPathNavigatorJSON nav) throws JaxenException {
        this(xpath);
        setNavigator(nav);
    }
    
    /**
     * Leaves the expression and navigator unset; the JSON navigator creates one this way for its
     * node-path support.
     */
    public SNXPathJSON() {
    }
    
    public void setNavigator(SNXPathNavigatorJSON nav) {
        super.setNavigator(nav);
    }
    
    /**
     * Returns a new factory on each call, with this object as its ISupportDiscard parent.
     */
    protected XPathFactory getXPathFactory() {
        return new SNXPathJSONFactory(this);
    }
    
    public boolean selectFirstCalled() {
        return fSelectFirstImpl.selectFirstCalled();
    }
    
    @Override
    public Object selectFirstNode(Object context) throws JaxenException {
        return fSelectFirstImpl.selectFirstNode(context);
    }
    
    @Override
    public Object selectNextNode() throws JaxenException {
        return fSelectFirstImpl.selectNextNode();
    }
    
    @Override
    public Object selectSingleNode(Object node) throws JaxenException {
        // A single-node query goes through first-node selection, the same path as selectFirstNode.
        return fSelectFirstImpl.selectFirstNode(node);
    }
    
    @Override
    public boolean isDocumentNode(Object obj) {
        return fSelectFirstImpl.isDocumentNode(obj);
    }
    
    @Override
    public void setDiscard(boolean discard) {
        // Only stored here and read back by getDiscard.
        fDiscard = discard;
    }
    
    @Override
    public boolean getDiscard() {
        return fDiscard;
    }

}
