/*
 * Uploads a local file to the append servlet in chunks of up to BUFFER_SIZE bytes, one multipart
 * POST per chunk, starting after a given byte offset. The constructor records the file, trip event
 * and offset and adds the query parameters. execute opens the file, skips the bytes already sent,
 * reads buffers and passes each one to sendBuffer, adding lap=1 before the final chunk. sendBuffer
 * posts one chunk and parses the XML reply into a DomainObject. The byte counters are fields that
 * execute updates as chunks are answered, and failures surface as ErrorMessageException.
 */
package com.calvilor.transaction;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.ErrorMessage;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.TripEvent;
import com.calvilor.domain.User;
import com.calvilor.queue.SendQueueEntry;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendFileAppendTransaction extends Transaction {
    
    /**
     * fn holds the file name without its path, ap is always "1" from the constructor, lap is added
     * only before the final chunk, and tek carries the trip event key.
     */
    public static final String FILENAME_PARAMETER = "fn";
    public static final String APPEND_PARAMETER = "ap";
    public static final String LAST_APPEND_PARAMETER = "lap";
    public static final String TRIP_EVENT_KEY_PARAMETER = "tek";
    
    /**
     * These four are non-final statics, so assigning one changes what every later constructor call
     * sends.
     */
    public static String SYS_PARAMETER = "sys";
    public static String WORKTYPE_PARAMETER = "wt";
    public static String FILESIZE_PARAMETER = "fs";
    public static String BB_STRING = "bb";
    
    /**
     * Chunk size in bytes; execute allocates one buffer of this size per call and sends at most
     * this many bytes per POST.
     */
    public static final int BUFFER_SIZE = 1024000;
    
    /**
     * totalFileSize is set by execute from the file length. totalBytesRead counts bytes skipped
     * plus bytes read. numberOfBytesAlreadySent starts as the constructor's offset and grows after
     * each answered chunk.
     */
    public int totalFileSize = 0;
    public int totalBytesRead = 0;
    int numberOfBytesAlreadySent = 0;
    String filename;
    
    public static final String CREATE_DICTATION_APPEND_SERVLET = "AppendDictationServlet";
    TripEvent tripEvent;
    SendQueueEntry sendQueueEntry = null;
    
    public SendFileAppendTransaction(ServerProperties srvc) {
        super(srvc);
    }
    
    /**
     * Records the target file and resume offset, sets the user from srvc's userid and adds the
     * query parameters; nothing is read or sent until execute.
     */
    public SendFileAppendTransaction(ServerProperties srvc, String filename, TripEvent tripEvent, int numberOfBytesAlreadySent) {
        super(srvc);
        servletName = CREATE_DICTATION_APPEND_SERVLET;
        this.filename = filename;
        this.numberOfBytesAlreadySent = numberOfBytesAlreadySent;
        this.tripEvent = tripEvent;
        
        User usr = new User();
        usr.setUserid(srvc.getUserid());
        setUser(usr);
        
        //Build the query.
        
        String fnWithoutPath = "";
        try {
            File f = new File(filename);
            // getName drops the directories, e.g. "/data/rec/note.wav" becomes "note.wav", and
            // this bare name is sent as fn.
            fnWithoutPath = f.getName();
        }catch(Exception e) {
            
        }
        
        //Full size of the file.
        addKeyValue(FILESIZE_PARAMETER, String.valueOf(new File(filename).length()));
        
        addKeyValue(SYS_PARAMETER, BB_STRING);
        addKeyValue(WORKTYPE_PARAMETER, "Mobile");
        addKeyValue(FILENAME_PARAMETER, fnWithoutPath);
        // tripEvent must be non-null here, since its tripEventKey field is read directly.
        addKeyValue(TRIP_EVENT_KEY_PARAMETER, tripEvent.tripEventKey);
        addKeyValue(APPEND_PARAMETER, "1");
        
    }
    
    /**
     * sendBuffer uses this both in the Content-Type header and to delimit the single part in each
     * body, so both places always carry the same value.
     */
    public static final String boundary = "7d12549b301fe";
    
    @Override
    public DomainObject execute() throws ErrorMessageException {
        
        InputStream is = null;
        File fileToUpload = null;
        
        boolean succFileToUpload = false;
        
        try {
            
            fileToUpload = new File(filename);
            succFileToUpload = fileToUpload.exists();
            
        } catch(Exception e) {
            throw new ErrorMessageException(e.toString());
        }
        
        // A missing file ends the upload with null rather than an exception, so callers must
        // handle a null result.
        if(!succFileToUpload) {
            
            //Do not throw an error if the file is missing.
            return null;
        }
        
        try {
            // Length is truncated to int and is compared below with the offset and byte counters
            // to detect the last chunk.
            this.totalFileSize = (int)fileToUpload.length();
        }catch(Exception e) {
            this.totalFileSize = 0;
        }
        
        createURL();
        
        ////////
        //Get a stream to the file to send.
        ////////
        try {
            is = new FileInputStream(fileToUpload);
        } catch(IOException e) {
            throw new ErrorMessageException("The file " + filename + " does not exist.");
        } catch(SecurityException e) {
            throw new ErrorMessageException("Not allowed to access " + filename + ". " + e.getMessage());
        }
        
        String externalFileName = fileToUpload.getName();
        
        try {
            
            byte[] buf = new byte[BUFFER_SIZE];
            
            // When resuming, bytes the server already has are skipped and counted as read, so the
            // last-chunk test below still compares against the whole file length.
            if(numberOfBytesAlreadySent > 0) {
                //Skip the bytes that were already sent.
                is.skip(numberOfBytesAlreadySent);
                totalBytesRead = numberOfBytesAlreadySent;
            }
            
            int nread = is.read(buf);
            if(nread > 0)
                totalBytesRead += nread;
            
            //Send once even without new data when everything was already sent.
            boolean send = false;
            // With no new data, one empty request still goes out when the offset equals the file
            // size, e.g. a 5,000-byte file with 5,000 already sent, or an empty file with offset
            // 0.
            if(nread <= 0) {
                if(totalFileSize == numberOfBytesAlreadySent)
                    send = true;
            }
            
            DomainObject ret = null;
            
            while (nread > 0 || send == true) {
                // A chunk counts as last when it is short or the running total reaches the file
                // size. Example: a 2,500,000-byte file from offset 0 reads 1,024,000 (total
                // 1,024,000), then 1,024,000 (total 2,048,000), both sent without lap, then
                // 452,000, which is short and goes with lap=1.
                if(nread < BUFFER_SIZE || totalBytesRead >= totalFileSize) {
                    this.addKeyValue(LAST_APPEND_PARAMETER, "1");
                    ret = sendBuffer(buf, nread, externalFileName, createURL(), true);
                } else {
                    ret = sendBuffer(buf, nread, externalFileName, createURL(), false);
                }
                
                // An error reply that is not OK stops the loop; the catch below wraps its message
                // as "Error uploading file ...".
                if(ret != null && ret.isError() && !((ErrorMessage)ret).isOK())
                    throw new ErrorMessageException(((ErrorMessage)ret).getErrorMessage());
                
                // The forced empty send happens once; the next read returns no data, so the loop
                // then ends.
                if(send == true)
                    send = false;
                
                if(ret == null) {
                    throw new ErrorMessageException("Could not connect to the server.");
                }
                // The offset advances only after a reply for this chunk, so a failure leaves it at
                // the end of the last answered chunk.
                if(nread > 0) {
                    numberOfBytesAlreadySent += nread;
                }
                nread = is.read(buf);
                if(nread > 0)
                    totalBytesRead += nread;
            }
            // Returns the reply to the final request; earlier replies are dropped.
            is.close();
            return ret;
            
        } catch(Exception e) {
            // is is non-null here, because a failure to open it would have thrown before this try.
            try {
                is.close();
            } catch(java.io.IOException ee) {
            }
            throw new ErrorMessageException("Error uploading file " + filename + ": " + e.getMessage());
        }
        
    }
    
    /**
     * Runs the inherited Transaction.execute instead of the chunked upload in this override.
     */
    public DomainObject superExecute() throws ErrorMessageException {
        return super.execute();
    }
    
    /**
     * Posts one multipart request holding the first nread bytes of buff as a single part, with
     * fileToUpload as the part's file name, then parses the reply body as XML into a DomainObject.
     */
    public DomainObject sendBuffer(byte[] buff, int nread, String fileToUpload, String servletToUploadTo, boolean lastBuffer) throws ErrorMessageException {
        
        HttpURLConnection con = null;
        
        DataOutputStream dos = null;
        InputStream in = null;
        String myBoundary = "--" + boundary;
        
        int statusCode = 0;
        
        try {
            con = (HttpURLConnection)(new URL(createURL())).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "BlackBerry 8310: BlackBerry8310/4.2.2 Profile/MIDP-2.0 Configuration/CLDC-1.1 VendorID/121");
            con.setRequestProperty("Accept","text/xml, image/gif,image/x-xbitmap, image/jpeg, image/pjpeg, image/png, */*");
            con.setRequestProperty("Accept-Language", "en");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
            
            // Part header: CRLF, --boundary, CRLF, the content-disposition and content-type lines,
            // then a blank line before the raw bytes; after the data the body ends with CRLF
            // --boundary--.
            StringBuffer contentDetails = new StringBuffer(512);
            contentDetails.append("\r\n");
            contentDetails.append("--");
            contentDetails.append(boundary);
            contentDetails.append("\r\n");
            contentDetails.append("content-disposition: form-data; name=\"filename\"; filename=\"" + fileToUpload + "\"");
            contentDetails.append("\r\n");
            contentDetails.append("content-type: application/x-octet-stream");
            contentDetails.append("\r\n");
            contentDetails.append("\r\n");
            
            dos = new DataOutputStream(con.getOutputStream());
            // getBytes uses the platform default charset, so a non-ASCII file name is encoded with
            // that charset.
            dos.write(contentDetails.toString().getBytes());
            // The forced final send passes nread of 0 or -1, which yields a part with headers and
            // no data.
            if(nread > 0) {  //The part may carry no data.
                dos.write(buff, 0, nread);
            }
            dos.write(new StringBuffer().append("\r\n").append(myBoundary).append("--").toString().getBytes());
            
            dos.flush();
            dos.close();
            
            // The status is read first so it can be reported even if getInputStream then throws,
            // as HttpURLConnection does for error statuses.
            statusCode = con.getResponseCode();
            
            in = con.getInputStream();
            
            byte[] respBytes = new byte[1024];
            int readlen = 0;
            StringBuffer respBuf = new StringBuffer();
            // The reply is read in 1,024-byte pieces, each decoded separately with the default
            // charset.
            while(-1 != (readlen = in.read(respBytes))) {
                respBuf.append(new String(respBytes, 0, readlen));
            }
            in.close();
            
            try {
                return DomainObject.fromXML(respBuf.toString());
                
            } catch(Exception e) {
                
                log("Exception paring xml from server: " + e.getMessage() + " XML="+ respBuf.toString());
                
                // Parse failures are logged with the raw XML and rethrown into the outer catch.
                throw e;
                
            }
            
        } catch(Exception e) {
            
            String errStr = "";
            
            try {
                errStr = e.toString();
            } catch(Exception e2) {
                
            }
            
            // statusCode stays 0 when the failure came before any response, e.g. while connecting.
            errStr = errStr + "; " + e.getMessage() + "; http statusCode=" + statusCode;
            
            log(errStr);
            
            if(dos != null) {
                try {
                    dos.close();
                } catch(IOException ee) {
                    
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ee) {
                    
                }
            }
            
            // Every failure in this method ends here as an ErrorMessageException naming the file
            // without its path, e.g. "Error uploading file note.wav: ...; http statusCode=500".
            throw new ErrorMessageException("Error uploading file " + (new File(filename)).getName() + ": " + errStr);
        }
        
    }
    
}
