/*
 * Drives each display model class against a local ScreenPeer and checks both the results of its
 * calls and the exact frames the peer recorded. Most tests queue canned replies, which the peer
 * hands out one per received frame in arrival order, so the queue order must match the order of
 * the calls. The Sony and Philips tests instead give the peer a function that keeps power state
 * between frames. Calls that send nothing leave no frame, and the final frame counts check that.
 */
package screen.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each display model against a peer on 127.0.0.1 that answers the way its driver parses. */
@RunWith(RobolectricTestRunner.class)
public class ScreenModelsTest {

    /**
     * Polled once for each frame the peer receives; when it is empty, poll returns null and the
     * peer sends no reply.
     */
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private ScreenPeer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
    }

    /**
     * Stores the new peer in the field so tearDown closes it; the tests that build their own peer
     * assign the field directly for the same reason.
     */
    private ScreenSocket socket() throws Exception {
        peer = new ScreenPeer(frame -> replies.poll());
        return new ScreenSocket("127.0.0.1", peer.port());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Example: filled(23, 19, '1') gives 23 ASCII '0' bytes with '1' at index 19; the NEC replies
     * differ only in that one character.
     */
    private static byte[] filled(int length, int index, char c) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) '0');
        b[index] = (byte) c;
        return b;
    }

    private String payload(int frame) {
        return new String(peer.frames.get(frame), StandardCharsets.US_ASCII);
    }

    @Test
    public void necPowerBrightnessVolumeSource() throws Exception {
        NecModel nec = new NecModel(socket(), 1);
        // Seven replies for the seven calls that reach the peer, in call order: two power sets,
        // two status reads ('1' at index 23 read as 1, '4' as 0), then brightness and volume with
        // '0' at index 9, which pass, and the source with '1', which fails.
        replies.add(filled(23, 19, '1'));
        replies.add(filled(23, 19, '4'));
        replies.add(filled(27, 23, '1'));
        replies.add(filled(27, 23, '4'));
        replies.add(filled(27, 9, '0'));
        replies.add(filled(27, 9, '0'));
        replies.add(filled(27, 9, '1'));
        assertTrue(nec.powerOn());
        assertTrue(nec.powerOff());
        assertEquals(1, nec.powerStatus());
        assertEquals(0, nec.powerStatus());
        assertTrue(nec.setBrightness(50));
        assertTrue(nec.setSpeakerVolume(30));
        assertFalse(nec.setSource(10)); // display answers with an error code
        assertFalse(nec.setBrightness(101)); // out of range: nothing sent
        assertEquals(7, peer.frames.size());
        assertTrue(payload(0).contains("C203D60001"));
        assertTrue(payload(1).contains("C203D60004"));
        assertArrayEquals(new byte[] {0x01, 0x30, 0x41, 0x30, 0x41, 0x30, 0x36, 0x02, 0x30, 0x31, 0x44, 0x36, 0x03, 0x74, 0x0D},
                peer.frames.get(2));
        assertEquals('E', payload(4).charAt(4));
        // The value ends the field as four hex digits: 50 appears as 0032 here, and 30 as
        // lower-case 001e on the next line.
        assertTrue(payload(4).contains("00100032"));
        assertTrue(payload(5).contains("0062001e"));
        assertTrue(payload(6).contains("00600004"));
    }

    /**
     * Eight-byte reply with 'A' at index 4 and the echoed command at index 5, or 0x7F there when
     * ok is false.
     */
    private static byte[] samsungAck(byte cmd, boolean ok) {
        // a reply naming another command fails the check
        return new byte[] {(byte) 0xAA, (byte) 0xFF, 0x01, 0x03, 'A', ok ? cmd : 0x7F, 0x00, 0x00};
    }

    @Test
    public void samsungPowerBrightnessVolumeSource() throws Exception {
        BinaryProtocolModel samsung = new BinaryProtocolModel(socket(), 1);
        // Fourteen-byte status reply, zero except for the 0xAA header and 0x01 at index 6, which
        // powerStatus reads as 1.
        byte[] statusOn = new byte[14];
        statusOn[0] = (byte) 0xAA;
        statusOn[6] = 0x01;
        replies.add(samsungAck((byte) 0x11, true));
        replies.add(samsungAck((byte) 0x11, true));
        replies.add(statusOn);
        // Frames 3 and 4 both come from setBrightness: the first is acknowledged, the second
        // (command 0x38, value 50 at index 4) gets a 0x7F reply, and the call still returns true.
        replies.add(samsungAck((byte) 0x25, true));
        replies.add(samsungAck((byte) 0x38, false));
        replies.add(samsungAck((byte) 0x12, false));
        replies.add(samsungAck((byte) 0x14, true));
        assertTrue(samsung.powerOn());
        assertTrue(samsung.powerOff());
        assertEquals(1, samsung.powerStatus());
        assertTrue(samsung.setBrightness(50)); // either of the two commands succeeding is enough
        assertFalse(samsung.setSpeakerVolume(30));
        assertTrue(samsung.setSource(10));
        assertFalse(samsung.setSource(4)); // no code for this source: nothing sent
        assertEquals(7, peer.frames.size());
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x11, 0x01, 0x01, 0x01, 0x14}, peer.frames.get(0));
        assertEquals(0x00, peer.frames.get(1)[4]);
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x00, 0x01, 0x00, 0x01}, peer.frames.get(2));
        assertEquals(0x38, peer.frames.get(4)[1]);
        assertEquals(50, peer.frames.get(4)[4]);
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x14, 0x01, 0x01, 0x21, 0x37}, peer.frames.get(6));
        // Only three bytes; after it is taken the queue is empty, so every later send gets no
        // reply.
        replies.add(new byte[] {(byte) 0xAA, (byte) 0xFF, 0x01});
        assertFalse(samsung.powerOn()); // a short reply fails the check
        assertFalse(samsung.powerOff()); // no reply to any of the four sends
    }

    @Test
    public void lgPowerBrightnessVolumeSource() throws Exception {
        AsciiModel lg = new AsciiModel(socket(), 1);
        // Lower-case ok is accepted and NG fails the call; the two status replies carrying 01 and
        // 00 read as 1 and 0.
        replies.add(ascii("a 01 ok01x"));
        replies.add(ascii("a 01 NG00x"));
        replies.add(ascii("a 01 OK01x"));
        replies.add(ascii("a 00 OK00x"));
        replies.add(ascii("h 01 OK50x"));
        replies.add(ascii("f 01 OK30x"));
        replies.add(ascii("b 01 NG20x"));
        assertTrue(lg.powerOn());
        assertFalse(lg.powerOff());
        assertEquals(1, lg.powerStatus());
        assertEquals(0, lg.powerStatus());
        assertTrue(lg.setBrightness(50));
        assertTrue(lg.setSpeakerVolume(30));
        assertFalse(lg.setSource(1));
        assertFalse(lg.setSource(10)); // no code for this source: nothing sent
        assertEquals(7, peer.frames.size());
        assertEquals("ka 0001 1\r", payload(0));
        assertEquals("ka 0001 0\r", payload(1));
        assertEquals("ka 0001 FF\r", payload(2));
        assertEquals("kh 0001 50\r", payload(4));
        assertEquals("kf 0001 30\r", payload(5));
        // setSource(1) goes out under command xb with value 20, unlike the k-prefixed commands
        // above.
        assertEquals("xb 0001 20\r", payload(6));
    }

    @Test
    public void sonyPowerAndVolume() throws Exception {
        // Holds the 16-digit value of the last *SCPOWR frame; it starts at all zeros, so the
        // display first reads as off.
        final String[] state = {"0000000000000000"};
        peer = new ScreenPeer(frame -> {
            String f = new String(frame, StandardCharsets.US_ASCII);
            String value = f.substring(7, 23);
            if (f.startsWith("*SCPOWR")) {
                state[0] = value;
            }
            if (f.startsWith("*SEPOWR")) {
                // The query reply leads with an unrelated *SNINPT line, so the test passes only if
                // the driver picks the *SAPOWR line out of several.
                return ascii("*SNINPT0000000100000001\n*SAPOWR" + state[0] + "\n");
            }
            // Any other command is acknowledged by echoing its four letters after *SA with a zero
            // value.
            return ascii("*SA" + f.substring(3, 7) + "0000000000000000\n");
        });
        SonyBraviaModel sony = new SonyBraviaModel(new ScreenSocket("127.0.0.1", peer.port()), 1);
        assertEquals(0, sony.powerStatus());
        assertTrue(sony.powerOn());
        assertEquals(1, sony.powerStatus());
        assertTrue(sony.powerOn()); // already on: only the query is sent
        assertTrue(sony.powerOff());
        assertTrue(sony.setSpeakerVolume(30));
        assertTrue(sony.setSpeakerVolume(100));
        // Nine frames: a query; a query and a set for powerOn; a query; a query alone for the
        // second powerOn; a query and a set for powerOff; then two volume sets.
        assertEquals(9, peer.frames.size());
        assertEquals("*SEPOWR################\n", payload(0));
        assertEquals("*SCPOWR0000000000000001\n", payload(2));
        assertEquals("*SCPOWR0000000000000000\n", payload(6));
        assertEquals("*SCVOLU0000000000000030\n", payload(7));
        assertEquals("*SCVOLU0000000000000100\n", payload(8));
    }

    @Test
    public void sonyTruncatedReplyFails() throws Exception {
        SonyBraviaModel sony = new SonyBraviaModel(socket(), 1);
        // Only eight value digits and no newline, so the reply is shorter than a full line.
        replies.add(ascii("*SAPOWR00000000"));
        assertFalse(sony.powerOn());
    }

    /**
     * Byte 0 holds the total length, byte 1 is 0x01, byte 2 is 0, the body starts at byte 3, and
     * the last byte is 0; philipsReply((byte) 0x00, (byte) 0x06) gives {6, 1, 0, 0, 6, 0}.
     */
    private static byte[] philipsReply(byte... body) {
        byte[] reply = new byte[body.length + 4];
        reply[0] = (byte) reply.length;
        reply[1] = 0x01;
        System.arraycopy(body, 0, reply, 3, body.length);
        return reply; // checksum byte left 0: the driver does not check it
    }

    @Test
    public void philipsPowerBrightnessVolumeSource() throws Exception {
        // Power byte from the last 0x18 frame; the starting 0x01 reads as 0 from powerStatus, and
        // powerOn sends 0x02, which then reads as 1.
        final byte[] power = {0x01};
        peer = new ScreenPeer(frame -> {
            byte[] ack = philipsReply((byte) 0x00, (byte) 0x06);
            switch (frame[3]) {
                case 0x18: power[0] = frame[4]; return ack;
                case 0x19: return philipsReply((byte) 0x19, power[0]);
                case 0x33: return philipsReply((byte) 0x33, (byte) 40, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
                case (byte) 0xad: return philipsReply((byte) 0xad, (byte) 0x0d, (byte) 0x09, (byte) 0x01, (byte) 0x00);
                default: return ack;
            }
        });
        PhilipsModel philips = new PhilipsModel(new ScreenSocket("127.0.0.1", peer.port()), 1);
        assertEquals(0, philips.powerStatus());
        assertTrue(philips.powerOn()); // status, then set
        assertEquals(1, philips.powerStatus());
        assertTrue(philips.powerOff()); // status, then set
        assertTrue(philips.setBrightness(50)); // reads the video parameters, then sets them
        assertTrue(philips.setSound(30, -1));
        assertTrue(philips.setSource(10)); // HDMI is already the current source: nothing set
        assertTrue(philips.setSource(24));
        // Twelve frames: status, then status and set for powerOn, status, status and set for
        // powerOff, video read and set, sound, one source read for source 10, and a source read
        // and set for source 24.
        assertEquals(12, peer.frames.size());
        assertArrayEquals(new byte[] {0x05, 0x01, 0x00, 0x19, 0x1d}, peer.frames.get(0));
        assertArrayEquals(new byte[] {0x06, 0x01, 0x00, 0x18, 0x02, 0x1d}, peer.frames.get(2));
        // The set copies the last six values of the 0x33 reply and replaces the first one, 40,
        // with 50.
        assertArrayEquals(new byte[] {0x0c, 0x01, 0x00, 0x32, 50, 1, 2, 3, 4, 5, 6, 0x0a}, peer.frames.get(7));
        assertArrayEquals(new byte[] {0x07, 0x01, 0x00, 0x44, 30, 0, 0x5c}, peer.frames.get(8));
        // The source set keeps 09 01 00 from the 0xad reply and replaces its first byte, 0x0d,
        // with 0x01.
        assertArrayEquals(new byte[] {0x09, 0x01, 0x00, (byte) 0xac, 0x01, 0x09, 0x01, 0x00, (byte) 0xad}, peer.frames.get(11));
    }

    @Test
    public void philipsShortVideoParameterReplyFails() throws Exception {
        PhilipsModel philips = new PhilipsModel(socket(), 1);
        // Two values instead of seven, so the set is never sent and only the read frame is
        // recorded.
        replies.add(philipsReply((byte) 0x33, (byte) 40, (byte) 1));
        assertFalse(philips.setBrightness(50));
        assertEquals(1, peer.frames.size());
    }
}
