/*
 * Controls screens with a framed protocol in which each message is a length byte, a display byte,
 * an acknowledge byte, the payload and an XOR checksum. Set commands go through sendSetCommand,
 * which expects a six-byte acknowledgement unless the display number means broadcast (0 or -2); in
 * that case the reply is not checked. Power and source setters first query the current state and
 * skip the command when it already matches, but queries need a single addressed screen. Brightness
 * is read-modify-write: the current video parameters are fetched and resent with only the
 * brightness changed.
 */
package screen.control;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Models the protocol for Philips screens.
 */
public class PhilipsModel extends ScreenModel {

	public PhilipsModel(ScreenSocket connection, int screenNumber) {
		super(connection, screenNumber);
	}

	/**
	 * The length byte counts the whole frame, which is the payload plus four bytes. Display -1
	 * maps to 0x01 and -2 to 0x00, and 0 also yields 0x00 through the cast. Example: payload
	 * {0x19} for display 1 gives 05 01 00 19, with checksum 05^01^00^19 = 0x1D and frameLength 5.
	 */
	private void buildFrame(byte[] payload, int payloadLength) {
		List<Byte> command = new ArrayList<Byte>();
		
		byte length = (byte) (payloadLength + 4);
		command.add(length);
		byte displayIdByte;
		if (displayNumber == -1) {
			displayIdByte = 0x01;
		} else if (displayNumber == -2) {
			displayIdByte = 0x00;
		} else {
			displayIdByte = (byte) displayNumber;
		}
		command.add(displayIdByte);
		byte msgAck = 0x00;
		command.add(msgAck);
		for (byte payloadByte : payload) {
			command.add(payloadByte);
		}
		byte checksum = this.checksum(command);
		command.add(checksum);
		
		this.sentFrame = this.toBytes(command);
		this.frameLength = this.sentFrame.length;
	}
	
	/**
	 * XOR of every byte added so far; the checksum byte itself is appended after this returns.
	 */
	private byte checksum(List<Byte> bytes) {
		byte result = 0;
		for (byte b : bytes) {
			result = (byte) (result ^ b);
		}
		return result;
	}
	
	private byte[] toBytes(List<Byte> bytes) {
		// The buffer is sized exactly to the list, so array() returns the finished frame with no
		// trailing bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.size());
		for (Byte b : bytes) {
			byteBuffer.put(b);
		}
		return byteBuffer.array();
	}
	
	// source ID -> bytes sent with the input source command
	private static final Hashtable<Integer, Byte[]> sourceTable = new Hashtable<Integer, Byte[]>();
	static {
		// Keys are the caller's source IDs. The first byte is the source code that is sent and
		// then compared in setSource, and the second is 0x9 in every entry. No entry has a first
		// byte of 0x00.
		sourceTable.put(24, new Byte[] { 0x1, 0x9 });
		sourceTable.put(22, new Byte[] { 0x2, 0x9 });
		sourceTable.put(3, new Byte[] { 0x3, 0x9 });
		sourceTable.put(23, new Byte[] { 0x5, 0x9 });
		sourceTable.put(13, new Byte[] { 0x6, 0x9 });
		sourceTable.put(44, new Byte[] { 0x7, 0x9 });
		sourceTable.put(45, new Byte[] { 0x8, 0x9 });
		sourceTable.put(46, new Byte[] { 0x9, 0x9 });
		sourceTable.put(43, new Byte[] { 0xa, 0x9 });
		sourceTable.put(37, new Byte[] { 0xb, 0x9 });
		sourceTable.put(36, new Byte[] { 0xc, 0x9 });
		sourceTable.put(10, new Byte[] { 0xd, 0x9 });
		sourceTable.put(47, new Byte[] { 0xe, 0x9 });
		sourceTable.put(15, new Byte[] { 0xf, 0x9 });
		sourceTable.put(38, new Byte[] { 0x10, 0x9 });
		sourceTable.put(39, new Byte[] { 0x11, 0x9 });
		sourceTable.put(48, new Byte[] { 0x12, 0x9 });
		sourceTable.put(40, new Byte[] { 0x16, 0x9 });
		sourceTable.put(41, new Byte[] { 0x17, 0x9 });
		sourceTable.put(42, new Byte[] { 0x18, 0x9 });
		sourceTable.put(49, new Byte[] { 0x19, 0x9 });
		sourceTable.put(50, new Byte[] { 0x1a, 0x9 });
		sourceTable.put(51, new Byte[] { 0x1b, 0x9 });
		sourceTable.put(52, new Byte[] { 0x1c, 0x9 });
		sourceTable.put(53, new Byte[] { 0x1d, 0x9 });
	}
	
	/**
	 * Returns null for an ID not in the table, which setSource treats as an invalid source.
	 */
	private Byte[] getSourceBytes(int sourceId) {
		if (sourceTable.containsKey(sourceId)) {
			return sourceTable.get(sourceId);
		}
		else {
			return null;
		}
	}
	
	// If simply Ack, return true
	// otherwise, log context and return false
	private boolean isAck(byte[] response) {
		// Only an exact six-byte reply with 0x00 at index 3 and 0x06 at index 4 counts. A null or
		// other-length reply is logged as unexpected without calling printResponseError.
		boolean result = false;
		
		// if response indicates Ack: 0x00 0x06
		if (response != null && response.length == 6) {
			if (response[3] == (byte) 0x00 && response[4] == (byte) 0x06) {
				result = true;
			}
			if (result) {
				LogUtil.info("M4DModelPhilips", "isAck", "Received 'Command acknowledged'");
			}
			else {
				printResponseError(response);
			}
		}
		else {
			LogUtil.error("M4DModelPhilips", "isAck", "Received a response of unexpected type (expected communication control).");
		}
		
		return result;
	}
	
	private boolean isBroadcast() {
		// Both 0 and -2 count as broadcast, and buildFrame sends display byte 0x00 for each of
		// them.
		return displayNumber == -2 || displayNumber == 0;
	}
	
	// If the response is a communication control message, 
	// then Ack or NAck is returned, so there is either an error or reception issue
	// else if the response is of the expected type, return true
	// otherwise, log context and return false
	private boolean messageIsOfType(byte[] response, int commandNumber) {
		// response[3] is a signed byte compared with an int, so a command number above 0x7F must
		// be passed already cast to byte, as getCurrentSource does with 0xad. Passed as the int
		// 173, it would never equal the byte value -83.
		boolean result = false;
		
		// if response is of the expected type
		if (response != null && response.length >= 4) {
			if (response[3] == commandNumber) {
				result = true;
			}
			if (result) {
				LogUtil.info("M4DModelPhilips", "messageIsOfType", "Received a response of the expected type");
			}
			else {
				printResponseError(response);
			}
		}
		else {
			LogUtil.error("M4DModelPhilips", "messageIsOfType", "Received a response of unexpected type (neither communication control nor the expected type).");
		}
		
		return result;
	}
	
	private void printResponseError(byte[] response) {
		// A 0x00 at index 3 marks a communication control reply, and its index 4 holds the status
		// code that picks the logged message.
		if (response[3] != (byte) 0x00) {
			LogUtil.error("M4DModelPhilips", "printResponseError", "Received a response of unexpected type");
		}
		else if (response[4] == (byte) 0x18) {
			// Command not available
			LogUtil.error("M4DModelPhilips", "printResponseError", "Received 'Command not available, not relevant or cannot execute'");
		}
		else if (response[4] == (byte) 0x15) {
			// Command not acknowledged
			LogUtil.error("M4DModelPhilips", "printResponseError", "Received: 'Command not acknowledged'");
		}
		else {
			LogUtil.error("M4DModelPhilips", "printResponseError", "Response wasn't understood");
		}
	}
	
	private boolean sendSetCommand(byte[] command, String what) {
		buildFrame(command, command.length);
		// In broadcast the reply is stored but not inspected, and true is returned whatever comes
		// back, null included.
		if (isBroadcast()) {
			LogUtil.info("M4DModelPhilips", "sendSetCommand", "Sending command to " + what + " for all screens (Broadcast)");
			response = connection.sendCommand(sentFrame, frameLength);
			return true;
		}
		else {
			response = connection.sendCommand(sentFrame, frameLength);
			boolean rightResponse = isAck(response);
			if (rightResponse) {
				LogUtil.info("M4DModelPhilips", "sendSetCommand", "Command to " + what + " has succeeded.");
			}
			else {
				LogUtil.warning("M4DModelPhilips", "sendSetCommand", "Command to " + what + " has failed.");
			}
			return rightResponse;
		}
	}

	/**
	 * Unlike powerOn, an unknown status aborts here. Broadcast skips the query because
	 * powerStatus always returns -1 there.
	 */
	@Override
	public Boolean powerOff() {
		byte[] command = new byte[] { 0x18, 0x01 };
		
		// Check current power status first
		if (!isBroadcast()) {
			// Status 1 falls through and the power-off command is sent. Status 0 returns true
			// early, and -1 aborts with false.
			int powerStatus = powerStatus();
			if (powerStatus == -1) {
				LogUtil.warning("M4DModelPhilips", "powerOff", "The power status is unknown, not sending power off");
				return false;
			}
			else if (powerStatus == 0) {
				LogUtil.info("M4DModelPhilips", "powerOff", "The screen is already in the right state.");
				return true;
			}
		}
		
		LogUtil.info("M4DModelPhilips", "powerOff", "Sending power off");
		return sendSetCommand(command, "power off");
	}

	@Override
	public Boolean powerOn() {
		byte[] command = new byte[] { 0x18, 0x02 };
		
		// Check current power status first
		if (!isBroadcast()) {
			// Here -1 is only logged and the command is still sent; only status 1 skips it.
			int powerStatus = powerStatus();
			if (powerStatus == 1) {
				LogUtil.info("M4DModelPhilips", "powerOn", "The screen is already in the right state.");
				return true;
			}
			else if (powerStatus == -1) {
				LogUtil.warning("M4DModelPhilips", "powerOn", "The power status is unknown");
			}
		}
		
		LogUtil.info("M4DModelPhilips", "powerOn", "Sending power on");
		return sendSetCommand(command, "power on");
	}

	@Override
	public int powerStatus() {
		if (isBroadcast()) {
			LogUtil.warning("M4DModelPhilips", "powerStatus", "powerStatus() doesn't work in broadcast mode, a screen number must be provided.");
			return -1;
		}
		
		// payload = command ID only
		byte[] command = new byte[] { 0x19 };
		buildFrame(command, command.length);
		
		response = connection.sendCommand(sentFrame, frameLength); 
			
		// The reply must echo 0x19 at index 3. Index 4 then holds 0x02 for on and 0x01 for off,
		// and any other value ends at -1.
		if (messageIsOfType(response, 0x19)) {
			if (response[4] == 0x02) { // ON
				LogUtil.info("M4DModelPhilips", "powerStatus", "Power is ON");
				return 1;
			}
			else if (response[4] == 0x01) { // OFF
				LogUtil.info("M4DModelPhilips", "powerStatus", "Power is OFF");
				return 0;
			}
		}
			
		LogUtil.warning("M4DModelPhilips", "powerStatus", "Error: unknown power status");
		return -1;
	}

	@Override
	public Boolean setBrightness(int brightness) {
		if (isBroadcast()) {
			LogUtil.warning("M4DModelPhilips", "setBrightness", "setBrightness() doesn't work in broadcast mode, a screen number must be provided.");
			return false;
		}
		
		// The range is checked after the broadcast test, so an out-of-range level in broadcast
		// mode is reported only through the broadcast warning.
		if (brightness < 0 || brightness > 100) {
			LogUtil.warning("M4DModelPhilips", "setBrightness", "Invalid brightness value: " + brightness + " (should be in the range the range " + Util.rangeToString(0, 100) + ")");
			return false;
		}
		
		// 0x33 reads the current video parameters. The set command 0x32 needs all of them, so the
		// reply's bytes 5 to 10 are copied unchanged after the new brightness.
		byte[] command = new byte[] { 0x33 };
		buildFrame(command, command.length);
		
		response = connection.sendCommand(sentFrame, frameLength);
		if (response != null) {
			
			// At least 11 bytes are required so that indexes 5 to 10 exist. Example: brightness 60
			// gives payload 32 3C followed by reply bytes 5 to 10.
			if (messageIsOfType(response, 0x33) && response.length >= 11) {
				// new brightness, the other video parameters as received
				command = new byte[] { 0x32, (byte) brightness, response[5], response[6], response[7], response[8], response[9], response[10] };				

				return sendSetCommand(command, "set the brightness");
			}
			else if (response.length > 4 && response[4] == 0x18) {
				// Command not available, not relevant or cannot execute
				LogUtil.warning("M4DModelPhilips", "setBrightness", "Video param not available on this TV.");
				return false;
			}
			
			LogUtil.warning("M4DModelPhilips", "setBrightness", "Failed to retrieve video parameters.");
			return false;
			
		}
		else {
			LogUtil.warning("M4DModelPhilips", "setBrightness", "No video parameters data received.");
			return false;
		}
	}

	@Override
	public Boolean setSound(int speakerVolume, int audioVolume) {
		// -1 means the volume is not set
		if (speakerVolume == -1 && audioVolume == -1) {
			LogUtil.warning("M4DModelPhilips", "setSound", "Neither speaker out volume nor audio out volume level was set in the range " + Util.rangeToString(0, 100));
			return false;
		}
		if (speakerVolume != -1 && (speakerVolume < 0 || speakerVolume > 100)) {
			LogUtil.warning("M4DModelPhilips", "setSound", "The requested speaker sound level is out of the range " + Util.rangeToString(0, 100));
			return false;
		}
		if (audioVolume != -1 && (audioVolume < 0 || audioVolume > 100)) {
			LogUtil.warning("M4DModelPhilips", "setSound", "The requested audio sound level is out of the range " + Util.rangeToString(0, 100));
			return false;
		}
		// An unset level goes out as 0, so setSound(40, -1) sends payload 44 28 00.
		byte[] command = new byte[] { 0x44, (byte) (speakerVolume == -1? 0 : speakerVolume), (byte) (audioVolume == -1? 0 : audioVolume) };

		return sendSetCommand(command, "set the sound");
	}

	@Override
	public Boolean setSource(int sourceId) {		
		Byte[] sourceBytes = getSourceBytes(sourceId);
		if (sourceBytes == null) {
			LogUtil.info("M4DModelPhilips", "setSource", "Invalid source ID: " + sourceId);
			return false;
		}
		
		 // payload = 3 command parameters + empty message
		byte[] command = new byte[] { (byte) 0xac, sourceBytes[0], sourceBytes[1], 0x01, 0x00 };
		
		// check current source
		if (!isBroadcast()) {
			// getCurrentSource returns 0x00 on any failure, and no table entry starts with 0x00. A
			// failed query therefore never matches, and the source command is sent.
			byte currentSource = getCurrentSource();
			if (currentSource == sourceBytes[0]) {
				LogUtil.info("M4DModelPhilips", "setSource", "The right source is already set.");
				return true;
			}
		}
		
		return sendSetCommand(command, "set the source");
	}
	
	/**
	 * Public and not guarded against broadcast. Only a nine-byte reply echoing 0xad is read, and
	 * the source code is taken from index 4.
	 */
	public byte getCurrentSource() {
		byte[] command = new byte[] { (byte) 0xad };
		buildFrame(command, command.length);
		
		response = connection.sendCommand(sentFrame, frameLength);
		if (messageIsOfType(response, (byte) 0xad) && response.length == 9) {
			byte result = response[4];
			LogUtil.info("M4DModelPhilips", "getCurrentSource", "Current Source = " + result);
			return result;
		}
		else {
			LogUtil.warning("M4DModelPhilips", "getCurrentSource", "Failed to retrieve current source.");
			return 0x00;
		}
	}
}
