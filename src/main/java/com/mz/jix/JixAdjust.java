/*
 * Wraps the Adjust SDK behind static methods and relays its callbacks as named notes through
 * EventManager. initialize must run first, from the Application: it reads the app token from
 * resources, configures a delayed production start, installs five result listeners and registers
 * activity callbacks that forward resume and pause to Adjust. start later adds session callback
 * parameters from a JSON object and calls sendFirstPackages, which ends the delay. trackEvent
 * builds an AdjustEvent from a JSON description, and toJson serializes attribution data for both
 * getAttribution and the attribution-changed note. Most other methods pass their arguments
 * straight to Adjust.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JixAdjust
{
	/**
	 * Set only by initialize; null before it runs.
	 */
	private static String _appToken;
	public static  String deeplink;
	//
	static final  String   kAdjustAttributionDataAvailable   = "AdjustAttributionDataAvailable";
	/**
	 * Note names, one for each listener installed in setListeners; kAdjustAttributionDataAvailable
	 * above is used by the attribution listener.
	 */
	static final  String   kAdjustEventTrackingFailed        = "AdjustEventTrackingFailed";
	static final  String   kAdjustEventTrackingSucceeded     = "AdjustEventTrackingSucceeded";
	static final  String   kAdjustSessionTrackingFailed      = "AdjustSessionTrackingFailed";
	static final  String   kAdjustSessionTrackingSucceeded   = "AdjustSessionTrackingSucceeded";

	

	public static void addSessionCallbackParameter(String key, String value) {
		Adjust.addSessionCallbackParameter(key, value);
	}

	public static void addSessionPartnerParameter(String key, String value) {
		Adjust.addSessionPartnerParameter(key, value);
	}

	/**
	 * Requires Core.getActivity() to return an activity at call time, since the application
	 * context is taken from it.
	 */
	public static void gdprForgetMe() {
		Adjust.gdprForgetMe(Core.getActivity().getApplicationContext());
	}

	public static String getAdid() {
		return Adjust.getAdid();
	}

	public static String getAppToken() {
		return _appToken;
	}

	/**
	 * Returns an empty string while Adjust has no attribution, otherwise the JSON from toJson, so
	 * callers test for emptiness rather than null.
	 */
	public static String getAttribution() {
		AdjustAttribution adjustAttribution = Adjust.getAttribution();
		if (adjustAttribution == null) {
			return "";
		}
		else {
			return toJson(adjustAttribution);
		}
	}

	/**
	 * Must run once before the other methods here reach Adjust; the token comes from the
	 * adjust_app_token string resource.
	 */
	public static void initialize(Application app) {
		_appToken = app.getString(R.string.adjust_app_token);
		final LogLevel adjustLoggingLevel = LogLevel.SUPRESS; //TODO: verbose logging for non-prod?
		// The environment is fixed to production. The trailing true is the Adjust flag that lets
		// the SUPRESS log level take effect.
		AdjustConfig config = 
			new AdjustConfig(
				app,
				_appToken,
				"production",
				true
			);
		// Holds the first session for up to 10 seconds so start can add session callback
		// parameters before anything is sent; the sendFirstPackages call in start ends the wait
		// early.
		config.setDelayStart(10.0);

		config.setLogLevel(adjustLoggingLevel);
		setListeners(config);
		Adjust.onCreate(config);
		Adjust.trackMeasurementConsent(true);
		// Forwarding resume and pause lets Adjust measure sessions; the callbacks cover activities
		// that reach those states after initialize runs.
		AdjustLifecycleCallbacks lifecycleCallbacks =  new AdjustLifecycleCallbacks();
		app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	public static void removeSessionCallbackParameter(String key) {
		Adjust.removeSessionCallbackParameter(key);
	}

	public static void removeSessionPartnerParameter(String key) {
		Adjust.removeSessionPartnerParameter(key);
	}

	public static void resetSessionCallbackParameters() {
		Adjust.resetSessionCallbackParameters();
	}

	public static void resetSessionPartnerParameters() {
		Adjust.resetSessionPartnerParameters();
	}

	public static void sendFirstPackages() {
		Adjust.sendFirstPackages();
	}

	public static void setEnabled(boolean enabled) {
		Adjust.setEnabled(enabled);
	}

	/**
	 * Each listener copies the SDK response fields into a map and posts it under its own note
	 * name. jsonResponse is passed as its string form, or null when absent, so note receivers
	 * never get a JSONObject. Event results add eventToken and callbackId, and both failure
	 * listeners add willRetry.
	 */
	private static void setListeners(AdjustConfig config) {
		config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			@Override
			public void onAttributionChanged(AdjustAttribution attribution) {
				final HashMap<String,Object> userData = new HashMap<>();
				userData.put("attributionData", toJson(attribution));
				EventManager.instance().postIxNote(kAdjustAttributionDataAvailable, userData);
			}
		});

		config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
			@Override
			public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
				final HashMap<String,Object> userData = new HashMap<>();
				userData.put("message",eventSuccessResponseData.message);
				userData.put("timestamp", eventSuccessResponseData.timestamp);
				userData.put("adid", eventSuccessResponseData.adid);
				userData.put(
					"jsonResponse", eventSuccessResponseData.jsonResponse == null 
						? null
						: eventSuccessResponseData.jsonResponse.toString()
				);
				userData.put("eventToken", eventSuccessResponseData.eventToken);
				userData.put("callbackId", eventSuccessResponseData.callbackId);
				EventManager.instance().postIxNote(kAdjustEventTrackingSucceeded, userData);
			}
		});

		config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
			@Override
			public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
				final HashMap<String,Object> userData = new HashMap<>();
				userData.put("message",eventFailureResponseData.message);
				userData.put("timestamp",eventFailureResponseData.timestamp);
				userData.put("adid",eventFailureResponseData.adid);
				userData.put(
					"jsonResponse", eventFailureResponseData.jsonResponse == null 
						? null
						: eventFailureResponseData.jsonResponse.toString()
				);
				userData.put("eventToken",eventFailureResponseData.eventToken);
				userData.put("callbackId",eventFailureResponseData.callbackId);
				userData.put("willRetry",eventFailureResponseData.willRetry);
				EventManager.instance().postIxNote(kAdjustEventTrackingFailed, userData);
			}
		});

		config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
			@Override
			public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
				final HashMap<String,Object> userData = new HashMap<>();
				userData.put("message", sessionSuccessResponseData.message);
				userData.put("timestamp", sessionSuccessResponseData.timestamp);
				userData.put("adid", sessionSuccessResponseData.adid);
				userData.put(
					"jsonResponse", sessionSuccessResponseData.jsonResponse == null 
						? null
						: sessionSuccessResponseData.jsonResponse.toString()
				);
				EventManager.instance().postIxNote(kAdjustSessionTrackingSucceeded, userData);
			}
		});
		config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
			@Override
			public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
				final HashMap<String,Object> userData = new HashMap<>();
				userData.put("message",sessionFailureResponseData.message);
				userData.put("timestamp",sessionFailureResponseData.timestamp);
				userData.put("adid",sessionFailureResponseData.adid);
				userData.put(
					"jsonResponse", sessionFailureResponseData.jsonResponse == null 
						? null
						: sessionFailureResponseData.jsonResponse.toString()
				);
				userData.put("willRetry",sessionFailureResponseData.willRetry);
				EventManager.instance().postIxNote(kAdjustSessionTrackingFailed, userData);
			}
		});
	}

	/**
	 * Parses sessionData as a flat JSON object and adds each key with its string value as a
	 * session callback parameter; for example {"level":"3"} adds level=3 to later sessions.
	 * sendFirstPackages runs after the try block whether parsing worked or not, so a malformed
	 * payload still releases the delayed start, only without parameters.
	 */
	public static void start(String sessionData) {

		JSONObject jroot = null;
		try {
			jroot = new JSONObject(sessionData);
			final Iterator<String>keys = jroot.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				try {
					addSessionCallbackParameter(key, jroot.getString(key));
				}
				catch (java.lang.ClassCastException err) {
					Core.loge(String.format(
						"Failed casting sessionData value to string: '%s'", err.getMessage()
					));
				}
			}
		}
		catch (org.json.JSONException err) {
			Core.loge(String.format(
				"Failed to decode sessionData: %s \"%s\"",
				err.getMessage(),
				sessionData
			));
		}
		sendFirstPackages();

	}

	/**
	 * Builds a flat JSON string from the attribution fields. JSONObject.put removes a key whose
	 * value is null, so absent fields are left out rather than written as null; costAmount is
	 * stored as its string form. A JSONException is logged, and whatever was put before it is
	 * still returned.
	 */
	public static String toJson(AdjustAttribution adjustAttribution) {
		final JSONObject data = new JSONObject();
		try {
			data.put("trackerToken", adjustAttribution.trackerToken);
			data.put("trackerName", adjustAttribution.trackerName);
			data.put("network", adjustAttribution.network);
			data.put("campaign", adjustAttribution.campaign);
			data.put("adgroup", adjustAttribution.adgroup);
			data.put("creative", adjustAttribution.creative);
			data.put("clickLabel", adjustAttribution.clickLabel);
			data.put("adid", adjustAttribution.adid);
			data.put("costType", adjustAttribution.costType);
			data.put("costAmount", adjustAttribution.costAmount == null ? null : adjustAttribution.costAmount.toString());
			data.put("costCurrency", adjustAttribution.costCurrency);
		} catch (JSONException e) {
			Core.loge("Adjust SDK Attribution: JSONException: " + e.getMessage());
		}
		return data.toString();
	}

	/**
	 * optString yields an empty string and optDouble yields NaN for missing keys, and the checks
	 * below treat those values as absent.
	 */
	public static void trackEvent(String eventJdata) {
		double revenue = Double.NaN;
		String currency = "";
		String transactionId = "";
		String callbackId = "";
		JSONObject callbackParameters = null;
		JSONObject partnerParameters = null;

		JSONObject d = null;
		try {
			d = new JSONObject(eventJdata);

			final String eventToken = d.optString("eventToken");
			revenue = d.optDouble("revenue");
			currency = d.optString("currency");
			transactionId = d.optString("transactionId");
			callbackId = d.optString("callbackId");
			callbackParameters = d.optJSONObject("callbackParameters");
			partnerParameters  = d.optJSONObject("partnerParameters");
			// Without a token no AdjustEvent can be built, so the whole event is dropped.
			if (eventToken.isEmpty()) {
				Core.loge(
					String.format(
						"sendAdjustEvent json error: missing 'eventToken' -- EVENT IGNORED. %s",
						eventJdata
					)
				);
				return;
			}
			// Revenue and currency are used only as a pair, and either one alone is logged and
			// discarded. For example, revenue 1.99 with no currency leaves revenue as NaN, and the
			// event is tracked without revenue.
			if (!currency.isEmpty() && Double.isNaN(revenue)) {
				Core.loge(
					String.format(
						"sendAdjustEvent json error: 'currency' requires 'revenue' -- currency IGNORED. %s",
						eventJdata
					)
				);
				currency = "";
			}
			if (!Double.isNaN(revenue) && currency.isEmpty()) {
				Core.loge(
					String.format(
						"sendAdjustEvent json error: 'revenue' requires 'currency' -- revenue IGNORED. %s",
						eventJdata
					)
				);
				revenue = Double.NaN;
			}

			AdjustEvent event = new AdjustEvent(eventToken);

			if (!currency.isEmpty() && !Double.isNaN(revenue)) {
				event.setRevenue(revenue, currency);
			}
			// transactionId is passed to Adjust as the order id.
			if (!transactionId.isEmpty()) {
				event.setOrderId(transactionId);
			}
			if (!callbackId.isEmpty()) {
				event.setCallbackId(callbackId);
			}
			// A ClassCastException stops adding parameters at that point, skipping all partner
			// parameters if it happens in the callback loop, but the event is still tracked with
			// those already added.
			try {
				if (callbackParameters != null) {
					final Iterator<String>keys = callbackParameters.keys();
					while (keys.hasNext()) {
						final String key = keys.next();
						event.addCallbackParameter(key, callbackParameters.getString(key));
					}
				}
				if (partnerParameters != null) {
					final Iterator<String>keys = partnerParameters.keys();
					while (keys.hasNext()) {
						final String key = keys.next();
						event.addPartnerParameter(key, partnerParameters.getString(key));
					}
				}
			}
			catch (java.lang.ClassCastException err) {
				Core.loge(
					String.format(
						"sendAdjustEvent json error: Parameter values must be strings. %s \"%s\"",
						err.getMessage(),
						eventJdata
					)
				);
			}
			Adjust.trackEvent(event);
		}
		catch (org.json.JSONException err) {
			// With malformed JSON nothing is tracked; the parse error and the raw input are
			// logged.
			Core.loge(
				String.format(
					"sendAdjustEvent json parse error: %s \"%s\"",
					err.getMessage(),
					eventJdata
				)
			);
		}
	}

	public static void trackThirdPartySharing(boolean isEnabled) {
		Adjust.trackThirdPartySharing(new AdjustThirdPartySharing(isEnabled));
	}

	/**
	 * Only pause and resume are forwarded; the other lifecycle events are ignored.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
		}
		@Override
		public void onActivityDestroyed(@NonNull Activity activity) {
		}
		@Override
		public void onActivityPaused(@NonNull Activity activity) {
			Adjust.onPause();
		}
		@Override
		public void onActivityResumed(@NonNull Activity activity) {
			Adjust.onResume();
		}
		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
		}
		@Override
		public void onActivityStarted(@NonNull Activity activity) {
		}
		@Override
		public void onActivityStopped(@NonNull Activity activity) {
		}
	}
}
