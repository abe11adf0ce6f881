/*
 * Drives a screen over a framed binary protocol whose payload is ASCII hex text. buildFrame wraps
 * a command string in a header carrying the screen address, a message type and a two-digit hex
 * length, then an STX-ETX body, an XOR checksum and a carriage return, writing the inherited
 * sentFrame and frameLength. Brightness, volume and source go through setValue with
 * ScreenConstants.setCommandByte as type, while power and status use type 0x41; each method sends
 * through connection.sendCommand, keeps the reply in the response field and tests one fixed byte
 * offset in it. Each step is logged through LogUtil.
 */
package screen.control;

import com.almevel.m4dplayer.util.LogUtil;

import java.util.Locale;

public class NecModel extends ScreenModel {

    public NecModel(ScreenSocket screenSocket, int iScreenNumber) {
        super(screenSocket, iScreenNumber);
    }

    private void buildFrame(String _command, byte _typeC) {
        byte[] dataToSend = null;
        byte[] commandLengt = null;
        int iOffset = 0;
        int dataLength = 0;

        dataToSend = _command.getBytes();
        // The length field is the command length plus 2, as two uppercase hex digits: the
        // 10-character power-on command gives 12, written "0C".
        commandLengt = String.format(Locale.ENGLISH, "%02X", _command.length() + 2).getBytes();

        dataLength = dataToSend.length;
        String sTmpHex = "";
        // Builds a space-separated hex dump of the command and length bytes for the log only; it
        // does not change the frame.
        for (int i = 0; i < dataLength; i++) {
            sTmpHex = sTmpHex + Integer.toHexString(dataToSend[i]) + " ";
        }

        LogUtil.info("M4DModelNec", "buildCommand", "[SCREEN_CONTROL] buildCommand _command=" + sTmpHex);
        sTmpHex = "";
        for (int i = 0; i < commandLengt.length; i++) {
            sTmpHex = sTmpHex + Integer.toHexString(commandLengt[i]) + " ";
        }

        LogUtil.info("M4DModelNec", "buildCommand", "[SCREEN_CONTROL] buildCommand _commandLength=" + sTmpHex);

        sentFrame = new byte[255];
        for( int i = 0; i < sentFrame.length; i++){
            sentFrame[i] = 0;
        }

        iOffset = 0;

        // Header byte
        sentFrame[iOffset++] = (byte) 0x01;

        sentFrame[iOffset++] = (byte) 0x30;

        // Address byte
        if (displayNumber == ScreenConstants.groupAddress) {
            // 0x2A is the address of the Group.
            sentFrame[iOffset++] = (byte) 0x2A;
        } else if (displayNumber == ScreenConstants.broadcastAddress) {
            // 0x41 (A) is the Broadcast address.
            sentFrame[iOffset++] =  (byte) 0x41;
        } else {
            // The hex value of the address byte is 0x40 + Screen address.
            sentFrame[iOffset++] = (byte)(0x40 + displayNumber);
        }

        sentFrame[iOffset++] = (byte) 0x30;

        // Type byte at offset 4, then the two length digits and STX at offset 7; command text
        // starts at offset 8. Power-on for screen 1 thus begins 01 30 41 30 41 30 43 02.
        sentFrame[iOffset++] = _typeC;
        sentFrame[iOffset++] = commandLengt[0];
        sentFrame[iOffset++] = commandLengt[1];
        sentFrame[iOffset++] = (byte) 0x02;

        for (int i = 0; i < dataLength; i++, iOffset++) {
            sentFrame[iOffset] = dataToSend[i];
        }
        // iOffset now points just past the command; ETX is written before checksum is called so
        // the XOR includes it and the scan ends there.
        sentFrame[iOffset] = (byte) 0x03;

        sentFrame[iOffset + 1] = checksum(sentFrame, 255);
        sentFrame[iOffset + 2] = (byte) 0x0D;
        // The trailing 0x00 is written but left out of frameLength, which counts bytes from the
        // header through the CR: a 10-character command gives 8 + 10 + 3 = 21.
        sentFrame[iOffset + 3] = (byte) 0x00;
        frameLength = iOffset + 3;
    }

    // XOR of the bytes after the first 0x01 up to and including the first 0x03
    private static byte checksum(byte[] byArray, int iSize) {
        Boolean bStart = Boolean.FALSE;
        byte bChecksum = 0;

        // The starting 0x01 itself is not XORed because the flag is set after the XOR step, while
        // the closing 0x03 is XORed before the loop breaks.
        for (int i = 0; i < iSize; i++) {
            if (bStart) {
                bChecksum = (byte) (bChecksum ^ byArray[i]);
            }
            if (byArray[i] == 0x03) {
                break;
            }
            if ((!bStart) && (byArray[i] == 0x01)) {
                bStart = Boolean.TRUE;
            }
        }
        return bChecksum;
    }

    private Boolean setValue(String _command) {

        Boolean bReturn = Boolean.FALSE;

        sentFrame = new byte[255];

        // send and get response
        this.buildFrame(_command, ScreenConstants.setCommandByte);
        response = connection.sendCommand( sentFrame, frameLength);

        // response byte by byte
        if ((response != null) && (response.length == 27) && (response[9] == '0')) {
            bReturn = Boolean.TRUE;
        }

        return bReturn;
    }


    @Override
    public Boolean powerOff() {

        Boolean bReturn = Boolean.FALSE;
        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerOff");

        this.buildFrame(ScreenConstants.powerOffCmd, (byte) 'A');
        response = connection.sendCommand(sentFrame, frameLength);

        // A reply of at least 23 bytes is needed; byte 19 equal to '4' counts as success, the same
        // digit that ends powerOffCmd.
        if ((response != null) && (response.length >= 23)) {

            if( response[19] == '4'){
                bReturn = Boolean.TRUE;
            }
        }

        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerOff bReturn =" + bReturn);

        return bReturn;
    }

    @Override
    public Boolean powerOn() {

        Boolean bReturn = Boolean.FALSE;
        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerOn");

        this.buildFrame(ScreenConstants.powerOnCmd, (byte) 0x41);
        response = connection.sendCommand(sentFrame, frameLength);

        if ((response != null) && (response.length >= 23)) {

            // Success is byte 19 equal to '1', matching the last digit of powerOnCmd.
            if( response[19] == '1'){
                bReturn = Boolean.TRUE;
            }
        }
        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerOn bReturn=" +bReturn );

        return bReturn;
    }

    @Override
    public  int powerStatus() {

        int iReturn = -1;
        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerStatus");

        this.buildFrame(ScreenConstants.powerStatusCmd, (byte) 0x41);
        response = connection.sendCommand(sentFrame, frameLength);

        // Reads byte 23 of a reply of at least 27 bytes: '1' gives 1, '4' gives 0, and anything
        // else or a null reply leaves -1.
        if ((response != null) && (response.length >= 27)) {
            if( response[23] == '1'){
                iReturn = 1;
            }
        }

        if ((response != null) && (response.length >= 27)) {
            if( response[23] == '4'){
                iReturn = 0;
            }
        }
        LogUtil.info("M4DModelNec", "powerOn", "[SCREEN_CONTROL] execute powerStatus Return =" + iReturn );

        return iReturn;
    }

    @Override
    public Boolean setBrightness(int iValue) {
        Boolean bReturn =  Boolean.FALSE;
        LogUtil.info("M4DModelNec", "setBrightness", "[SCREEN_CONTROL] execute setBrightness to " + iValue);

        // value as hexadecimal between x0000 and x0064
        if ((iValue >= 0) && (iValue <= 100)) {
            // Four lowercase hex digits, so 75 becomes "004b" and the command "0010004b"; a value
            // outside 0 to 100 returns false without sending.
            String hexaVal = String.format(Locale.ENGLISH, "%04x", iValue);
            bReturn = setValue(ScreenConstants.brightnessCmd + hexaVal);
        } else {
            bReturn = Boolean.FALSE;
        }

        LogUtil.info("M4DModelNec", "setBrightness", "[SCREEN_CONTROL] execute setBrightness to " + iValue + " bReturn=" + bReturn);
        return bReturn;
    }

    @Override
    public Boolean setSpeakerVolume(int iValue) {
        Boolean bReturn = false;
        LogUtil.info("M4DModelNec", "setSound", "[SCREEN_CONTROL] execute setSound to " + iValue);

        // value as hexadecimal between x0000 and x0064
        if( (iValue >= 0) && (iValue <= 100) ){
            // Same encoding as brightness under the soundCmd prefix: 50 gives "00620032".
            String hexaVal = String.format(Locale.ENGLISH, "%04x", iValue);
            bReturn = setValue(ScreenConstants.soundCmd + hexaVal);
        } else {
            bReturn = Boolean.FALSE;
            }

        LogUtil.info("M4DModelNec", "setSound", "[SCREEN_CONTROL] execute setSound to " + iValue  + " bReturn=" + bReturn);
        return bReturn;
    }

    @Override
    public Boolean setSource(int iValue) {
        Boolean bReturn =  Boolean.FALSE;
        String command = null;
        LogUtil.info("M4DModelNec", "setSource", "[SCREEN_CONTROL] execute setSource to " + iValue );

        bReturn = Boolean.TRUE;
        // Maps the caller's input number to a full command string, for example 23 to "00600001"
        // and 35 to "0060000D"; an unknown number clears bReturn, so command stays null and
        // setValue is never called.
        switch (iValue) {
            case 21:
                command = ScreenConstants.sourceInput2;
                break;
            case 23:
                command = ScreenConstants.sourceInput1;
                break;
            case 8:
                command = ScreenConstants.sourceInput3;
                break;
            case 10:
                command = ScreenConstants.sourceInput4;
                break;
            case 24:
                command = ScreenConstants.sourceInput5;
                break;
            case 26:
                command = ScreenConstants.sourceInput6;
                break;
            case 22:
                command = ScreenConstants.sourceInput7;
                break;
            case 27:
                command = ScreenConstants.sourceInput8;
                break;
            case 7:
                command = ScreenConstants.sourceInput9;
                break;
            case 35:
                command = ScreenConstants.sourceInput10;
                break;
            case 5:
                command = ScreenConstants.sourceInput11;
                break;                
            default:
                bReturn = Boolean.FALSE;
                break;
        }

        LogUtil.info("M4DModelNec", "setSource", "[SCREEN_CONTROL] execute getSource to ");
        if( bReturn ) {
            bReturn = setValue(command);
        }

        LogUtil.info("M4DModelNec", "setSource", "[SCREEN_CONTROL] execute setSource to " + iValue  + " bReturn=" + bReturn);
        return bReturn;
    }

}
