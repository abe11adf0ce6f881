/*
 * Carries out one ScreenControl request, reading its command fields and writing the outcome into
 * its exitCode. The run first acts on the local device, putting it to sleep or waking it unless
 * adapter is set, or recording its power state for a status query. Then, for models other than -1
 * and 0, it connects to the screen, selects a driver and passes the power, raw, sound, brightness,
 * source and status steps to it. Each step is gated on exitCode, so a value set by an earlier step
 * decides which later ones run.
 */
package screen.control;

import android.content.Context;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Runs one screen request. cmdPower is cmdPowerOff for power off, cmdPowerOn for power on and
 * cmdPowerStatus for a status query.
 */
class ScreenControlRunnable implements Runnable {

    final ScreenControl screenControl;
    final Context ctx;

    ScreenControlRunnable(ScreenControl screenControl, Context ctx) {
        this.screenControl = screenControl;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        int power;
        int previousPower;

        // Any nonzero exitCode on entry skips every step, including the final log.
        if(screenControl.exitCode != 0) {
            return;
        }

        // the current power state is only read for power on/off commands
        if (screenControl.cmdPower == ScreenConstants.cmdPowerOff || screenControl.cmdPower == ScreenConstants.cmdPowerOn) {
            previousPower = ScreenControl.getPowerStatus(ctx);
        } else {
            // With -1 for other commands, the local sleep and wakeup branches below cannot fire.
            previousPower = -1;
        }

        // screen is on and must be switched off
        if (screenControl.cmdPower == ScreenConstants.cmdPowerOff && !screenControl.adapter && previousPower == 1) {

            Util.reportEventPowerOff();
            ScreenControl.sleep(ctx);
        }

        // screen is off and must be switched on
        if (screenControl.cmdPower == ScreenConstants.cmdPowerOn && !screenControl.adapter && previousPower == 0) {

            try {
                // A failure to create the event file is only printed and does not stop the wakeup.
                new File(Util.getM4DTmpFolder(), "EventPowerOn.txt").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ScreenControl.wakeup(ctx);
        }

        if (screenControl.cmdPower == ScreenConstants.cmdPowerStatus) {
            power = ScreenControl.getPowerStatus(ctx);
            // exitCode now holds the local power state, for example 1 when on; since the raw,
            // sound, brightness and source steps need exitCode exactly 0, a status query with
            // local power 1 skips them.
            screenControl.exitCode=power;
        }

        // Models -1 and 0 end after the local steps without any screen connection.
        if (screenControl.model == -1 || screenControl.model == 0) {
            LogUtil.info("M4DScreenControl", "execute", "[SCREEN_CONTROL]  END SCREEN CONTROL execute ended with " +
                            "mIP[" + screenControl.ip + ']' +
                            " mPort[" + screenControl.port + ']' +
                            " model[" + screenControl.model + ']' +
                            "  ExitCode[" + screenControl.exitCode + ']');
            return;
        }

        screenControl.connectScreen();

        // Each later step tests exitCode, so a negative value after connectScreen or selectDriver
        // skips every driver call.
        if (screenControl.exitCode >= 0) {
            screenControl.selectDriver();
        }

        // The boolean returned by powerOn or powerOff is not stored, so exitCode is unchanged by
        // these calls here.
        if (screenControl.exitCode >= 0 && screenControl.cmdPower == ScreenConstants.cmdPowerOn) {
            //command power on//
            screenControl.driver.powerOn();
        }

        if (screenControl.exitCode >= 0 && screenControl.cmdPower == ScreenConstants.cmdPowerOff) {
            //command power off//
            screenControl.driver.powerOff();
        }

        if ((screenControl.exitCode == 0) && (screenControl.rawCommand.length > 0)) {
            screenControl.sendRawCommand();
        }

        if ((screenControl.exitCode == 0) && (screenControl.sound != -1 || screenControl.cmdSoundSpeaker != -1 || screenControl.cmdSoundAudio != -1)) {
            if (screenControl.sound != -1) {
                // A sound value other than -1 overrides both the speaker and audio settings and is
                // written back into screenControl before the driver call.
                screenControl.cmdSoundSpeaker = screenControl.sound;
                screenControl.cmdSoundAudio = screenControl.sound;
            }
            screenControl.driver.setSound(screenControl.cmdSoundSpeaker, screenControl.cmdSoundAudio);
        }

        if ((screenControl.exitCode == 0) && (screenControl.cmdBrightness != -1)) {
            screenControl.driver.setBrightness(screenControl.cmdBrightness);
        }

        if ((screenControl.exitCode == 0) && (screenControl.cmdSource != -1)) {

            screenControl.driver.setSource(screenControl.cmdSource);
        }

        if (screenControl.exitCode >= 0 && screenControl.cmdPower == ScreenConstants.cmdPowerStatus) {
            power = screenControl.driver.powerStatus();
            // The final status combines the local state kept in exitCode with the driver's answer
            // through computePowerStatus.
            screenControl.exitCode = ScreenControl.computePowerStatus(ctx, screenControl.exitCode, power);

        }

        LogUtil.info("M4DScreenControl", "execute", "[SCREEN_CONTROL]  END SCREEN CONTROL execute ended with " +
                "mIP[" + screenControl.ip + ']' +
                " mPort[" + screenControl.port + ']' +
                " model[" + screenControl.model + ']' +
                "  ExitCode[" + screenControl.exitCode + ']');

    }

}
