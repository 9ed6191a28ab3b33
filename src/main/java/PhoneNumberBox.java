import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Special TextBox for phone numbers.
 */
public final class PhoneNumberBox extends TextBox {

	/** Form item that created this TextBox */
	public FormItem item;
	
	/**
	 * Constructs a PhoneNumberBox
	 * 
	 * @param title title text
	 * @param text initialize with this text
	 * @param maxSize maximum number of characters
	 * @param constraints input constraints
	 * @param item original form item that created this box
	 */
	public PhoneNumberBox(String title, String text, int maxSize, int constraints, FormItem item) {
		super(title, text, maxSize, constraints);
		this.item = item;		
	}
    
    /**
     * Retrieves the text; with phone number constraints only the characters
     * valid in a phone number are kept.
     */
    public final String getString() {
    	String s = super.getString();
    	// Null and empty text are returned unchanged.
    	if (s == null || s.length() == 0) return s;
    	int type = getConstraints();
    	// Filtering applies only when the constraints equal PHONENUMBER exactly; any added
    	// modifier flag makes them unequal and skips it.
    	if (type == TextField.PHONENUMBER) {
    		char c;
    		StringBuffer buf = new StringBuffer(s);
    		// i advances only when a character is kept, because deleteCharAt shifts the rest left;
    		// "+1 (55) x9" becomes "+1 (55) 9".
    		for (int i = 0; i < buf.length(); ) {
    			c = buf.charAt(i);
    			if (!Character.isDigit(c) && c != '(' && c != ')' && c != '-'
    					&& c != '+' && c != ' ') {
    				buf.deleteCharAt(i);
    			} else {
    				i++;
    			}
    		}
    		s = new String(buf);
    	}
    	return s;
    }

}
