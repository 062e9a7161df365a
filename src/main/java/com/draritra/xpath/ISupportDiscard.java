package com.draritra.xpath;

/**
 * Interface that enables getting and setting a discard flag
 * <p>
 * Steps consult the discard flag of their parent to decide whether nodes that
 * were examined but not matched may be discarded.
 */
public interface ISupportDiscard {
	
	/**
	 * set the Discard flag
	 * 
	 * @param b
	 *            boolean value
	 */
	public void setDiscard(boolean b);
	
	/**
	 * get the Discard flag
	 * 
	 * @return the Discard flag
	 */
	public boolean getDiscard();
}
