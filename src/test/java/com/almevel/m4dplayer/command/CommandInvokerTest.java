/*
 * Runs CommandInvoker on scan-type command strings against the Robolectric application and checks
 * the service intent each one starts. Three forms are covered: an intent URI, a class name
 * followed by key=value or key:value pairs, and a shell line. The shell line is checked by the
 * file it writes.
 */
package com.almevel.m4dplayer.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import commands.CommandType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandInvokerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Drains the shadow's queue of started services first, so the intent returned is the one this
	 * command started and not one left from an earlier run. It returns null if the command started
	 * no service.
	 */
	private Intent run(String command) {
		// The loop body is empty because each getNextStartedService call removes one intent from
		// the queue.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		CommandInvoker invoker = new CommandInvoker();
		invoker.setContext(app);
		invoker.setCommand(command, CommandType.SCAN_COMMAND);
		invoker.execute();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, because the shell command may finish after
	 * execute returns. The assertion message is the file name.
	 */
	private static void waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(file.getName(), file.exists());
	}

	@Test
	public void intentClassNameAndShellCommandsRun() throws Exception {
		Intent intent = run("intent:#Intent;component=com.almevel.m4dplayer/.M4DPlayerService;S.command=screenshot;end");
		assertEquals("com.almevel.m4dplayer.M4DPlayerService", intent.getComponent().getClassName());
		assertEquals("screenshot", intent.getStringExtra("command"));

		// The expected package is not a prefix of the class name, so the invoker does not derive
		// this package from the class name alone.
		intent = run("com.almevel.mediacontactlib.McApiService command=sync");
		assertEquals("com.almevel.mediacontact", intent.getComponent().getPackageName());
		assertEquals("com.almevel.mediacontactlib.McApiService", intent.getComponent().getClassName());
		assertEquals("sync", intent.getStringExtra("command"));

		// A colon also separates an extra's key from its value.
		intent = run("com.almevel.m4dplayer.M4DApiService CommandLine:update");
		assertEquals("com.almevel.m4dplayer", intent.getComponent().getPackageName());
		assertEquals("update", intent.getStringExtra("CommandLine"));

		File scanned = new File(app.getFilesDir(), "scanned.txt");
		run("echo 1 > " + scanned.getPath());
		waitFor(scanned);
	}
}
