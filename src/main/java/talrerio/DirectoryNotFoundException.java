/*
 * Checked exception carrying only a message; NetGUI's Run handler shows it in an error dialog.
 */
package talrerio;

class DirectoryNotFoundException extends Exception{
	private static final long serialVersionUID = 1L;

	public DirectoryNotFoundException(String msg){
	     super(msg);
	}

}
