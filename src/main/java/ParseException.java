import java.io.IOException;

/**
 * 
 * This exception can be used as a wrapper to indicate a non-IOException cause thrown while parsing.
 *
 */
public class ParseException extends IOException
{
    public Exception cause;

    public ParseException(String msg, Exception cause, int line, int col)
    {
        // The position is appended to the message. A null msg at line 3, column 7 becomes
        // "ParseException @3:7".
        super( (msg == null ? "ParseException" : msg ) + " @" + line + ":" + col);
        this.cause = cause;
    }

    /** {@inheritDoc} */
    public void printStackTrace()
    {
        super.printStackTrace();
        // The wrapped cause prints after this trace.
        if (cause != null)
        {
            cause.printStackTrace();
        }
    }
}
