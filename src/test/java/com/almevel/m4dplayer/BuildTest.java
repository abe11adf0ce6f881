/*
 * Checks that IoUtils.copyFile reproduces a file byte for byte: it writes a small file into the
 * app's files folder, copies it and compares the copy's MD5 digest with a fixed hex value.
 */
package com.almevel.m4dplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.almevel.m4dplayer.util.MessageDigest;
import com.almevel.util.IoUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void filesCopyWithTheirDigest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File src = new File(context.getFilesDir(), "a.txt");
		File dst = new File(context.getFilesDir(), "b.txt");
		Files.write(src.toPath(), "abc".getBytes());
		IoUtils.copyFile(src, dst);
		byte[] copied = Files.readAllBytes(dst.toPath());
		// toLowerCase lets the check pass whether MD5Hash returns upper- or lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MessageDigest.MD5Hash(copied, copied.length).toLowerCase());
	}
}
