/*
 * Sends control commands to one network-attached display, configured from key:value parameters.
 * The constructor starts every field at an "unset" default. It then overlays values from the
 * screens XML file and, when they differ from the stored preferences, broadcasts them so the
 * preferences can be updated. Last, it overlays the intent or string parameters. connectScreen
 * tests a socket, probing a fixed list of ports for up to five rounds when the configured endpoint
 * fails, and infers the model code from the port that answered; selectDriver then wraps that
 * connection in a driver chosen by model code. execute runs ScreenControlRunnable on a worker
 * thread and returns exitCode, which parsing and connecting use to report errors; static helpers
 * wake or sleep the device through an activity intent and combine power states.
 */
package screen.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.almevel.m4dplayer.M4DClientApplication;
import com.almevel.m4dplayer.M4DConfigActivity;
import com.almevel.m4dplayer.M4DConfigPreferenceFragment;
import com.almevel.m4dplayer.M4DWatchdogService;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.SafeIntentUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScreenControl {
    /**
     * Model code: -1 means unset, 0 means a file brand that matched no known name, and 1 to 6 come
     * from the brand names; connectScreen infers a code from the answering port only while it is
     * -1, and selectDriver picks the driver from it.
     */
    int         model;
    String      ip;
    int         port;
    /**
     * Value returned by execute: 0 until a step fails; a parameter error ends as -1 in the
     * constructor, and a failed connection stores the connection error constant.
     */
    int         exitCode;
    /**
     * Screen identifier handed to each driver; -1 means unset, and -2 is stored when the screen
     * number parameter asks for all screens.
     */
    private int screenPid;
    boolean     adapter;
    /**
     * SET only when the XML element carries an adapter attribute; syncPreferences forces the
     * adapter on only while this is still NOTSET.
     */
    private ToggleState paramState = ToggleState.NOTSET;
    /**
     * Socket that passed testConnection in connectScreen; null before that call and after it
     * fails.
     */
    private ScreenSocket connection;
    /**
     * Driver built by selectDriver; stays null for model codes that have no driver.
     */
    ScreenModel          driver;
    /**
     * Bytes sent unchanged by sendRawCommand; the empty default means no raw command was given.
     */
    byte[]      rawCommand;
    /**
     * This and the command fields below use -1 for "not requested"; parseCommandLine fills them
     * from the intent extras.
     */
    int         cmdSource;
    int         sound;
    int         cmdSoundSpeaker;
    int         cmdSoundAudio;
    int         cmdBrightness;
    int         cmdPower;
    private int cmdLock;

    /**
     * The order of steps matters: defaults first, then the XML file overrides them, then
     * command-line extras override the file. Preferences are compared only with file values,
     * before the command line is applied, so one-off parameters never reach the stored
     * preferences.
     */
    public ScreenControl(Intent _parameters) {
        LogUtil.info("M4DScreenControl", "M4DScreenControl", "[SCREEN_CONTROL] START SCREEN CONTROL Create M4DScreenControl instance");
        this.exitCode       = 0;
        this.model          = -1;
        this.ip             = "0.0.0.0";
        this.port           = -1;
        this.adapter        = false;
        this.paramState     = ToggleState.NOTSET;
        this.screenPid      = -1;
        this.cmdPower       = -1;
        this.cmdSource      = -1;
        this.sound          = -1;
        this.cmdSoundSpeaker = -1;
        this.cmdSoundAudio  = -1;
        this.cmdBrightness  = -1;
        this.cmdLock        = -1;
        this.rawCommand     = new byte[0];
        // A failed read keeps the defaults and skips the preference sync, since there are no file
        // values to compare.
        if(!readM4DScreenXml())
        {
            LogUtil.info("M4DScreenControl", "M4DScreenControl", "M4DScreen file can't be read.");
        }
        else
        {
            syncPreferences();
        }
        // Any parse failure replaces the specific error code stored by parseCommandLine with -1.
        if (!parseCommandLine(_parameters)) {
            this.exitCode = -1;
        }
        LogUtil.info("M4DScreenControl", "M4DScreenControl", "[SCREEN_CONTROL] PARAMETERS mExitCode[" + this.exitCode + "] mModel[" + this.model + "] mIP[" + this.ip + "] mPort[" + this.port + "] mScreenNumber[" + this.screenPid + "] mAdapter[" + this.adapter + "]  mCmdPower[" + this.cmdPower + "] mCmdSrc[" + this.cmdSource + "] mSound[" + this.sound + "] mCmdSoundSpeaker[" + cmdSoundSpeaker + "] mCmdSoundAudio[" + cmdSoundAudio + "] mCmdBrightness[" + cmdBrightness + "] mCmdLock[" + cmdLock + "] mRawCommand[" + Util.byteArrayToHex(rawCommand) + "]");
    }

    /**
     * Maps a brand name, ignoring case, to a model code: the five brand constants give 1 to 5 and
     * one extra literal name gives 6. A null name or any other text, including an empty attribute,
     * gives 0 rather than the -1 meaning unset, so connectScreen will not infer a model from the
     * port afterwards.
     */
    public static int modelFromName(String _brand) {
        int ret = 0;

        if ((_brand != null) && (_brand.equalsIgnoreCase(ScreenConstants.lgBrand))) {
            ret = 4;
        }
        if ((_brand != null) && (_brand.equalsIgnoreCase(ScreenConstants.necBrand))) {
            ret = 1;
        }
        if ((_brand != null) && (_brand.equalsIgnoreCase(ScreenConstants.samsungBrand))) {
            ret = 2;
        }
        if ((_brand != null) && (_brand.equalsIgnoreCase(ScreenConstants.philipsBrand))) {
            ret = 3;
        }
        if ((_brand != null) && (_brand.equalsIgnoreCase(ScreenConstants.sonyBraviaBrand))) {
            ret = 5;
        }
        if ((_brand != null) && (_brand.equalsIgnoreCase("PhilipsV1.88"))) {
            ret = 6;
        }
        return ret;
    }

    private boolean matchesAdapter(boolean xmlAdapter) {
        return this.adapter == xmlAdapter;
    }

    /**
     * Checks a stored model preference against the current code: 0 matches the text "none", and 1
     * to 5 match their brand name ignoring case. An unset code (-1) matches only an empty
     * preference. For example, model 4 with an empty preference gives false, which triggers the
     * preference update.
     */
    private boolean matchesModel(String xmlModel) {
        boolean match;

        match = false;
        switch (this.model) {
            case 0:
                if (xmlModel.compareToIgnoreCase("none") == 0) {
                    match = true;
                }
                break;
            case 1:
                if (xmlModel.compareToIgnoreCase(ScreenConstants.necBrand) == 0) {
                    match = true;
                }
                break;
            case 2:
                if (xmlModel.compareToIgnoreCase(ScreenConstants.samsungBrand) == 0) {
                    match = true;
                }
                break;
            case 3:
                if (xmlModel.compareToIgnoreCase(ScreenConstants.philipsBrand) == 0) {
                    match = true;
                }
                break;
            case 4:
                if (xmlModel.compareToIgnoreCase(ScreenConstants.lgBrand) == 0) {
                    match = true;
                }
                break;
            case 6:
                break;
            case 5:
                if (xmlModel.compareToIgnoreCase(ScreenConstants.sonyBraviaBrand) == 0) {
                    match = true;
                }
                break;
            default:
                if (xmlModel.isEmpty()) { match = true; }
                break;
        }
        return match;
    }

    /**
     * An empty preference matches only when no screen id is set (-1); otherwise the text must
     * parse to the same integer, e.g. "3" matches screenPid 3. A non-numeric preference makes
     * parseInt throw NumberFormatException out through syncPreferences.
     */
    private boolean matchesScreenPid(String xmlPid) {
        boolean match = false;

        if (!xmlPid.isEmpty()) {
            if (this.screenPid == Integer.parseInt(xmlPid)) {
                match = true;
            }
        } else if (this.screenPid == -1) {
            match = true;
        }
        return match;
    }

    private boolean matchesIp(String xmlIp) {
        boolean match = false;

        if (!xmlIp.isEmpty()) {
            if (this.ip.compareToIgnoreCase(xmlIp) == 0) {
                match = true;
            }
        } else if (this.ip.compareToIgnoreCase("0.0.0.0") == 0) {
            match = true;
        }
        return match;
    }

    /**
     * Same rule as matchesScreenPid: an empty preference matches only the unset port -1; otherwise
     * the text must parse to the same number.
     */
    private boolean matchesPort(String xmlPort) {
        boolean match = false;

        if (!xmlPort.isEmpty()) {
            if (this.port == Integer.parseInt(xmlPort)) {
                match = true;
            }
        } else if (this.port == -1) {
            match = true;
        }
        return match;
    }

    /*---------------------- GET POWER STATUS ---------------------*/
    static int getPowerStatus(Context _context) {
        // Gives 1 when PowerManager reports the device interactive and 0 when it does not; any
        // exception, for example from a null context, leaves -1.
        int powerStatus = -1;

        try {
            PowerManager powerMgr = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
            boolean androidInteractiveStatus = powerMgr.isInteractive();
            // use screenInteractive status
            powerStatus = androidInteractiveStatus ? 1 : 0;
        } catch(Exception e) {
            e.printStackTrace();
        }
        LogUtil.info("M4DScreenControl", "powerStatus", "[SCREEN_CONTROL] powerStatus[" + powerStatus + "]");
        return(powerStatus);
    }

    /**
     * Combines the Android state and the screen state, each 1 on, 0 off, -1 unknown. Android 0
     * always gives 0. Android 1 follows the screen: screen 0 gives 0, and screen 1 or unknown
     * gives 1. Unknown Android takes the screen value, and both unknown give -6. Any input outside
     * -1..1 matches no branch and leaves -1.
     */
    static int computePowerStatus(Context _con, int _androidStatus, int _screenStatus) {
        int powerStatus = -1;
        if ((_screenStatus == -1) && (_androidStatus == -1)) {
            powerStatus = -6;
        } else if ((_screenStatus == 0) && (_androidStatus == -1)) {
            powerStatus = 0;
        } else if ((_screenStatus == 1) && (_androidStatus == -1)) {
            powerStatus = 1;

        } else if ((_screenStatus == -1) && (_androidStatus == 0)) {
            powerStatus = 0;
        } else if ((_screenStatus == 0) && (_androidStatus == 0)) {
            powerStatus = 0;
        } else if ((_screenStatus == 1) && (_androidStatus == 0)) {
            powerStatus = 0;

        } else if ((_screenStatus == -1) && (_androidStatus == 1)) {
            powerStatus = 1;
        } else if ((_screenStatus == 0) && (_androidStatus == 1)) {
            powerStatus = 0;
        } else if ((_screenStatus == 1) && (_androidStatus == 1)) {
            powerStatus = 1;
        }
        LogUtil.info("M4DScreenControl", "powerStatus", "[SCREEN_CONTROL] android[" + _androidStatus + "]  screen[" + _screenStatus + "] powerStatus[" + powerStatus + "]");
        return(powerStatus);
    }

    /*---------------------- BUSINESS METHODS ---------------------*/
    final void connectScreen() {
        // Starts from the connection error code, so that without a usable configured endpoint the
        // probing loop below runs.
        int      res = ScreenConstants.exitCodeErrorCnxScr;
        LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect ");
        // The configured endpoint is tried only when both the host and the port are set.
        if ((!this.ip.equalsIgnoreCase("0.0.0.0")) && (this.port != -1)) {
            connection = new ScreenSocket(this.ip, this.port);
            res = connection.testConnection();
        }
        // After a successful direct test with no known model, the port number selects the model
        // code; a port that matches no known constant leaves the model at -1.
        if (res == 0 && this.model == -1) {
            if (this.port == ScreenConstants.samsungPort) {
                this.model = 2;
            }
            if (this.port == ScreenConstants.lgPort) {
                this.model = 4;
            }
            if (this.port == ScreenConstants.necPort) {
                this.model = 1;
            }
            if (this.port == ScreenConstants.philipsPort) {
                this.model = 3;
            }
            if (this.port == ScreenConstants.sonyBraviaPort) {
                this.model = 5;
            }
        }
        // Fallback probing: up to five rounds, each trying the known ports in a fixed order, with
        // a model still at -1 taken from the port that answers. Each probe replaces connection, so
        // on success it holds the socket that answered. With the unset host no test runs and res
        // stays non-zero, so all five rounds run, pausing about five seconds before failing.
        for (int i = 0; res != 0 && i < 5; i++) {
            if (res != 0) {
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port SAMSUNG :" + ScreenConstants.samsungPort);
                connection = new ScreenSocket(this.ip, ScreenConstants.samsungPort);
                if (!this.ip.equalsIgnoreCase("0.0.0.0")) {
                    res = connection.testConnection();
                }
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port SAMSUNG :" + res);
            }
            if ( res == 0 && this.model == -1) {
                this.model= 2;
            }
            // Each later probe is guarded by res != 0, so the first port that answers ends the
            // round.
            if (res != 0) {
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port LG :" + ScreenConstants.lgPort);
                connection = new ScreenSocket(this.ip, ScreenConstants.lgPort);
                if (!this.ip.equalsIgnoreCase("0.0.0.0")) {
                    res = connection.testConnection();
                }
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port LG :" + res);
            }
            if (res == 0 && this.model == -1) {
                this.model = 4;
            }
            if (res != 0) {
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port NEC :" + ScreenConstants.necPort);
                connection = new ScreenSocket(this.ip, ScreenConstants.necPort);
                if (!this.ip.equalsIgnoreCase("0.0.0.0")) {
                    res = connection.testConnection();
                }
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port NEC :" + res);
            }
            if (res == 0 && this.model == -1) {
                this.model = 1;
            }
            if (res != 0) {
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port PHILIPS :" + ScreenConstants.philipsPort);
                connection = new ScreenSocket(this.ip, ScreenConstants.philipsPort);
                if (!this.ip.equalsIgnoreCase("0.0.0.0")) {
                    res = connection .testConnection();
                }
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port PHILIPS :" + res);
            }
            if (res == 0 && this.model == -1) {
                this.model = 3;
            }
            if (res != 0) {
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port SONY BRAVIA :" + ScreenConstants.sonyBraviaPort);
                connection = new ScreenSocket(this.ip, ScreenConstants.sonyBraviaPort);
                if (!this.ip.equalsIgnoreCase("0.0.0.0")) {
                    res = connection .testConnection();
                }
                LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect test avec port SONY BRAVIA :" + res);
            }
            if (res == 0 && this.model == -1) {
                this.model = 5;
            }
            // The one-second pause also runs after the round that succeeded, before the loop
            // condition stops the loop.
            try {Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();} // NOSONAR
        }
        // On failure the connection is dropped, so sendRawCommand and any driver built afterwards
        // see null, and exitCode carries the connection error.
        if (res != 0) {
            LogUtil.warning("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect EXIT_CODE_ERROR_CNX_SCR");
            this.exitCode = ScreenConstants.exitCodeErrorCnxScr;
            this.connection = null;
        } else {
            LogUtil.info("M4DScreenControl", "setScreenConnect", "[SCREEN_CONTROL] setScreenConnect OK with model [" + this.model + "] ip[" + this.ip + "] port[" + this.port + "]");
        }
    }

    /**
     * Asks an activity of another package, addressed by explicit component name, to turn the
     * screen off. It passes the stored standby mode preference, or an empty string when that
     * preference is unset.
     */
    static boolean sleep(Context _context) {
        LogUtil.info("M4DScreenControl", "sleep", "[SCREEN_CONTROL] sleep");
        boolean ok = true;
        if (_context != null) {
            // Marks the sleep as pending in the watchdog service before the screen-off request is
            // sent.
            M4DWatchdogService.setSleepPending();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.almevel.mediacontact", "com.almevel.mediacontactlib.McApiActivity"));
            intent.putExtra("Screen", "off");
            String strStandby;
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
            strStandby = defaultSharedPreferences.getString("pref_standby_key", "");
            intent.putExtra("StandbyMode", strStandby);

            // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an activity; with
            // CLEAR_TASK the target starts in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            _context.startActivity(intent);
        } else {
            LogUtil.warning("M4DScreenControl", "sleep", "[SCREEN_CONTROL] sleep context null");
        }
        return (ok);
    }

    /**
     * Compares the values loaded from the XML file with the five stored screen preferences. If any
     * differs, it sends a local broadcast carrying the file values so a receiver can rewrite the
     * preferences; nothing is written here directly. Numbers travel as decimal strings, e.g. port
     * 1515 becomes "1515" and an unset id becomes "-1".
     */
    private void syncPreferences() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
        String preference_model = sp.getString("pref_screenmodel_key", "");
        String preference_pid   = sp.getString("pref_screenpid_key", "");
        String preference_ip    = sp.getString("pref_screenpip_key", "");
        String preference_port  = sp.getString("pref_screenport_key", "");
        boolean preference_adapter = sp.getBoolean("pref_screenadapter_key", false);
        Intent i = new Intent("com.almevel.m4dplayer.UPDATE_SCREEN_PREF");

        // One mismatch is enough; all five keys are then sent together so the preferences end up
        // as one consistent set.
        if (!matchesModel(preference_model) || !matchesScreenPid(preference_pid) || !matchesIp(preference_ip) || !matchesPort(preference_port) || !matchesAdapter(preference_adapter)) {
            i.putExtra("pref_screenmodel_key", Integer.toString(model));
            i.putExtra("pref_screenpid_key", Integer.toString(screenPid));
            i.putExtra("pref_screenpip_key", ip);
            i.putExtra("pref_screenport_key", Integer.toString(port));
            // Adapter not set in the file and preference model forced to "none": enable the adapter
            if (paramState == ToggleState.NOTSET && !matchesModel(preference_model) && preference_model.equalsIgnoreCase("none")) {
                // This changes the instance's own adapter flag, not only the broadcast value; the
                // ignore-adapter parameter parsed later can still override it.
                adapter = true;
            }
            i.putExtra("pref_screenadapter_key", adapter);
            LocalBroadcastManager.getInstance(Util.getContext()).sendBroadcast(i);
            LogUtil.info("M4DScreenControl", "syncInvalidScreenControlPrefWithFile", "Screen Control sharedPreferences were requested to update from file.");
        }
    }

    /**
     * Asks the external activity to turn the screen on with the stored standby mode. After a
     * two-second pause on the calling thread, it starts the config activity unless the player is
     * already active or daydream mode is enabled. Returns false only when the context is null; an
     * interrupted pause is ignored.
     */
    static boolean wakeup(Context _context) {
        LogUtil.info("M4DScreenControl", "wakeup", "[SCREEN_CONTROL] wakeup");
        boolean ok = true;
        if (_context != null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.almevel.mediacontact", "com.almevel.mediacontactlib.McApiActivity"));
            intent.putExtra("Screen", "on");
            String strStandby;
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
            strStandby = defaultSharedPreferences.getString("pref_standby_key", "");
            intent.putExtra("StandbyMode", strStandby);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(intent);

            //send intent to run player if needed
            try { Thread.sleep(2000L); } catch (InterruptedException e) {/* Do nothing */}

            //test if we are in daydream or player activities is running
            if (M4DClientApplication.playerActive || M4DConfigPreferenceFragment.isDaydreamModeEnabled()) {
                LogUtil.info("M4DScreenControl", "wakeup", "[SCREEN_CONTROL] player already running");
            }
            else {
                LogUtil.info("M4DScreenControl", "wakeup", "[SCREEN_CONTROL] starting player activity");
                intent = new Intent().setClass(_context, M4DConfigActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                _context.startActivity(intent);
            }
        } else {
            LogUtil.warning("M4DScreenControl", "wakeup", "[SCREEN_CONTROL] wakeup context null");
            ok = false;
        }
        return (ok);
    }

    /*---------------------- PRIVATE METHODS ----------------------*/
    private Boolean parseCommandLine(Intent _parameters) {
        // Reads each known extra in turn and overwrites the matching field; absent extras keep the
        // file or default values. A bad number does not stop parsing: it stores the parameter
        // error code, later keys are still read, and a negative exitCode at the end of the block
        // makes the result false.
        String st = null;
        Boolean res = true;
        String strValeur;
        // A null intent, as from an unparseable string, records the parameter error; the parsing
        // block runs only while exitCode is not negative.
        if (_parameters == null) {
            this.exitCode = ScreenConstants.exitCodeParam;
        }
        if (this.exitCode >= 0) {
            // The status request is read first and the on/off key second, so an on or off value
            // replaces a status request given in the same intent.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.powerKey);
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.statusKey))) {
                this.cmdPower = ScreenConstants.cmdPowerStatus;
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.powerV2Key);
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.onValue))) {
                this.cmdPower = ScreenConstants.cmdPowerOn;
            }
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.offValue))) {
                this.cmdPower = ScreenConstants.cmdPowerOff;
            }
            // Only the true and false words, ignoring case, change the adapter flag; any other
            // value leaves it as it was.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.ignoreAdapterKey);
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.trueValue))) {
                this.adapter = true;
            }
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.falseValue))) {
                this.adapter = false;
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.ipKey);
            if (st != null) {
                this.ip = st;
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.portKey);
            // A non-numeric port keeps the previous port and records the parameter error.
            if (st != null) {
                try {
                    // The whole value is the port number, e.g. "port:7142" gives 7142.
                    this.port = Integer.parseInt(st);
                } catch (NumberFormatException e) {
                    this.exitCode = ScreenConstants.exitCodeParam;
                }
            }
            // Names compare ignoring case; an unrecognised name leaves the model from the file, or
            // -1.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.modelKey);
            if (st != null) {
                if (st.equalsIgnoreCase(ScreenConstants.necBrand)) {
                    this.model = 1;
                }
                if (st.equalsIgnoreCase(ScreenConstants.samsungBrand)) {
                    this.model = 2;
                }
                if (st.equalsIgnoreCase(ScreenConstants.philipsBrand)) {
                    this.model = 3;
                }
                if (st.equalsIgnoreCase("PhilipsV1.88")) {
                    this.model = 3;
                }
                if (st.equalsIgnoreCase(ScreenConstants.lgBrand)) {
                    this.model = 4;
                }
                if (st.equalsIgnoreCase(ScreenConstants.sonyBraviaBrand)) {
                    this.model = 5;
                }
            }
            // The text is checked by Util.isHexadecimal, and the string it returns is converted to
            // bytes. Invalid text is only logged and the empty default stays, so sendRawCommand
            // then sends nothing.
            strValeur = SafeIntentUtil.getStringExtraSafe(_parameters, "rawcommand");
            if (strValeur != null) {
                String hexadecimal = Util.isHexadecimal(strValeur);
                if (hexadecimal != null) {
                    this.rawCommand = Util.hexStringToByteArray(hexadecimal);
                } else {
                    LogUtil.info("M4DScreenControl", "CheckCommandLine", "Commande hexadécimale invalide : " + strValeur);
                }
            }
            // The all-screens value is stored as -2 to stay distinct from -1 (unset); any other
            // value must be a decimal integer.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.screenNumberKey);
            if (st != null) {
                if (st.equalsIgnoreCase(ScreenConstants.allValue)) {
                    this.screenPid = -2;
                } else {
                    try {
                        this.screenPid = Integer.parseInt(st);
                    } catch (NumberFormatException e) {
                        this.exitCode = ScreenConstants.exitCodeParam;
                    }
                }
            }
            // Each source name maps to a fixed code from 1 to 53 through independent comparisons,
            // so the order of the checks matters only if two constants share a value; hdmi2Source
            // gets 13 even though its check comes late. Unknown names leave -1.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.sourceKey);
            if (st != null) {
                LogUtil.info("M4DScreenControl", "CheckCommandLine", "[SCREEN_CONTROL] CheckCommandLine STR_SRC=" + st);
                if (st.equalsIgnoreCase(ScreenConstants.avSource)) {
                    this.cmdSource = 1;
                }
                if (st.equalsIgnoreCase(ScreenConstants.bncSource)) {
                    this.cmdSource = 2;
                }
                if (st.equalsIgnoreCase(ScreenConstants.componentSource)) {
                    this.cmdSource = 3;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displaySource)) {
                    this.cmdSource = 4;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displayPortSource)) {
                    this.cmdSource = 5;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dtvSource)) {
                    this.cmdSource = 6;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dvdSource)) {
                    this.cmdSource = 7;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dviSource)) {
                    this.cmdSource = 8;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dviVideoSource)) {
                    this.cmdSource = 9;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmiSource)) {
                    this.cmdSource = 10;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi1Source)) {
                    this.cmdSource = 11;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi1PcSource)) {
                    this.cmdSource = 12;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi2PcSource)) {
                    this.cmdSource = 14;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi3Source)) {
                    this.cmdSource = 15;
                }
                if (st.equalsIgnoreCase(ScreenConstants.magicInfoSource)) {
                    this.cmdSource = 16;
                }
                if (st.equalsIgnoreCase(ScreenConstants.pcSource)) {
                    this.cmdSource = 17;
                }
                if (st.equalsIgnoreCase(ScreenConstants.pc1Source)) {
                    this.cmdSource = 18;
                }
                if (st.equalsIgnoreCase(ScreenConstants.pc2Source)) {
                    this.cmdSource = 19;
                }
                if (st.equalsIgnoreCase(ScreenConstants.rfSource)) {
                    this.cmdSource = 20;
                }
                if (st.equalsIgnoreCase(ScreenConstants.rgbSource)) {
                    this.cmdSource = 21;
                }
                if (st.equalsIgnoreCase(ScreenConstants.sVideoSource)) {
                    this.cmdSource = 22;
                }
                if (st.equalsIgnoreCase(ScreenConstants.vgaSource)) {
                    this.cmdSource = 23;
                }
                if (st.equalsIgnoreCase(ScreenConstants.videoSource)) {
                    this.cmdSource = 24;
                }
                if (st.equalsIgnoreCase(ScreenConstants.video1Source)) {
                    this.cmdSource = 25;
                }
                if (st.equalsIgnoreCase(ScreenConstants.video2Source)) {
                    this.cmdSource = 26;
                }
                if (st.equalsIgnoreCase(ScreenConstants.tvSource)) {
                    this.cmdSource = 27;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dviPcSource)) {
                    this.cmdSource = 28;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dviDtvSource)) {
                    this.cmdSource = 29;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi1DtvSource)) {
                    this.cmdSource = 30;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi2DtvSource)) {
                    this.cmdSource = 31;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displayPortDtvSource)) {
                    this.cmdSource = 32;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displayPortPcSource)) {
                    this.cmdSource = 33;
                }
                if (st.equalsIgnoreCase(ScreenConstants.superSignSource)) {
                    this.cmdSource = 34;
                }
                if (st.equalsIgnoreCase(ScreenConstants.optionKey)) {
                    this.cmdSource = 35;
                }
                if (st.equalsIgnoreCase(ScreenConstants.usb1Source)) {
                    this.cmdSource = 36;
                }
                if (st.equalsIgnoreCase(ScreenConstants.cardOpsSource)) {
                    this.cmdSource = 37;
                }
                if (st.equalsIgnoreCase(ScreenConstants.browserSource)) {
                    this.cmdSource = 38;
                }
                if (st.equalsIgnoreCase(ScreenConstants.smartCmsSource)) {
                    this.cmdSource = 39;
                }
                if (st.equalsIgnoreCase(ScreenConstants.mediaPlayerSource)) {
                    this.cmdSource = 40;
                }
                if (st.equalsIgnoreCase(ScreenConstants.pdfPlayerSource)) {
                    this.cmdSource = 41;
                }
                if (st.equalsIgnoreCase(ScreenConstants.customSource)) {
                    this.cmdSource = 42;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displayPort1Source)) {
                    this.cmdSource = 43;
                }
                if (st.equalsIgnoreCase(ScreenConstants.displayPort2Source)) {
                    this.cmdSource = 44;
                }
                if (st.equalsIgnoreCase(ScreenConstants.usb2Source)) {
                    this.cmdSource = 45;
                }
                if (st.equalsIgnoreCase(ScreenConstants.cardDvidSource)) {
                    this.cmdSource = 46;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dvidSource)) {
                    this.cmdSource = 47;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi2Source)) {
                    this.cmdSource = 13;
                }
                if (st.equalsIgnoreCase(ScreenConstants.dmsSource)) {
                    this.cmdSource = 48;
                }
                if (st.equalsIgnoreCase(ScreenConstants.hdmi4Source)) {
                    this.cmdSource = 49;
                }
                if (st.equalsIgnoreCase(ScreenConstants.vga2Source)) {
                    this.cmdSource = 50;
                }
                if (st.equalsIgnoreCase(ScreenConstants.vga3Source)) {
                    this.cmdSource = 51;
                }
                if (st.equalsIgnoreCase(ScreenConstants.iwbSource)) {
                    this.cmdSource = 52;
                }
                if (st.equalsIgnoreCase(ScreenConstants.playWebSource)) {
                    this.cmdSource = 53;
                }
            }
            // Sound, speaker, audio and brightness levels are passed on without range checks here;
            // a non-numeric value records the parameter error.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.soundKey);
            if (st != null) {
                try {
                    this.sound = Integer.parseInt(st);
                } catch (NumberFormatException e) {
                    this.exitCode = ScreenConstants.exitCodeParam;
                }
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.soundSpeakerKey);
            if (st != null) {
                try {
                    this.cmdSoundSpeaker = Integer.parseInt(st);
                } catch (NumberFormatException e) {
                    this.exitCode = ScreenConstants.exitCodeParam;
                }
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.soundAudioKey);
            if (st != null) {
                try {
                    this.cmdSoundAudio = Integer.parseInt(st);
                } catch (NumberFormatException e) {
                    this.exitCode = ScreenConstants.exitCodeParam;
                }
            }
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.brightnessKey);
            if (st != null) {
                try {
                    this.cmdBrightness = Integer.parseInt(st);
                } catch (NumberFormatException e) {
                    this.exitCode = ScreenConstants.exitCodeParam;
                }
            }
            // Lock accepts only the on and off words; any other value leaves -1.
            st = SafeIntentUtil.getStringExtraSafe(_parameters, ScreenConstants.lockKey);
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.onValue))) {
                this.cmdLock = ScreenConstants.cmdLockOn;
            }
            if ((st != null) && (st.equalsIgnoreCase(ScreenConstants.offValue))) {
                this.cmdLock = ScreenConstants.cmdLockOff;
            }
            if (this.exitCode < 0) {
                res = false;
            }
        }
        LogUtil.info("M4DScreenControl", "CheckCommandLine", "[SCREEN_CONTROL] CheckCommandLine result[" + res + "]");
        return res;
    }

    /*---------------------- PUBLIC METHODS ----------------------*/
    public ScreenControl(String _parameters){
        this(createIntentFromString(_parameters));
        LogUtil.info("M4DScreenControl", "M4DScreenControl", "[SCREEN_CONTROL] Create M4DScreenControl _parameters=" + _parameters);
    }

    /**
     * Turns text such as a:1 b:"2" into an intent with string extras a=1 and b=2, with quotes
     * stripped and keys and values trimmed. A token is kept only when splitting on ':' gives
     * exactly two parts, so "a:b:c" or "key:" is dropped, and runs of spaces give empty tokens
     * that are skipped. With spaces present an intent is always returned, possibly without extras;
     * a single invalid token returns null.
     */
    public static Intent createIntentFromString(String _parameters) {
        LogUtil.info("M4DScreenControl", "createIntentFromString", "[SCREEN_CONTROL] createIntentFromString:" + _parameters);
        String valeur = _parameters.trim();

        // several key:value pairs separated by spaces
        if (valeur.indexOf(" ") != -1) {
            Intent intent = new Intent();
            String[] arparam = valeur.split(" ");
            for (int i = 0; i < arparam.length; i++) {
                if (arparam[i].split(":").length == 2) {
                    String cle = arparam[i].split(":")[0].replace("\"", "").trim();
                    String valeur1 = arparam[i].split(":")[1].replace("\"", "").trim();
                    LogUtil.info("M4DScreenControl", "createIntentFromString", "[SCREEN_CONTROL] createIntentFromString add [" + cle + "] = " + valeur1);
                    intent.putExtra(cle, valeur1);
                }
            }
            return intent;
        } else {
            if (valeur.split(":").length == 2) {
                Intent intent = new Intent();
                String cle = valeur.split(":")[0].replace("\"", "").trim();
                String valeur1 = valeur.split(":")[1].replace("\"", "").trim();
                LogUtil.info("M4DScreenControl", "createIntentFromString", "[SCREEN_CONTROL] createIntentFromString add [" + cle + "] = " + valeur1);
                intent.putExtra(cle, valeur1);
                return intent;
            }
        }
        return null;
    }

    /**
     * Sends the stored raw bytes over the tested connection; does nothing without a connection or
     * with an empty command.
     */
    final void sendRawCommand() {
        if ((connection != null) && (rawCommand != null) && (rawCommand.length > 0)) {
            connection.sendCommand(rawCommand, rawCommand.length);
        }
    }

    /**
     * Loads the single screen-control element that the XPath expression finds in the screens XML
     * file of the database folder. Absent attributes come back from getAttribute as empty strings
     * and keep the current values. Returns true even when zero or several elements match, and
     * nothing is loaded then. Any exception gives false, but fields assigned before it, such as
     * the model, keep their new values.
     */
    boolean readM4DScreenXml() {
        boolean result = false;

        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Try-with-resources closes the stream whether parsing succeeds or throws.
            try (FileInputStream screensXmlStream = new FileInputStream(new File(Util.getM4DDatabaseFolder() + "/" + ScreenConstants.screensXmlFile))) {
                InputSource screensXmlFile = new InputSource(screensXmlStream);
                NodeList nodeList = (NodeList)xPath.compile(ScreenConstants.screensControlPath).evaluate(screensXmlFile, XPathConstants.NODESET);
                if (nodeList.getLength() == 1) {
                    Element screenControlElement = (Element)nodeList.item(0);
                    // A missing brand attribute gives model 0, not -1.
                    model = modelFromName(screenControlElement.getAttribute(ScreenConstants.brandKey));
                    String readPid = screenControlElement.getAttribute(ScreenConstants.idKey);
                    if ((readPid != null) && (!readPid.isEmpty())) {
                        // A non-numeric id or port throws here, and the read reports false.
                        this.screenPid = Integer.parseInt(readPid);
                    }
                    String readIp = screenControlElement.getAttribute(ScreenConstants.hostKey);
                    if ((readIp != null) && (!readIp.isEmpty())) {
                        this.ip = readIp;
                    }
                    String readPort = screenControlElement.getAttribute(ScreenConstants.ipPortKey);
                    if ((readPort != null) && (!readPort.isEmpty())) {
                        this.port = Integer.parseInt(readPort);
                    }
                    String readAdapter = screenControlElement.getAttribute("adapter");
                    if ((readAdapter != null) && (!readAdapter.isEmpty())) {
                        // Boolean.parseBoolean yields true only for "true" ignoring case; any
                        // other non-empty text gives false but still counts as set.
                        this.adapter = Boolean.parseBoolean(readAdapter);
                        this.paramState = ToggleState.SET;
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            // No need to handle, log is already handled.
        }
        LogUtil.info("M4DScreenControl", "readM4DScreen", "[SCREEN_CONTROL] Read T_M4DSCREENS_XML result[" + result + "]");
        return result;
    }

    /**
     * Builds the driver for the model code around whatever connection holds, which is null before
     * connectScreen succeeds. Codes 3 and 6 share one driver class; 0, -1 or any other code leave
     * driver null.
     */
    void selectDriver() {
        this.driver = null;
        if (1 == this.model) {
            driver = new NecModel(connection, screenPid); // NOSONAR
        } else if (2 == this.model) {
            driver = new BinaryProtocolModel(connection, screenPid); // NOSONAR
        } else if (3 == this.model) {
            driver = new PhilipsModel(connection, screenPid); // NOSONAR
        } else if (6 == this.model) {
            driver = new PhilipsModel(connection, screenPid); // NOSONAR
        } else if (4 == this.model) {
            driver = new AsciiModel(connection, screenPid); // NOSONAR
        } else if (5 == this.model) {
            driver = new SonyBraviaModel(connection, screenPid); // NOSONAR
        }
    }

    /**
     * Runs the control work on a new thread with ScreenControlRunnable and waits at most _timeout
     * milliseconds. A timeout of 0 means no wait at all, unlike Thread.join(0), so exitCode is
     * returned at once. After a timeout the worker keeps running and the result is whatever
     * exitCode holds at that moment; an interrupted wait sets -1.
     */
    public int execute(Context _context, long _timeout) {
        Thread worker;

        LogUtil.info("M4DScreenControl", "execute", "[SCREEN_CONTROL] execute control on mIP[" + this.ip + "] mPort[" + this.port + "] mCmdPower[" + this.cmdPower + "]");
        worker = new Thread(new ScreenControlRunnable(this, _context));
        worker.start();
        if (_timeout != 0) {
            try {
                worker.join(_timeout);
            } catch (InterruptedException e) {
                this.exitCode = -1;
            }
        }
        return (this.exitCode);
    }
}
