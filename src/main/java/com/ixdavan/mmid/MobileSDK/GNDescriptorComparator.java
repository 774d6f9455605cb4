package com.ixdavan.mmid.MobileSDK;

import java.util.Comparator;

/**
 * The GNDescriptorComparator allows the GNDescriptors to
 * be sorted with the descriptor with lowest 'ord' taking precedence
 */

class GNDescriptorComparator implements Comparator<GNDescriptor> {

	public int compare(GNDescriptor first, GNDescriptor second) {
		String ord1, ord2;
	    ord1 = first.getOrd();
	    ord2 = second.getOrd();
	    
	    try{
		    if((ord2 == null || ord2.equals("")) &&
		    		(ord1 == null || ord1.equals("")))
		    	return 0;
		    
		    else if(ord1 == null || ord1.equals(""))
		    	return 1;
		    
		    else if(ord2 == null || ord2.equals(""))
		    	return -1;
		    
		    else {
		    	// The comparison is textual, so "10" sorts before "9". Null or empty ords sort
		    	// after all others.
		    	return ord1.compareTo(ord2);
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return 0;
	    }
	}
}
