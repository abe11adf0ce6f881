/*
 * Tests how AddonManager chooses a device add-on and reaches its service under Robolectric.
 * install registers a package in the shadow package manager. pick sets the reported manufacturer,
 * clears the cached singleton and returns the class that getInstance then chooses, so a test can
 * install packages one at a time and watch the choice change. A helper binds the default add-on to
 * a real service through a binder that only forwards Parcel transactions. The screenshot test then
 * runs a player-service command through that binding and waits for the result files.
 */
package addon.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.almevel.addon.RemoteService;
import com.almevel.m4dplayer.M4DClientApplication;
import com.almevel.m4dplayer.M4DPlayerService;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AddonManagerTest {
	final Application app = RuntimeEnvironment.getApplication();

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = 3;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	Class<?> pick(String manufacturer) {
		ShadowBuild.setManufacturer(manufacturer);
		// Without clearing the cached instance, getInstance would return the first choice for
		// every later manufacturer.
		AddonManager.instance = null;
		return AddonManager.getInstance(app).getClass();
	}

	@Test
	public void picksTheAddonOfTheManufacturerThatIsInstalled() throws Exception {
		// From Android 11 other apps' packages (add-ons, MediaContact) are seen only with this permission
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains("android.permission.QUERY_ALL_PACKAGES"));
		// With no add-on package installed, the base AddonManager class itself is chosen.
		assertSame(AddonManager.class, pick("samsung"));
		install("com.almevel.addon.samsung.elm");
		// The manufacturer is given here in another letter case and still matches.
		assertSame(SamsungElmAddon.class, pick("SAMSUNG"));
		install("com.almevel.addon.samsung");
		// Cleared so that the next started service read below is the one started by this pick.
		shadowOf(app).clearStartedServices();
		// With both packages of this manufacturer installed, the one without a suffix wins, and
		// its service is started in its own package.
		assertSame(SamsungAddon.class, pick("samsung"));
		assertEquals("com.almevel.addon.samsung", shadowOf(app).getNextStartedService().getPackage());
		// A manufacturer whose add-on package is absent gets DefaultAddon until that package is
		// installed.
		assertSame(DefaultAddon.class, pick("Zebra Technologies"));
		install("com.almevel.addon.motorola");
		assertSame(MotorolaAddon.class, pick("Zebra Technologies"));
	}

	// The default add-on bound to its stand-in service, as another process would serve it.
	AddonManager bindStandIn() throws Exception {
		install("com.almevel.addon.generic");
		Intent intent = new Intent().setClassName("com.almevel.addon.generic", "com.almevel.addon.RemoteService");
		IBinder local = Robolectric.setupService(RemoteService.class).onBind(intent);
		// Another process's binder: no local interface, calls go through Parcel transactions.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Forwarding each transaction to the service's own binder leaves the unmarshalling
				// to the service's dispatch code.
				return local.transact(code, data, reply, flags);
			}
		};
		// Any bindService with this intent now receives the forwarding binder instead of the local
		// one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), remote);

		// An unknown manufacturer makes getInstance fall back to the default add-on.
		ShadowBuild.setManufacturer("unknown");
		AddonManager.instance = null;
		AddonManager manager = AddonManager.getInstance(app);
		// Draining the main looper delivers the service connection before the manager is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void playerServiceScreenshotGoesThroughTheAddon() throws Exception {
		bindStandIn();
		File db = new File(Util.getM4DDatabaseFolder());
		db.mkdirs();
		// No display in the screens XML: the power status is the device's, on.
		new File(db, "T_M4DScreens.xml").delete();
		File list = new File(db, "M4DScreenshot.lst");
		// Removed first, so that its appearance proves this run wrote it.
		list.delete();
		// A static flag, reset in finally so that later tests in the same JVM see it false.
		M4DClientApplication.playerActive = true;
		try {
			Robolectric.buildService(M4DPlayerService.class, new Intent().putExtra("command", "screenshot")).create().startCommand(0, 1);
			// The result appears asynchronously; this waits up to 200 × 50 ms = 10 s.
			for (int i = 0; i < 200 && !list.exists(); i++) {
				Thread.sleep(50);
			}
		} finally {
			M4DClientApplication.playerActive = false;
		}
		assertTrue(list.exists());
		String info = new String(Files.readAllBytes(new File(db, "M4DScreenshot.png.info.xml").toPath()));
		assertTrue(info, info.contains("status=\"Ok\""));
		// A decoded PNG of the expected width shows that real image data was written.
		assertEquals(360, BitmapFactory.decodeFile(db + "/M4DScreenshot.png").getWidth());
	}
}
