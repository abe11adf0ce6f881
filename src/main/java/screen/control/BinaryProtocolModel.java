/*
 * Drives a screen with a fixed binary command protocol through the shared ScreenSocket. Each
 * public operation builds one frame into the inherited sentFrame and frameLength. It then sends
 * that frame up to four times, stopping once a reply starts with 0xAA, and checks the reply's
 * fields. Setters return whether the reply was accepted, and powerStatus returns 1, 0 or -1 for
 * unknown.
 */
package screen.control;

public class BinaryProtocolModel extends ScreenModel {

	public BinaryProtocolModel(ScreenSocket connection, int screenNumber) {
		super(connection, screenNumber);
	}
	
	/**
	 * The frame is laid out as 0xAA, command, display byte, data length, data, checksum, and a
	 * display number of -1 or 0 becomes 0xFF. For commands 0x00 and 0x1d the length is 0 and value
	 * is neither read nor copied. Example: command 0x11, display 1 and value {0x01} give AA 11 01
	 * 01 01 14, with frameLength 6.
	 */
	private void buildFrame(byte command, byte[] value) {
		sentFrame = new byte[255];		
		sentFrame[0] = (byte) 0xAA;
		sentFrame[1] = command;
		
		if (displayNumber != -1 && displayNumber != 0)
			sentFrame[2] = (byte) displayNumber;
		else
			sentFrame[2] = (byte) 0xFF;
		
		if (command != 0x00 && command != 0x1d) {
			sentFrame[3] = (byte) value.length;
		}
		else {
			sentFrame[3] = (byte) 0x00;
		}
		
		int position = 4;
		if (command != 0x00 && command != 0x1d) {
			// Copies value into sentFrame starting from position sentFrame[4]
			System.arraycopy(value, 0, sentFrame, position, value.length);
			position += value.length;
		}
		
		// Add a checksum
		sentFrame[position] = checksum(sentFrame);
		
		frameLength = position + 1; 
	}
	
	/**
	 * Adds every byte after the 0xAA header, and the byte sum wraps modulo 256 at each step. Bytes
	 * past the data are still zero when buildFrame calls it, so summing the whole 255-byte buffer
	 * gives the same result as summing the frame alone.
	 */
	private static byte checksum(byte[] buffer) {
		byte sum = 0;
		for (int i = 1; i < buffer.length; i++) {
			sum += buffer[i];
		}
		return (byte) (sum % 256);
	}
	
	private Boolean sendAndCheck(byte cmd, byte arg) {
		int length = 0;
		int nbRetry = 0;
		Boolean res = true;
		
		// Try several times
		sentFrame = new byte[255];
		this.buildFrame(cmd, new byte[] { arg });
		// The reply check runs before each send, so a reply of at least two bytes starting with
		// 0xAA ends the loop. Otherwise the frame goes out at most four times, and the last reply,
		// possibly null, is judged below.
		while (nbRetry < 4) {
			nbRetry++;
			if (length > 1) {
				if (response[0] == (byte) 0xAA)
					break;
			}
			response = connection.sendCommand(sentFrame, frameLength);
			if (response != null) {
				length = response.length;
			}
			else {
				length = 0;
			}
		}
		
		if (response != null) 
		{				
			// Only replies of 6, 7, 8 or 10 bytes are examined. Each following test passes if its
			// field matches at either of two positions, such as 0xFF at index 1 or index 0, or the
			// echoed command at index 5 or index 3. Any failed test makes the result false.
			if (!(length == 10 || length == 8 || length == 6 || length == 7))
				return false;
			if (length == 8 && response[0] != (byte) 0xAA)
				res = false;
			if (!(response[1] == (byte) 0xFF || response[0] == (byte) 0xFF))
				res = false;
			if (!(response[3] == (byte) 0x03 || response[1] == (byte) 0x03))
				res = false;
			if (!(response[4] == (byte) 0x41 || response[2] == (byte) 0x01))
				res = false;
			if (!(response[5] == cmd || response[3] == cmd))
				res = false;
		}
		else
			res = false;
		
		return res;
	}

	@Override
	public Boolean powerOff() {
		return sendAndCheck(ScreenConstants.powerCommandByte, ScreenConstants.powerOffByte);
	}

	@Override
	public Boolean powerOn() {
		return sendAndCheck(ScreenConstants.powerCommandByte, ScreenConstants.powerOnByte);
	}
	

	@Override
	public int powerStatus() {
		int length = 0;
		int nbRetry = 0;
		int res = -1;
		
		// Try several times
		sentFrame = new byte[255];
		this.buildFrame(ScreenConstants.statusCommandByte, new byte[] { 0x00 });
		while (nbRetry < 4) {
			nbRetry++;
			if (length > 1) {
				if (response[0] == (byte) 0xAA)
					break;
			}
			response = connection.sendCommand(sentFrame, frameLength);
			if (response != null) {
				length = response.length;
			}
			else {
				length = 0;
			}
		}
		
		// Only a 14-byte reply is read, and its byte 6 gives 0 or 1. Any other value or reply
		// length leaves the result at -1.
		if (length == 14) 
		{			
			if (response[6] == 0x00) 
				res = 0;
			else if (response[6] == 0x01) 
				res = 1;
		}
		
		return res;
	}

	@Override
	public Boolean setBrightness(int brightness) {
		Boolean res;
		// Sends the level under two command codes. The second call sits to the left of ||, so it
		// always runs, and the result is true if either reply passed.
		res = sendAndCheck(ScreenConstants.cmdCode37, (byte) brightness);
		res = sendAndCheck(ScreenConstants.cmdCode56, (byte) brightness) || res;
		
		return res;
	}
	
	@Override
	public Boolean setSpeakerVolume(int volume) {
		return sendAndCheck(ScreenConstants.volumeCommandByte, (byte) volume);		
	}
	
	@Override
	public Boolean setSource(int sourceType) {
		// The default 0x21 is kept for types 10 and 11. Types with no case return false without
		// sending anything.
		byte value = 0x21;
		Boolean validSource = true;
		
		switch (sourceType) {
		case 1:
			value = 0x0C;
			break;		
		case 2:
			value = 0x1E;
			break;						
		case 3:
			value = 0x08;
			break;						
		case 5:
			value = 0x25;
			break;							
		case 6:
			value = 0x40;
			break;								
		case 8:
			value = 0x18;
			break;								
		case 9:
			value = 0x1F;
			break;								
		case 10:
		case 11:
			break;									
		case 12:
			value = 0x22;
			break;							
		case 13:
			value = 0x23;
			break;								
		case 14:
			value = 0x24;
			break;								
		case 16:
			value = 0x20;
			break;									
		case 17:
			value = 0x14;
			break;								
		case 18:
			value = 0x15;
			break;									
		case 19:
			value = 0x16;
			break;								
		case 20:
			value = 0x30;
			break;									
		case 22:
			value = 0x04;
			break;						
		default:
			validSource = false;
		}
		if (validSource) {
			return sendAndCheck(ScreenConstants.sourceCommandByte, value);	
		}
		else {
			return false;
		}
	}
}
