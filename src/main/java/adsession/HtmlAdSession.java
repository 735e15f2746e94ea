/*
 * Creates and owns a private WebView for an HTML ad session, loads one script per namespace into
 * it, and later destroys it on a delay. onSessionStart builds the view, tags it with the session
 * id, injects the constructor's scripts and records createdTime. startSession instead reads the
 * context's script map to send each tag's parameters. clearWebView detaches the view, then
 * schedules destroy() on a Handler.
 */
package adsession;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.webkit.WebView;

import internal.OmidBridge;
import internal.ServiceInitializer;

import util.Clock;
import util.JsonUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import api.AdSessionContext;
import api.ScriptResource;
import api.TrackedView;

public class HtmlAdSession extends AdSessionBase {


	/**
	 * Namespace-to-script map from the constructor. Only initWebView reads it, for injection.
	 */
	private final Map<String, ScriptResource> scripts;
	private final String sessionId;
	private Long createdTime = null;
	private WebView webView;

	public HtmlAdSession(Map<String, ScriptResource> scripts, String sessionId) {
		super();
		this.scripts = scripts;
		this.sessionId = sessionId;
	}

	@Override
	public void startSession(TrackedView trackedView, AdSessionContext context) {
		JSONObject data = new JSONObject();
		final Map<String, ScriptResource> scriptMap = context.getScriptMap();
		for (String tag : scriptMap.keySet()) {
			JsonUtils.put(data, tag, scriptMap.get(tag).getParameters());
		}

		startSessionWithData(trackedView, context, data);
	}

	@Override
	public void clearWebView() {
		super.clearWebView();

		// destroy the web view after it has lived at least 4 s, but never sooner than 2 s from now
		long aliveInMillis = 4_000;
		if(createdTime != null) {
			long alive = Clock.nanoTime() - createdTime;
			aliveInMillis = TimeUnit.MILLISECONDS.convert(alive, TimeUnit.NANOSECONDS);
		}
		// Worked example: created 1000 ms ago gives 4000 - 1000 = 3000 ms of delay. Created 3500
		// ms ago gives 500, raised to 2000. Without initWebView, createdTime is null and
		// aliveInMillis stays 4000, which also gives 2000.
		long delay = Math.max(4_000 - aliveInMillis, 2000);

		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			// Captures the view now, because the field is nulled right after posting.
			private final WebView view = webView;
			@Override
			public void run() {
				view.destroy();
			}
		}, delay);
		webView = null;
	}


	@Override
	public void onSessionStart() {
		super.onSessionStart();
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	void initWebView() {
		webView = new WebView(ServiceInitializer.getInstance().getContext());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(false);

		attachWebView(webView);

		OmidBridge.getInstance().setSessionId(webView, this.sessionId);

		for (String namespace : scripts.keySet()) {
			//load script
			String file = scripts.get(namespace).getUrl().toExternalForm();
			OmidBridge.getInstance().injectScript(webView, file, namespace);
		}
		// Stamped after script injection, so clearWebView measures age from the end of setup.
		createdTime = Clock.nanoTime();
	}
}
