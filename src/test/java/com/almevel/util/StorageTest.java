/*
 * Tests Storage's INI profile helpers on files in a temporary folder. Reading handles CRLF lines,
 * blanks around '=' and trailing spaces, and matches sections and keys regardless of case. It
 * returns the default for a key of another section or for a missing file. Writing creates the
 * file, returns 1 on success and 0 when the folder is absent, and replaces an existing key of the
 * same section in place.
 */
package com.almevel.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * In Java source each double backslash is one backslash, so the section name holds single
	 * backslashes.
	 */
	private static final String M4D = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Almevel\\Media4Display Client";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAProfileWrittenByMediaContact() throws Exception {
		File ini = tmp.newFile("mcclientprofile.ini");
		// The value has spaces on both sides and the key below is written in lower case. The reads
		// expect the trimmed value and a case-insensitive key match.
		Files.write(ini.toPath(), ("[Registry]\r\nPATH_INSTALL = /sdcard/MediaContact \r\n\r\n[" + M4D
				+ "]\r\nhttpsynchro=2\r\n").getBytes(StandardCharsets.UTF_8));
		String path = ini.getPath();

		assertEquals("/sdcard/MediaContact", Storage.MyGetPrivateProfileString("Registry", "PATH_INSTALL", "", path));
		assertEquals("2", Storage.MyGetPrivateProfileString(M4D, "HttpSynchro", "", path));
		// A key of another section, or a file that is not there, gives the default.
		assertEquals("none", Storage.MyGetPrivateProfileString("Registry", "HttpSynchro", "none", path));
		assertEquals("none", Storage.MyGetPrivateProfileString("Registry", "PATH_INSTALL", "none", path + ".missing"));
	}

	@Test
	public void writesValuesInTheirSectionAndReadsThemBack() throws Exception {
		String path = new File(tmp.getRoot(), "new.ini").getPath();

		assertEquals(1, Storage.MyWritePrivateProfileString("A", "k", "1", path));
		assertEquals(1, Storage.MyWritePrivateProfileString("B", "k", "2", path));
		assertEquals(1, Storage.MyWritePrivateProfileString("A", "j", "3", path));
		// "a" and "K" match the existing section A and key k. The value becomes 4, and the
		// expected file below shows the key rewritten as "K".
		assertEquals(1, Storage.MyWritePrivateProfileString("a", "K", "4", path));

		assertEquals("4", Storage.MyGetPrivateProfileString("A", "k", "", path));
		assertEquals("3", Storage.MyGetPrivateProfileString("A", "j", "", path));
		assertEquals("2", Storage.MyGetPrivateProfileString("B", "k", "", path));
		// The written file uses LF endings and no spaces around '='. Keys keep their order within
		// a section, and sections keep their order.
		assertEquals("[A]\nK=4\nj=3\n[B]\nk=2\n",
				new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		// A folder that does not exist can't be written.
		assertEquals(0, Storage.MyWritePrivateProfileString("A", "k", "1", tmp.getRoot() + "/no/such.ini"));
	}
}
