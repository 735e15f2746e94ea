/*
 * Tracks one ad session's visibility state and an optional WebView, and forwards session events to
 * the shared OmidBridge instance, always addressing the currently attached WebView. reset() stamps
 * startTime, and setVisible/setNotVisible drop any event whose time is earlier than that stamp.
 * Subclasses supply the view through attachWebView. Until then, the holder wraps null.
 * startSession packs the AdSessionContext into a session JSON object plus a verification-resource
 * map before handing both to the bridge.
 */
package adsession;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import internal.OmidBridge;
import internal.ServiceInitializer;

import util.Clock;
import util.DeviceInfo;
import util.JsonUtils;
import util.ResourceInit;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import media.VideoEvents;
import ref.WebViewHolder;
import api.AdEvents;
import api.AdSessionContext;
import api.MediaEvents;
import api.ScriptResource;
import api.TrackedView;

/**
 * Every send method reads the WebView from webViewRef at call time, so events go to whichever view
 * is attached at that moment.
 */
public abstract class AdSessionBase {

	/**
	 * Nanosecond stamp from Clock.nanoTime(). The time argument to setVisible and setNotVisible
	 * must be on the same scale.
	 */
	private long startTime;
	private AdState adState;

	private VideoEvents videoEvents;
	private WebViewHolder webViewRef;

	private AdEvents adEvents;

	/**
	 * reset() runs first so startTime and the IDLE state are set before any event can arrive. The
	 * holder starts out wrapping null.
	 */
	public AdSessionBase() {
		reset();
		webViewRef = new WebViewHolder(null);
	}

	enum AdState {
		AD_STATE_IDLE,
		AD_STATE_VISIBLE,
		AD_STATE_NOTVISIBLE
	}

	public void reset() {
		startTime = Clock.nanoTime();
		adState = AdState.AD_STATE_IDLE;
	}

	public void setVolume(float volume) {
		OmidBridge.getInstance().setVolume(getWebView(), volume);
	}

	public void setVideoEvents(VideoEvents e) {
		videoEvents = e;
	}

	void attachWebView(WebView webView) {
		webViewRef = new WebViewHolder(webView);
	}

	public void sendEvent(String event) {
		OmidBridge.getInstance().fireEvent(getWebView(), event, null);
	}

	/**
	 * Fires only on a change into NOT_VISIBLE, so repeated calls send one notification. A time
	 * below startTime, for example 5 when startTime is 10, is ignored.
	 */
	public void setNotVisible(String event, long time) {
		if (time >= startTime) {
			if (adState != AdState.AD_STATE_NOTVISIBLE) {
				adState = AdState.AD_STATE_NOTVISIBLE;
				OmidBridge.getInstance().notifyStateChange(getWebView(), event);
			}
		}
	}

	public void sendEventWithData(String event, JSONObject data) {
		OmidBridge.getInstance().fireEvent(getWebView(), event, data);
	}

	public void sendTimestamp(@NonNull Date timestamp) {
		// Despite the annotation, a null timestamp returns without publishing anything. Otherwise
		// the payload is {"timestamp": milliseconds since the epoch}.
		if(timestamp == null){
			return;
		}
		JSONObject d = new JSONObject();
		JsonUtils.put(d, "timestamp", timestamp.getTime());
		OmidBridge.getInstance().publishTimestamp(getWebView(), d);
	}

	public void sendData(@NonNull JSONObject data){
		OmidBridge.getInstance().publishData(getWebView(), data);
	}

	public void setAdEvents(AdEvents e) {
		adEvents = e;
	}

	public void sendMediaEvents(MediaEvents events) {
		// The events argument must be non-null, since getMediaData() is called on it directly.
		OmidBridge.getInstance().publishMediaEvents(getWebView(), events.getMediaData());
	}

	public void startSession(TrackedView trackedView, AdSessionContext context) {
		// Passes null as the extra data. HtmlAdSession overrides this to supply per-script
		// parameters instead.
		startSessionWithData(trackedView, context, null);
	}

	protected void startSessionWithData(TrackedView trackedView, AdSessionContext context, JSONObject data) {
		String viewId = trackedView.getViewId();
		JSONObject sessionData = new JSONObject();

		JsonUtils.put(sessionData, "environment", "app");
		JsonUtils.put(sessionData, "adSessionType", context.getAdSessionType());
		JsonUtils.put(sessionData, "deviceInfo", DeviceInfo.getDeviceInfo());
		JsonUtils.put(sessionData, "deviceCategory", ResourceInit.getInstance().toString());

		// Lists the feature names this session reports as supported.
		JSONArray features = new JSONArray();
		features.put("clid");
		features.put("vlid");
		JsonUtils.put(sessionData, "supports", features);

		JSONObject omidInfo = new JSONObject();
		JsonUtils.put(omidInfo, "partnerName", context.getPartner().getName());
		JsonUtils.put(omidInfo, "partnerVersion", context.getPartner().getVersion());
		JsonUtils.put(sessionData, "omidNativeInfo", omidInfo);

		JSONObject appInfo = new JSONObject();
		JsonUtils.put(appInfo, "libraryVersion", "1.4.2-Mmadbridge");
		// Requires ServiceInitializer to already hold a context, because the app id comes from its
		// application context.
		String pn = ServiceInitializer.getInstance().getContext().getApplicationContext().getPackageName();
		JsonUtils.put(appInfo, "appId",pn);
		JsonUtils.put(sessionData, "app", appInfo);

		// contentUrl and customReferenceData are added only when non-null, so absent values leave
		// their keys out entirely.
		if (context.getContentUrl() != null) {
			JsonUtils.put(sessionData, "contentUrl", context.getContentUrl());
		}

		if (context.getCustomReferenceData() != null) {
			JsonUtils.put(sessionData, "customReferenceData", context.getCustomReferenceData());
		}
		JSONObject resources = new JSONObject();

		// Flattens the verification scripts into a key-to-value map. An empty script list yields
		// an empty object.
		for (ScriptResource r : context.getVerificationScripts()) {
			JsonUtils.put(resources, r.getKey(), r.getValue());
		}
		OmidBridge.getInstance().startSession(getWebView(), viewId, sessionData, resources, data);
	}

	public void notifyAppState(boolean isForeground) {
		// Skipped when no WebView is attached, so app-state changes before attachment are simply
		// lost.
		if(hasWebView()) {
			String state = isForeground ? "foregrounded" : "backgrounded";
			OmidBridge.getInstance().publishAppState(getWebView(), state);
		}
	}

    public void onSessionStart() {
	}

	public void clearWebView() {
		webViewRef.clear();
	}

	/**
	 * Unlike setNotVisible, this sends on every accepted call, even when the state is already
	 * VISIBLE.
	 */
	public void setVisible(String event, long time) {
		if (time >= startTime) {
			adState = AdState.AD_STATE_VISIBLE;
			OmidBridge.getInstance().notifyStateChange(getWebView(), event);
		}
	}

	public AdEvents getAdEvents() {
		return adEvents;
	}

	public VideoEvents getVideoEvents() {
		return videoEvents;
	}

	public boolean hasWebView() {
		return webViewRef.get() != null;
	}

	public void notifyLoaded() {
		OmidBridge.getInstance().notifyLoaded(getWebView());
	}

	public void notifyReady() {
		OmidBridge.getInstance().notifyReady(getWebView());
	}

	public WebView getWebView() {
		return webViewRef.get();
	}
}
