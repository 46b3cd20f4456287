package com.calvilor.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvilor.domain.ServerProperties;
import com.calvilor.server.CompanyServer;
import com.calvilor.server.DropboxServer;
import com.calvilor.server.LoopbackCert;
import com.calvilor.transaction.UpdateTripEventWithDropboxFileID;
import com.dropbox.core.DbxHost;
import com.dropbox.core.v2.files.FileMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * J17, Dropbox: with DropboxClientFactory's host pointed at DropboxServer (127.0.0.1:443), the clip reaches
 * the stand-in, and the company server hears the Dropbox file id of the event's video.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DropboxClientFactoryTest {

	@Test
	public void uploadReachesDropboxAndTheFileIdTheServer() throws Exception {
		LoopbackCert.trust();
		DropboxServer dropbox = new DropboxServer(443,
				DropboxServer.sslContext(LoopbackCert.keyStore(), LoopbackCert.PASSWORD.toCharArray()),
				Files.createTempDirectory("dropbox").toFile());
		dropbox.start();
		CompanyServer company = new CompanyServer(0, new File("stubs/server/users.xml"), Files.createTempDirectory("company").toFile());
		company.start();
		try {
			byte[] bytes = new byte[200000];
			new java.util.Random(3).nextBytes(bytes);
			File clip = new File(Files.createTempDirectory("movies").toFile(), "video_dana.driver_2026-01-02_030405.mp4");
			Files.write(clip.toPath(), bytes);

			DropboxClientFactory.host = new DbxHost("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1");
			DropboxClientFactory.init("org-dropbox-token");
			FileMetadata metadata;
			try (InputStream in = new FileInputStream(clip)) {
				metadata = DropboxClientFactory.getClient().files().upload("/" + clip.getName()).uploadAndFinish(in);
			}
			assertArrayEquals(bytes, Files.readAllBytes(dropbox.uploadedFile(clip.getName()).toPath()));

			ServerProperties server = new ServerProperties("127.0.0.1", String.valueOf(company.getPort()));
			new UpdateTripEventWithDropboxFileID(server, "dana.driver", "", metadata.getId(), clip.getName()).execute();
			Map<String, String> update = company.requests().get(company.requests().size() - 1);
			assertEquals("udbf", update.get("tu"));
			assertEquals(metadata.getId(), update.get("dbfid"));
		} finally {
			company.stop();
			dropbox.stop();
		}
	}
}
