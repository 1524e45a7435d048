/*
 * Asks a version-check server whether this app build may run and reports a status plus a message
 * to the callback given at construction. checkVersion posts the app name, version code, device id,
 * locale, OS release and site id. It then scans the plain-text reply for RESULT=OK, RESULT=STOP
 * and RESULT=WARNING, in that order, and cuts the accompanying text out of it. Each path ends by
 * calling handleResult, which forwards to the callback. Offline devices get UNKNOWN, and a failed
 * request or malformed reply gets ERROR with a localized message.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.ReturnObjects.RO;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class which handle the full version checking.
 * 
 */
public class ClientVersionChecker {
	private static final String TAG = ClientVersionChecker.class.getName();
	/**
	 * The result status of the full version check
	 * 
	 */
	public enum eVersionCheckStati {OK,  WARNING , STOP, ERROR, UNKNOWN};
	
	/**
	 * The protected(!) constructor
	 */
	protected ClientVersionChecker()
	{
		//public class should only instanciated via constructor...
	}


	/**
	 * Receives every result. The protected no-argument constructor leaves it null.
	 */
	private IClientVersionChecker m_callback = null;

	/**
	 * The public constructor which expect the implementation from the IClientVersionChecker-Interface
	 * @param callback the implementation from the IClientVersionChecker-Interface
	 */
    public ClientVersionChecker(IClientVersionChecker callback)
	{
		m_callback = callback;
	}
	

    /**
     * The method which checks the app version against the version check server
     * @param context the context to determine some parameters  
     */
	public void checkVersion(Context context){
        Log.v(TAG, "checkVersion");

		InternetConnector net = new InternetConnector();
		String strURL = "https://sub25.vendor.example/iphonerep/versioncheck/versioncheck.aspx";

		// Without a connection the check reports UNKNOWN with an empty message and sends nothing.
		boolean isOnline = InternetConnector.isOnline(context);
		if (!isOnline) {
            handleResult(eVersionCheckStati.UNKNOWN, "");
            return;
		}
		
		String deviceID = DeviceIdentifier.getDeviceIdentifier(context);
		// A null device identifier is replaced by a fixed marker so the id field is always sent.
		if (deviceID == null)
			deviceID = "not_from_market";

		String lang = "";
		Configuration config = context.getResources().getConfiguration();
		// Both lang and language carry the same locale string, e.g. "de_DE". Without a locale they
		// are sent empty.
		if(config.locale != null){
			lang = config.locale.toString();
		}

		List<NameValuePair> values = new ArrayList<>();
		values.add(new BasicNameValuePair("appname", context.getString(R.string.location_name)));
		values.add(new BasicNameValuePair("vintern", String.valueOf(StaticMethods.getVersionCode(context))));
		values.add(new BasicNameValuePair("id", deviceID));
		values.add(new BasicNameValuePair("lang", lang));
		values.add(new BasicNameValuePair("language", lang));
		values.add(new BasicNameValuePair("sysver", Build.VERSION.RELEASE));
		values.add(new BasicNameValuePair("sysname", "Android"));
        values.add(new BasicNameValuePair("siteid", context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2)));
        values.add(new BasicNameValuePair("appenv", "distribution"));

		RO poRO = net.postData(strURL, values);
		
		if (!poRO.ok) {
			handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.postdata_failed));
			return ;
		}
		String result = (String)poRO.getObject();
		// Markers are matched with contains, so a reply holding RESULT=OK is treated as OK even if
		// other markers also appear.
		if (result.contains("RESULT=OK")) {
			// An OK reply without INTROTEXT= is plain OK with a null message. With it,
			// INTROTEXTTS= must also be present.
			if (result.length() > 0 && result.contains("INTROTEXT=")) {
				if (result.length() > 0 && result.contains("INTROTEXTTS=")) {
					// The intro text runs from just after the 10-character INTROTEXT= up to #END.
					// The timestamp is the trimmed rest after the 12-character INTROTEXTTS=. E.g.
					// "RESULT=OK INTROTEXT=Hallo#END INTROTEXTTS=123" yields "Hallo" and "123".
					// The reply must contain #END after the intro text for this cut to work.
					String introText = ReplaceHTMLCharacters(result.substring(result.indexOf("INTROTEXT=") + 10, result.indexOf("#END")));
					String introTS = ReplaceHTMLCharacters(result.substring(result.indexOf("INTROTEXTTS=") + 12,result.length()).trim());
					// The timestamp is only checked for being non-empty and is not passed on; only
					// the intro text reaches the callback.
					if (introText.length() == 0)
						handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_ok_but_no_text));
					else if (introTS.length() == 0)
						handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_ok_but_no_timestamp));
					else
					{
						try  {
				    	    handleResult(eVersionCheckStati.OK, introText);
				    	}  catch(NumberFormatException nfe)
						{
				    		handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_ok_but_no_timestamp));
							return ;
				        }
					}
					return ;
				} else {
					handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_ok_but_no_timestampfield));
					return ;
				}
			} else {
				handleResult(eVersionCheckStati.OK, null);
				return ;
			}
		} else if (result.contains("RESULT=STOP")) {
			if (result.length() > 0 && result.contains("TEXT=")) {
				// The stop text is everything after the first TEXT=, so "RESULT=STOP TEXT=Bitte
				// &auml;ndern" gives "Bitte ändern". An empty remainder becomes ERROR instead of
				// STOP.
				String stopText = ReplaceHTMLCharacters(result.substring(result.indexOf("TEXT=") + 5));
				if (stopText.length() == 0)
				{
					handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_stop_but_no_text));
					return ;
				}
				else 
				{
					handleResult(eVersionCheckStati.STOP, stopText);
					return ;
				}
			} else {
				handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_stop_but_no_textfield));
				return ;
			}
		} else if (result.contains("RESULT=WARNING")) {
			if (result.length() > 0 && result.contains("TEXT=")) {
				// Uses the same cut as the stop branch: the warning text is all that follows the
				// first TEXT=.
				String warningText = ReplaceHTMLCharacters(result.substring( result.indexOf("TEXT=") + 5));
				if (warningText.length() == 0)
				{
					handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_warning_but_no_text));
					return ;
				}
				else
				{
					handleResult(eVersionCheckStati.WARNING, warningText);
					return ;
				}
			} else {
				handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.result_warning_but_no_textfield));
				return ;
			}
		} else {
			// A reply with none of the three markers is reported as ERROR, with the raw reply
			// appended to the message.
			handleResult(eVersionCheckStati.ERROR, SlitteApp.getAppContext().getString(R.string.unknown_fullversionchecker_answer) + result);
			return ;
		}
	}
	
	/**
	 * Turns the listed umlaut entities, and the entity mapped to ß, into their characters. Other
	 * entities are left as they are.
	 */
	private String ReplaceHTMLCharacters(String text){
        Log.v(TAG, "ReplaceHTMLCharacters");
		text = text.replaceAll("&auml;", "ä");
		text = text.replaceAll("&Auml;", "Ä");
		text = text.replaceAll("&ouml;", "ö");
		text = text.replaceAll("&Ouml;", "Ö");
		text = text.replaceAll("&uuml;", "ü");
		text = text.replaceAll("&Uuml;", "Ü");
		text = text.replaceAll("&zslig;", "ß");
		return text;
	}
	

	/**
	 * Forwards straight to the callback, so the callback runs on whatever thread called
	 * checkVersion.
	 */
	private void handleResult(eVersionCheckStati result, String message) {
        Log.v(TAG, "handleResult");
	    m_callback.callbackClientVersionCheckResult(result, message);
	}
}
