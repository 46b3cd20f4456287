package com.calvilor.transaction;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is the super-class for server transactions.
 */
public class Transaction 
{
	public static final String DEVICE_ANDROID = "A";
	public static final String SONNET_VERSION = "40";
    public static final String CONNECTION_STRINGS                            = "";
    public static final String CONNECTION_STRINGS_BES = ";deviceside=false";
    public static final String CONNECTION_STRINGS_WIFI = ";interface=wifi";
    
    public static final String IGNORE_TOKEN = "ignore";	
    public static final String USER_USERID = "userid";	
    public static final String USER_LOGIN_TOKEN = "loginToken";
    public static final String USER_PASSWORD = "pwd";
    public static final String VERSION_PARAMETER = "ver";
    public static final String DEVICE_PARAMETER = "device";
    
    public User dictationUser;

    /**
     * This is the list of key value pairs added to the URL.
     */
    Vector keyValues = new Vector();

    /**
     * Whether the values are URL encoded when added to the URL.
     */
    public boolean doURLEncode = true;
    
    /**
     * This is the filename of the servlet to call.
     */
    protected String servletName = null;
    protected String servletLocation = null;
    
    
    public ServerProperties serverProperties;
    
    String host;
    String port;
    
    protected static String USER_TYPE_PARAMETER = "userType";
    protected static String USER_KEY_PARAMETER = "userKey";
    protected static String AUTHOR_KEY_PARAMETER = "authorKey";
    protected static String USERID_PARAMETER = "userid";
    protected static String SYSTEM_PARAMETER = "sys";
    protected static String DEPT_KEY_PARAMETER = "deptKey";
    protected static String IGNORE_TOKEN_LOGON = "ignore";
    protected static String ORG_KEY_PARAMETER = "orgKey";
	private static final String SERVLET_LOCATION = "spsedictation";
    
    public Transaction ()
    {
    }
    
    /**
     * This creates a transaction with the proper host information.
     * 
     * @param inServerProperties The server properties holding the hostname and port to connect to.  Port 443 means https.
     */
    public Transaction (ServerProperties inServerProperties)
    {
    	// The constructor dereferences inServerProperties, so it must not be null. The three
    	// default pairs are added first, so every query string begins with
    	// loginToken=ignore&ver=40&device=A.
    	this.serverProperties = inServerProperties;
        this.host = serverProperties.getHostname ();
        this.port = serverProperties.getPort ();
        this.servletLocation = SERVLET_LOCATION;
        
        this.addKeyValue(Transaction.USER_LOGIN_TOKEN, Transaction.IGNORE_TOKEN);
        this.addKeyValue(Transaction.VERSION_PARAMETER, SONNET_VERSION);
        this.addKeyValue(Transaction.DEVICE_PARAMETER, DEVICE_ANDROID);
    }
    
    /**
     * This creates a new transaction signed by a user.
     * 
     * @param inServerProperties The server properties holding the hostname and port to connect to.
     * @param dicUser The user who is associating with this request.
     */
    public Transaction (ServerProperties inServerProperties, User dicUser)
    {
    	this (inServerProperties);
    	if (dicUser != null)
    	{
    		// The passed user's userid and password are overwritten from the server properties
    		// before setUser. The userid sent is therefore the configured one, not the caller's.
    		dicUser.setUserid(serverProperties.getUserid());
    		dicUser.setPassword(serverProperties.getPassword());
            this.setUser (dicUser);
    	}
    }
    
    /**
     * This adds an extra set of key value pairs to the end of the URL.
     * 
     * @param key
     * @param value
     */
    public void addKeyValue (String key, String value)
    {
        // Pairs keep their insertion order in the URL. A repeated key is not replaced, so adding
        // the same key twice sends it twice.
        keyValues.addElement (new KeyValue (key, value));
    }
    
    
    public void addKeyValueNoEncryption (String key, String value)
    {
        keyValues.addElement (new KeyValue (key, value, false));
    }
    
    
    /**
     * Removes every pair whose key equals the argument, not just the first.
     */
    public void removeKey (Object key)
    {
    	if (keyValues == null){
    		return;
    	}
    	
    	Iterator it = keyValues.iterator();
    	while (it.hasNext()){
    		KeyValue keyVal = (KeyValue)it.next();
    		if (keyVal.getAKey().equals(key)){
    			it.remove();
    		}
    	}
    }
    
    /**
     * This creates the URL with all the parameters in it.
     * @return
     */
    public String createURL ()
    {
        String url;
        if (isSSL ())
        {
            url = "https://";
        } else {
            url = "http://";
        }
        
        if (port.equalsIgnoreCase ("80"))
        {
            url = url + host + "/";
        } else {
            url = url + host + ":" + port + "/";
        }
        
        // With a location set, the path is location/servletName, e.g.
        // spsedictation/ArchiveSMSServlet. Without one, only servletName is used.
        if (servletLocation != null 
                && servletLocation.length () > 0)
        {
            url = url + servletLocation + "/" + servletName;
        } else {
            if (servletName != null)
            {
                url = url + servletName;
            }
        }
 
        // Append all the parameters onto the end.
        return addKeyValuesToURL (url);
    }
    
    /**
     * This appends the key value pairs to the end of the URL.
     * @param url The initial URL where it will be added too.
     * 
     * @return The new URL
     */
    private String addKeyValuesToURL (String url)
    {
        // With no pairs, the URL gets no '?' at all.
        if (keyValues.size () <= 0)
        {
            return url;
        }
        
        // Create an array which we can use to get all our key stuff in.
        StringBuffer urlBuf = new StringBuffer (1024);
        urlBuf.append (url);
        urlBuf.append ("?");
        
        Enumeration enumKeyValues = keyValues.elements ();
        
        // Loop through all the elements and append them.
        while (enumKeyValues.hasMoreElements ())
        {
            KeyValue k = (KeyValue) enumKeyValues.nextElement ();
            
            // Keys are never encoded. doURLEncode applies to every value at once.
            urlBuf.append (k.getAKey ());
            urlBuf.append ("=");
            if (doURLEncode == true)
            {
            	urlBuf.append(Transaction.URLEncoder (k.getAValue ()));
            } else {
                urlBuf.append (k.getAValue ());
            }
            
            // '&' goes only between pairs, so there is no trailing separator.
            if (enumKeyValues.hasMoreElements ())
            {
                urlBuf.append ("&");
            }
        }
        
        return urlBuf.toString ();
    }
    
    /**
     * This method sets the dictation user.
     * 
     * @param dicUser
     */
    public void setUser (User dicUser)
    {
        // A null user is ignored. Each non-null call appends another userid pair rather than
        // replacing the earlier one.
        if (dicUser == null)
        {
        	return;
        }

        dictationUser = dicUser;
        this.addKeyValue(Transaction.USER_USERID, dicUser.getUserid ());    
    }
    
    /**
     * This executes the transaction and returns the Response object.
     * @return The DomainObject from the server.
     */
    public DomainObject execute () throws ErrorMessageException
    {
        BufferedReader reader = null;  
        StringBuffer buf = new StringBuffer ("");
        
        try {
        	
        	//Execute a GET
        	// Create an instance of HttpClient.
			HttpClient client = new DefaultHttpClient();

			// Create a method instance.
			HttpGet method = new HttpGet();

			// Execute the method.
			String url = createURL ();
			method.setURI(new URI(url));
			HttpResponse response = client.execute(method);

			// InputStreamReader without a charset decodes with the platform default.
			reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent ()));

			// Read the response body.

			char [] charArray = new char [2048];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. The whole body is kept in
            // memory.
            while ((bytesRead = reader.read (charArray, 0, charArray.length)) > 0)
            {
                buf.append (charArray, 0, bytesRead);
            }
			
			reader.close ();
			
        } catch (URISyntaxException e) {
            throw new ErrorMessageException ("Bad URL: " + e.getMessage ());
        } catch (IOException e) {        
            throw new ErrorMessageException (e.toString ());
        } finally {
            // Closing again after the close in the try is harmless for a BufferedReader. This
            // covers the paths that skip that close.
            if (reader != null)
            {
                try {
                    reader.close ();
                } catch (IOException err) {
                    err.printStackTrace ();
                }
            }
        }

        
        // A bad URL or an I/O failure was thrown above, so only a whole body reaches fromXML.
        return DomainObject.fromXML (buf.toString ());
    }

    /**
     * This tells if the connection string is for SSL of not.
     */
    public boolean isSSL ()
    {
        // Only the port string "443" selects https. A null port means plain http.
        if (port != null 
                && port.equalsIgnoreCase ("443"))
        {
            return true;
        }

        return false;
    }
    
    
    public String getHost () {
		return host;
	}
    
	public String getPort () {
		return port;
	}

	public ServerProperties getServerProperties () {
		return serverProperties;
	}

	/**
     * This URL encodes the string and returns in the URL encoded format.  NULLS
     * are returned as NULLS.
     * 
     * @param str The unencoded string to convert.
     * @return The URLEncoded version if not NULL ... 
     */
    public static String URLEncoder (String str)
    {
        // Only ASCII letters and characters accepted by Character.isDigit pass through. A space
        // becomes '+', and everything else becomes %XX for each of its UTF-8 bytes. Example:
        // "a b&c" becomes "a+b%26c".
        if (str == null)
        {
            return null;
        }
        
        StringBuffer encodedString = new StringBuffer (str.length ());
        
        for (int i = 0; i < str.length (); i ++)
        {
            char testChar = str.charAt (i);
            if ((testChar >= 'a' && testChar <= 'z')
                    || (testChar >= 'A' && testChar <= 'Z')
                    || Character.isDigit(testChar))
            {
                encodedString.append (testChar);
            } else if (testChar == 32)
            {
                encodedString.append ("+");
            } else {
                String character = str.substring (i, i + Character.charCount (str.codePointAt (i)));
                i += character.length () - 1;
                for (byte b : character.getBytes (StandardCharsets.UTF_8))
                {
                    encodedString.append(convertCharToHex ((char) (b & 0xff)));
                }
            }
        }
        
        return encodedString.toString ();
    }
 
	public static String convertCharToHex (char testChar) {		
	    /*
	     * "The standard also defines the % escape format, whereby a byte can be 
	     * encoded to a three-character string consisting of the percent sign 
	     * followed by the two hexadecimal digits representing that byte's numeric value. 
	     * For example, a space can be encoded as %20 because the byte value of 
	     * space is 32 in decimal, 20 in hexadecimal."
	     */
	    StringBuffer tmp =  new StringBuffer ().append ('%');
	    
	    // Only the low 8 bits of the char are written, high nibble first, e.g. '=' (0x3D) gives
	    // %3D.
	    tmp.append (HexCharacterForDigit ((testChar >> 4) & 0x0f));
	    tmp.append (HexCharacterForDigit (testChar & 0x0f));
	              
	    return tmp.toString ();
	}
    
    public String convertToURLString(String text)
    {
        StringBuffer encodedString = new StringBuffer ();
        // Only spaces are changed, to '+', and no other character is escaped. text must not be
        // null.
        char [] charBuf = new char [text.length ()];
        
        text.getChars (0, text.length (), charBuf, 0);
        
        for (int i = 0; i < charBuf.length; i ++)
        {
            if (charBuf[i] == ' ')
            {
                encodedString.append ("+");
            } else {
                encodedString.append (charBuf[i]);                    
            }
        }         
         
        return encodedString.toString ();
    }

    public void log(String message)
    {
        System.out.println("Associate: " + message);
    }
    
    /**
     * Returns an uppercase hex digit for 0 to 15. Any other value yields '0'.
     */
    static public char HexCharacterForDigit(int digit) {
        switch (digit) {
        case 0:
            return '0';

        case 1:
            return '1';
                
        case 2:
            return '2';

        case 3:
            return '3';

        case 4:
            return '4';

        case 5:
            return '5';

        case 6:
            return '6';

        case 7:
            return '7';

        case 8:
            return '8';

        case 9:
            return '9';

        case 10:
            return 'A';

        case 11:
            return 'B';

        case 12:
            return 'C';

        case 13:
            return 'D';

        case 14:
            return 'E';

        case 15:
            return 'F';

        default:
            return '0';
        }
    }    
  
    public boolean isCreateDictationTransaction ()
    {
    	return false;
    }
    
    public boolean isUploadDocumentTransaction ()
    {
    	return false;
    }
    
    public boolean isUploadExtraAttachmentTransaction ()
    {
    	return false;
    }
    
    public boolean isGetAuthorsTransaction ()
    {
    	return false;
    }    
    
    /**
     * Unlike the other type checks, the base class answers true here, so a subclass that doesn't
     * override it reports true.
     */
    public boolean isGetOrganizationTypesTransaction ()
    {
    	return true;
    }    
    
    public boolean isGetSystemSettingsTransaction ()
    {
    	return false;
    }
 
    public boolean isFindDictationsTransaction ()
    {
    	return false;
    }
    
    public boolean isLoginTransaction ()
    {
    	return false;
    }    
    
    public boolean isGetCommentsTransaction ()
    {
    	return false;
    }    
    
    public boolean isCreateCalviLorUserTransaction ()
    {
    	return false;
    }    
    
}
