package screen.control;

import com.almevel.m4dplayer.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens a new TCP connection for every test or command, and no connection is kept between calls.
 */
public class ScreenSocket {
    
    private String _host;
    private int _port;

    /**
     * Constructs a Socket
     *
     * @param host host to connect to; ignored when null
     * @param port port to connect to
     */
    public ScreenSocket(String host, int port) {

        // A null host leaves _host null, and java.net.Socket treats a null host as the loopback
        // address.
        if (host != null) {
            _host = host;
        }
        _port = port;
    }

    /**
     * Opens the socket connection, just to test if port is correct (and implicitely there is something on this port) ...
     *
     * @return int, 0 is ok, otherwise cannot open this socket connection (not opened)
     */
    public int testConnection() {

        // Stays -2 (ScreenConstants.exitCodeErrorCnxScr) unless the connect succeeds, so every
        // failure returns -2.
        int iReturn = ScreenConstants.exitCodeErrorCnxScr;
        Socket socket = null;
        try {
            socket = new Socket(_host, _port);
            LogUtil.info("ComRJ45", "openCOM", "[SCREEN_CONTROL] openCOM socket=" + socket.toString());
            socket.close();
            iReturn = 0;

        } catch (UnknownHostException e) {

        } catch (IOException e) {

        }
        return iReturn;

    }

    /**
     * Sends a command to screen or to TCP serial gateway if there is one
     *
     * @param data byte array to send (corresponding to command)
     * @param iDataCount int indicating the number of bytes to send
     * @return byte array, command response
     */
    public byte[] sendCommand(byte[] data, int iDataCount) {

        Socket socket = null;
        OutputStream out = null;
        InputStream in = null;
        byte[] dataReceive = null;
        String sTmpHex = "";
        String sHexReceive = "";

        // iDataCount must not exceed data.length; this loop runs before the try, so an overrun
        // throws to the caller. Integer.toHexString sign-extends, so bytes of 0x80 and above log
        // as e.g. "ffffff80".
        for (int i = 0; i < iDataCount; i++) {
            sTmpHex = sTmpHex + Integer.toHexString(data[i]) + " ";
        }

        LogUtil.info("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand size=" + iDataCount + " dataSend=" + sTmpHex);

        try {

            socket = new Socket(_host, _port);

            LogUtil.info("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand socket=" + socket.toString());

            out = socket.getOutputStream();
            out.write(data, 0, iDataCount);

            in = socket.getInputStream();
            // The reply is polled, not awaited: it is checked now, after 500 ms, and after another
            // 1000 ms, so 1.5 s at most.
            int iNbCharReceived = in.available();

            if (iNbCharReceived == 0) {
                int iSleepDelayMs = 500;

                // let's wait a bit to get a response
                Thread.sleep(iSleepDelayMs);

                iNbCharReceived = in.available();
                // try again after sleeping more
                if (iNbCharReceived == 0) {
                    LogUtil.debug("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand waited 0.5s and didn't receive a reply, waiting 1 more second");
                    Thread.sleep(1000);
                    iNbCharReceived = in.available();
                }
            }

            // Only the bytes available at this moment are read; anything that arrives later is
            // lost when the socket closes.
            if (iNbCharReceived > 0) {
                dataReceive = new byte[iNbCharReceived];
                in.read(dataReceive, 0, iNbCharReceived);
                for (int i = 0; i < iNbCharReceived; i++) {
                    sHexReceive = sHexReceive + Integer.toHexString(dataReceive[i]) + " ";
                }

                LogUtil.info("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand dataReceive=" + sHexReceive);

            } else {
                LogUtil.warning("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand waited 1.5s and didn't receive a reply");

            }

            // Streams and socket are set to null after a normal close, so the finally block closes
            // only what an exception left open.
            in.close();
            in = null;

            out.close();
            out = null;

            socket.close();
            socket = null;

        } catch (UnknownHostException e) {
            LogUtil.error("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand UnknownHostException: " + e.getMessage());

        } catch (IOException e) {

            LogUtil.error("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand IOException: " + e.getMessage());

        } catch (Exception e) {

            // Also catches InterruptedException from the sleeps; every failure path returns null.
            LogUtil.error("ComRJ45", "writeCommand", "[SCREEN_CONTROL] writeCommand Exception: " + e.getMessage());

        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
            }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
            }

        }
        // null when nothing was received or any exception occurred, otherwise a non-empty array.
        return dataReceive;

    }

}
