/*
 * A browser view built on the SDK WebView, created by an Activity with itself as context. The
 * constructor turns on JavaScript, zoom, DOM and database storage and geolocation, then installs a
 * title-updating client, a download listener and a geolocation-prompting chrome client. With the
 * default client, http and file URLs load in the view and other schemes go to the system as a view
 * intent. Callers can supply their own X5WebViewClient, which ForwardingWebViewClient wraps; that
 * wrapper keeps the title update and itself cancels SSL errors, HTTP auth, client certificates,
 * form resubmission and redirect loops. Downloads open a dialog to confirm or rename the file,
 * then queue it with the system DownloadManager under external storage, with mFilename and
 * downloadId holding the latest download's name and queue id.
 */
package com.fenmevia.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;

public class X5WebView extends WebView {

	/**
	 * Queue id returned by DownloadManager.enqueue for the most recent confirmed download; stays 0
	 * until one is queued.
	 */
	private long downloadId;

	/**
	 * Name of the pending download: first guessed from the URL or Content-Disposition, then
	 * replaced by whatever the user typed in the confirm dialog.
	 */
	private String mFilename;

	/**
	 * Activity the view was built with; it is the context for dialogs, intents and the download
	 * service, and it is the target of title updates.
	 */
	private Activity mContext;

	/**
	 * Caller-supplied callbacks; null until setWebViewClient(X5WebViewClient) is called, and read
	 * only by ForwardingWebViewClient and PassThroughWebViewClient.
	 */
	private X5WebViewClient mX5WebViewClient;

	@SuppressWarnings("deprecation")
	public X5WebView(Activity context) {
		super(context);
		mContext = context;
		WebSettings settings = getSettings();
		// 设置支持JS
		settings.setJavaScriptEnabled(true);
		// 允许JS自动打开窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setAllowFileAccess(true);

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		getSettings().setJavaScriptEnabled(true);// 设置js可用

		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS自动打开窗口

		getSettings().setDisplayZoomControls(true);// 显示缩放控件

		getSettings().setSupportZoom(true); // 支持缩放

		getSettings().setDomStorageEnabled(true);// 开启DOM storage，用localstorage需开启
		// 不允许https页面加载http资源
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		requestFocus(); // 获取焦点

		// 开启DatabaseStorage(数据库存储API)功能
		settings.setDatabaseEnabled(true);
		// getDir creates the app-private directory if it is absent, so the path is valid before it
		// is handed to the geolocation settings.
		String cacheDirPath = mContext.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(cacheDirPath);

		// 开启DOM storage API 功能
		settings.setDomStorageEnabled(true);

		// TitleWebViewClient is a plain WebViewClient, so this call picks the inherited overload,
		// not setWebViewClient(X5WebViewClient) below, and mX5WebViewClient stays null.
		setWebViewClient(new TitleWebViewClient());

		// 为可点击网页下载（如：点击下载网页中的Apk文件）
		setDownloadListener(new DownloadListenerImpl());

		// 处理网页的地理位置权限请求
		setWebChromeClient(new PermissionChromeClient());

	}

	/**
	 * When true, each finished page copies its document title into the Activity title; false by
	 * default.
	 */
	private boolean issetTitle;

	public void setTitle(boolean issetTitle) {
		this.issetTitle = issetTitle;

	}

	@Override
	public void setOnKeyListener(View.OnKeyListener listener) {
		super.setOnKeyListener(listener);
	}

	/*
	 * 默认的 WebViewClient：在本WebView中打开 http/file 链接，其它链接交给系统处理，
	 * 页面加载完成后按需更新标题
	 */
	class TitleWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A plain prefix check, so https URLs match "http" as well; a URL such as "tel:123"
			// falls through to the intent branch.
			if (url.startsWith("http") || url.startsWith("file")) {// 如果是http、https、file链接
				view.loadUrl(url);
			} else { // 如果不是http协议资源链接，则启动Intent意图
				try {
					// 打开本机对应的Activity来处理意图
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
				} catch (Exception e) {
				}
				// 没有本机Activity处理这个意图时忽略异常
			}
			// Returning true in both branches means the view never loads the URL on its own; http
			// and file pages load only through the explicit loadUrl call.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler sslErrorHandler, SslError error) {
			// Every certificate error cancels the load rather than proceeding, so pages with
			// invalid certificates do not display.
			sslErrorHandler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The title is read at finish time, when the loaded document's title is available.
			if (issetTitle) {
				mContext.setTitle(view.getTitle());
			}
			super.onPageFinished(view, url);
		}
	}

	// 设置全局的X5WebViewClient
	public void setWebViewClient(X5WebViewClient webViewClient) {
		// The callbacks are stored before the wrapper is installed, because the wrapper
		// dereferences mX5WebViewClient from its first callback.
		mX5WebViewClient = webViewClient;

		// 给这个WebView设置真正的WebViewClient
		super.setWebViewClient(new ForwardingWebViewClient());
	}

	// X5WebViewClient 接口
	public interface X5WebViewClient {
		/**
		 * Callers implement every method. The shown wrappers never call onReceivedSslError,
		 * onReceivedHttpAuthRequest, onReceivedClientCertRequest, onFormResubmission or
		 * onTooManyRedirects, because they answer those events themselves.
		 */
		WebResourceResponse shouldInterceptRequest(WebView view, String url);

		boolean shouldOverrideKeyEvent(WebView view, android.view.KeyEvent event);

		void onUnhandledKeyEvent(WebView view, android.view.KeyEvent event);

		void onScaleChanged(WebView view, float oldScale, float newScale);

		void onReceivedLoginRequest(WebView view, java.lang.String realm,
				java.lang.String account, java.lang.String args);

		void onFormResubmission(WebView view, Message dontResend, Message resend);

		void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload);

		@Deprecated
		void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg);

		boolean shouldOverrideUrlLoading(WebView view, java.lang.String url);

		void onLoadResource(WebView view, java.lang.String url);

		void onPageStarted(WebView view, java.lang.String url, Bitmap favicon);

		void onPageFinished(WebView view, java.lang.String url);

		void onReceivedError(WebView view, int errorCode,
				java.lang.String description, java.lang.String failingUrl);

		void onProceededAfterSslError(WebView view, com.tencent.smtt.export.external.interfaces.SslError error);

		void onReceivedSslError(WebView view, com.tencent.smtt.export.external.interfaces.SslErrorHandler handler,
				com.tencent.smtt.export.external.interfaces.SslError error);

		void onReceivedHttpAuthRequest(
				WebView view,
				com.tencent.smtt.export.external.interfaces.HttpAuthHandler handler,
				java.lang.String host, java.lang.String realm);

		void onReceivedClientCertRequest(WebView view,
				com.tencent.smtt.export.external.interfaces.ClientCertRequest request, String host);

		/**
		 * Error codes for reading the errorCode passed to onReceivedError; none of the shown code
		 * compares against them.
		 */
		int ERROR_AUTHENTICATION = -4;
		int ERROR_BAD_URL = -12;
		int ERROR_CONNECT = -6;
		int ERROR_FAILED_SSL_HANDSHAKE = -11;
		int ERROR_FILE = -13;
		int ERROR_FILE_NOT_FOUND = -14;
		int ERROR_HOST_LOOKUP = -2;
		int ERROR_IO = -7;
		int ERROR_PROXY_AUTHENTICATION = -5;
		int ERROR_REDIRECT_LOOP = -9;
		int ERROR_TIMEOUT = -8;
		int ERROR_UNKNOWN = -1;
		int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
		int ERROR_UNSUPPORTED_SCHEME = -10;
		int ERROR_TOO_MANY_REQUESTS = -15;

	}

	// 将回调转发给 mX5WebViewClient，页面加载完成后按需更新标题
	class ForwardingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Navigation decisions belong entirely to the caller here, so TitleWebViewClient's
			// http/intent routing no longer applies once this wrapper is installed.
			return mX5WebViewClient.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mX5WebViewClient.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The title update runs before forwarding, so the caller's onPageFinished sees the
			// Activity title already changed.
			if (issetTitle) {
				mContext.setTitle(view.getTitle());
			}
			mX5WebViewClient.onPageFinished(view, url);
		}

		@Override
		public void onFormResubmission(WebView webView,
				Message dontResend, Message resend) {
			// Sending dontResend answers the resubmission prompt with no, so form data is not
			// posted again on reload.
			dontResend.sendToTarget();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			mX5WebViewClient.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		@Deprecated
		public void onTooManyRedirects(WebView webView,
				Message cancelMsg, Message continueMsg) {
			// Sending cancelMsg stops the load when the redirect limit is reached instead of
			// continuing.
			cancelMsg.sendToTarget();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return mX5WebViewClient.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return mX5WebViewClient.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			mX5WebViewClient.onUnhandledKeyEvent(view, event);
		}

		@Override
		public void onScaleChanged(WebView view,
				float oldScale, float newScale) {
			mX5WebViewClient.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public void onReceivedLoginRequest(WebView view,
				String realm, String account, String args) {
			mX5WebViewClient.onReceivedLoginRequest(view, realm, account, args);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			mX5WebViewClient.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			mX5WebViewClient.onReceivedError(view, errorCode, description,
					failingUrl);
		}

		public void onProceededAfterSslError(WebView view,
				SslError error) {
			mX5WebViewClient.onProceededAfterSslError(view, error);
		}

		@Override
		public void onReceivedSslError(final WebView webView,
				SslErrorHandler handler, SslError error) {
			// Same policy as TitleWebViewClient: the SSL error is cancelled, not handed to the
			// caller.
			handler.cancel();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Authentication challenges are cancelled without asking the caller or the user.
			handler.cancel();
		}

		public void onReceivedClientCertRequest(WebView view,
				ClientCertRequest request, String host) {
			// Client-certificate requests are cancelled, so sites that need one cannot
			// authenticate.
			request.cancel();

		}

	}

	// 将回调直接转发给 mX5WebViewClient，不更新标题
	class PassThroughWebViewClient extends WebViewClient {

		/**
		 * Same routing as ForwardingWebViewClient except onPageFinished, which skips the title
		 * update whatever issetTitle holds.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return mX5WebViewClient.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mX5WebViewClient.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mX5WebViewClient.onPageFinished(view, url);
		}

		@Override
		public void onFormResubmission(WebView webView,
				Message dontResend, Message resend) {
			dontResend.sendToTarget();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			mX5WebViewClient.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		@Deprecated
		public void onTooManyRedirects(WebView webView,
				Message cancelMsg, Message continueMsg) {
			cancelMsg.sendToTarget();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return mX5WebViewClient.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return mX5WebViewClient.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			mX5WebViewClient.onUnhandledKeyEvent(view, event);
		}

		@Override
		public void onScaleChanged(WebView view,
				float oldScale, float newScale) {
			mX5WebViewClient.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public void onReceivedLoginRequest(WebView view,
				String realm, String account, String args) {
			mX5WebViewClient.onReceivedLoginRequest(view, realm, account, args);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			mX5WebViewClient.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			mX5WebViewClient.onReceivedError(view, errorCode, description,
					failingUrl);
		}

		public void onProceededAfterSslError(WebView view,
				SslError error) {
			mX5WebViewClient.onProceededAfterSslError(view, error);
		}

		@Override
		public void onReceivedSslError(final WebView webView,
				SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			handler.cancel();
		}

		public void onReceivedClientCertRequest(WebView view,
				ClientCertRequest request, String host) {
			request.cancel();

		}

	}

	// 点击下载
	class DownloadListenerImpl implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			// Example: for ".../files/app.apk?x=1", getLastPathSegment yields "app.apk", the
			// default name when the header holds no quoted filename.
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);

			mFilename = uri.getLastPathSegment();

			// Only the quoted filename="..." form is recognised; an unquoted filename=app.apk
			// leaves the URL-derived name in place.
			if (contentDisposition != null) {
				final String CONTENT_DISPOSITION_FILENAME = "filename=\"";

				int index = contentDisposition
						.indexOf(CONTENT_DISPOSITION_FILENAME);
				if (index != -1) {
					// Example: for 'attachment; filename="a.apk"' the marker is found at index 12,
					// start is 12 + 10 = 22, the closing quote is at 27, and substring(22, 27)
					// gives "a.apk".
					int start = index
							+ CONTENT_DISPOSITION_FILENAME
									.length();
					int end = contentDisposition.indexOf('"', start);
					// end > start rejects an empty quoted name (end == start) and a missing
					// closing quote (end == -1).
					if (end > start) {
						mFilename = contentDisposition.substring(start,
								end);
					}
				}
			}

			final EditText input = new EditText(mContext);
			input.setText(mFilename);

			// The dialog shows the size and an editable name; the request built above waits in
			// DownloadClickListener and is enqueued only if the user taps the positive button.
			new AlertDialog.Builder(mContext)
					.setTitle("确认下载")
					.setMessage("大小: " + formatSize(contentLength + ""))
					.setView(input)

					.setPositiveButton("下载", new DownloadClickListener(input,
							request))
					.setNegativeButton("取消",
							null).create().show();

		}

		private class DownloadClickListener implements
				DialogInterface.OnClickListener {

			private final EditText input;
			private final DownloadManager.Request request;

			public DownloadClickListener(EditText input,
					DownloadManager.Request request) {
				this.input = input;
				this.request = request;
			}

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The name is re-read at click time so edits made in the dialog win over the
				// guessed name.
				mFilename = input.getText().toString();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(mFilename);
				final File baseDir = Environment.getExternalStorageDirectory();
				final File file = new File(baseDir,
						mFilename);
				// The canonical-path check rejects names such as "../x" that resolve outside
				// external storage; in that case the click returns without queueing anything.
				if (!isInsideDirectory(baseDir, file)) {
					return;
				}
				request.setDestinationUri(Uri.fromFile(file));

				final DownloadManager manager = (DownloadManager) mContext
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// enqueue returns the id the system assigned; each confirmed download overwrites
				// downloadId, so only the latest id is kept.
				downloadId = manager.enqueue(request);

			}
		}

	}

	private String formatSize(String size) {
		// contentLength arrives as text and is parsed back to a long; for example, 2048 becomes a
		// human-readable kilobyte string through Formatter.
		return Formatter.formatFileSize(mContext, Long.valueOf(size));
	}

	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling with the same prefix from matching: base
			// "/sdcard" would otherwise accept "/sdcard2/x".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// A file equal to the base itself, as from an empty name, resolves to the base path
			// without its separator and so returns false.
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A failure to resolve either path counts as outside, so no download is queued.
			return false;
		}
	}

	// 按返回键时若可后退，则回到上一页
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is consumed only when there is history to return to; otherwise the event goes on to
		// the default handling.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
				&& canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 弹框询问用户是否允许网页获取地理位置
	class PermissionChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissionsCallback callback) {
			// The callback is answered only from the button listeners, so closing the cancelable
			// dialog without a button leaves the request unanswered.
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					mContext);
			localBuilder.setTitle("温馨提示:");
			localBuilder
					.setMessage("当前网站请求获取您的地理位置信息，建议允许，您才能体验该网站提供的更多服务，如果拒绝会导致该网站部分服务不能正常使用，请谨慎选择。");
			localBuilder.setCancelable(true);
			localBuilder.setPositiveButton("允许", new AllowClickListener(
					callback, origin));
			localBuilder.setNegativeButton("拒绝", new DenyClickListener(
					callback, origin, true));

			localBuilder.create().show();
		}

		class AllowClickListener implements
				DialogInterface.OnClickListener {

			private final GeolocationPermissionsCallback callback;
			private final String origin;

			AllowClickListener(GeolocationPermissionsCallback callback,
					String origin) {
				this.callback = callback;
				this.origin = origin;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Grants this origin without retaining the choice (third argument false), so the
				// origin is not remembered as allowed.
				callback.invoke(origin, true, false);
			}
		}

		class DenyClickListener implements
				DialogInterface.OnClickListener {

			private final GeolocationPermissionsCallback callback;
			private final String origin;
			private final boolean remember;

			DenyClickListener(GeolocationPermissionsCallback callback,
					String origin, boolean remember) {
				this.callback = callback;
				this.origin = origin;
				this.remember = remember;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Denies the origin and retains the decision, because the third argument is true.
				callback.invoke(origin, false, true);
			}
		}

	}

	// 自动允许地理位置请求
	class AutoGrantChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissionsCallback callback) {
			// Grants every origin without a dialog and without retaining the choice; the inherited
			// prompt handler still runs afterwards.
			callback.invoke(origin, true, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

	}
}
