/*
 * Drives an X5WebView built on a launched MainActivity through the Robolectric shadow of the
 * platform WebView it wraps, calling the installed WebViewClient, WebChromeClient and
 * DownloadListener directly. Effects are read back from shadows: loaded URLs, started intents, the
 * activity title, alert dialogs and queued download requests. Recording handlers, callbacks and
 * Message runnables append to the shared calls list, so tests assert both which callbacks ran and
 * their order. JUnit makes a new instance per test, so calls and the view start fresh each time.
 */
package com.fenmevia.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class X5WebViewTest {

	/**
	 * One URL serves as link, history entry and expected title, so each assertion compares against
	 * the same string.
	 */
	private static final String URL = "https://example.org/a";

	/**
	 * Shared log for every recorder in this class; assertions compare it as an ordered list.
	 */
	private final List<String> calls = new ArrayList<>();
	private MainActivity activity;
	private X5WebView x5WebView;
	private android.webkit.WebView systemWebView;
	private ShadowWebView engine;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		x5WebView = new X5WebView(activity);
		// The cast requires getView to return a platform WebView here; its shadow exposes whatever
		// clients and listener X5WebView installed.
		systemWebView = (android.webkit.WebView) x5WebView.getView();
		engine = shadowOf(systemWebView);
	}

	@Test
	public void settingsOnCreation() {
		// Cast to Robolectric's fake settings so each flag set during construction can be read
		// back.
		RoboWebSettings settings = (RoboWebSettings) systemWebView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
		assertTrue(settings.getAllowFileAccess());
		assertTrue(settings.supportZoom());
		assertTrue(settings.getDisplayZoomControls());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
		// Mixed content is expected to stay blocked even though JavaScript window opening and file
		// access are on.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
		assertTrue(settings.getGeolocationEnabled());
		// The geolocation database is expected in the app's private database directory, compared
		// by path string.
		assertEquals(activity.getDir("database", Context.MODE_PRIVATE).getPath(),
				settings.getGeolocationDatabasePath());
	}

	@Test
	public void httpLinkLoadsInTheView() {
		// True means the client handled the link itself, and the shadow shows it loaded that same
		// URL into this view.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(systemWebView, URL));
		assertEquals(URL, engine.getLastLoadedUrl());
	}

	@Test
	public void otherSchemeStartsAnActivityOrIsIgnored() {
		WebViewClient client = engine.getWebViewClient();
		// A non-http scheme is consumed and handed to another activity instead of loading in the
		// view.
		assertTrue(client.shouldOverrideUrlLoading(systemWebView, "mailto:a@example.org"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("mailto:a@example.org"), intent.getData());
		// getFlags is compared with equals, so exactly these two flags must be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
		// Null shows the view itself loaded nothing for that link.
		assertNull(engine.getLastLoadedUrl());

		// With checkActivities on, Robolectric rejects an intent no activity resolves; the call
		// must still return true and record no started activity, so the client has to absorb that
		// failure.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(systemWebView, "tel:123"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void titleFollowsFinishedPageOnlyWhenTurnedOn() {
		activity.setTitle("start");
		engine.pushEntryToHistory(URL);
		engine.getWebViewClient().onPageFinished(systemWebView, URL);
		assertEquals("start", activity.getTitle().toString());

		// Title tracking is off by default: the first onPageFinished left the title at start, and
		// only after this call does it follow the page.
		x5WebView.setTitle(true);
		engine.getWebViewClient().onPageFinished(systemWebView, URL);
		assertEquals(URL, activity.getTitle().toString());
	}

	@Test
	public void sslErrorCancelsTheLoad() {
		RecordingSslErrorHandler handler = new RecordingSslErrorHandler();
		// With no caller client installed, the SSL error is expected to be cancelled, and the
		// handler records only that.
		engine.getWebViewClient().onReceivedSslError(systemWebView, handler, sslError());
		assertEquals(List.of("cancel"), calls);
	}

	@Test
	public void callersClientGetsTheEngineCallbacks() {
		// Once a caller client is installed, each engine callback below is expected to reach it
		// with the same arguments and in call order.
		x5WebView.setWebViewClient(new RecordingClient());
		x5WebView.setTitle(true);
		WebViewClient client = engine.getWebViewClient();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// The caller's shouldOverrideUrlLoading returns true, and the engine client passes that
		// result back.
		assertTrue(client.shouldOverrideUrlLoading(systemWebView, URL));
		client.onPageStarted(systemWebView, URL, null);
		engine.pushEntryToHistory(URL);
		client.onPageFinished(systemWebView, URL);
		client.doUpdateVisitedHistory(systemWebView, URL, true);
		client.shouldInterceptRequest(systemWebView, URL);
		client.shouldOverrideKeyEvent(systemWebView, key);
		client.onUnhandledKeyEvent(systemWebView, key);
		client.onScaleChanged(systemWebView, 1f, 2f);
		client.onReceivedLoginRequest(systemWebView, "realm", null, "args");
		client.onLoadResource(systemWebView, URL);
		client.onReceivedError(systemWebView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", URL);
		// Key events log keyCode 29 for KEYCODE_A, the scale change logs only its new scale (2f
		// prints as 2.0), and ERROR_HOST_LOOKUP logs as -2.
		assertEquals(List.of("shouldOverrideUrlLoading " + URL, "onPageStarted " + URL, "onPageFinished " + URL,
				"doUpdateVisitedHistory " + URL + " true", "shouldInterceptRequest " + URL,
				"shouldOverrideKeyEvent 29", "onUnhandledKeyEvent 29", "onScaleChanged 2.0",
				"onReceivedLoginRequest realm args", "onLoadResource " + URL, "onReceivedError -2 " + URL), calls);
		// Title tracking still runs alongside the caller client, because setTitle(true) was set
		// before onPageFinished.
		assertEquals(URL, activity.getTitle().toString());
	}

	@Test
	public void callersClientCancelsRequestsAndRedirects() {
		x5WebView.setWebViewClient(new RecordingClient());
		WebViewClient client = engine.getWebViewClient();
		client.onReceivedSslError(systemWebView, new RecordingSslErrorHandler(), sslError());
		client.onReceivedHttpAuthRequest(systemWebView, new HttpAuthHandler() {
			@Override
			public void cancel() {
				calls.add("auth cancel");
			}
		}, "example.org", "realm");
		client.onReceivedClientCertRequest(systemWebView, new RecordingClientCertRequest());
		client.onFormResubmission(systemWebView, message("dontResend"), message("resend"));
		client.onTooManyRedirects(systemWebView, message("cancelMsg"), message("continueMsg"));
		// The Message callbacks run only when the main looper dispatches them, so it is idled
		// before reading calls.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the cancel and do-not-resend paths ran; none of the caller's entries for these five
		// callbacks appear, so the engine client answers them itself and does not forward them.
		assertEquals(List.of("cancel", "auth cancel", "cert cancel", "dontResend", "cancelMsg"), calls);
	}

	@Test
	public void downloadQueuesTheNameFromContentDisposition() {
		// Content-Disposition names b.apk while the URL ends in a.apk; the queued request uses
		// b.apk, so the header name wins.
		engine.getDownloadListener().onDownloadStart("https://example.org/files/a.apk", "agent",
				"attachment; filename=\"b.apk\"", "application/octet-stream", 2048);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认下载", shadowOf(dialog).getTitle().toString());
		// The size line formats the 2048-byte content length with Formatter.formatFileSize, so the
		// expected text follows the same locale formatting.
		assertEquals("大小: " + Formatter.formatFileSize(activity, 2048), shadowOf(dialog).getMessage().toString());
		// The positive button is what actually queues the request.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		assertEquals("b.apk", shadowOf(request).getTitle().toString());
		// The destination is the chosen name directly under the external storage root.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "b.apk")),
				shadowOf(request).getDestination());
		// The request should show its notification while running and after completion.
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
				shadowOf(request).getNotificationVisibility());
	}

	@Test
	public void downloadOutOfExternalStorageOrCancelledQueuesNothing() {
		// With null Content-Disposition and an empty MIME type, the suggested name comes from the
		// URL's last path segment, a.apk.
		engine.getDownloadListener().onDownloadStart("https://example.org/files/a.apk", "agent", null, "", 10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the editable file name field.
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals("a.apk", name.getText().toString());
		// A name starting with ../ would resolve outside the external storage root; confirming it
		// must queue nothing.
		name.setText("../x");
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		engine.getDownloadListener().onDownloadStart("https://example.org/files/a.apk", "agent", null, "", 10);
		// A second prompt dismissed with the negative button also queues nothing; the final count
		// of 0 covers both cases.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(manager).getRequestCount());
	}

	@Test
	public void backKeyGoesBackOnlyWithHistory() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history, back is not consumed, so the key falls through to the activity.
		assertFalse(x5WebView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		engine.pushEntryToHistory(URL);
		// Two entries make a previous page available; one back press calls goBack exactly once and
		// consumes the key.
		engine.pushEntryToHistory("https://example.org/b");
		assertTrue(x5WebView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, engine.getGoBackInvocations());
	}

	@Test
	public void geolocationPromptAllowsOrDenies() {
		// Records origin, allow and retain in that order, one entry per answer.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> calls.add(origin + " " + allow + " " + retain);
		engine.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org", callback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示:", shadowOf(dialog).getTitle().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		engine.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org", callback);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Positive grants without retaining (true false); negative denies and retains the denial
		// (false true).
		assertEquals(List.of("https://example.org true false", "https://example.org false true"), calls);
	}

	/**
	 * The dialog delivers its button listener through the main looper, so the looper is idled
	 * before the caller asserts.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Message message(String name) {
		// The runnable callback appends name when the message is dispatched, showing which of a
		// pair the client chose.
		return Message.obtain(new Handler(Looper.getMainLooper()), () -> calls.add(name));
	}

	private static SslError sslError() {
		// Untrusted-certificate error with no certificate attached; the handler path does not need
		// one.
		return new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, URL);
	}

	/**
	 * Only cancel is recorded; any other handler call leaves no trace, so the exact list proves
	 * what ran.
	 */
	private class RecordingSslErrorHandler extends SslErrorHandler {
		@Override
		public void cancel() {
			calls.add("cancel");
		}
	}

	/**
	 * Only cancel is recorded; the remaining members return fixed answers that no test inspects.
	 */
	private class RecordingClientCertRequest extends ClientCertRequest {
		@Override
		public void cancel() {
			calls.add("cert cancel");
		}

		public String[] getKeyTypes() { return null; }
		public Principal[] getPrincipals() { return null; }
		public String getHost() { return "example.org"; }
		public int getPort() { return 443; }
		public void proceed(PrivateKey key, X509Certificate[] chain) { }
		public void ignore() { }
	}

	// A caller's client, as a caller hands it in: it records what the engine forwards.
	private class RecordingClient implements X5WebView.X5WebViewClient {
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			calls.add("shouldInterceptRequest " + url);
			return null;
		}

		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			calls.add("shouldOverrideKeyEvent " + event.getKeyCode());
			return false;
		}

		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			calls.add("onUnhandledKeyEvent " + event.getKeyCode());
		}

		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			calls.add("onScaleChanged " + newScale);
		}

		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			calls.add("onReceivedLoginRequest " + realm + " " + args);
		}

		/**
		 * Records only the name; if the engine client forwarded resubmission, this entry would
		 * appear in calls.
		 */
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			calls.add("onFormResubmission");
		}

		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			calls.add("doUpdateVisitedHistory " + url + " " + isReload);
		}

		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			calls.add("onTooManyRedirects");
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			calls.add("shouldOverrideUrlLoading " + url);
			// Returns true so the test can tell the engine client's return value came from this
			// method.
			return true;
		}

		public void onLoadResource(WebView view, String url) {
			calls.add("onLoadResource " + url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			calls.add("onPageStarted " + url);
		}

		public void onPageFinished(WebView view, String url) {
			calls.add("onPageFinished " + url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			calls.add("onReceivedError " + errorCode + " " + failingUrl);
		}

		public void onProceededAfterSslError(WebView view, com.tencent.smtt.export.external.interfaces.SslError error) {
			calls.add("onProceededAfterSslError");
		}

		/**
		 * Records only the name; its absence in calls shows SSL errors are not forwarded while a
		 * caller client is set.
		 */
		public void onReceivedSslError(WebView view, com.tencent.smtt.export.external.interfaces.SslErrorHandler handler,
				com.tencent.smtt.export.external.interfaces.SslError error) {
			calls.add("onReceivedSslError");
		}

		public void onReceivedHttpAuthRequest(WebView view, com.tencent.smtt.export.external.interfaces.HttpAuthHandler handler,
				String host, String realm) {
			calls.add("onReceivedHttpAuthRequest");
		}

		public void onReceivedClientCertRequest(WebView view, com.tencent.smtt.export.external.interfaces.ClientCertRequest request,
				String host) {
			calls.add("onReceivedClientCertRequest");
		}
	}
}
