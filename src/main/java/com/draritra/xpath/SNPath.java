/*
 * Contract for paths evaluated either in full or for the first matching node only.
 */
package com.draritra.xpath;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.JaxenException;

public interface SNPath {

	List getSteps();

	Object evaluate(Context contextCopy) throws JaxenException;

	Object evaluateEx(Context contextCopy, boolean singleItem)
			throws JaxenException;
}
