/*
 * Drives M4DPlayerActivity under Robolectric against a sequence file written into the sequences
 * folder, and checks the render sources that M4DPlayerRender builds for image, text, video, web,
 * banner and transition entries. The tests that start the player go through play or playSequence.
 * These write the sequence, start the activity with an OpenGL ES 2.0 device configuration and take
 * the renderer from the player view. They then size its surface, set M4DPlayerView.glReady and
 * wait for the expected number of sources. await polls a condition while idling the main looper,
 * because the engine works on its own threads and posts back to the main one. The controller and
 * renderer fields carry state from play into tearDown.
 */
package com.almevel.m4dplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevel.m4dplayer.objects.ImageRender;
import com.almevel.m4dplayer.objects.JRenderSource;
import com.almevel.m4dplayer.objects.LabelRender;
import com.almevel.m4dplayer.objects.RendererFactory;
import com.almevel.m4dplayer.objects.TextRender;
import com.almevel.m4dplayer.objects.TransitionEffect;
import com.almevel.m4dplayer.objects.VideoRender;
import com.almevel.m4dplayer.objects.WebRenderer;
import com.almevel.m4dplayer.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import programs.ImageProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The player screen through M4DPlayerActivity and the engine stand-in: Start reads the sequence
 * and hands each zone to M4DPlayerRender.addSource. No EGL context is made here, so the tests
 * mark OpenGL ready and draw frames on the test thread (GLES20 calls do nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Set by playSequence; it stays null in tests that never start the player screen, and tearDown
	 * checks for that.
	 */
	private ActivityController<M4DPlayerActivity> controller;
	/**
	 * The player view's renderer, read by reflection in playSequence; sources() and the wait in
	 * tearDown both go through it.
	 */
	private M4DPlayerRender renderer;
	/**
	 * Folder where the tests put their media; a bare ref such as image.png resolves to a file
	 * here, as the media path asserts show.
	 */
	private File library;

	@Before
	public void setUp() {
		// Creates every folder the player and the tests write into; mkdirs simply returns false
		// when a folder already exists.
		library = new File(Util.getM4DLibraryFolder());
		library.mkdirs();
		new File(Util.getM4DSequencesFolder()).mkdirs();
		new File(Util.getM4DDatabaseFolder()).mkdirs();
		new File(Util.getM4DFontFolder()).mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		// Tests that pause the activity themselves leave it finishing, so it is paused here only
		// when still running.
		if (controller != null && !controller.get().isFinishing())
			controller.pause();
		// Waits for the engine to drop every source so none leaks into the next test; with no
		// renderer there is nothing to wait for.
		await(() -> renderer == null || sources().length == 0);
	}

	@Test
	public void startMakesAnImageRenderFromTheSequenceImage() throws Exception {
		File image = image("image.png", 64, 48);
		File started = new File(library, "started.txt");
		// The start command touches a file, so that file's appearance proves the command ran; the
		// empty max offline time must be read without stopping playback.
		PreferenceManager.getDefaultSharedPreferences(Util.getContext()).edit()
				.putString("pref_onMediaStartCommand_key", "touch " + started.getPath())
				// A cleared max offline time field
				.putString("pref_maxOfflineTime_key", "").commit();
		play("image.png");
		// the engine runs the on-media-start command as the item starts
		await(started::exists);

		ImageRender source = (ImageRender) sources()[0];
		assertEquals(image.getPath(), source.getZone().getMediaPath());
		// The decoded bitmap keeps the file's width of 64, read from the private mBitmap field.
		Bitmap bitmap = ReflectionHelpers.getField(source, "mBitmap");
		assertEquals(64, bitmap.getWidth());
		// The frame is drawn only once the zone is Running, so the image's draw path is the one
		// exercised.
		await(() -> source.getZone().getStatus() == Constants.EStatus.Running);
		renderer.onDrawFrame(null);
	}

	@Test
	public void dataSourceConditionsFreeTheParentsNativeObjectToo() throws Exception {
		JDataSourceConditions conditions = new JDataSourceConditions();
		// The native pointer lives in the parent class JConditions, so it is read there by
		// reflection.
		Field parent = JConditions.class.getDeclaredField("mNativePointer");
		parent.setAccessible(true);
		// A fresh object holds a nonzero pointer, so the zero after destroy comes from destroy
		// clearing the parent's field.
		assertFalse(parent.getInt(conditions) == 0);
		conditions.destroy();
		assertEquals(0, parent.getInt(conditions));
	}

	@Test
	public void withNoOtherSequenceTheNoPlanningImageFromTheAssetsPlays() throws Exception {
		// The configuration screen extracts the no-planning sequence and its image from the assets.
		ShadowEnvironment.addExternalDir("storage");
		Robolectric.buildActivity(M4DConfigActivity.class).setup();
		// play with a count and no refs writes no sequence file, so the one source must come from
		// the extracted no-planning sequence.
		play(1);
		assertTrue(sources()[0] instanceof ImageRender);
		assertEquals(new File(library, "M4DNoPlanning.png").getPath(), sources()[0].getZone().getMediaPath());
	}

	@Test
	public void mediaThatCannotBeRenderedGetsNoSource() throws Exception {
		image("image.png", 64, 48);
		File clip = new File(library, "broken.mp4");
		write(clip, "");
		// The file exists but is empty, and the shadow media player throws this IOException when
		// it is given that path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getPath()), new java.io.IOException("unreadable"));
		// The image comes second, so the video was handled once the image is there.
		play(1, "broken.mp4", "image.png");
		// Only one source is awaited, so the video entry got none while the image did.
		assertTrue(sources()[0] instanceof ImageRender);
		// A zone of a type no renderer plays, such as an unknown handle's
		assertNull(RendererFactory.getInstance().createRenderer(new JZone(-1), controller.get().playerView, 1920, 1080));
	}

	@Test
	public void textZoneLabelIsDrawnThroughLabelRender() throws Exception {
		write(new File(library, "news.txt"), "Hello");
		play("news.txt");

		TextRender source = (TextRender) sources()[0];
		// The label buffer starts all zero; the first frame of the Running zone draws the text
		// into it, which makes it non-blank.
		ByteBuffer label = ReflectionHelpers.getField(source, "labelBuffer");
		assertTrue(blank(label));
		await(() -> source.getZone().getStatus() == Constants.EStatus.Running);
		renderer.onDrawFrame(null);
		assertFalse(blank(label));
	}

	@Test
	public void blinkingLabelIsHiddenEveryOtherPeriod() throws Exception {
		write(new File(library, "news.txt"), "Hello");
		play("news.txt");
		TextRender source = (TextRender) sources()[0];
		await(() -> source.getZone().getStatus() == Constants.EStatus.Running);
		renderer.onDrawFrame(null);

		// The zone is replaced by one on the same native pointer that only reports eBlink, so
		// everything but the label type stays as it was.
		ReflectionHelpers.setField(source, "mZone", new JZone(source.getZone().getNativePointer()) {
			@Override
			public Constants.ELabelType getLabelType() { return Constants.ELabelType.eBlink; }
		});
		int[] shown = {0};
		// The image shader is replaced by one that counts useProgram calls, so the count shows how
		// many draws put the label on screen.
		ReflectionHelpers.setField(source, "imageShader", new ImageProgram(Util.getContext()) {
			@Override
			public void useProgram() { shown[0]++; }
		});
		// The stand-in's label period is 10 s: shown in the first period, hidden in the second
		ReflectionHelpers.setField(source, "scrollOffset", 5000f);
		// 5000 ms falls in the first 10 s period (5000 / 10000 = 0), so this draw shows the label.
		source.draw(new float[16]);
		ReflectionHelpers.setField(source, "scrollOffset", 15000f);
		// 15000 ms falls in the second period (15000 / 10000 = 1), so this draw hides it and the
		// count stays at one.
		source.draw(new float[16]);
		assertEquals(1, shown[0]);
	}

	@Test
	public void leftToRightTextAfterRightToLeftTextIsLeftAligned() throws Exception {
		LabelRender label = new LabelRender();
		label.setDimension(200, 40);
		// The first call has the flag set and x at the 200 px right edge, which is the
		// right-to-left case; the second must set the alignment back rather than keep RIGHT.
		label.drawString("abc", 200, 0, Color.WHITE, true);
		label.drawString("abc", 0, 0, Color.WHITE, false);
		assertEquals(Paint.Align.LEFT, ((Paint) ReflectionHelpers.getField(label, "mPaint")).getTextAlign());
	}

	@Test
	public void videoZonePlaysAndCompletes() throws Exception {
		// A 1000 ms clip, short enough to finish within the await limit.
		clip("clip.mp4", 1000);
		play("clip.mp4");

		VideoRender source = (VideoRender) sources()[0];
		// The main looper is advanced 1 ms per round because the shadow media player moves through
		// its states on main-looper time.
		await(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
			return source.getZone().getStatus() == Constants.EStatus.Running;
		});
		// Steps of 100 ms take the 1000 ms clip to its end in about ten rounds.
		await(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return source.isCompleted();
		});
		assertEquals(Constants.EStatus.Complete, source.getZone().getStatus());
		// Once the video completes, the factory holds no video renderer.
		assertFalse(RendererFactory.getInstance().hasVideoRenderers());
	}

	@Test
	public void preloadedVideoThatFailsAtStartEndsItsPlay() throws Exception {
		clip("clip.mp4", 1000);
		// Preloading is switched on after clip(), which writes it as false.
		PreferenceManager.getDefaultSharedPreferences(Util.getContext()).edit()
				.putBoolean("pref_videoPreloadEnabled_key", true).commit();
		play("clip.mp4");

		// The player is read from the video source that play has already waited for.
		MediaPlayer player = ReflectionHelpers.getField(sources()[0], "mMediaPlayer");
		// The error is raised only once the player reports STARTED, so it hits a play already
		// under way; the check after it scans every thread's stack for a VideoRender.play frame.
		await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		// The player fails before its position moves
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// The engine's playing thread comes back from play
		await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
				f -> f.getClassName().equals(VideoRender.class.getName()) && f.getMethodName().equals("play")));
	}

	@Test
	public void webZoneLoadsItsPageAndEndsOnM4dEnd() throws Exception {
		String url = "http://127.0.0.1/page.html";
		play(url);

		// Robolectric's WebView loads nothing, so the client's page callbacks are called by hand
		// after the URL has been requested.
		WebRenderer source = (WebRenderer) sources()[0];
		WebView webView = ReflectionHelpers.getField(source, "webView");
		await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		await(() -> source.getZone().getStatus() == Constants.EStatus.Running);

		// The client takes over the m4d:end URL (it returns true) and completes the zone right
		// away, so no wait is needed before the status check.
		assertTrue(client.shouldOverrideUrlLoading(webView, "m4d:end"));
		assertEquals(Constants.EStatus.Complete, source.getZone().getStatus());
	}

	@Test
	public void webPageThatFailsToLoadCompletesItsZone() throws Exception {
		String url = "http://127.0.0.1/missing.html";
		play(url);

		WebRenderer source = (WebRenderer) sources()[0];
		WebView webView = ReflectionHelpers.getField(source, "webView");
		await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A main-frame host lookup error arrives before onPageFinished, and the zone must end
		// Complete rather than Running.
		client.onReceivedError(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		}, new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "unreachable"; }
		});
		client.onPageFinished(webView, url);
		await(() -> source.getZone().getStatus() == Constants.EStatus.Complete);
	}

	@Test
	public void webZoneCredentialsGoToItsOwnHostOnly() throws Exception {
		String url = "http://127.0.0.1/page.html";
		play(url);

		WebView webView = ReflectionHelpers.getField(sources()[0], "webView");
		await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
		List<String> answers = new ArrayList<>();
		// The handler records each answer in call order, so the list shows what each of the two
		// requests got.
		HttpAuthHandler handler = new HttpAuthHandler() {
			public void proceed(String user, String password) { answers.add("proceed"); }
			public void cancel() { answers.add("cancel"); }
		};
		// A request from a host other than the page's is cancelled, and one from the page's own
		// host proceeds, which gives cancel then proceed.
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "ads.example.com", "realm");
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "realm");
		assertEquals(Arrays.asList("cancel", "proceed"), answers);
	}

	@Test
	public void nextEntryIsSwitchedToThroughItsSlideTransitionShader() throws Exception {
		image("a.png", 64, 48);
		image("b.png", 64, 48);
		// The first entry lasts 1 s; the second asks for the Barn transition when it takes over.
		playSequence(1, "<entry><duration value=\"00:00:01\"/><ref href=\"a.png\"/></entry>"
				+ "<entry><param name=\"transition\" value=\"Barn\"/><ref href=\"b.png\"/></entry>");

		List<Integer> opened = new ArrayList<>();
		Context context = Util.getContext();
		Resources resources = context.getResources();
		// Util's static context is swapped for a wrapper whose Resources record every raw resource
		// id opened, so the test can see which shader file the transition loaded. The finally
		// block puts the original back because the field is shared by all tests.
		ReflectionHelpers.setStaticField(Util.class, "mContext", new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						opened.add(id);
						return super.openRawResource(id);
					}
				};
			}
		});
		try {
			// Frames are drawn until the first item's time is up and the switch is drawn
			await(() -> {
				renderer.onDrawFrame(null);
				// mTransition is static on M4DPlayerRender and becomes non-null once the switch to
				// the next entry starts.
				return ReflectionHelpers.getStaticField(M4DPlayerRender.class, "mTransition") != null;
			});
			JSequenceItemStatus item = ReflectionHelpers.getStaticField(M4DPlayerRender.class, "mCurrentItemStatus");
			// The current item is now the second entry, at index 1.
			assertEquals(1, item.getIndex());
			assertTrue(item.getTransitionStartTickCount() != 0xFFFFFFFFL);
			// The Barn fragment shader was opened and the fade one was not, so the entry's
			// transition name chose the shader.
			assertTrue(opened.contains(R.raw.transition_fragment_shader_barn));
			assertFalse(opened.contains(R.raw.transition_fragment_shader_fade));

			// An unknown name falls back to the fade
			new TransitionEffect().setTransitionForSize("dissolve", 1920, 1080);
			assertTrue(opened.contains(R.raw.transition_fragment_shader_fade));
		} finally {
			ReflectionHelpers.setStaticField(Util.class, "mContext", context);
		}
	}

	@Test
	public void zoneTransitionIsSetUpFromThePreviousItemsZone() throws Exception {
		image("a.png", 64, 48);
		image("b.png", 64, 48);
		playSequence(1, "<entry><duration value=\"00:00:01\"/><ref href=\"a.png\"/></entry>"
				+ "<entry><param name=\"zonetransition\" value=\"Barn\"/><ref href=\"b.png\"/></entry>");
		// Kept so that the second entry's previous source can be compared to it by identity.
		JRenderSource first = sources()[0];
		// One frame once the first item's time is up starts the switch; no frame draws the new
		// item yet, so the previous one's source stays
		await(() -> renderer.getRunningDuration() >= 1000);
		renderer.onDrawFrame(null);
		await(() -> sources().length == 2);

		JRenderSource second = sources()[1];
		// getSequenceZone on the new zone gives the previous item's zone, with the same native
		// pointer as the first source's zone.
		JZone previous = second.getZone().getSequenceZone();
		assertEquals(first.getZone().getNativePointer(), previous.getNativePointer());
		await(() -> ReflectionHelpers.getField(second, "mTransition") != null);
		// getPreviousSource, called by reflection, maps that zone back to the very object of the
		// first source.
		assertSame(first, ReflectionHelpers.callInstanceMethod(second, "getPreviousSource", ClassParameter.from(JZone.class, previous)));
		// The new item is drawn through its zone transition, then the previous item's source is dropped
		await(() -> {
			// Each round advances the main looper by 100 ms and draws a frame, until the second
			// source's transition progress rises above zero.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			renderer.onDrawFrame(null);
			return second.mTransitionProgress > 0;
		});
		await(() -> sources().length == 1);
		assertSame(second, sources()[0]);
	}

	@Test
	public void bannerOfTheSequenceIsCreatedDrawnAndDeletedOnStop() throws Exception {
		image("image.png", 64, 48);
		write(new File(library, "news.txt"), "Hello");
		playSequence(1, "<banner href=\"news.txt\"/><entry><ref href=\"image.png\"/></entry>");

		TextRender banner = ReflectionHelpers.getStaticField(M4DPlayerRender.class, "mBanner");
		// The banner's output rectangle has its top at 0.9, compared with a 0.001 tolerance
		// because it is a float.
		assertEquals(0.9f, banner.getOutputRect().top, 0.001f);
		ByteBuffer label = ReflectionHelpers.getField(banner, "labelBuffer");
		assertTrue(blank(label));
		// One frame draws the banner's label, turning its buffer non-blank.
		renderer.onDrawFrame(null);
		assertFalse(blank(label));

		controller.pause();
		// The static mBanner is cleared off the main thread after the pause, hence the wait.
		await(() -> ReflectionHelpers.getStaticField(M4DPlayerRender.class, "mBanner") == null);
	}

	@Test
	public void onPauseStopsEverythingWithAVideoPlaying() throws Exception {
		image("image.png", 64, 48);
		// A 60000 ms clip, so the video is still playing when the test pauses.
		clip("clip.mp4", 60000);
		play("image.png", "clip.mp4");
		// play waited only for two sources, so this also waits for the video renderer to exist
		// before the pause.
		await(() -> RendererFactory.getInstance().hasVideoRenderers());

		// The video renderers are gone right after the pause, with no wait, and the activity is
		// finishing; the sources are removed later.
		controller.pause();
		assertFalse(RendererFactory.getInstance().hasVideoRenderers());
		assertTrue(controller.get().isFinishing());
		await(() -> sources().length == 0);
	}

	@Test
	public void scannedKeysRunTheScanCommand() throws Exception {
		image("image.png", 64, 48);
		PreferenceManager.getDefaultSharedPreferences(Util.getContext()).edit()
				.putString("pref_scancommand_key", "com.example.ScanService command=scan %s").commit();
		play("image.png");

		M4DPlayerActivity activity = controller.get();
		// Plugging in the scanner changes the keyboard: the player takes the change and keeps playing
		Configuration scanner = new Configuration(activity.getResources().getConfiguration());
		scanner.keyboard = Configuration.KEYBOARD_QWERTY;
		controller.configurationChange(scanner);
		assertFalse(activity.isFinishing());
		// Drops the services started earlier, so the next started service is the one the scan
		// starts.
		shadowOf(activity).clearStartedServices();
		// Key events for Q[AB12 and Enter come from the virtual keyboard map.
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("Q[AB12\n".toCharArray()))
			activity.dispatchKeyEvent(event);

		Intent started = shadowOf(activity).getNextStartedService();
		assertNotNull(started);
		assertEquals("com.example.ScanService", started.getComponent().getClassName());
		// Of the characters typed, only AB12 replaces %s, so the extra reads "scan AB12".
		assertEquals("scan AB12", started.getStringExtra("command"));
	}

	@Test
	public void screenshotWritesThePictureAndItsInfo() throws Exception {
		image("image.png", 64, 48);
		play("image.png");
		File png = new File(Util.getM4DDatabaseFolder(), "M4DScreenshot.png");
		File info = new File(png.getPath() + ".info.xml");
		// The info file is created empty; the await below reads it until a closing /> shows that
		// its content has been written.
		info.createNewFile();

		// Asks for a screenshot, which the next drawn frame serves.
		M4DPlayerRender.asyncScreenshot();
		renderer.onDrawFrame(null);
		await(() -> new String(Files.readAllBytes(info.toPath())).contains("/>"));
		assertTrue(png.length() > 0);
		assertTrue(new String(Files.readAllBytes(info.toPath())).contains("status=\"Ok\""));
	}

	/**
	 * Starts the player screen on a sequence of one item of the given references (none: no
	 * sequence) and waits for the engine to hand over the given number of sources.
	 */
	private void play(int sourceCount, String... refs) throws Exception {
		StringBuilder entry = new StringBuilder("<entry>");
		for (String ref : refs)
			entry.append("<ref href=\"").append(ref).append("\"/>");
		// Every ref goes into one entry; with no refs a null content makes playSequence write no
		// file, as in play(1) for the no-planning case.
		playSequence(sourceCount, refs.length > 0 ? entry + "</entry>" : null);
	}

	/**
	 * Starts the player screen on a sequence of the given content, if any, and waits for the
	 * engine to hand over the given number of sources.
	 */
	private void playSequence(int sourceCount, String content) throws Exception {
		// The sequence is written as test.asx under an asx 3.0 root; with null content the folder
		// keeps whatever is in it.
		if (content != null)
			write(new File(Util.getM4DSequencesFolder(), "test.asx"), "<asx version=\"3.0\">" + content + "</asx>\n");

		controller = Robolectric.buildActivity(M4DPlayerActivity.class);
		ConfigurationInfo es2 = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its high 16 bits and the minor in its low 16,
		// so 0x20000 is OpenGL ES 2.0.
		es2.reqGlEsVersion = 0x20000;
		// Set on the activity manager before setup, so the activity sees ES 2.0 support when it is
		// created.
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
		controller.setup();
		renderer = ReflectionHelpers.getField(controller.get().playerView, "mRenderer");
		// With no real GL surface, the 1920x1080 surface size is given by hand before glReady is
		// set.
		renderer.onSurfaceChanged(null, 1920, 1080);
		M4DPlayerView.glReady = true;
		await(() -> sources().length == sourceCount);
	}

	private void play(String... refs) throws Exception {
		// Waits for one source per ref; play("image.png") waits for one.
		play(refs.length, refs);
	}

	private JRenderSource[] sources() {
		// getRenderSources is called by reflection; sources are compared by identity in the
		// transition tests.
		return ReflectionHelpers.callInstanceMethod(renderer, "getRenderSources");
	}

	/**
	 * Runs the main looper until the condition holds, for at most 20 s.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks about every 10 ms for up to 20000 ms of wall time. Each round first idles the
		// main looper so that posted work has run, and any exception thrown by the condition
		// propagates.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(getMainLooper()).idle();
			if (condition.call())
				return;
		}
		// Reached only when the condition never held within the 20 s.
		fail("timed out");
	}

	private static boolean blank(ByteBuffer buffer) {
		// Reads by absolute index, so the buffer's position is left as it was; a buffer of
		// capacity zero counts as blank.
		for (int i = 0; i < buffer.capacity(); i++)
			if (buffer.get(i) != 0)
				return false;
		return true;
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private File image(String name, int width, int height) throws Exception {
		File file = new File(library, name);
		// A TYPE_INT_RGB image starts all black; the tests use only its size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * A video file known to the media player, played in OpenGL without preloading.
	 */
	private void clip(String name, int duration) throws Exception {
		// Forces the OpenGL video mode and turns preloading off; a test that wants preloading must
		// set it after calling this.
		PreferenceManager.getDefaultSharedPreferences(Util.getContext()).edit()
				.putBoolean("pref_videoModeOpenGL_key", true).putBoolean("pref_videoPreloadEnabled_key", false).commit();
		File file = new File(library, name);
		write(file, "");
		// The file is empty; the shadow player serves it from this MediaInfo, which gives the
		// duration in ms and a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}
}
