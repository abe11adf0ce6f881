package screen.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.almevel.m4dplayer.M4DConfigActivity;
import com.almevel.m4dplayer.M4DPlayerService;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScreenControl jobs, from the screens XML or the extras, against a display peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlTest {

    /**
     * Set by necPeer and closed after each test, so a failing test still releases its port.
     */
    private ScreenPeer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
    }

    /** NEC peer: power replies as NecModel parses them (screen off), set commands acknowledged. */
    private ScreenPeer necPeer() throws Exception {
        // Every frame gets the same 27-byte reply of ASCII '0' with '4' at indexes 19 and 23, so
        // set commands are answered by it too.
        peer = new ScreenPeer(frame -> {
            byte[] reply = new byte[27];
            Arrays.fill(reply, (byte) '0');
            reply[19] = '4';
            reply[23] = '4';
            return reply;
        });
        return peer;
    }

    /**
     * Frames are read as US-ASCII so they can be checked by substring.
     */
    private String frame(int i) {
        return new String(peer.frames.get(i), StandardCharsets.US_ASCII);
    }

    @Test
    public void powerStatusReadsTheScreensXmlAndCombinesWithAndroid() throws Exception {
        necPeer();
        new File(Util.getM4DDatabaseFolder()).mkdirs();
        // Writes a screens XML with one NEC control entry that points at the peer's port, so the
        // job below needs no address in its own parameters.
        M4DConfigActivity.writeScreensXml("", M4DConfigActivity.buildControlTag("NEC", "1", "127.0.0.1", Integer.toString(peer.port()), false));
        // Android is interactive, the display answers "off": the combined status is off
        assertEquals(0, new ScreenControl("power:status").execute(RuntimeEnvironment.getApplication(), 30000L));
        assertEquals(1, peer.frames.size());
        assertTrue(frame(0).contains("01D6"));
    }

    @Test
    public void rawCommandSoundBrightnessAndSourceFromExtras() throws Exception {
        necPeer();
        // One job carrying four actions sends four frames, in the order raw, sound, brightness,
        // source. "0A0B" is sent as the two bytes 0x0A 0x0B, sound 30 appears as 001e, and
        // brightness 50 appears as 0032.
        int code = new ScreenControl("ip:127.0.0.1 port:" + peer.port() + " model:NEC rawcommand:0A0B sound:30 brightness:50 source:HDMI")
                .execute(RuntimeEnvironment.getApplication(), 30000L);
        assertEquals(0, code);
        assertEquals(4, peer.frames.size());
        assertArrayEquals(new byte[] {0x0A, 0x0B}, peer.frames.get(0));
        assertTrue(frame(1).contains("0062001e"));
        assertTrue(frame(2).contains("00100032"));
        assertTrue(frame(3).contains("00600004"));
    }

    @Test
    public void refusedConnectionAndMalformedParameter() throws Exception {
        int closedPort;
        // The socket is opened and closed only to get a port with no listener, so the connection
        // is refused and the job returns exitCodeErrorCnxScr.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ScreenConstants.exitCodeErrorCnxScr,
                new ScreenControl("ip:127.0.0.1 port:" + closedPort + " model:NEC power:status").execute(app, 30000L));
        necPeer();
        assertEquals(ScreenConstants.exitCodeParam,
                new ScreenControl("ip:127.0.0.1 port:7O model:NEC power:status").execute(app, 30000L));
        assertEquals(0, peer.frames.size());
    }

    @Test
    public void withoutPortTheFallbackPortsAreProbed() throws Exception {
        necPeer();
        int fallback = ScreenConstants.samsungPort;
        // samsungPort is a static shared with other tests, so it is pointed at the peer only
        // inside this try and restored in finally.
        ScreenConstants.samsungPort = peer.port();
        try {
            assertEquals(0, new ScreenControl("ip:127.0.0.1 model:NEC rawcommand:0A0B").execute(RuntimeEnvironment.getApplication(), 30000L));
        } finally {
            ScreenConstants.samsungPort = fallback;
        }
        assertArrayEquals(new byte[] {0x0A, 0x0B}, peer.frames.get(0));
    }

    @Test
    public void playerServiceScreencontrolPowerV2ReachesTheDisplay() throws Exception {
        necPeer();
        Intent intent = new Intent().putExtra("command", "screencontrol").putExtra("powerV2", "off")
                .putExtra("model", "NEC").putExtra("ip", "127.0.0.1").putExtra("port", Integer.toString(peer.port()));
        // The frame is awaited here rather than read right away, as the other tests do after
        // execute returns.
        Robolectric.buildService(M4DPlayerService.class, intent).create().startCommand(0, 1);
        assertTrue(peer.await(1, 20));
        assertTrue(frame(0).contains("C203D60004"));
        // the screen was on: Android is put to sleep through MediaContact first
        Intent sleep = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("off", sleep.getStringExtra("Screen"));
    }
}
