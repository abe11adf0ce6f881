/*
 * Keeps the settings screen and an external configuration store in step through config messages
 * keyed by setting names. For each message, selectPreference maps the name to a preference key and
 * finds its widget. A request (any code but 1) is answered with a fixed, file-read or
 * preference-derived value through writeMediaContactValue. Code 1 brings an incoming value
 * instead. Either way, a non-null result is then pushed into the matching widget and the shared
 * preferences. The preference and preferenceKey fields carry the lookup between these steps and
 * are reset for each message.
 */
package com.almevel.m4dplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;
import com.almevel.util.IniFile;
import com.almevel.util.Storage;
import registry.ConfigCallback;
import mcconfig.ConfigExtra;

/**
 * Synchronize preference and registry.
 */
class PrefSyncListener implements ConfigCallback
{
    /**
     * Supplies the preference screen, its shared preferences and the writeMediaContactValue target
     * for every message.
     */
    final M4DConfigPreferenceFragment fragment;
    /**
     * The widget looked up for the message being handled; onConfigMessage clears it before each
     * message and selectPreference sets it, so the apply step never sees a previous message's
     * widget.
     */
    Preference preference;
    /**
     * The shared-preferences key paired with preference; it stays empty when the setting name has
     * no mapping in selectPreference.
     */
    String preferenceKey;

    PrefSyncListener(M4DConfigPreferenceFragment fragment)
    {
        this.fragment = fragment;
        this.preference = null;
        this.preferenceKey = "";
    }

    /**
     * Read a setting value from mcconfig.ini file
     *
     * @param settingKey setting key
     * @return value
     */
    private String readConnectionSetting(String settingKey)
    {
        String valueStr = "";

        // The file in the public Download directory is opened afresh on each call, and values come
        // from its Connection section, with an empty string passed as the fallback.
        IniFile connectionIni = new IniFile(Storage.getExternalStoragePublicDirectoryDownload() + "/mcconfig.ini");

        valueStr = connectionIni.getValue("Connection", settingKey, "");

        return (valueStr);
    }

    /**
     * Read a setting value from config.ini file
     *
     * @param settingKey setting key
     * @return value
     */
    private String readSdRegisterSetting(String settingKey)
    {
        String valueStr = "";

        // Same pattern as readConnectionSetting, but it reads the SdRegisterUser section of
        // config.ini; callers ask for szUser and szCompany.
        IniFile mediaContactIni = new IniFile(Storage.getExternalStoragePublicDirectoryDownload() + "/config.ini");

        valueStr = mediaContactIni.getValue("SdRegisterUser", settingKey, "");

        return (valueStr);
    }

    /**
     * Select preference to modify
     *
     * @param settingKey registry key
     */
    private void selectPreference(String settingKey)
    {
        // registry key to preference key conversion
        switch (settingKey)
        {
            // Names are matched exactly and case-sensitively, and preference keys do not always
            // echo the name: for example, UserIdentifier maps to pref_playerIdent_key and
            // IPAddress to pref_hostname_key.
            case "VideoPreloadEnabled":
                preferenceKey = "pref_videoPreloadEnabled_key";
                break;
            case "OnMediaStartCommand":
                preferenceKey = "pref_onMediaStartCommand_key";
                break;
            case "MediaHistories":
                preferenceKey = "pref_mediaHistories_key";
                break;
            case "MaxOfflineTime":
                preferenceKey = "pref_maxOfflineTime_key";
                break;
            case "UserIdentifier":
                preferenceKey = "pref_playerIdent_key";
                break;
            case "IPAddress":
                preferenceKey = "pref_hostname_key";
                break;
            case "StartOnBoot":
                preferenceKey = "pref_startOnBoot_key";
                break;
            case "HttpPort":
                preferenceKey = "pref_apiHttpPort_key";
                break;
            case "PlayerLog":
                preferenceKey = "pref_playerLog_key";
                break;
            case "ProxyUserName":
                preferenceKey = "pref_proxy_login_key";
                break;
            case "ConnectionType":
                preferenceKey = "pref_connectionmode_key";
                break;
            case "CompanyIdentifier":
                preferenceKey = "pref_companyIdent_key";
                break;
            case "ScanCommand":
                preferenceKey = "pref_scancommand_key";
                break;
            case "WatchdogTimeout":
                preferenceKey = "pref_watchdog_timeout_key";
                break;
            case "VideoModeOpenGL":
                preferenceKey = "pref_videoModeOpenGL_key";
                break;
            case "PortNumber":
                preferenceKey = "pref_port_key";
                break;
            case "ProxyPassword":
                preferenceKey = "pref_proxy_pwd_key";
                break;
            case "Version":
                preferenceKey = "pref_version_key";
                break;
            case "ScreenSyncMaster":
                preferenceKey = "pref_screensyncmaster_key";
                break;
            default:
                break;
        }

        // Names with no case, such as TextRenderingHint or Previewer, leave preferenceKey as it
        // was, which onConfigMessage has just reset to an empty string, and the lookup then runs
        // with that empty key.
        this.preference = this.fragment.findPreference(preferenceKey);
    }

    /**
     * Listener when a registry value is requested or changed, we save the associated preference
     *
     * @param code   1 when the bundle carries a registry value, otherwise a value request
     * @param bundle bundle
     */
    @Override
    public void onConfigMessage(int code, Bundle bundle)
    {
        // One editor serves the whole message and is applied at the end on every path, even when
        // nothing was put into it.
        SharedPreferences sharedPreferences = this.fragment.getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor edit = sharedPreferences.edit();

        String winValue;
        String propRegKey;

        // Cleared here so that a message whose name has no mapping cannot reuse the widget chosen
        // for the previous message.
        this.preference = null;
        this.preferenceKey = "";

        // Any code other than 1 is a request for a value: most names are answered through
        // writeMediaContactValue, and the answer is kept in winValue only where the preference
        // should follow it.
        if (code != 1)
        {
            propRegKey = bundle.getString(ConfigExtra.KEY.name());
            if (propRegKey != null)
            {
                // Preference selection
                this.selectPreference(propRegKey);

                switch (propRegKey)
                {
                    // These three are always answered with an empty string, and the matching
                    // preferences are then set from that same empty value.
                    case "OnMediaStartCommand":
                    case "ScreenSyncMaster":
                    case "ScanCommand":
                        winValue = "";
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "ProxyPassword":
                        // Connection values come straight from mcconfig.ini, so a missing entry is
                        // answered with the empty fallback and the preference is overwritten with
                        // it.
                        winValue = this.readConnectionSetting("ProxyPassword");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "IPAddress":
                        winValue = this.readConnectionSetting("IPAddress");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "ProxyUserName":
                        winValue = this.readConnectionSetting("ProxyUserName");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "PortNumber":
                        winValue = this.readConnectionSetting("PortNumber");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "ConnectionType":
                        winValue = this.readConnectionSetting("ConnectionType");
                        // Names map to codes TCP 0, HTTP 1 and HTTPS 2, compared case-sensitively;
                        // anything else, including an empty entry, is sent as 0, and winValue
                        // becomes TCP so the list shows the same mode. Example: HTTPS in the file
                        // sends 2 and sets the list to HTTPS, while https sends 0 and sets the
                        // list to TCP.
                        String winValueInt = "0";
                        if (winValue.equals("TCP"))
                        {
                            winValueInt = "0";
                        }
                        else
                        {
                            if (winValue.equals("HTTP"))
                            {
                                winValueInt = "1";
                            }
                            else
                            {
                                if (winValue.equals("HTTPS"))
                                {
                                    winValueInt = "2";
                                }
                                else
                                {
                                    winValue = "TCP";
                                    winValueInt = "0";
                                }
                            }
                        }
                        // The numeric code is sent, but the list preference receives the mode name
                        // held in winValue.
                        this.fragment.writeMediaContactValue(propRegKey, winValueInt);
                        break;
                    case "UserIdentifier":
                        // Player and company identities come from config.ini, not from
                        // mcconfig.ini.
                        winValue = readSdRegisterSetting("szUser");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "CompanyIdentifier":
                        winValue = this.readSdRegisterSetting("szCompany");
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "MaxOfflineTime":
                        // Fixed answers: 0 here and 30 for the watchdog, and each one also goes to
                        // its preference.
                        winValue = "0";
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "WatchdogTimeout":
                        winValue = "30";
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "Version":
                        // Read application version
                        winValue = Util.getM4DVersion();
                        LogUtil.debug("M4DConfigPreferenceFragment", "onSharedPreferenceChanged", "Package version=" + winValue + ", registry version=None");
                        // The installed version is both sent and shown in the version preference,
                        // whatever was stored before.
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "HttpPort":
                        // Only the value 8080 is passed on; any other stored port, including the
                        // empty fallback, is answered with an empty string, which then clears the
                        // port preference. Example: a stored 9090 sends an empty string and
                        // empties the field.
                        winValue = sharedPreferences.getString("pref_apiHttpPort_key", "");
                        if (!winValue.equals("8080"))
                        {
                            winValue = "";
                        }
                        this.fragment.writeMediaContactValue(propRegKey, winValue);
                        break;
                    case "PlayerLog":
                        // Cases that set winValue to null send an answer but leave the preference
                        // and the shared preferences untouched.
                        this.fragment.writeMediaContactValue(propRegKey, sharedPreferences.getString("pref_playerLog_key", "0"));
                        winValue = null;
                        break;
                    case "TextRenderingHint":
                        // TextRenderingHint, ForceMediaLogging, Transparent and Previewer have no
                        // preference mapping and are always answered with 0.
                        this.fragment.writeMediaContactValue(propRegKey, "0");
                        winValue = null;
                        break;
                    // Boolean -> integer conversion, the preference itself is left unchanged
                    case "StartOnBoot":
                        this.fragment.writeMediaContactValue(propRegKey, sharedPreferences.getBoolean("pref_startOnBoot_key", false) ? "1" : "0");
                        winValue = null;
                        break;
                    case "VideoPreloadEnabled":
                        this.fragment.writeMediaContactValue(propRegKey, sharedPreferences.getBoolean("pref_videoPreloadEnabled_key", false) ? "1" : "0");
                        winValue = null;
                        break;
                    case "MediaHistories":
                        this.fragment.writeMediaContactValue(propRegKey, sharedPreferences.getBoolean("pref_mediaHistories_key", false) ? "1" : "0");
                        winValue = null;
                        break;
                    case "VideoModeOpenGL":
                        this.fragment.writeMediaContactValue(propRegKey, sharedPreferences.getBoolean("pref_videoModeOpenGL_key", false) ? "1" : "0");
                        winValue = null;
                        break;
                    case "ForceMediaLogging":
                        this.fragment.writeMediaContactValue(propRegKey, "0");
                        winValue = null;
                        break;
                    case "Transparent":
                        this.fragment.writeMediaContactValue(propRegKey, "0");
                        winValue = null;
                        break;
                    case "Previewer":
                        this.fragment.writeMediaContactValue(propRegKey, "0");
                        winValue = null;
                        break;
                    default:
                        // Names not listed here get no answer and change no preference.
                        winValue = null;
                        break;
                }
            }
            else
            {
                // A request without a name sends nothing and changes nothing.
                winValue = null;
            }
        }
        else
        {
            // Key
            propRegKey = bundle.getString(ConfigExtra.KEY.name());
            // Get registry value
            String winValueStr = bundle.getString(ConfigExtra.VALUE.name());
            // Code 1 carries an incoming value, which is applied only when both the name and the
            // value are present.
            if (propRegKey != null && winValueStr != null)
            {
                // Preference selection
                this.selectPreference(propRegKey);

                // The codes 0, 1 and 2 become TCP, HTTP and HTTPS so the list preference holds a
                // mode name; any other value passes through unchanged, so HTTP stays HTTP.
                if (propRegKey.equals("ConnectionType"))
                {
                    // Conversion ConnectionType int -> string
                    if (winValueStr.equals("0"))
                    {
                        winValue = "TCP";
                    }
                    else
                    {
                        if (winValueStr.equals("1"))
                        {
                            winValue = "HTTP";
                        }
                        else
                        {
                            if (winValueStr.equals("2"))
                            {
                                winValue = "HTTPS";
                            }
                            else
                            {
                                winValue = winValueStr;
                            }
                        }
                    }
                }
                else
                {
                    // Version compare
                    if (propRegKey.equals("Version"))
                    {
                        // Versions are compared ignoring case: on a mismatch, the installed
                        // version is sent back and shown; on a match, the incoming spelling is
                        // kept.
                        winValue = Util.getM4DVersion();
                        LogUtil.debug("M4DConfigPreferenceFragment", "onSharedPreferenceChanged", "Package version=" + winValue + ", registry version=" + winValueStr);
                        // If windows registry Version != package version
                        if (!winValueStr.equalsIgnoreCase(winValue))
                        {
                            // Write package version into the registry to make it consistent
                            this.fragment.writeMediaContactValue(propRegKey, winValue);
                        }
                        else
                        {
                            // Registry Version is consistent
                            winValue = winValueStr;
                        }
                    }
                    else
                    {
                        winValue = winValueStr;
                    }
                }
            }
            else
            {
                // With the name or the value missing, preference is still null from the reset, so
                // the apply step below changes nothing even when winValue is set.
                winValue = winValueStr;
            }
        }

        // A null winValue leaves the preference alone, and the branch taken depends on the widget
        // type.
        if (winValue != null)
        {
            if (this.preference != null)
            {
                // List values are stored as strings. Switches store true only for exactly 1, so 0,
                // true or an empty value all give false. Text fields are updated only while the
                // fragment is added, and other widget types are skipped.
                if (this.preference instanceof ListPreference)
                {
                    ListPreference listPreference = (ListPreference) this.preference;
                    listPreference.setValue(winValue);
                    edit.putString(preferenceKey, winValue);
                }
                else
                {
                    if (this.preference instanceof SwitchPreference)
                    {
                        edit.putBoolean(preferenceKey, winValue.equals("1"));
                        SwitchPreference switchPreference = (SwitchPreference) this.preference;
                        switchPreference.setChecked(winValue.equals("1"));
                    }
                    else if (this.preference instanceof EditTextPreference && fragment.isAdded())
                    {
                        edit.putString(preferenceKey, winValue);

                        EditTextPreference editTextPreference = (EditTextPreference) this.preference;
                        editTextPreference.setText(winValue);
                    }
                }
            }
        }
        // apply writes the collected edits asynchronously and returns no result.
        edit.apply();
    }
}
