/*
 * Checked exception that carries only a message string.
 */
package evnedor.android.core;

public class ViewFileException extends Exception {

	private static final long serialVersionUID = -1449303160001113855L;

	public ViewFileException( String msg ) {
		super( msg );
	}

}
