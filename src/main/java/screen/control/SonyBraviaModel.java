/*
 * Drives one screen model over a text protocol through the connection inherited from ScreenModel.
 * Each request goes through buildMessage, which fills the inherited sentFrame and frameLength
 * fields, then connection.sendCommand, whose reply is stored in response and parsed by getAnswer
 * into a 16-character value field. powerOn and powerOff first query the power state and send a
 * control frame only when the screen is in the opposite state, while powerStatus maps the same
 * query to 1, 0 or -1. Because sentFrame and response are instance fields overwritten by every
 * request, calls on one instance must not interleave.
 */
package screen.control;

import com.almevel.m4dplayer.util.LogUtil;

import java.nio.charset.StandardCharsets;

public class SonyBraviaModel extends ScreenModel {

    /**
     * 24 is the full frame size: prefix 2, mode 1, feature 4, value 16 and newline 1.
     */
    protected static Integer messageLength = Integer.valueOf(24);
    protected static String prefix = "*S";
    protected static String separator = "\n";

    /**
     * Concatenates s i times; an i of zero or below gives an empty string.
     */
    protected static String REPEAT(String s, int i){
        StringBuilder msg = new StringBuilder();
        for (int index = 0; index < i; index++){
            msg.append(s);
        }
        return msg.toString();
    }

    /**
     * Sixteen '#' characters fill the value field of an E-mode power query.
     */
    protected static String powerQuery = REPEAT("#",16);
    /**
     * successReply and offValue are the same sixteen zeros, so the answer text alone does not tell
     * them apart; each caller decides the meaning from the frame it sent.
     */
    protected static String successReply = REPEAT("0", 16);
    protected static String fillValue = REPEAT("F", 16);
    protected static String offValue = REPEAT("0", 16);
    /**
     * onValue is both the answer meaning on and the value sent in a C-mode frame to switch on.
     */
    protected static String onValue = REPEAT("0", 15) + "1";

    /**
     * Position 7 skips prefix (2), mode (1) and feature (4). 23 is 7 + 16, so the trailing newline
     * is excluded. A matching message shorter than 23 characters is skipped.
     */
    protected static Integer answerStart = 7;
    protected static Integer answerEnd = 23;

    public SonyBraviaModel(ScreenSocket screenSocket, int screenNumber) {
        super(screenSocket, screenNumber);
    }

    /**
     * Returns true when the screen already answers onValue, or when it answers offValue and the
     * switch-on frame is then answered with successReply. A null reply to either frame, or a
     * status answer matching neither value, gives false, and the switch-on frame is sent only in
     * the off case.
     */
    @Override
    public Boolean powerOn() {
        Boolean success = false;
        Boolean isOff = false;
        String power;

        final String TAG = "M4DModelSonyBravia";
        final String METHOD = "powerOn";
        LogUtil.info(TAG, METHOD, "Begin");

        buildMessage(SignalMode.E, ControlFeature.POWR, powerQuery);
        response = connection.sendCommand(sentFrame, frameLength);
        if (response != null) {
            // getAnswer returns an empty string when no matching message is found, which equals
            // neither value and lands in the undetermined branch.
            power = getAnswer(response, ControlFeature.POWR);

            if (power.equals(offValue)) {

                isOff = true;
                LogUtil.info(TAG, METHOD, "[SCREEN_CONTROL] The screen is Off");

            } else if (power.equals(onValue)) {

                LogUtil.info(TAG, METHOD, "[SCREEN_CONTROL] The screen is already On");
                success = true;

            } else {
                success = false;

                LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The screen is in an undetermined state");
            }

        } else {
            success = false;

            LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The received buffer is empty");
        }

        // isOff is set only by an offValue answer, so a null or undetermined reply never sends the
        // switch-on frame.
        if (isOff) {
            buildMessage(SignalMode.C, ControlFeature.POWR, onValue);
            response = connection.sendCommand(sentFrame, frameLength);
            if (response != null) {
                success = true;
                power = getAnswer(response, ControlFeature.POWR);
                // The earlier true is overwritten here, so success depends only on the answer
                // equalling successReply.
                success = power.equals(successReply);
            } else {
                success = false;

                LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The received buffer is empty");
            }
        }

        if (success) {
            LogUtil.info("M4DModelSonyBravia", "powerOn", "[SCREEN_CONTROL] The command power on has succeed");
        } else {
            LogUtil.info("M4DModelSonyBravia", "powerOn", "[SCREEN_CONTROL] The command power on has failed");
        }

        LogUtil.info(TAG, METHOD, "End");

        return success;
    }

    /**
     * Mirrors powerOn with the values swapped: the offValue frame is sent only when the query
     * answers onValue, and an offValue answer counts as already done.
     */
    @Override
    public Boolean powerOff() {
        Boolean success = false;
        Boolean isOn = false;
        String power;

        final String TAG = "M4DModelSonyBravia";
        final String METHOD = "powerOff";
        LogUtil.info(TAG, METHOD, "Begin");

        buildMessage(SignalMode.E, ControlFeature.POWR, powerQuery);
        response = connection.sendCommand(sentFrame, frameLength);
        if (response != null) {
            power = getAnswer(response, ControlFeature.POWR);

            if (power.equals(onValue)) {

                isOn = true;
                LogUtil.info(TAG, METHOD, "[SCREEN_CONTROL] The screen is On");

            } else if (power.equals(offValue)) {

                LogUtil.info(TAG, "powerOn", "[SCREEN_CONTROL] The screen is already Off");
                success = true;

            } else {
                success = false;

                LogUtil.error(TAG, "powerOn", "[SCREEN_CONTROL] The screen is in an undetermined state");
            }

        } else {
            success = false;

            LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The received buffer is empty");
        }

        if (isOn) {
            // The reply to this control frame is checked against successReply, not against
            // offValue, even though both are sixteen zeros.
            buildMessage(SignalMode.C, ControlFeature.POWR, offValue);
            response = connection.sendCommand(sentFrame, frameLength);
            if (response != null) {
                success = true;
                power = getAnswer(response, ControlFeature.POWR);
                success = power.equals(successReply);
            } else {
                success = false;

                LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The received buffer is empty");
            }
        }

        if (success) {
            LogUtil.info("M4DModelSonyBravia", METHOD, "[SCREEN_CONTROL] The command power off has succeed");
        } else {
            LogUtil.info("M4DModelSonyBravia", METHOD, "[SCREEN_CONTROL] The command power off has failed");
        }

        LogUtil.info(TAG, METHOD, "End");

        return success;
    }

    /**
     * Returns 1 for onValue, 0 for offValue, and -1 when the reply is null or its answer matches
     * neither.
     */
    @Override
    public int powerStatus() {
        Integer power = -1;
        String pwr;

        buildMessage(SignalMode.E, ControlFeature.POWR, powerQuery);
        response = connection.sendCommand(sentFrame, frameLength);
        if (response != null) {

            pwr = getAnswer(response, ControlFeature.POWR);
            if (pwr.equals(onValue)) {

                power = 1;
                LogUtil.info("M4DModelSonyBravia", "powerStatus", "[SCREEN_CONTROL] The screen is On");

            } else if (pwr.equals(offValue)) {

                power = 0;
                LogUtil.info("M4DModelSonyBravia", "powerStatus", "[SCREEN_CONTROL] The screen is Off");

            } else {

                LogUtil.info("M4DModelSonyBravia", "powerStatus", "[SCREEN_CONTROL] The screen is an undetermined state");
            }

        } else {

            LogUtil.error("M4DModelSonyBravia", "powerStatus", "[SCREEN_CONTROL] The received buffer is empty");
        }

        LogUtil.info("M4DModelSonyBravia", "powerStatus", "[SCREEN_CONTROL] TV power : " + power);

        return power;
    }

    /**
     * Sends the volume in a C-mode VOLU frame and returns true only when the answer equals
     * successReply; a null reply returns false.
     */
    @Override
    public Boolean setSpeakerVolume(int volume) {

        Boolean success = false;
        String volumeValue;
        String volumeAnswer;

        final String TAG = "M4DModelSonyBravia";
        final String METHOD = "setSound";
        LogUtil.info(TAG, METHOD, "begin");

        // Zero-pads the decimal volume to 16 characters. For example, 7 gives fifteen zeros then
        // "7", 42 gives fourteen zeros then "42", and 100 gives thirteen zeros then "100".
        if (volume >= 10) {
            // Only volumes from 0 to 999 fill exactly 16 characters; for example 1000 gives 13
            // zeros plus four digits, 17 in all.
            volumeValue = REPEAT("0", volume >= 100 ? 13 : 14) + String.valueOf(volume);
        } else {
            volumeValue = REPEAT("0", 15) + String.valueOf(volume);
        }

        buildMessage(SignalMode.C, ControlFeature.VOLU, volumeValue);
        response = connection.sendCommand(sentFrame, frameLength);

        if (response != null) {

            success = true;
            volumeAnswer = getAnswer(response, ControlFeature.VOLU);
            success = volumeAnswer.equals(successReply);

            if (success) {
                LogUtil.info(TAG, METHOD, "[SCREEN_CONTROL] The command sound has succeed, new sound : " + volume);
            } else {
                LogUtil.info(TAG, METHOD, "[SCREEN_CONTROL] The command sound has failed");
            }

        }else {
            LogUtil.error(TAG, METHOD, "[SCREEN_CONTROL] The received buffer is empty");
        }

        LogUtil.info(TAG, METHOD, "end");

        return success;
    }

    void buildMessage(SignalMode type, ControlFeature feature, String msg){

        // For example, a query becomes prefix, the E mode, the POWR feature, sixteen '#'
        // characters and a newline; sentFrame and frameLength are then read by the next
        // sendCommand, so this must run right before each send.
        String message = prefix + type + feature + msg + separator;
        sentFrame = message.getBytes();
        frameLength = sentFrame.length;

        LogUtil.info("M4DModelSonyBravia", "buildMessage", "[SCREEN_CONTROL] build message : " + message);
    }

    // Returns the value field of the answer for the feature, falling back to the notification message.
    String getAnswer(byte[] tvAnswer, ControlFeature feature) {

        // Starting from an empty string means a null reply also returns an empty answer.
        String answer = "";
        if (tvAnswer != null) {
            String tmp = new String(tvAnswer, StandardCharsets.UTF_8);
            // A reply may hold several newline-separated messages; each is checked on its own.
            String[] messages = tmp.split(separator);
            for (String message: messages) {
                LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] messages : " + message);
            }

            for (String message : messages) {

                // An A-mode answer message is preferred, and the length check of at least 23 keeps
                // the substring below from throwing.
                if (message.startsWith(prefix + SignalMode.A + feature) && message.length() >= answerEnd) {

                    LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] answer message found (" + message + ')');

                    // Characters 7 through 22 are the 16-character value field.
                    answer = message.substring(answerStart, answerEnd);
                    break;
                }
            }

            if (answer.isEmpty()) {

                LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] answer message not found, try to found the notification message");

                // Only when no answer message matched is an N-mode notification for the same
                // feature used instead.
                for (String message : messages) {

                    if (message.startsWith(prefix + SignalMode.N + feature) && message.length() >= answerEnd) {

                        LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] notification message found (" + message + ')');

                        answer = message.substring(answerStart, answerEnd);
                        break;
                    }
                }
            }
        }

        if (answer.isEmpty()) {

            LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] answer not found");

        } else {

            LogUtil.info("M4DModelSonyBravia", "getAnswer", "[SCREEN_CONTROL] answer found : " + answer);
        }

        return answer;
    }
}
