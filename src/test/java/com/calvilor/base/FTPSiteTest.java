package com.calvilor.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvilor.domain.ServerProperties;
import com.calvilor.server.CompanyServer;
import com.calvilor.server.LoopbackCert;
import com.calvilor.transaction.UpdateTripEventWithVideoTransaction;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * J17, FTP: the org's FTP site (an FTPS server of Apache FtpServer on 127.0.0.1, port 21, where FTPSite
 * connects) receives the clip, then the company server hears which file holds the event's video.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FTPSiteTest {

	@Test
	public void uploadFileUsingFTPSDeliversTheClip() throws Exception {
		LoopbackCert.trust();
		File home = Files.createTempDirectory("ftp-site").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(LoopbackCert.keyStore());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(LoopbackCert.PASSWORD);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("fleetftp");
		user.setPassword("ftp-secret");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		CompanyServer company = new CompanyServer(0, new File("stubs/server/users.xml"), Files.createTempDirectory("company").toFile());
		company.start();
		try {
			byte[] bytes = new byte[300000];
			new java.util.Random(17).nextBytes(bytes);
			File clip = new File(Files.createTempDirectory("movies").toFile(), "video_dana.driver_2026-01-02_030405.mp4");
			Files.write(clip.toPath(), bytes);

			assertTrue(new FTPSite("127.0.0.1", "fleetftp", "ftp-secret").uploadFileUsingFTPS(clip.getPath(), true));
			assertArrayEquals(bytes, Files.readAllBytes(new File(home, clip.getName()).toPath()));

			ServerProperties server = new ServerProperties("127.0.0.1", String.valueOf(company.getPort()));
			new UpdateTripEventWithVideoTransaction(server, "dana.driver", "", clip.getName()).execute();
			Map<String, String> update = company.requests().get(company.requests().size() - 1);
			assertEquals("vfte", update.get("tu"));
			assertEquals(clip.getName(), update.get("vfn"));
		} finally {
			company.stop();
			ftp.stop();
		}
	}
}
