/*
 * Runs one HTTP request on its own thread. The constructor builds the target URL, and run opens
 * the connection, wraps its input in a DataInputStream and hands that stream to the
 * RequestManager's processResponse. If opening or processing throws and cancel was not called, the
 * streams are closed and the listener's notifyNoConnection is called instead. cancel, meant for
 * another thread, sets the cancelled flag and closes the connection and stream, so a failure it
 * causes is not reported. The finally block closes whatever is still open on every path.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * MIDP HTTP Connection Thread
 */
public final class HttpConnectionThread extends Thread
{
	public HttpConnection connection = null;
	public DataInputStream inputStream = null;
	private RequestManager listener;
    public boolean notConnected = true;
    public static String baseUrl = "http://203.0.113.10:80/faf/location?TO=424&USERID_TYPE=MSISDN&";
    private StringBuffer url = new StringBuffer(baseUrl);
    private boolean cancelled;  //para saber si se ha cancelado ejecucion de la peticion

	public HttpConnectionThread(boolean isAbsolute, String httpParams,RequestManager listener,int requestType)
	{
		System.out.println("PeticionesHTTP constructor");
	    this.listener = listener;
	    cancelled = false;
	    // When isAbsolute, httpParams is the whole URL; otherwise it is appended to this
	    // instance's copy of baseUrl, whose query string is already open.
	    url = isAbsolute ? new StringBuffer(httpParams) : this.url.append(httpParams);
	    System.out.println("PeticionesHTTP constructor URL "+url);
	}

	public HttpConnectionThread()
	{
	}

	public final void run()
	{
		openConnection();
	}

	/**
	 * cancela la tarea
	 */
	public final void cancel()
	{
		try
		{
			// Set before closing so the exception the close may trigger in openConnection is
			// recognised as a cancellation.
			cancelled = true;  //indica que se  cancela
			if(connection!=null)
			{
				connection.close();
				connection = null;
			}
		    if (inputStream != null)
		    {
		        inputStream.close();
		        inputStream = null;
		    }
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Open an HTTP connection to the server and pass the response to the listener
	 */
	private void openConnection()
	{
	    try
	    {
	    	System.out.println("openHttpConnectionDIS  ini ");
	    	String urlString = url.toString();
	    	System.out.println("openHttpConnectionDIS  1 ");
			connection = (HttpConnection) Connector.open(urlString);
			// Becomes false once Connector.open returns, before any response data is read.
			notConnected = false;
			inputStream = new DataInputStream(connection.openInputStream());
    		System.out.println("openHttpConnectionDIS  2 ");
			listener.processResponse(inputStream);
			System.out.println("openHttpConnectionDIS  fin ");
	    }
	    catch(Exception ex)
	    {
	    	System.out.println("openHttpConnectionDIS Exception - "+ex.toString());
	    	// A failure after cancel is not reported to the listener, and the flag is then
	    	// cleared.
	    	if(!cancelled)
	    	{
	    		try {
	    			if(inputStream!=null)
	    				inputStream.close();
					if (connection != null)   //conexion conectada
						connection.close();
				} catch (Exception ex2) {
					System.out.println("openHttpConnectionDIS Exception 3- "+ex2.toString());
				}
				listener.notifyNoConnection();
	    	}

	    	cancelled = false;
	    } finally {
			System.out.println("openHttpConnectionDIS finally  ");
			try {
				if (connection!=null)   //conexion conectada
					connection.close();
				if(inputStream!=null)
					inputStream.close();
			}catch(Exception e){
				System.out.println("openHttpConnectionDIS Exception  httpConexion.close() ");
			}
			System.out.println("openHttpConnectionDIS-fin ");
		}
	}
}
