/*
 * Uploads one local file to the host set at construction, using the stored user id and password,
 * over SFTP, FTPS or plain FTP. Each method opens its own connection, stores the file under its
 * base name in the remote login directory, and then closes the connection, so calls share no
 * connection state. The SFTP and plain FTP methods report failure as false. The FTPS method throws
 * for a missing file, an unreadable file or a refused login, and can resume a partial remote file.
 */
package com.calvilor.base;

import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPSite {
	
	public static String EXCEPTION_CANNOT_LOGIN = "Cannot Login to the FTP Site";
	public static String EXCEPTION_FILE_NOT_EXIST = "File not exist";
	public static String EXCEPTION_FILE_CANNOT_READ = "Cannot read file";
	
	String userid;
	String password;
	String hostname;
	
	public FTPSite(String hn,String uid,String pwd)
	{
		userid = uid;
		password = pwd;
		hostname = hn;
	}
	/**
	 * Connects with JSch on fixed port 2025 without host key prompts, trying public key, then
	 * keyboard-interactive, then password authentication. It returns true only after put completes
	 * and false on any JSch or SFTP error.
	 */
	public boolean uploadUsingSFTP(String source)
	{
		int SFTPPORT = 2025;

		Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;
		
		try{
			JSch jsch = new JSch();
			session = jsch.getSession(userid,hostname,SFTPPORT);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
			session.setConfig(config);
			session.setPassword(password);
			session.connect();

			channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp)channel;
			channelSftp.put(source, new File(source).getName());
			channel.disconnect();
			session.disconnect();
			return true;
			}catch(JSchException e){
				System.out.println( e.getMessage().toString());
				e.printStackTrace();	
			} 
			catch (SftpException e) {
				System.out.println( e.getMessage().toString());
				e.printStackTrace();
			}
		return false;
	}
	/**
	 * Throws EXCEPTION_FILE_NOT_EXIST or EXCEPTION_FILE_CANNOT_READ before connecting, and
	 * EXCEPTION_CANNOT_LOGIN when login is refused; a non-positive server greeting only
	 * disconnects and returns false.
	 */
	public boolean uploadFileUsingFTPS(String source, boolean uploadNewFile) throws Exception
	{	
		boolean result = false;		
		try
		{
			File srcFile = new File(source);
			if(!srcFile.exists())
			{
				throw new Exception(EXCEPTION_FILE_NOT_EXIST);
			}
			if(!srcFile.canRead())
			{
				throw new Exception(EXCEPTION_FILE_CANNOT_READ);
			}
			
			String remoteFileName = srcFile.getName();
					FTPSClient ftp = new FTPSClient("TLS");
			ftp.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
			ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
			ftp.setBufferSize(124000);
			ftp.connect(hostname);
				
			if(!FTPReply.isPositiveCompletion(ftp.getReplyCode())){
				ftp.disconnect();
			}
			else{	
			
				if(!ftp.login(userid, password))
				{
					throw new Exception(EXCEPTION_CANNOT_LOGIN);
				}
			
				try
				{
					// PROT P protects the data connection as well as the control connection.
					// Binary mode is set only when uploadNewFile is true; otherwise the client's
					// default type stays.
					ftp.execPROT("P");
					ftp.enterLocalPassiveMode();
					if(uploadNewFile)
					{
						ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
					}
					long skipPos = 0;
					// resume after the part already on the server
					FTPFile fileStat = ftp.mlistFile(remoteFileName);
					if(fileStat != null)
					{
						// Example: if the server already holds 4000 bytes of a 10000-byte file,
						// REST 4000 is sent and the first 4000 local bytes are skipped, so only
						// the last 6000 are sent.
						skipPos = fileStat.getSize();
						if(skipPos > 0)
						{
							ftp.setRestartOffset(skipPos);
						}
					}
					FileInputStream inputStrm = new FileInputStream(srcFile);
					try
					{
						if(skipPos > 0)
						{
							inputStrm.skip(skipPos);
						}
						// storeFile returns true only on a positive completion reply; an
						// IOException leaves result false, and the stream is still closed.
						result = ftp.storeFile(srcFile.getName(), inputStrm);
					}
					catch (IOException e) {
						e.printStackTrace();
					}	
					finally
					{
						inputStrm.close();
					}
				}	
				catch(Exception e)
				{
					// A failure after login returns the result so far, which is false unless
					// storeFile already succeeded; the finally block still logs out and
					// disconnects.
					return result;
				}finally
				{
					ftp.logout();
					ftp.disconnect();
				}
			}
		}
		catch (Exception e){
			throw e;
		}
		
		return result;
	}
	
	
	/**
	 * Plain FTP upload with no encryption or resume; returns false when login is refused or any
	 * exception occurs.
	 */
	public boolean uploadFile(String fileName, boolean binaryTransfer) {

		boolean done = false;
		try {
			FTPClient ftpClient = new FTPClient();
			ftpClient.connect(hostname);
			boolean login = ftpClient.login(userid, password);
			if (login) {
				ftpClient.enterLocalPassiveMode();
				if(binaryTransfer){
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				}
				// upload the file using an InputStream
				File firstLocalFile = new File(fileName);
				InputStream inputStream = new FileInputStream(firstLocalFile);

				done = ftpClient.storeFile(firstLocalFile.getName(), inputStream);
				inputStream.close();
				if (done) {
					Log.v("upload result", "succeeded");
				}

				ftpClient.logout();
				ftpClient.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return done;
	}

}
