/*
 * Decodes a colour-components configuration value into readable channel letters. Each character of
 * the stored string maps to one letter, and the letters are joined in order. toString and
 * getSemanticValue both use that decoded text rather than the raw characters.
 */
package net.obnelin.rawlib;

class ExifTagComponentsConfiguration extends ExifTagString{
		/**
	     * Constructor with initialistion of the object
	     */
	    public ExifTagComponentsConfiguration(String name, char[] value, boolean nullTerminated, int id) {
	       super(name,value, nullTerminated, id);
	    }
	    
	    /**
	     * Constructor with initialistion of the object
	     */
	    public ExifTagComponentsConfiguration(String name, char[] value, int id) {
	       super(name,value, id);
	    }
	    
	    /**
	     * Output a human-readable string version of the object for display
	     */
	    public String toString() {
	    	// Gives the name, then " : ", then the decoded letters, so raw control characters
	    	// never reach the display.
	    	return new StringBuffer(String.valueOf(getName())).append(" : ").append(interpretValues()).toString(); //$NON-NLS-1$
	    }
	    
	    public String getSemanticValue(){
	    	return interpretValues();
	    }
	    

	/**
	 * Appends Y, Cb, Cr, R, G or B for codes 1 to 6 and skips any other code, including 0. For
	 * example, chars 1,2,3,0 give "YCbCr", and an empty value gives "".
	 */
	private String interpretValues() {
		 	char[] value=getValue().toCharArray();
		 	String toReturn="";
		 	for (int i=0; i<value.length;i++) {
		 		switch (value[i]) {
		 			case 0x01:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("Y").toString(); //$NON-NLS-1$
		 				break;
		 			case 0x02:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("Cb").toString(); //$NON-NLS-1$
		 				break;
		 			case 0x03:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("Cr").toString(); //$NON-NLS-1$
		 				break;
		 			case 0x04:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("R").toString(); //$NON-NLS-1$
		 				break;
		 			case 0x05:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("G").toString(); //$NON-NLS-1$
		 				break;
		 			case 0x06:
		 				toReturn=new StringBuffer(String.valueOf(toReturn)).append("B").toString(); //$NON-NLS-1$
		 				break;
		 		}
		 	}
		 	return toReturn;
		 }	

}
