/*
 * Checked exception carrying only a message; NetGUI's Run handler shows it in an error dialog.
 */
package talrerio;

class IncorrectEdgeFileFormatException extends Exception{
	private static final long serialVersionUID = 1L;

	public IncorrectEdgeFileFormatException(String msg){
	     super(msg);
	}

}
