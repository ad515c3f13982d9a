/*
 * Checked exception, thrown by NetGUI's Run handler when any form field is empty.
 */
package talrerio;

class IncompleteFormException extends Exception{
	private static final long serialVersionUID = 1L;

	public IncompleteFormException(String msg){
	     super(msg);
	}

}
