package com.draritra.xpath;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultPathExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;
import org.jaxen.saxpath.Axis;

/**
 * This class needs to override only to do simplify
 *
 */

public class SNPathExpr extends DefaultPathExpr {

	private static final long serialVersionUID = -179148754087917424L;
	
	SNPathExpr(Expr filterExpr, LocationPath locationPath)
    {
        super(filterExpr, locationPath);
    }

    public String toString()
    {
        if (getLocationPath() != null)
            return "[(SNPathExpr): "+this.getFilterExpr()+", " +
                getLocationPath()+"]";
        else
            return "[(SNPathExpr): "+this.getFilterExpr()+"]";
    }
	
    
    /*
     * For an absolute path of a descendant-or-self step followed by a child all-node step,
     * the child step is removed. For an absolute path starting with a descendant-or-self step
     * followed by a name step, the first step's parent is told not to discard nodes.
     */

    public Expr simplify()
    {
    	Expr expr = super.simplify();
    	
    	//handle first problem
    	LocationPath lp = getLocationPath();
    	
    	if (lp != null && lp.isAbsolute()) {
    		List steps = lp.getSteps();
    		if( steps.size() == 2) {
    			// "//node()" expands to descendant-or-self::node()/child::node(); dropping the
    			// child step makes the document node itself the first match.
    			if( isSNAllNodeStepWithAxis((Step) steps.get(0), Axis.DESCENDANT_OR_SELF)
    					&& isSNAllNodeStepWithAxis((Step) steps.get(1), Axis.CHILD))
    				steps.remove( 1); //Remove the child step and leave the desc
    		}
    	}
    	
    	//handle 2nd problem
    	if (lp != null && lp.isAbsolute()) {
    		List steps = lp.getSteps();
    		if( steps.size() >= 2) {
    			if( isSNAllNodeStepWithAxis((Step) steps.get(0), Axis.DESCENDANT_OR_SELF)
    					&& isSNNameStep((Step) steps.get(1)))
    				((SNStep)steps.get(0)).getParent().setDiscard(false); //Keep the nodes of the first step
    		}
    	}
    	// When there is a location path and no filter expression, the path replaces the
    	// simplified expression, so callers get the path and its steps.
    	return (lp != null && getFilterExpr() == null ? getLocationPath() : expr);
    }
    
    private boolean isSNAllNodeStepWithAxis(Step s, int axis) {
    	if( s instanceof SNAllNodeStep && s.getAxis() == axis) return true;
    	return false;
    }
    
    private boolean isSNNameStep(Step s) {
    	if( s instanceof SNNameStep) return true;
    	return false;
    }

    /* Not supported for this expression */
	public Object evaluateEx(Context context, boolean singleItem)
			throws JaxenException {
		// Callers evaluate the location path returned by simplify instead.
		throw new UnsupportedOperationException("Shouldn't get called");
	}

	public List getSteps() {
		return getLocationPath().getSteps();
	}
}
