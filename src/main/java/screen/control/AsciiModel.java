/*
 * Drives a screen over a line-based text protocol. Each command method calls buildCommand to fill
 * the inherited sentFrame and frameLength, passes them to connection.sendCommand, stores the reply
 * in the inherited response field and reads success from it. Set commands succeed only when the
 * reply contains OK, power commands when it contains ok, and powerStatus reads a single digit. A
 * null reply gives false, or -1 from powerStatus, and setSource sends nothing for an input number
 * it does not know.
 */
package screen.control;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class AsciiModel extends ScreenModel {

    public AsciiModel(ScreenSocket screenSocket, int iScreenNumber) {
        super(screenSocket, iScreenNumber);
    }

    @Override
    public Boolean powerOff() {

        Boolean bReturn = false;
        buildCommand(ScreenConstants.powerHeaderA, ScreenConstants.powerHeaderB, ScreenConstants.zeroValue);
        response = connection.sendCommand(sentFrame, frameLength);
        if (response != null) {
            // The ok check below replaces whatever this first-byte test sets, so the result rests
            // on whether the decoded reply contains lowercase ok.
            byte resp = response[0];
            if (resp == ScreenConstants.powerHeaderB) {
                bReturn = true;
            }

            try {
                // The local string shadows the response field, hence this.response as the byte
                // source.
                String response = new String(this.response, "UTF-8");
                bReturn = response.contains("ok");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bReturn;
    }

    @Override
    public Boolean powerOn() {

        Boolean bReturn = false;

        buildCommand(ScreenConstants.powerHeaderA, ScreenConstants.powerHeaderB, ScreenConstants.oneValue);
        response = connection.sendCommand(sentFrame, frameLength);
        if (response != null) {
            byte resp = response[0];
            if (resp == ScreenConstants.powerHeaderB) {
                bReturn = true;
            }

            try {
                String response = new String(this.response, "UTF-8");
                bReturn = response.contains("ok");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return bReturn;
    }

    @Override
    public int powerStatus() {

        int bReturn = -1;

        // Queries with FF and reads the fourth reply byte: '1' gives 1, '0' gives 0, and any other
        // byte, a reply shorter than four bytes or a null reply leaves -1.
        buildCommand(ScreenConstants.powerHeaderA, ScreenConstants.powerHeaderB, ScreenConstants.statusQuery);
        response = connection.sendCommand(sentFrame, frameLength);

        if (response != null) {
            if ( response.length >= 4 ){
                if( response[3] == '1'){
                    bReturn = 1;
                }
            }

            if ( response.length >= 4 ){
                if( response[3] == '0'){
                    bReturn = 0;
                }
            }

        }

        return bReturn;
    }

    @Override
    public Boolean setBrightness(int iBrightness ) {

        Boolean bReturn = true;

        // The level is sent as plain decimal text with no range check, so 75 becomes "75".
        String param = String.format(Locale.ENGLISH, "%d", iBrightness);
        buildCommand(ScreenConstants.brightnessHeaderA, ScreenConstants.brightnessHeaderB, param);

        response = connection.sendCommand(sentFrame, frameLength);

        if (response == null) {
            bReturn = false;
        } else {
            String resp = new String(response);

            // The match is case-sensitive and decodes the reply with the platform charset, so only
            // an uppercase OK anywhere in it counts.
            if (!resp.contains("OK")) {
                bReturn = false;
            }
        }

        return bReturn;
    }

    @Override
    public Boolean setSpeakerVolume(int iVolume ) {

        Boolean bReturn = true;

        String param = String.format(Locale.ENGLISH, "%d", iVolume);
        buildCommand(ScreenConstants.volumeHeaderA, ScreenConstants.volumeHeaderB, param);

        response = connection.sendCommand(sentFrame, frameLength);

        if (response == null) {
            bReturn = false;
        } else {
            String resp = new String(response);

            if (!resp.contains("OK")) {
                bReturn = false;
            }
        }

        return bReturn;
    }

    @Override
    public Boolean setSource(int iSource ) {

        Boolean bReturn = true;
        String sParam = null;

        // Maps the caller's input number to a two-character code, for example 21 to "60" and 34 to
        // "B0"; an unknown number clears bReturn so no frame is built or sent.
        switch (iSource) {
            case 1:
                sParam = ScreenConstants.sourceCode20;
                break;
            case 3:
                sParam = ScreenConstants.sourceCode40;
                break;
            case 21:
                sParam = ScreenConstants.sourceCode60;
                break;
            case 28:
                sParam = ScreenConstants.sourceCode70;
                break;
            case 29:
                sParam = ScreenConstants.sourceCode80;
                break;
            case 30:
                sParam = ScreenConstants.sourceCode90;
                break;
            case 31:
                sParam = ScreenConstants.sourceCode91;
                break;
            case 12:
                sParam = ScreenConstants.sourceCodeA0;
                break;
            case 14:
                sParam = ScreenConstants.sourceCodeA1;
                break;
            case 32:
                sParam = ScreenConstants.sourceCodeC0;
                break;
            case 33:
                sParam = ScreenConstants.sourceCodeD0;
                break;
            case 34:
                sParam = ScreenConstants.sourceCodeB0;
                break;

            default:
                bReturn = false;
                break;
        }

        if (bReturn) {
            buildCommand(ScreenConstants.sourceHeaderA, ScreenConstants.sourceHeaderB, sParam);
            response = connection.sendCommand(sentFrame, frameLength);
        }

        // bReturn can still be true here only if a frame was sent above, so response is this
        // call's reply.
        if (bReturn) {
            if (response == null) {
                bReturn = false;
            }else {

                    String resp = new String(response);

                    if (!resp.contains("OK")) {
                        bReturn = false;
                    }

            }
        }
        return bReturn;
    }

    /**
     * Overwrites sentFrame and frameLength, so a frame must be sent before another one is
     * built.
     */
    void buildCommand(byte headerA, byte headerB, String command) {

        // Layout is two header bytes, a space, the screen id, a space, the argument bytes and a
        // carriage return (13). Power-on for screen 7 is k a ' ' 0 0 0 7 ' ' 1 CR, so frameLength
        // is 10.
        byte[] byArraycommand = command.getBytes();

        int iIndex = 0;
        sentFrame = new byte[255];
        sentFrame[iIndex++] = headerA;
        sentFrame[iIndex++] = headerB;
        sentFrame[iIndex++] = ' ';

        // The group and broadcast sentinels are sent as the single digits 0 and 1 instead of a
        // four-digit number.
        if (displayNumber == ScreenConstants.groupAddress) {
            sentFrame[iIndex++] = '0';
        } else if (displayNumber == ScreenConstants.broadcastAddress) {
            sentFrame[iIndex++] = '1';
        } else {
            // %04d zero-pads, so screen 12 becomes 0012; with a four-digit id the 255-byte array
            // leaves room for an argument of at most 246 bytes.
            String sScreen = String.format(Locale.ENGLISH, "%04d", displayNumber);
            byte[] byAr = sScreen.getBytes();
            for (int i = 0; i < byAr.length; i++, iIndex++) {
                sentFrame[iIndex] = byAr[i];
            }
        }

        sentFrame[iIndex++] = ' ';

        for (int i = 0; i < byArraycommand.length; i++, iIndex++) {
            sentFrame[iIndex] = byArraycommand[i];
        }
        sentFrame[iIndex++] = 13;

        // iIndex already counts the carriage return, so frameLength is the exact number of bytes
        // to send.
        frameLength = iIndex;
    }

}
