/*
 * Preference screen for the player's settings: it keeps the Android default SharedPreferences, the
 * on-screen summaries and an external configuration service (McClientConfigurationService) in
 * step. Changes made in the UI reach onSharedPreferenceChanged, which forwards mapped keys to the
 * service through writeMediaContactValue, reapplies screen window settings where needed and then
 * rebuilds every summary in updateSummaries. Values flow back asynchronously:
 * readMediaContactValue only starts a READ request, and the answer arrives later on the main
 * looper through a PrefSyncListener. Screen-control fields are driven either by the model list in
 * the UI or by applyScreenSettings, which takes numeric model indexes, fills nulls with sentinels
 * and stores only non-sentinel values. onCreate registers the preference listener and a local
 * broadcast receiver, and onDestroy unregisters both.
 */
package com.almevel.m4dplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.almevel.common.McConfigResultReceiver;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Registry;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import mcconfig.ConfigAction;
import mcconfig.ConfigExtra;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import screen.control.ScreenConstants;
import screen.control.ScreenControl;

/**
 * PreferenceFragment displaying the application preferences
 * and responding to changes made to the Preferences UI
 */

public class M4DConfigPreferenceFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "M4DConfigPreferenceFragment";

	// Keys stored in MediaContact with the "REGISTRY_M4D_" prefix
	private static final List mediaContactKeys =
		Collections.unmodifiableList(Arrays.asList(
			"Previewer",
			"MediaHistories",
			"StartOnBoot",
			"VideoModeOpenGL",
			"VideoPreloadEnabled",
			"ForceMediaLogging",
			"Transparent",
			"HttpPort",
			"TextRenderingHint",
			"ScreenSyncMaster",
			"ScanCommand",
			"OnMediaStartCommand",
			"MaxOfflineTime",
			"WatchdogTimeout"));

	/**
	 * Maps each screen type Id to its display name, as read from T_M4DScreensTypes.xml in
	 * onCreate; updateSummaries looks up the selected Id here, so the table stays empty if that
	 * file could not be read.
	 */
	private final Hashtable screenTypeNames = new Hashtable();
	/**
	 * Root adapter of the preference screen, set at the end of onCreate and null before that;
	 * callers check for null or run only after onCreate, and calling notifyDataSetChanged on it
	 * redraws the list after values change without UI input.
	 */
	private BaseAdapter preferenceAdapter = null;
	/**
	 * Created in the constructor so that onCreate and onDestroy register and unregister the same
	 * instance for the UPDATE_SCREEN_PREF local broadcast.
	 */
	private BroadcastReceiver updateReceiver = null;

	public M4DConfigPreferenceFragment()
	{
		super();
		updateReceiver = new PrefsReceiver(this);
	}

	/**
	 * Brings the screen-control fields in line with the stored model: they are enabled only for a
	 * valid model, filled with that model's defaults only when the model has just changed, and
	 * cleared when the model is invalid.
	 */
	private void updateScreenPreferences(boolean modelChanged, boolean modelIsValidNow)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
		EditTextPreference screenPID = (EditTextPreference)findPreference("pref_screenpid_key");
		EditTextPreference screenPIP = (EditTextPreference)findPreference("pref_screenpip_key");
		EditTextPreference screenPort = (EditTextPreference)findPreference("pref_screenport_key");
		SwitchPreference screenadapter = (SwitchPreference)findPreference("pref_screenadapter_key");
		String summary = settings.getString("pref_screenmodel_key", "");
		// The stored model name, for example "none" or a lower-cased brand constant written by
		// modelForIndex, decides whether the other fields mean anything.
		boolean isValidScreenModel = M4DConfigActivity.isValidScreenType(summary);
		setScreenFieldsEnabled(screenPID, screenPIP, screenPort, screenadapter, isValidScreenModel);

		if (isValidScreenModel)
		{
			// The adapter switch is turned on automatically only on a move from an invalid model
			// to a valid one, so switching between two valid models keeps the user's choice.
			if (modelChanged && modelIsValidNow)
			{
				screenadapter.setChecked(isValidScreenModel);
			}
			if (modelChanged)
			{
				applyScreenModelFields(screenPID, screenPIP, screenPort, summary);
			}
		}
		else
		{
			clearScreenFields(screenPID, screenPIP, screenPort, screenadapter);
		}
	}

	/**
	 * One flag for all four controls, so they can never be partly enabled.
	 */
	private void setScreenFieldsEnabled(EditTextPreference screenPID, EditTextPreference screenPIP, EditTextPreference screenPort, SwitchPreference screenadapter, boolean isValidScreenModel)
	{
		screenPID.setEnabled(isValidScreenModel);
		screenPIP.setEnabled(isValidScreenModel);
		screenPort.setEnabled(isValidScreenModel);
		screenadapter.setEnabled(isValidScreenModel);
	}

	/**
	 * Clears PID, IP and port and turns the adapter off, so no stale connection data survives once
	 * the model is invalid.
	 */
	private void clearScreenFields(EditTextPreference screenPID, EditTextPreference screenPIP, EditTextPreference screenPort, SwitchPreference screenadapter)
	{
		screenPID.setText("");
		screenPIP.setText("");
		screenPort.setText("");
		screenadapter.setChecked(false);
	}

	/**
	 * Only the first brand checked gets a PID of "1" and a local IP; every other brand gets empty
	 * PID and IP and only its default port.
	 */
	private void applyScreenModelFields(EditTextPreference screenPID, EditTextPreference screenPIP, EditTextPreference screenPort, String summary)
	{
		if (summary.equalsIgnoreCase(ScreenConstants.philipsBrand)){
			screenPID.setText("1");
			screenPIP.setText("127.0.0.1");
		}
		else{
			screenPID.setText("");
			screenPIP.setText("");
		}
		screenPort.setText(getPortForModel(summary));
	}

	// Default control port of the given screen model, empty if unknown
	private String getPortForModel(String summary)
	{
		// Brands are compared case-insensitively because modelForIndex stores lower-cased names.
		if (summary.equalsIgnoreCase(ScreenConstants.philipsBrand))
		{
			return Integer.toString(ScreenConstants.philipsPort);
		}
		if (summary.equalsIgnoreCase(ScreenConstants.necBrand))
		{
			return Integer.toString(ScreenConstants.necPort);
		}
		if (summary.equalsIgnoreCase(ScreenConstants.samsungBrand))
		{
			return Integer.toString(ScreenConstants.samsungPort);
		}
		if (summary.equalsIgnoreCase(ScreenConstants.lgBrand))
		{
			return Integer.toString(ScreenConstants.lgPort);
		}
		if (summary.equalsIgnoreCase(ScreenConstants.sonyBraviaBrand))
		{
			return Integer.toString(ScreenConstants.sonyBraviaPort);
		}
		// An unknown model, including "none", leaves the port field empty.
		return "";
	}

	/**
	 * Turns a numeric model index into a model name and stores it in both the editor and the list
	 * control; the sentinel "-1" and null are skipped, and a non-numeric string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void applyScreenIndex(SharedPreferences.Editor editor, ListPreference screenModel, String screenModelParamString)
	{
		// Example: "2" passes this test, modelForIndex maps it to the lower-cased second brand,
		// and the adapter then redraws the list.
		if (screenModelParamString != null && !screenModelParamString.equalsIgnoreCase(Integer.toString(-1)))
		{
			int screenTypeIndex = Integer.parseInt(screenModelParamString);
			String modelStringIndex = modelForIndex(screenModel, screenTypeIndex);
			saveScreenModel(editor, screenModel, modelStringIndex);
			preferenceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reports a change between the summary the model list showed before and its current entry: a
	 * null old value counts as no change (nothing was shown yet), and a null new value counts as a
	 * change; otherwise the strings are compared exactly, with case counting.
	 */
	private boolean isModelChanged(String oldModelType, String newModelType)
	{
		boolean result;
		if (oldModelType == null)
		{
			result = false;
		}
		else if (newModelType == null)
		{
			result = true;
		}
		else
		{
			// Returns 0 if the strings are equal
			result = newModelType.compareTo(oldModelType) != 0;
		}
		return result;
	}

	/**
	 * True only for the sentinel "-1"; a null value counts as set.
	 */
	private boolean isUnset(String value)
	{
		return (value != null && value.equalsIgnoreCase(Integer.toString(-1)));
	}

	/**
	 * Writes the model to the editor (saved by the caller's apply) and to the ListPreference, so
	 * the UI and stored value agree before the commit.
	 */
	private void saveScreenModel(SharedPreferences.Editor editor, ListPreference screenModel, String modelStringIndex)
	{
		editor.putString("pref_screenmodel_key", modelStringIndex);
		screenModel.setValue(modelStringIndex);
	}

	/**
	 * Rewrites one legacy model name to the lower-cased current brand name; returns true only when
	 * it did, so the caller knows to reapply window settings after editor.apply().
	 */
	private boolean migratePhilipsModel(SharedPreferences.Editor editor, String summary)
	{
		boolean applyResult = false;
		// Compared case-insensitively; any other value, including the "none" default, is left
		// untouched.
		if (summary.equalsIgnoreCase("PhilipsV1.88"))
		{
			editor.putString("pref_screenmodel_key", ScreenConstants.philipsBrand.toLowerCase());
			applyResult = true;
		}
		return applyResult;
	}

	/**
	 * Put setting if new value is different from default value to avoid losing default values
	 * @param prefEdit shared preference editor containing the editing transaction
	 * @param key preference key like pref_screenpid_key
	 * @param defaultValue default value of the preference
	 * @param newValue new preferences string value
	 */
	private void putIfChanged(SharedPreferences.Editor prefEdit, String key, String defaultValue, String newValue)
	{
		// Null skips the write, and so does a value that equals the sentinel default ignoring
		// case; the previously stored value then stays as it was.
		if ((newValue != null) && (!newValue.equalsIgnoreCase(defaultValue)))
		{
			prefEdit.putString(key, newValue);
		}
	}

	/**
	 * The defaults passed here are the same sentinels applyScreenSettings puts in place of null,
	 * so a missing argument never overwrites a stored field; the adapter flag, a primitive, is
	 * always written.
	 */
	private void saveScreenSettings(SharedPreferences.Editor editor, String screenPIDParamString, String screenPIPParamString, String screenPortParamString, boolean screenAdapterParamBoolean)
	{
		putIfChanged(editor, "pref_screenpid_key", Integer.toString(-1), screenPIDParamString);
		putIfChanged(editor, "pref_screenpip_key", "0.0.0.0", screenPIPParamString);
		putIfChanged(editor,"pref_screenport_key", Integer.toString(-1), screenPortParamString);
		// Unlike the string fields, the adapter flag has no sentinel and is stored even when it is
		// false.
		editor.putBoolean("pref_screenadapter_key", screenAdapterParamBoolean);
	}

	/**
	 * The null check covers the case where the adapter switch is not present in the loaded
	 * preference hierarchy.
	 */
	private void setSwitchState(SwitchPreference screenadapter, int screenTypeIndex, boolean screenAdapterParamBoolean)
	{
		if (screenadapter != null)
		{
			//disable Switch Preference if no screen model is selected
			screenadapter.setChecked(screenAdapterParamBoolean);
			// Index 0 and negative indexes mean no screen model, so the switch is shown but cannot
			// be toggled; for example 6 leaves it enabled, and so does 3.
			screenadapter.setEnabled(screenTypeIndex >= 1);
		}
	}

	/**
	 * Stores "none" as the model, turns the adapter off and blanks PID, IP and port in one editor,
	 * so a later apply writes the whole reset together.
	 */
	private void handleInvalidModel(SharedPreferences.Editor prefEdit,
									ListPreference screenModel)
	{
		// Both the editor and the list control are updated so the summary rebuild sees "none" at
		// once instead of waiting for the asynchronous apply.
		prefEdit.putString("pref_screenmodel_key", "none");
		screenModel.setValue("none");
		preferenceAdapter.notifyDataSetChanged();
		LogUtil.error(TAG, "handleInvalidModel","Model is invalid, screenControl adapter value has to be false");
		prefEdit.putBoolean("pref_screenadapter_key", false);
		prefEdit.putString("pref_screenpid_key", "");
		prefEdit.putString("pref_screenpip_key", "");
		prefEdit.putString("pref_screenport_key", "");
	}

	/**
	 * Reapplies screen window settings from the current preferences; it does nothing when the
	 * fragment's context is not an Activity, for example before attachment.
	 */
	private void refreshScreenWindow(SharedPreferences settings)
	{
		if (getContext() instanceof  Activity)
		{
			Activity activity = (Activity) getContext();
			M4DConfigActivity.applyScreenPreferences(activity.getWindowManager(), settings);
		}
	}

	/**
	 * Applies a screen configuration given as strings, with the model as a numeric index; every
	 * change goes into one editor and is saved by a single apply at the end.
	 */
	public void applyScreenSettings(String screenModelParamString, boolean screenAdapterParamBoolean,
		String screenPIDParamString, String screenPIPParamString, String screenPortParamString)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor prefEdit = settings.edit();
		SwitchPreference screenadapter = (SwitchPreference)findPreference("pref_screenadapter_key");
		ListPreference screenModel = (ListPreference)findPreference("pref_screenmodel_key");
		// The old model is turned into its numeric index with ScreenControl.modelFromName so it
		// can be compared with the incoming index string.
		String oldModelName = settings.getString("pref_screenmodel_key", "");
		String oldModelIndex = Integer.toString(ScreenControl.modelFromName(oldModelName));

		if (oldModelIndex == null)
		{
			oldModelIndex = Integer.toString(-1);
		}

		if (screenModelParamString == null)
		{
			screenModelParamString = Integer.toString(-1);
		}
		if (screenPIDParamString == null)
		{
			screenPIDParamString = Integer.toString(-1);
		}
		if (screenPIPParamString == null)
		{
			screenPIPParamString = "0.0.0.0";
		}
		if (screenPortParamString == null)
		{
			screenPortParamString = Integer.toString(-1);
		}

		boolean refreshModelConfigRequired = false;
		// A model of "-1" resets all screen fields and disables the switch, and any PID, IP or
		// port passed in is ignored.
		if (isUnset(screenModelParamString))
		{
			handleInvalidModel(prefEdit, screenModel);
			setSwitchState(screenadapter, 0, false);
		}
		else {
			String alternativeScreenModelParamString = screenModelParamString;
			// Model index 6 is handled as model index 3
			if (screenModelParamString != null &&
				screenModelParamString.equalsIgnoreCase(Integer.toString(6)))
			{
				screenModelParamString = Integer.toString(3);
				// Only the 6-to-3 remap can request a window refresh, and only when the stored
				// model was already index 3; for example old model 3 with incoming "6" gives true,
				// while incoming "3" gives false.
				refreshModelConfigRequired =
					screenModelParamString.equalsIgnoreCase(oldModelIndex);
			}
			// Runs after the remap, so index 6 is stored as the model for index 3.
			applyScreenIndex(prefEdit, screenModel, screenModelParamString);



			// Saved after the model, so the editor holds the new model and its fields together
			// when apply runs.
			saveScreenSettings(prefEdit, screenPIDParamString, screenPIPParamString, screenPortParamString, screenAdapterParamBoolean);
			// The unmapped index is used for the switch state, so an incoming "6" still enables
			// the switch.
			int screenTypeIndex = Integer.parseInt(alternativeScreenModelParamString);
			setSwitchState(screenadapter, screenTypeIndex, screenAdapterParamBoolean);
		}
		// apply() writes asynchronously, and the registered listener then fires
		// onSharedPreferenceChanged for each changed key.
		prefEdit.apply();
		// The window is refreshed directly only in the remap case, where the stored model name
		// does not change and so no preference change event would trigger it.
		if (refreshModelConfigRequired)
		{
			refreshScreenWindow(settings);
		}
	}

	/**
	 * Maps a list index to a lower-cased model name: an index outside the list's entry values
	 * gives "", indexes 1 to 5 give brand names, and 0 gives "none".
	 */
	private String modelForIndex(ListPreference screenModel, int newIndex)
	{
		String result;
		// The bound comes from the entry values loaded from XML, so an index past that list is
		// rejected even if the switch below would know it.
		if (newIndex < 0 || newIndex >= screenModel.getEntryValues().length)
		{
			result = "";
		}
		else
		{
			switch (newIndex)
			{
				case 1:
					result = ScreenConstants.necBrand.toLowerCase();
					break;
				case 2:
					result = ScreenConstants.samsungBrand.toLowerCase();
					break;
				case 3:
					result = ScreenConstants.philipsBrand.toLowerCase();
					break;
				case 4:
					result = ScreenConstants.lgBrand.toLowerCase();
					break;
				case 5:
					result = ScreenConstants.sonyBraviaBrand.toLowerCase();
					break;
				// Reached for 0 and for any in-range index above 5.
				default:
					result = "none".toLowerCase();
					break;
			}
		}
		return result;
	}

	/**
	 * Complete means player id, company id, host name, port and connection mode are all non-empty;
	 * any single empty value makes it false.
	 */
	public boolean isConfigComplete()
	{
		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		boolean isComplete = true;
		if (settings.getString("pref_playerIdent_key", "").equals(""))
			isComplete = false;
		if (settings.getString("pref_companyIdent_key", "").equals(""))
			isComplete = false;
		if (settings.getString("pref_hostname_key", "").equals(""))
			isComplete = false;
		if (settings.getString("pref_port_key", "").equals(""))
			isComplete = false;
		if (settings.getString("pref_connectionmode_key", "").equals(""))
			isComplete = false;
		return isComplete;
	}

	/**
	 * Request code 1 is the code launchMediaContactInit passes to startActivityForResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imData)
	{
		LogUtil.error(TAG, "onSharedPreferenceChanged", "[SYNCHRO_HTTP] onActivityResult requestCode["+requestCode+"] resultCode["+resultCode+"]");

		switch (requestCode)
		{
			// After the init activity returns, the configuration file path is reset and the
			// version is requested again; the value arrives later through the result receiver.
			case 1:
				// Update the mediacontactpathname
				Util.MC_CONFIG_FILE = Util.getM4DDatabaseFolder() + "/mcconfig.ini";

				// Read the version code
				readMediaContactValue("Version");
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read the Previewer value from MediaContact
		if (!readMediaContactValue("Previewer")) {
			Toast.makeText(Util.getContext(), getResources().getString(R.string.toast_no_mediacontact_package), Toast.LENGTH_LONG).show();
		}

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// The listener is registered before the screen types load, so the automatic selection
		// below fires onSharedPreferenceChanged for pref_screenType_key, and the port correction
		// may fire it for pref_port_key; preferenceAdapter, still null then, is not refreshed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, new IntentFilter("com.almevel.m4dplayer.UPDATE_SCREEN_PREF"));

		// load the screen types list into a preference
		ListPreference screenTypePreference = (ListPreference)findPreference("pref_screenType_key");
		// The list starts disabled with a "not available" summary and is enabled only after the
		// XML parses, so a missing or unreadable file leaves it in that state.
		screenTypePreference.setSummary(R.string.pref_screenType_not_available);
		screenTypePreference.setEnabled(false);
		// try-with-resources closes the stream on both success and failure.
		try (FileInputStream in = new FileInputStream(new File(Util.getM4DDatabaseFolder() + "/T_M4DScreensTypes.xml")))
		{
			InputSource src = new InputSource(in);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList typeBDD = (NodeList)xpath.compile("/Types/Type").evaluate(src, XPathConstants.NODESET);
			for (int i = 0; i < typeBDD.getLength(); i ++)
			{
				Element elm = (Element)typeBDD.item(i);
				// Repeated Ids overwrite earlier entries, so the last Type element with a given Id
				// wins.
				screenTypeNames.put(elm.getAttribute("Id"), elm.getAttribute("strName"));
			}
			screenTypePreference.setEnabled(true);
			screenTypePreference.setSummary("");
			// Entries and entry values come from values() and keySet() of the same table, which is
			// not changed between the two calls, so each name stays at the same position as its
			// Id.
			screenTypePreference.setEntries((CharSequence[])screenTypeNames.values().toArray(new String[screenTypeNames.size()]));
			screenTypePreference.setEntryValues((CharSequence[])screenTypeNames.keySet().toArray(new String[screenTypeNames.size()]));
			// With exactly one type available it is selected automatically, and the summaries are
			// refreshed straight away.
			if (screenTypeNames.size() == 1)
			{
				screenTypePreference.setValueIndex(0);
				updateSummaries(this.getPreferenceScreen().getSharedPreferences());
			}
		}
		catch (Exception err)
		{
		}

		// Enforce the orientation setting
		String orientationChoice = this.getPreferenceScreen().getSharedPreferences().getString("pref_orientation_key", "");
		// getActivity() must be non-null here; the orientation is applied from the stored choice
		// even when it is empty.
		M4DConfigActivity.applyOrientation(getActivity().getWindowManager(), orientationChoice);

		// Get a reference to the preference screen adapter and keep it in a field
		preferenceAdapter = (BaseAdapter)getPreferenceScreen().getRootAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast assumes the platform root view is a LinearLayout; the null check skips the
		// padding when no view was created.
		LinearLayout v = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		// Add some top padding
		if (v != null)
		{
			// 30 pixels of top padding only; the other sides stay at 0.
			v.setPadding(0, 30 ,0, 0);
		}
		return v;
	}

	@Override
	public void onDestroy()
	{
		// Both registrations made in onCreate are removed here, so no callback reaches a destroyed
		// fragment.
		super.onDestroy();

		// Unregister from receiving notifications.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Any click in the tree restarts the activity's touch timer before normal handling.
		M4DConfigActivity.resetTouchTimer();
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();

		// Write all the nice things from M4D into MediaContact
		if(Registry.IsM4DSynchro())
		{
			// Connection type and proxy credentials are pushed to the service once, and deleting
			// the flag below keeps this from running again on the next resume.
			String ConnectionType = settings.getString("pref_connectionmode_key", "HTTP");
			writeMediaContactValue("ConnectionType", ConnectionType);
			String ProxyUserName = settings.getString("pref_proxy_login_key", "");
			writeMediaContactValue("ProxyUserName", ProxyUserName);
			String ProxyPassword = settings.getString("pref_proxy_pwd_key", "");
			writeMediaContactValue("ProxyPassword", ProxyPassword);

			// Runs only inside the synchro branch, after all three writes have been requested.
			Util.DeleteFlagM4DSynchro();
		}

		// Each read is asynchronous: the call only starts the service, and PrefSyncListener
		// applies each value later, so the summaries rebuilt at the end of onResume may still show
		// older values.
		readMediaContactValue("UserIdentifier");
		readMediaContactValue("CompanyIdentifier");
		readMediaContactValue("ConnectionType");
		readMediaContactValue("IPAddress");
		readMediaContactValue("PortNumber");
		readMediaContactValue("ProxyUserName");
		readMediaContactValue("ProxyPassword");
		readMediaContactValue("StartOnBoot");
		readMediaContactValue("MediaHistories");
		readMediaContactValue("VideoModeOpenGL");
		readMediaContactValue("PlayerLog");
		readMediaContactValue("Version");
		readMediaContactValue("VideoPreloadEnabled");
		readMediaContactValue("ScreenSyncMaster");
		readMediaContactValue("ScanCommand");
		readMediaContactValue("OnMediaStartCommand");
		readMediaContactValue("HttpPort");
		readMediaContactValue("MaxOfflineTime");
		readMediaContactValue("WatchdogTimeout");
		readMediaContactValue("ForceMediaLogging");
		readMediaContactValue("Transparent");
		readMediaContactValue("TextRenderingHint");

		// "none" as the default means the legacy migration never matches an unset model.
		String summary = settings.getString("pref_screenmodel_key", "none");

		// Test model as string
		boolean refreshModelConfigRequired = migratePhilipsModel(editor, summary);
		// Applied even when nothing was put, which leaves the stored values unchanged.
		editor.apply();

		// Window settings are reapplied only when the model name was rewritten.
		if (refreshModelConfigRequired)
		{
			refreshScreenWindow(settings);
		}

		updateSummaries(this.getPreferenceScreen().getSharedPreferences());
	}

	/**
	 * Returns the API HTTP port, defaulting to "8080" when unset; a stored empty string is
	 * replaced by "0", written back and shown in the field.
	 */
	private String getApiHttpPort(SharedPreferences settings)
	{
		String httpPort = settings.getString("pref_apiHttpPort_key", "8080");
		// Writing "0" fires onSharedPreferenceChanged again for this key, which returns the now
		// non-empty value without writing again, so the loop stops after one pass.
		if (httpPort.isEmpty())
		{
			httpPort = "0";
			setApiHttpPort(settings, httpPort);
		}
		return httpPort;
	}

	private void setApiHttpPort(SharedPreferences settings, String httpPort)
	{
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("pref_apiHttpPort_key", httpPort);
		prefEditor.apply();
		((EditTextPreference) findPreference("pref_apiHttpPort_key")).setText(httpPort);
	}

	/**
	 * Same pattern as the HTTP port with "0" as both default and replacement; updateSummaries
	 * shows 0 as disabled.
	 */
	private String getMaxOfflineTime(SharedPreferences settings)
	{
		String maxOfflineTime = settings.getString("pref_maxOfflineTime_key", "0");
		if (maxOfflineTime.isEmpty())
		{
			setMaxOfflineTime(settings, "0");
			maxOfflineTime = "0";
		}
		return maxOfflineTime;
	}

	private void setMaxOfflineTime(SharedPreferences settings, String maxOfflineTime)
	{
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("pref_maxOfflineTime_key", maxOfflineTime);
		prefEditor.apply();
		((EditTextPreference) findPreference("pref_maxOfflineTime_key")).setText(maxOfflineTime);
	}

	/**
	 * Defaults to "30" when unset, but an empty stored value becomes "0", which the summary shows
	 * as disabled.
	 */
	private String getWatchdogTimeout(SharedPreferences settings)
	{
		String watchdogTimeout = settings.getString("pref_watchdog_timeout_key", "30");
		// Example: the user clears the field, the stored "" becomes "0", and "0" is sent to the
		// service as WatchdogTimeout.
		if (watchdogTimeout.isEmpty())
		{
			watchdogTimeout = "0";
			setWatchdogTimeout(settings, watchdogTimeout);
		}
		return watchdogTimeout;
	}

	/**
	 * Updates both the stored value and the edit field's text so the dialog opens with the
	 * corrected value.
	 */
	private void setWatchdogTimeout(SharedPreferences settings, String watchdogTimeout)
	{
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("pref_watchdog_timeout_key", watchdogTimeout);
		prefEditor.apply();
		((EditTextPreference) findPreference("pref_watchdog_timeout_key")).setText(watchdogTimeout);
	}

	/**
	 * Called on the main thread for each changed key; it first forwards the value or refreshes the
	 * screen window, then always rebuilds all summaries.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings, String key)
	{
		LogUtil.error(TAG, "onSharedPreferenceChanged", "Updating preference " + key);
		// The connection keys above do nothing here; they reach the service only through
		// launchMediaContactInit and the synchro push in onResume.
		switch (key)
		{
			case "pref_connectionmode_key":
				break;
			case "pref_playerIdent_key":
				break;
			case "pref_companyIdent_key":
				break;
			case "pref_hostname_key":
				break;
			case "pref_port_key":
				break;
			case "pref_watchdog_timeout_key":
				writeMediaContactValue("WatchdogTimeout", getWatchdogTimeout(settings));
				break;
			case "pref_proxy_login_key":
				String ProxyUserName = settings.getString("pref_proxy_login_key", "");
				writeMediaContactValue("ProxyUserName", ProxyUserName);
				break;
			case "pref_proxy_pwd_key":
				String ProxyPassword = settings.getString("pref_proxy_pwd_key", "");
				writeMediaContactValue("ProxyPassword", ProxyPassword);
				break;
			case "pref_startOnBoot_key":
				boolean bStartOnBoot = settings.getBoolean("pref_startOnBoot_key", false);
				if (bStartOnBoot)
				{
					Toast.makeText(Util.getContext(), getResources().getString(R.string.toast_disable_screen_lock), Toast.LENGTH_LONG).show();
				}
				writeMediaContactValue("StartOnBoot", bStartOnBoot ? "1" : "0");
				break;
			case "pref_mediaHistories_key":
				boolean bMediaHistories = settings.getBoolean("pref_mediaHistories_key", false);
				writeMediaContactValue("MediaHistories", bMediaHistories ? "1" : "0");
				break;
			case "pref_videoModeOpenGL_key":
				boolean bVideoModeOpenGL = settings.getBoolean("pref_videoModeOpenGL_key", false);
				writeMediaContactValue("VideoModeOpenGL", bVideoModeOpenGL ? "1" : "0");
				break;
			case "pref_playerLog_key":
				writeMediaContactValue("PlayerLog", settings.getString("pref_playerLog_key", "0"));
				break;
			case "pref_videoPreloadEnabled_key":
				boolean bVideoPreloadEnabled = settings.getBoolean("pref_videoPreloadEnabled_key", false);
				writeMediaContactValue("VideoPreloadEnabled", bVideoPreloadEnabled ? "1" : "0");
				break;
			// Choosing a screen type runs the init command if one exists, before the window is
			// reapplied.
			case "pref_screenType_key":
				M4DConfigActivity.runInitCommandIfPresent();
				refreshScreenWindow(settings);
				break;
			case "pref_screensyncmaster_key":
				String ScreenSyncMaster = settings.getString("pref_screensyncmaster_key", "");
				writeMediaContactValue("ScreenSyncMaster", ScreenSyncMaster);
				break;
			case "pref_scancommand_key":
				String ScanCommand = settings.getString("pref_scancommand_key", "");
				writeMediaContactValue("ScanCommand", ScanCommand);
				break;
			case "pref_onMediaStartCommand_key":
				String OnMediaStartCommand = settings.getString("pref_onMediaStartCommand_key", "");
				writeMediaContactValue("OnMediaStartCommand", OnMediaStartCommand);
				break;
			// Reading through getApiHttpPort turns an emptied field into "0" before it is sent.
			case "pref_apiHttpPort_key":
				String httpPort = getApiHttpPort(settings);
				writeMediaContactValue("HttpPort", httpPort);
				break;
			case "pref_maxOfflineTime_key":
				String maxOfflineTime = getMaxOfflineTime(settings);
				writeMediaContactValue("MaxOfflineTime", maxOfflineTime);
				break;
			// These six keys share one window refresh and then fall through to default, which does
			// nothing more.
			case "pref_screenpip_key":
			case "pref_screenport_key":
			case "pref_screenmodel_key":
			case "pref_orientation_key":
			case "pref_screenpid_key":
			case "pref_screenadapter_key":
				refreshScreenWindow(settings);
			default:
				break;
		}
		// Update the text and summary boxes
		updateSummaries(settings);
		// Only these four keys redraw the list; the null check covers changes fired during
		// onCreate before the adapter is stored.
		if(preferenceAdapter != null && (key.equals("pref_connectionmode_key") || key.equals("pref_hostname_key") || key.equals("pref_port_key") || key.equals("pref_screenmodel_key")))
		{
			preferenceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds every displayed summary from the stored values and, as side effects, updates the
	 * screen-control fields and may correct the stored port or API HTTP port.
	 */
	private void updateSummaries(SharedPreferences settings)
	{
		// Update SUMMARY of Text Preferences
		String[] prefs =
		{
			"pref_playerIdent_key", "pref_companyIdent_key", "pref_hostname_key", "pref_port_key", "pref_playerLog_key", "pref_screenpip_key",
			"pref_screenpid_key", "pref_screenport_key", "pref_screensyncmaster_key", "pref_scancommand_key", "pref_onMediaStartCommand_key"
		};
		// findPreference returning null for any of these keys would throw, so all of them must
		// exist in the loaded XML.
		for (String prefName : prefs)
		{
			Preference pref = findPreference(prefName);
			pref.setSummary(settings.getString(prefName, ""));
		}
		// The summary is replaced only when the stored Id is in screenTypeNames; otherwise the
		// existing summary stays.
		String screenID = settings.getString("pref_screenType_key", "");
		String screenName = (String)screenTypeNames.get(screenID);
		// Example: a known Id whose name is "Main" gives "Main (1920x1080)" when the activity
		// reports those dimensions.
		if (screenName != null)
		{
			findPreference("pref_screenType_key").setSummary(String.format("%s (%dx%d)", screenName, M4DConfigActivity.getScreenWidth(), M4DConfigActivity.getScreenHeight()));
		}

		// Update SUMMARY of List Preferences
		ListPreference lp = (ListPreference)findPreference("pref_orientation_key");
		lp.setSummary(lp.getEntry());
		lp = (ListPreference)findPreference("pref_connectionmode_key");
		lp.setSummary(lp.getEntry());

		// Update SUMMARY of Concatenated Connection Summary
		Preference pc = (PreferenceScreen)findPreference("pref_connection_key");
		String hostname = settings.getString("pref_hostname_key", "");
		String port = settings.getString("pref_port_key", "");
		// The combined connection summary is set only when both host and port are non-empty; lp
		// still points to the connection-mode list here.
		if (!hostname.isEmpty() && !port.isEmpty())
		{
			CharSequence connectionMode = lp.getEntry();
			pc.setSummary(hostname + ":" + port + " (" + connectionMode + ")");
		}

		// Update proxy login
		String proxyLogin = settings.getString("pref_proxy_login_key", "");
		Preference epUsername = findPreference("pref_proxy_login_key");
		epUsername.setSummary(proxyLogin);

		// Model has changed, update screen ADAPTER
		ListPreference screenModel = (ListPreference)findPreference("pref_screenmodel_key");
		PreferenceScreen screenControlPref = (PreferenceScreen) findPreference("pref_screencontrol_key");

		// The list summary still holds the entry shown on the previous pass, so comparing it with
		// the current entry detects a model change since then.
		String screenModelSummary = (String)screenModel.getSummary();
		String screenModelEntryString = (String)screenModel.getEntry();
		boolean modelChanged = isModelChanged(screenModelSummary, screenModelEntryString);
		// True only for a move from an invalid to a valid model; the summary is overwritten on the
		// next line, so this must be computed first.
		boolean modelIsValidNow = !M4DConfigActivity.isValidScreenType(screenModelSummary) && M4DConfigActivity.isValidScreenType(screenModelEntryString);
		screenModel.setSummary(screenModelEntryString);

		screenControlPref.setSummary(screenModelEntryString);
		updateScreenPreferences(modelChanged, modelIsValidNow);

		// The standby list shows its current entry the same way as the orientation and connection
		// lists.
		lp = (ListPreference)findPreference("pref_standby_key");
		lp.setSummary(lp.getEntry());

		// Update maxOfflineTime summary
		String maxOfflineTime = settings.getString("pref_maxOfflineTime_key", "");
		String summary;
		// Both empty and "0" count as disabled; any other value is placed between two resource
		// strings without checking it.
		if (maxOfflineTime.isEmpty() || maxOfflineTime.equals("0"))
		{
			summary = getResources().getString(R.string.pref_maxOfflineTime_summary_disabled);
		}
		else
		{
			summary = getResources().getString(R.string.pref_maxOfflineTime_summary_begin) + " " + maxOfflineTime + " " + getResources().getString(R.string.pref_maxOfflineTime_summary_end);
		}
		findPreference("pref_maxOfflineTime_key").setSummary(summary);

		// Update watchdog timeout summary
		String watchdogTimeout = settings.getString("pref_watchdog_timeout_key", "");
		if (watchdogTimeout.isEmpty() || watchdogTimeout.equals("0"))
		{
			summary = getResources().getString(R.string.pref_watchdog_timeout_summary_disabled);
		}
		else
		{
			summary = watchdogTimeout + " " + getResources().getString(R.string.pref_watchdog_timeout_summary_end);
		}
		findPreference("pref_watchdog_timeout_key").setSummary(summary);

		// Update Screen Sync Master summary
		String stringScreenSyncMaster = settings.getString("pref_screensyncmaster_key", "");
		findPreference("pref_screensyncmaster_key").setSummary(stringScreenSyncMaster);

		// Update Scan command summary
		String stringScanCommand = settings.getString("pref_scancommand_key", "");
		// An empty command shows a hint instead of a blank summary; the stored value is not
		// changed.
		if (stringScanCommand.isEmpty()) {
			stringScanCommand = getResources().getString(R.string.pref_scan_command_hint);
		}
		findPreference("pref_scancommand_key").setSummary(stringScanCommand);

		// Update On media start command summary
		String stringOnMediaStartCommand = settings.getString("pref_onMediaStartCommand_key", "");
		if (stringOnMediaStartCommand.isEmpty()) {
			stringOnMediaStartCommand = getResources().getString(R.string.pref_onmediastart_command_hint);
		}
		findPreference("pref_onMediaStartCommand_key").setSummary(stringOnMediaStartCommand);

		// Update api HTTP port summary
		findPreference("pref_apiHttpPort_key").setSummary(getApiHttpPort(settings));

		// Update Version Key & Summary
		EditTextPreference ep = (EditTextPreference)findPreference("pref_version_key");
		// The title shows the runtime version and the summary is a fixed build string.
		ep.setTitle("Version: " + Util.getM4DVersion());
		ep.setSummary("Build: 6.3.0.8-b472acbf");

		// Correct the port number to agree with the connection mode
		EditTextPreference epPortNumber = (EditTextPreference)findPreference("pref_port_key");
		// "TCP" is the default here, so an unset mode gets the TCP port correction.
		String connectionMode = settings.getString("pref_connectionmode_key", "TCP");
		// Only the default ports of the other modes and empty values are replaced; a custom port
		// such as 8443 is kept, and an unknown mode changes nothing.
		switch (connectionMode)
		{
			case "TCP":
				// Example: switching from HTTP to TCP while the port is "80" stores "1300".
				if (port.equals("80") || port.equals("443") || port.isEmpty())
				{
					setPortPreference("1300");
				}
				break;
			case "HTTP":
				if (port.equals("1300") || port.equals("443") || port.isEmpty())
				{
					setPortPreference("80");
				}
				break;
			case "HTTPS":
				if (port.equals("1300") || port.equals("80") || port.isEmpty())
				{
					setPortPreference("443");
				}
				break;
		}
	}

	/**
	 * Stores the port synchronously and updates the edit field text; the commit fires
	 * onSharedPreferenceChanged for pref_port_key, whose summary rebuild sees the corrected port
	 * and so does not change it again.
	 */
	public void setPortPreference(String port)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("pref_port_key", port);
		// commit() rather than apply(), so the new port is already stored when the change callback
		// runs.
		prefEdit.commit();
		EditTextPreference epPortNumber = (EditTextPreference)findPreference("pref_port_key");
		epPortNumber.setText(port);
	}

	// Start MediaContact Activity using an Intent
	public void launchMediaContactInit()
	{
		// Sends the current connection settings to the init activity; the result comes back to
		// onActivityResult with request code 1.
		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		Intent myIntent = new Intent("com.almevel.mediacontactlib.McClientInitActivity");
		myIntent.putExtra("UserIdentifier", settings.getString("pref_playerIdent_key", ""));
		myIntent.putExtra("CompanyIdentifier", settings.getString("pref_companyIdent_key", ""));
		myIntent.putExtra("IPAddress", settings.getString("pref_hostname_key", ""));
		myIntent.putExtra("PortNumber", settings.getString("pref_port_key", ""));
		myIntent.putExtra("ConnectionType", settings.getString("pref_connectionmode_key", ""));
		// Both flags are sent as booleans, not as strings.
		myIntent.putExtra("StartService",true);
		myIntent.putExtra("AutoConnect",true);

		try
		{
			// When no activity handles this action, the catch below shows a toast instead of
			// crashing.
			startActivityForResult(myIntent, 1);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(Util.getContext(), getResources().getString(R.string.toast_no_mediacontact_package), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends one WRITE request to the configuration service without waiting for a result; a service
	 * that cannot be started is only logged.
	 */
	final void writeMediaContactValue(String key, String data)
	{
		// Keys in mediaContactKeys get the REGISTRY_M4D_ prefix, for example StartOnBoot becomes
		// REGISTRY_M4D_StartOnBoot, while ConnectionType and the proxy keys are sent unchanged.
		if (mediaContactKeys.contains(key)) // Modify the key name if it requires it
		{
			key = "REGISTRY_M4D_" + key;
		}
		Intent configService = new Intent().setClassName("com.almevel.mediacontact",
			"com.almevel.mediacontactlib.McClientConfigurationService");
		configService.setAction(ConfigAction.WRITE.name());
		configService.putExtra(ConfigExtra.KEY.name(), key);
		configService.putExtra(ConfigExtra.VALUE.name(), data);

		ComponentName cn = null;
		try
		{
			cn = Util.getContext().startService(configService);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Fail to start McClientConfigurationService service");
		}
		// startService returns null when the service is not found, and cn also stays null when the
		// call threw; in both cases only a log line is written.
		if (cn == null)
		{
			Log.e(TAG, getResources().getString(R.string.toast_no_mediacontact_package));
			return;
		}
	}

	/**
	 * Start a service which will read a MediaContact value and deliver it through the result receiver
	 *  @return true if McClientConfigurationService could be started
	 */
	private boolean readMediaContactValue(String key)
	{
		if (mediaContactKeys.contains(key)) // Modify the key name if it requires it
		{
			key = "REGISTRY_M4D_" + key;
		}
		// The Handler on the main looper makes the receiver run its listener on the main thread,
		// where it can update preferences and views.
		McConfigResultReceiver receiver = new McConfigResultReceiver(new Handler(Util.getContext().getMainLooper()));
		receiver.setListener(new PrefSyncListener(this));

		Intent configService = new Intent();
		configService.setClassName("com.almevel.mediacontact",
			"com.almevel.mediacontactlib.McClientConfigurationService");
		configService.setAction(ConfigAction.READ.name());
		configService.putExtra(ConfigExtra.KEY.name(), key);
		// The receiver goes with the READ request so the service can return the value for this
		// key; the prefix rule is the same as for writes.
		configService.putExtra(ConfigExtra.RESULT_RECEIVER.name(), receiver);

		// Start the service
		ComponentName cn = null;
		try
		{
			cn = Util.getContext().startService(configService);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Fail to start McClientConfigurationService service");
		}

		// False only means the service could not be started; true does not mean a value has
		// arrived yet.
		if (cn == null)
		{
			Log.e(TAG, getResources().getString(R.string.toast_no_mediacontact_package));
			return false;
		}
		else
		{
			return true;
		}
	}
	/**
	 * Reads the daydream flag directly from the default preferences; an unset value counts as
	 * enabled.
	 */
	public static boolean isDaydreamModeEnabled()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
		return sharedPref.getBoolean("pref_daydream_mode_key", true);
	}

	/**
	 * commit() writes synchronously, so a read right after this returns the new value.
	 */
	public static void setDaydreamMode(boolean daydreamMode)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("pref_daydream_mode_key", daydreamMode);
		editor.commit();
	}
}
