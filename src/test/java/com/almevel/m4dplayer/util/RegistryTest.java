/*
 * Exercises Registry and MCFileProvider against a FileProvider registered under the mediacontact
 * authority, whose files sit under the app's files dir in "mediacontact/". The first test writes a
 * client profile there and checks that IsM4DSynchro reads it and leaves a copy in the Database
 * folder. It then copies and moves a file into the provider in append and overwrite modes and
 * looks for the service start aimed at the mediacontact package. The other tests check a move
 * without the provider and the parsing of zoned ISO timestamps.
 */
package com.almevel.m4dplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.almevel.mediacontact.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registryReadsMediaContactsClientProfileAndFilesGoBack() throws Exception {
		// The second test leaves out this registration, which is why its move cannot take the
		// source away.
		Robolectric.setupContentProvider(FileProvider.class, "com.almevel.mediacontact.fileprovider");
		File served = new File(app.getFilesDir(), "mediacontact/config/mcclientprofile.ini");
		served.getParentFile().mkdirs();
		File database = new File(Environment.getExternalStorageDirectory(), "Media4Display/Database");
		database.mkdirs();
		// The Registry section carries PATH_INSTALL, and the client section sets HttpSynchro to 2.
		// With this profile, IsM4DSynchro is expected to be true.
		Files.write(served.toPath(), ("[Registry]\nPATH_INSTALL=/sdcard/Media4Display\n"
				+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Almevel\\Media4Display Client]\nHttpSynchro=2\n").getBytes());
		assertTrue(Registry.IsM4DSynchro());
		assertTrue(new File(database, "mcclientprofile.ini").exists());
		// A profile without PATH_INSTALL is not taken.
		Files.write(served.toPath(), "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Almevel\\Media4Display Client]\nHttpSynchro=1\n".getBytes());
		assertFalse(Registry.IsM4DSynchro());

		File request = new File(database, "request.txt");
		Files.write(request.toPath(), "a=1\n".getBytes());
		// The true flag appends. Copying and then moving "a=1\n" gives two lines in the target,
		// and the move also deletes the source.
		MCFileProvider.copyFile(request.getPath(), "/in/MCVariablesRequest.txt", true);
		MCFileProvider.moveFile(request.getPath(), "/in/MCVariablesRequest.txt", true);
		assertEquals("a=1\na=1\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "mediacontact/in/MCVariablesRequest.txt").toPath())));
		assertFalse(request.exists());
		// "w" overwrites: a shorter copy leaves no tail of the longer one
		Files.write(request.toPath(), "b\n".getBytes());
		MCFileProvider.copyFile(request.getPath(), "/in/MCVariablesRequest.txt", false);
		assertEquals("b\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "mediacontact/in/MCVariablesRequest.txt").toPath())));
		// Other services may have been started before this one, so entries are skipped until the
		// class name ends with McFileProviderService. If none is found, service is null and the
		// check below ends in a NullPointerException.
		Intent service = shadowOf(app).getNextStartedService();
		while (service != null && !service.getComponent().getClassName().endsWith("McFileProviderService")) {
			service = shadowOf(app).getNextStartedService();
		}
		assertEquals("com.almevel.mediacontact", service.getComponent().getPackageName());
	}

	@Test
	public void moveKeepsTheSourceWhenMediaContactsProviderIsMissing() throws Exception {
		File source = new File(app.getFilesDir(), "flag.txt");
		Files.write(source.toPath(), "on".getBytes());
		MCFileProvider.moveFile(source.getPath(), "/config/M4DPlayingFlag.txt");
		assertTrue(source.exists());
	}

	@Test
	public void isoTimestampWithAZoneParsesWithOrWithoutMilliseconds() throws Exception {
		// 03:04:05 at +01:00 is 02:04:05 UTC on 2024-01-02. That is 1704067200 for 2024-01-01 UTC,
		// plus 86400 for one day, plus 7445 seconds, which gives 1704161045 seconds.
		assertEquals(1704161045000L, Util.stringToDateTime("2024-01-02T03:04:05+0100").getTime());
		// The .123 fraction only adds 123 ms to the same instant.
		assertEquals(1704161045123L, Util.stringToDateTime("2024-01-02T03:04:05.123+0100").getTime());
	}
}
