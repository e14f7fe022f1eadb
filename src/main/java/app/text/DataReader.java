package app.text;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class DataReader {

	private Reader reader = null;
	
	
	public DataReader()
	{
	}
	
	
	/**
	 * Opens a resource as UTF-8 text and skips its first skip lines. A missing resource reads as
	 * empty.
	 */
	public final void open( String resource, int skip )
	{
		close();
		InputStream is = getClass().getResourceAsStream( resource );
		if( is != null )
		{
			try { reader = new InputStreamReader( is, "UTF-8" ); }
			catch( Exception e ) { reader = null; }
		}
		for( int i = 0; i < skip; i++ )
			readLine();
	}
	
	/**
	 * Gives the next line without its '\n' or "\r\n" end, or null at the end of the text.
	 */
	public final String readLine()
	{
		if( reader == null )
			return null;
		StringBuffer line = new StringBuffer();
		int c = -1;
		try
		{
			while( ( c = reader.read() ) != -1 && c != '\n' )
			{
				// A byte order mark may start the file.
				if( c != '\r' && c != 0xFEFF )
					line.append( (char) c );
			}
		}
		catch( Exception e ) { c = -1; }
		if( c == -1 && line.length() == 0 )
			return null;
		return line.toString();
	}
	
	
	public final void close()
	{
		if( reader != null )
		{
			try { reader.close(); }
			catch( Exception e ) {}
			reader = null;
		}
	}
}
