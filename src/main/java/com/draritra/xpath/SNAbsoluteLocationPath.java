package com.draritra.xpath;

import java.util.Collections;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.util.SingletonList;

/**
 * Absolute path whose parent is the ISupportDiscard handed in by SNXPathFactory. Evaluation starts
 * from the document node of the first context node.
 */
public class SNAbsoluteLocationPath extends SNLocationPath {

	private static final long serialVersionUID = 7226893164640253419L;


	public SNAbsoluteLocationPath(ISupportDiscard parent) {
		super(parent);
	}

	public boolean isAbsolute() {
		return true;
	}

	public String getText() {
		return "/" + super.getText();
	}

	/**
	 * An empty context, or a first context node without a document node, gives an empty list.
	 */
	public Object evaluateEx(Context context, boolean getFirst)
	  throws JaxenException {
		List contextNodes = context.getNodeSet();
		if (contextNodes.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		Object docNode = context.getNavigator().getDocumentNode(contextNodes.get(0));
		if (docNode == null) {
			return Collections.EMPTY_LIST;
		}
		Context docContext = new Context(context.getContextSupport());
		docContext.setNodeSet(new SingletonList(docNode));
		return super.evaluateEx(docContext, getFirst);
	}

	public String toString() {
        // Wraps the inherited text as "[(SNAbsoluteLocationPath): ...]".
        return "[(SNAbsoluteLocationPath): "+super.toString()+"]";
    }

}
