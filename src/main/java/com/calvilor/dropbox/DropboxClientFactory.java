package com.calvilor.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton instance for creating the Dropbox DbxClientV2.
 */
public class DropboxClientFactory
{
	static String ACCESS_TOKEN;
	private static DbxClientV2 sDbxClient;
	/** Where the Dropbox API is: Dropbox's own hosts, or a stand-in's on this machine (port 443). */
	public static DbxHost host = DbxHost.DEFAULT;

    /**
     * Call this before using any other methods on this class.
     */
    public static void init(String access_token)
    {
        if (sDbxClient == null)
        {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("AssociatePledge").build();
            ACCESS_TOKEN = access_token;
            sDbxClient = new DbxClientV2(requestConfig, ACCESS_TOKEN, host);
        }
    }

    public static DbxClientV2 getClient()
    {
        if (sDbxClient == null)
        {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
    
    public static DbxClientV2 createDbxClient(String access_token)
    {
		DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("AssociatePledgeServer").build();
        return new DbxClientV2(requestConfig, access_token, host);
    }    
}
