/*
 * Appends timestamped lines to one log file per day in the root of external storage, and sends
 * older files to a server. Each log call writes to logcat first. Then, when at least two matching
 * log files exist and myPhoneNumber is set, it runs removeOldLogs. That method deletes files not
 * modified today or, when uploading is enabled, zips them and hands them to an asynchronous upload
 * task. Callers must set the static appService and myPhoneNumber fields before cleanup or uploads
 * can run. Two upload routines send a file by HTTP POST: one as a multipart form, one as a raw
 * chunked stream.
 */
package com.calvilor.domain;

import android.os.Environment;
import android.util.Log;

import com.calvilor.app.MyApp;
import com.calvilor.base.ZipManager;
import com.calvilor.pledgepersonal.service.AppService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DumpLogger {
	private static final String LOG_FILE = "associate.log";

	/**
	 * SimpleDateFormat is not thread-safe. formatter is used only inside log and filenameFormatter
	 * only inside createDumpFilename; both methods are static synchronized, so calls share the
	 * class lock.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss ");
	private static final SimpleDateFormat filenameFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Resolved once when the class loads; every log, zip and listing path is built under this
	 * directory.
	 */
	private static final String DIR_NAME = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Set by callers. While null, isUploadLogFiles reports false, old logs are never deleted and
	 * no connection info is gathered before an upload.
	 */
	public static AppService appService = null;
	/**
	 * Cleanup and uploads are skipped while this is null. It is also the ph query value sent with
	 * uploads started from removeOldLogs.
	 */
	public static String myPhoneNumber = null;
	static String logTag = "DumpLogger";

    /**
     * Each message goes to logcat at info level and is appended to today's file as the formatted
     * time, a trailing space, the message and CRLF.
     */
    public synchronized static void log(String msg) {
        Log.i(logTag, msg);

        BufferedWriter out = null;
        // Any exception while formatting, cleaning up or writing is swallowed, so logging does not
        // throw to the caller and the failed line is lost.
        try {
            Date newDate = new Date();
            String logDate = formatter.format(newDate);

            String dumpFilename = createDumpFilename();

            File f = new File(dumpFilename);
            String[] logFiles = getLogFiles();
            // Cleanup runs only when two or more associate*.log names exist, for example an older
            // file plus today's. A null list, which File.list returns when the directory can't be
            // read, skips cleanup.
            if (logFiles != null && logFiles.length > 1 && myPhoneNumber != null) {
                removeOldLogs();
            }
            // Append mode creates the file on the first message of a day and adds to it afterward.
            out = new BufferedWriter(new FileWriter(f, true));
            out.write(logDate);
            out.write(msg + "\r\n");
        } catch (Exception e) {
        } finally {
            if (out != null) {
            	try {
            		out.close();
            	} catch(IOException e) {
            		
            	}
            }
        }
    }
    /**
     * Renders the stack trace into a string and logs it after a newline. ex must not be null,
     * since printStackTrace is called on it. This overload is not synchronized and relies on the
     * synchronized log(String).
     */
    public static void log(String msg, Exception ex) {
        StringWriter s;
        String dump;
        s = new StringWriter();
        ex.printStackTrace(new PrintWriter(s));
        dump = s.toString();

        log(msg + "\n" + dump);
    }
    /**
     * Joins DIR_NAME, a separator and associate-yyyy-MM-dd.log built from the current date. All
     * messages on one calendar day land in the same file, and the name changes at local midnight.
     */
    public synchronized static String createDumpFilename() {
		String dumpFilename;

        Date dateObject = new Date();
		String logDate = filenameFormatter.format(dateObject);

        dumpFilename = "associate-" + logDate + ".log";
		dumpFilename = DIR_NAME + File.separator + dumpFilename;

		return dumpFilename;
    }
    /**
     * Copies the arguments onto a new UploadDumpTask and executes it. When both file names are
     * null, today's log path is put into zipArchiveLogFilename.
     */
    public static void uploadDumpFileAsync(String phoneNumber, String archiveLogFilename, String zipArchiveLogFilename, boolean isArchive, boolean isDeleteAfterUpload) throws Exception {
            UploadDumpTask uploadTask = new UploadDumpTask();
            uploadTask.phoneNumber = phoneNumber;
            uploadTask.isArchive = isArchive;
            uploadTask.archiveLogFilename = archiveLogFilename;
            uploadTask.zipArchiveLogFilename = zipArchiveLogFilename;
            uploadTask.isDeleteAfterUpload = isDeleteAfterUpload;
            if (archiveLogFilename == null && zipArchiveLogFilename == null) {
                uploadTask.zipArchiveLogFilename = createDumpFilename();
            }

            uploadTask.execute();
    }
    // Log files from earlier days are either deleted or zipped and uploaded
    private static void removeOldLogs() {
        if (myPhoneNumber == null) {
            return;
        }
        String[] logFiles = getLogFiles();

        for (int i = 0; i < logFiles.length; i++) {
            String fileName = logFiles[i];
            String fullPath = DumpLogger.DIR_NAME + File.separator + fileName;
            // Age is judged from the file's last-modified time, not the date in its name. Today's
            // file, which log keeps writing to, is never selected.
            if (isTodaysLogFile(fullPath) == false) {
                if (isUploadLogFiles() == false) {
                    // Deletion waits until the feature settings have been set from the server, so
                    // old logs survive until it is known that uploading is off.
                    if (appService != null && appService.thePledgeFeatures.hasBeenSetFromServer()) {
                        try {
                            File f = new File(fullPath);
                            f.delete();
                        } catch (Exception e) {}
                    }
                } else {
                    if (appService != null) {
                        // Connection info is gathered through a DeviceStatusReporter before the
                        // speed check whenever appService exists.
                        DeviceStatusReporter reporter = new DeviceStatusReporter(appService);
                        reporter.getConnectionInfo();
                    }

                    // Uploads only at 10 mph or less. At 11 mph the file is left in place and
                    // retried on a later log call.
                    if (AppService.latestSpeedMph <= 10) {
                        uploadExistingLog(fullPath);
                    }
                }
            }
        }
    }
    /**
     * Returns false unless both appService and its feature settings exist; in that case the
     * isUploadLogFile flag decides.
     */
    public static boolean isUploadLogFiles() {
        boolean isUploadLogFiles = false;

        if (appService != null) {
            if (appService.thePledgeFeatures != null) {
                isUploadLogFiles = appService.thePledgeFeatures.isUploadLogFile;
            }
        }

        return isUploadLogFiles;
    }
    public static boolean isTodaysLogFile(String fullPath) {
        File f = new File(fullPath);
        Calendar fileDateTime = Calendar.getInstance();
        // A missing file reports a last-modified time of 0, the epoch, which never matches today.
        fileDateTime.setTimeInMillis(f.lastModified());
        int fileYear = fileDateTime.get(Calendar.YEAR);
        int fileDayOfYear = fileDateTime.get(Calendar.DAY_OF_YEAR);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);

        // Compares year and day of year in the default time zone, so a file last written at 23:59
        // counts as old one minute later.
        return ((fileYear == year) && (fileDayOfYear == dayOfYear));
    }
    /**
     * Returns bare names, not paths, of files in DIR_NAME that start with associate and end in
     * .log. Zip archives are excluded, and null comes back when the directory can't be listed.
     */
    public static String[] getLogFiles() {
        String[] logFiles = null;

        File f = new File(DIR_NAME);

        logFiles = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                boolean isLogFile = false;

                if (fileName.startsWith("associate") && fileName.endsWith(".log")) {
                    isLogFile = true;
                } else {
                    isLogFile = false;
                }

                return isLogFile;
            }
        });

        return logFiles;
    }
    /**
     * Zips the log and queues an upload that marks it as an archive and asks for deletion
     * afterward, with myPhoneNumber as the phone.
     */
    private static synchronized void uploadExistingLog(String fullPath) {
	        try {
                String zipFullPath = createZipFile(fullPath);
				if (zipFullPath != null) {
                    File f = new File(zipFullPath);
                    // The upload is queued only if the archive file is actually present after
                    // zipping.
                    if (f.exists()) {
                        uploadDumpFileAsync(myPhoneNumber, fullPath, zipFullPath, true, true);
                    }
				} else {
                    //nothing to be done
                    //the zip file already exists so an attempt has already been made to upload
				}
			} catch(Exception e) {
				//if we cant create the dump file then don't do anything
				//will wait for next file to try again
			}
    }
    /**
     * Returns the new zip path, or null without touching anything when this log's zip is already
     * present. ZipManager exceptions propagate to uploadExistingLog.
     */
    private static String createZipFile(String fullPath) throws Exception {
        String zipFullPath = getZipFilename(fullPath);
        if (doesZipArchiveExist(fullPath) == false) {
            ZipManager zipManager = new ZipManager();
            String fullPathArray[] = {fullPath};
            zipManager.zip(fullPathArray, zipFullPath);
            return zipFullPath;
        } else {
            return null;
        }
    }
    private static String getZipFilename(String fullPath) {
        // Cuts the path at its first dot anywhere and appends .zip, so .../associate-X.log becomes
        // .../associate-X.zip. This assumes no directory in the path contains a dot.
        String zipFullPath = fullPath.substring(0, fullPath.indexOf(".")) + ".zip";
        return zipFullPath;
    }
    private static boolean doesZipArchiveExist(String fullPath) {
        String zipFullPath = getZipFilename(fullPath);
        File f = new File(zipFullPath);
        return f.exists();
    }
	/**
	 * Reads all of today's log into one string. It returns null when the file can't be opened, and
	 * whatever was read so far if a read fails midway.
	 */
	public static String getContents() {
		String logContents = null;

			BufferedReader in = null;
			try {
				String dumpFilename = createDumpFilename();
				in = new BufferedReader(new FileReader(dumpFilename));
			} catch (Exception e) {
				return logContents;
			}
	
			StringBuilder stringBuilder = new StringBuilder();
			String ls = System.getProperty("line.separator");
	
			char[] buffer = new char[4096];
	
			int numChars;
			try {
				// read returns -1 at end of file, which ends the loop. Each chunk of up to 4096
				// chars is appended as read, keeping the file's own line endings.
				while ((numChars = in.read(buffer)) > 0) {
					stringBuilder.append(buffer, 0, numChars);
				}
			} catch (Exception e) {
			} finally {
				try {
					in.close();
				} catch (Exception e2) {
                }
			}
			logContents = stringBuilder.toString();

		return logContents;
	}
    
	/**
	 * Posts the file as a multipart form to serverUrl, with ph set to phoneNumber and archive=1
	 * when requested. It returns silently if the file is missing; otherwise I/O failures
	 * propagate.
	 */
	public static void uploadDumpFile(String phoneNumber, String fullPath, boolean isArchive) throws Exception {
		String uuid = "=====7b1f";
		String crlf = "\r\n";
		String twoHyphens = "--";
		String attachmentName = "uploadedfile";	
		String attachmentFileName = "dump.txt";
		String contentType = "multipart/form-data";
        
		File f = new File(fullPath);
		if (f.exists() == false) {
			return;
		}

		//create the request header and send file to server
		StringBuilder content = new StringBuilder();
		content.append(serverUrl());
		content.append("?ph=");
		content.append(phoneNumber);
		if (isArchive) {
			content.append("&archive=1");
		}

		URL url = new URL(content.toString());
		HttpURLConnection con;
		con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		// Chunked streaming in 4096-byte chunks sends the body as it is written, instead of
		// buffering the whole file to compute a length.
		con.setChunkedStreamingMode(4096);
		con.setRequestMethod("POST");

		con.setRequestProperty("Connection", "Keep-Alive");
		// The boundary declared here must match the one written before and after the part below.
		con.setRequestProperty("Content-Type", contentType + ";boundary=" + uuid);

		DataOutputStream request = new DataOutputStream(con.getOutputStream());
		// The opening boundary is two hyphens, the boundary and CRLF; the closing one below adds
		// two trailing hyphens.
		request.writeBytes(twoHyphens + uuid + crlf);

		request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
		// A blank line ends the part headers, and the file bytes follow directly.
		request.writeBytes(crlf);
		
		if (fullPath == null) {
			writeDumpFile(request);
		} else {
			writeDumpFile(request, fullPath);
		}
		
		request.writeBytes(crlf);
		request.writeBytes(twoHyphens + uuid + twoHyphens + crlf);
		request.flush();
		request.close();

		// Reading the response code waits for the server's reply; neither value is used or
		// returned.
		int responeCode = con.getResponseCode();
		String responseMessage = con.getResponseMessage();
	}
	/**
	 * Streams today's log, as named by createDumpFilename, into the request.
	 */
	public static void writeDumpFile(DataOutputStream request) throws IOException {
		String dumpFilename = DumpLogger.createDumpFilename();
		writeDumpFile(request, dumpFilename);
	}
	/**
	 * Copies the file into request in 4096-byte blocks, flushing after each. The input stream is
	 * closed here, but request is left open so the caller can write the closing boundary.
	 */
	public static void writeDumpFile(DataOutputStream request, String fullPath) throws IOException {
		int bytesAvailable = 0;
		int bufferSize = 4096;

		DataInputStream dumpStream = new DataInputStream(new FileInputStream(fullPath));
		try {
			byte[] buffer = new byte[bufferSize];
			bytesAvailable = dumpStream.read(buffer);
			
			while (bytesAvailable > 0) {
				request.write(buffer, 0, bytesAvailable);
				request.flush();
				bytesAvailable = dumpStream.read(buffer);
			}
		} catch(java.lang.OutOfMemoryError e) {
			dumpStream.read();
		} finally {
			dumpStream.close();
		}
	}
	/**
	 * The log endpoint is on the company server that AppService's setting names.
	 */
	private static String serverUrl() {
		// Builds a plain http URL from the hostname and port, looked up on every call, plus a
		// fixed upload path.
		ServerProperties server = AppService.getServerProperties(MyApp.getContext());
		return "http://" + server.getHostname() + ":" + server.getPort() + "/Logs/UploadDump.aspx";
	}
	/**
	 * Sends the file body as raw bytes rather than a multipart form, adding isZip=1 for paths
	 * ending in .zip. A missing file returns silently and an OutOfMemoryError is swallowed; other
	 * exceptions are logged and rethrown.
	 */
	public static void uploadDumpFileUsingHttpClient(String phoneNumber, String fullPath, boolean isArchive) throws Exception {
		try {
			File f = new File(fullPath);
			if (f.exists() == false) {
				return;
			}
		
			//create the request header and send file to server
			StringBuffer content = new StringBuffer();
			content.append(serverUrl());
			content.append("?ph=");
			content.append(phoneNumber);
			if (isArchive) {
				content.append("&archive=1");
			}
			if (fullPath.endsWith(".zip")) {
				content.append("&isZip=1");
			}
			
			HttpClient httpClient = new DefaultHttpClient();  
	        HttpPost post = new HttpPost(content.toString());

	        // Read file data
	        FileInputStream fileIn;
	        int dataLength;
	             
	        fileIn = new FileInputStream(f);
	        // A length of -1 tells InputStreamEntity the size is unknown. Together with chunking,
	        // the file is streamed rather than read into memory first.
	        dataLength = -1;
	        		
	        InputStreamEntity reqEntity = new InputStreamEntity(fileIn, dataLength);
	        reqEntity.setContentType("binary/octet-stream");
	        reqEntity.setChunked(true); // Send in multiple parts if needed
	        post.setEntity(reqEntity);
            
	        HttpResponse response = null;
	        
            // Execute HTTP Post Request    
	        response = httpClient.execute(post);
	        response.getEntity();
	        response.getStatusLine();
	        fileIn.close();
	        // A new client is built for each upload, and shutting down its connection manager
	        // releases its connections.
	        httpClient.getConnectionManager().shutdown();
		} catch (java.lang.OutOfMemoryError e) {
			
		} catch (Exception e) {
			Log.i("Associate Pledge", "Execption on log upload: " + e.getMessage());
			throw e;
		}
	}
}
