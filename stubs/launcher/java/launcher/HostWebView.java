/* Part of the host stand-in: the device's WebView as far as the app needs it here. A script the
 * app runs in the page ("javascript:" load) is kept, so the host can show what the page was told,
 * and leaves the page where it is. A page the view loads is shown, and goes into its history,
 * once the host has let the load go on (Host.url); a load the app stops leaves the page shown. */
package launcher;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	/** Scripts run in any page since the last call of told(), oldest first, and what else pages got. */
	private static final List<String> scripts = new ArrayList<>();

	/** The page shown, the one being loaded (null when none), and whether that one is from the history. */
	private String shown, loading;
	private boolean fromHistory;

	@Implementation
	protected void loadUrl(String url) {
		if (url != null && url.startsWith("javascript:")) {
			tell(url.substring("javascript:".length()));
			return;
		}
		super.loadUrl(url);
		loading = url;
		fromHistory = false;
	}

	@Implementation
	protected void goBack() {
		if (!canGoBack()) return;
		super.goBack();
		loading = getUrl();
		fromHistory = true;
	}

	@Implementation
	protected void goForward() {
		if (!canGoForward()) return;
		super.goForward();
		loading = getUrl();
		fromHistory = true;
	}

	@Implementation
	protected void stopLoading() {
		if (loading != null && shown != null && !fromHistory) super.loadUrl(shown);
		loading = null;
	}

	/** The page being loaded, or null. */
	public String loading() {
		return loading;
	}

	/** The page being loaded has loaded: it is shown, and a new one goes into the history. */
	public void loaded() {
		if (!fromHistory) pushEntryToHistory(loading);
		shown = loading;
		loading = null;
	}

	/** Something the page got from the app. */
	static void tell(String what) {
		synchronized (scripts) {
			scripts.add(what);
		}
	}

	/** What pages got since the last call, and forgets it. */
	public static List<String> told() {
		synchronized (scripts) {
			List<String> out = new ArrayList<>(scripts);
			scripts.clear();
			return out;
		}
	}
}
