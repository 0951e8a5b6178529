/**
 * Unchecked exception with an optional message; needs no throws declaration.
 */
public class AppException extends RuntimeException {
    public AppException(){
    }

    public AppException(String m) {
	super(m);
    }
}
