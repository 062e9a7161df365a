/*
 * Relative location path that tags its string form and hands the discard-controlling parent to the
 * shared location-path base class.
 */
package com.draritra.xpath;

public class SNRelativeLocationPath extends SNLocationPath {

	private static final long serialVersionUID = -4089936057174028197L;


	public SNRelativeLocationPath(ISupportDiscard parent) {
		super(parent);
	}

	public String toString() {
        return "[(SNRelativeLocationPath): "+super.toString()+"]";
    }

}
