/*
 * Stand-in for the Android host (the device's system): it starts the app's activities under
 * Robolectric, runs their loopers, follows the activities they start and finish, shows what is
 * on screen and passes on taps, typing, back and menu choices. The launcher and the tests use it.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

public class Host {
	/** The proximity UUID of the hotels' beacons (stubs/server/data.json). */
	public static final String BEACON_UUID = "DD3E8277-CB73-427F-8B84-FE1F862662B7";
	private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>");

	/** The server replacement, started once for the process on 127.0.0.1. */
	private static StubServer server;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** What each activity of the app started for a result was asked with. */
	private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> askedBy = new HashMap<>();
	/** The last request for a result that went outside the app. */
	private ShadowActivity.IntentForResult outsideAsked;
	/** The device's Bluetooth adapter: one for the process, as on a device (Robolectric makes one a test). */
	private static BluetoothAdapter radio;

	/**
	 * The device has Bluetooth LE, turned on, as a beacon-ready phone does, and gives the app the
	 * plain permissions its manifest names, as an install does.
	 */
	public Host() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		if (radio == null) radio = BluetoothAdapter.getDefaultAdapter();
		ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", radio);
		shadowOf(radio).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
	}

	/** The intents sent outside the app (share, browser...), in order. */
	public final List<Intent> outside = new ArrayList<>();

	/** Starts the server replacement (once) and points the app at it through the api_url setting. */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				server = new StubServer(0);
				server.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("api_url", server.baseUrl());
			System.setProperty("portal_url", server.baseUrl());
			System.setProperty("portal_host", server.baseUrl().replace("http://", ""));
			System.setProperty("tiles_url", server.baseUrl());
		}
		return server;
	}

	/** Takes the device's network away (no active network, the server cannot be reached) or gives it back. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		try {
			if (on) server().start();
			else server().stop();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches an activity as the device's launcher would. */
	public Activity start(Class<? extends Activity> cls) {
		return start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public Activity start(Intent intent) {
		grantPermissions();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			launch(cls, intent, null);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		settle();
		return current();
	}

	/**
	 * Creates the activity up to its first frame. A device does that in one go, before the app
	 * sees any server reply; Robolectric runs the looper between the steps, so replies wait.
	 */
	private void launch(Class<? extends Activity> cls, Intent intent, ShadowActivity.IntentForResult asked) {
		if (server != null) server.hold(true);
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			if (asked != null) {
				askedBy.put(c, asked);
				shadowOf(c.get()).setCallingActivity(current().getComponentName());
				shadowOf(c.get()).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
			}
			stack.add(c.setup());
		} finally {
			if (server != null) server.hold(false);
		}
	}

	/** The user allows what the app's manifest asks for when the app asks. */
	private static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (asked != null) shadowOf(app).grantPermissions(asked);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's position: its providers are on and report it to whoever listens; null: location off. */
	public void location(Double lat, Double lng) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, lat != null);
		if (lat != null) {
			position = new Location(LocationManager.GPS_PROVIDER);
			position.setLatitude(lat);
			position.setLongitude(lng);
		} else {
			position = null;
		}
		settle();
	}

	private Location position;

	/** Each listener of the location providers gets the device's position, as a fix would come. */
	private boolean reportPosition() {
		if (position == null) return false;
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		if (lm.getLocationUpdateListeners().isEmpty()) return false;
		position.setTime(System.currentTimeMillis());
		lm.simulateLocation(position);
		return true;
	}

	/** The Bluetooth radio, on or off as the user switches it. */
	public void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		settle();
	}

	/** One ranging cycle of the beacon radio: these beacons are in reach. */
	public void beacons(List<Beacon> seen) {
		BeaconManager.deliverBeacons(seen);
		settle();
	}

	/** The app is closed: its activities finish and are destroyed, the one on top first. */
	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
			if (i == stack.size() - 1) stack.get(i).pause().stop();
			ActivityController<? extends Activity> c = stack.remove(i);
			if (!c.get().isDestroyed()) c.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper until the app and its server calls are quiet, then follows activity changes. */
	public void settle() {
		for (int quiet = 0, i = 0; quiet < 5 && i < 300; i++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy) shadowOf(Looper.getMainLooper()).idle();
			busy |= calling() || working() || server != null && server.busy();
			busy |= followActivities(quiet >= 3);
			busy |= reportPosition();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A thread of the app is in a server call (Retrofit's, from the request to the end of its callback). */
	private static boolean calling() {
		for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
			for (StackTraceElement f : frames) if (f.getClassName().startsWith("retrofit.")) return true;
		}
		return false;
	}

	/** Whether a background thread of the app (its server calls, its tasks, its image loads) is at work. */
	private static boolean working() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ((t.getName().startsWith("My-Background-Handler") || t.getName().startsWith("AsyncTask #")
					|| t.getName().matches("Picasso-(?!Idle|Dispatcher|Stats).*")) // an image being fetched
					&& t.getState() == Thread.State.RUNNABLE) return true;
		}
		return false;
	}

	/** Finished activities go once the app has been quiet a while, as a device lets them go after the next shows. */
	private boolean followActivities(boolean letFinishedGo) {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0 && letFinishedGo; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> c = stack.remove(i);
				c.pause().stop().destroy();
				changed = true;
				if (i == stack.size() && i > 0) {
					stack.get(i - 1).restart();
					ShadowActivity.IntentForResult asked = askedBy.remove(c);
					// the result goes back to the activity that asked for it, before it resumes
					if (asked != null) shadowOf(stack.get(i - 1).get()).receiveResult(asked.intent,
							shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					stack.get(i - 1).resume();
				}
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult asked = stack.isEmpty() ? null
					: shadowOf(current()).getNextStartedActivityForResult();
			if (asked != null && asked.requestCode < 0) asked = null;
			ComponentName component = next.getComponent();
			if (component == null) {
				android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(next, 0);
				if (r != null) component = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
			}
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				System.out.println("(outside the app) " + next);
				outside.add(next);
				if (asked != null) outsideAsked = asked;
				continue;
			}
			if (!stack.isEmpty() && singleTop(component)
					&& stack.get(stack.size() - 1).get().getClass().getName().equals(component.getClassName())) {
				// a singleTop activity on top takes the intent itself
				stack.get(stack.size() - 1).newIntent(next);
				changed = true;
				continue;
			}
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
			try {
				Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
				launch(cls, new Intent(next).setComponent(component), asked);
			} catch (ClassNotFoundException e) {
				System.out.println("(no such activity) " + next);
			}
			changed = true;
		}
		return changed;
	}

	private static boolean singleTop(ComponentName component) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0)
					.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The web views' part: the pages the app loaded finish loading and go into the views' history. */
	public void page() {
		loadPages(root());
		settle();
	}

	private final Map<WebView, String> loaded = new WeakHashMap<>();

	private void loadPages(View v) {
		if (v instanceof WebView) {
			WebView web = (WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && !url.startsWith("javascript:") && !url.equals(loaded.get(web))) {
				loaded.put(web, url);
				shadowOf(web).pushEntryToHistory(url);
				WebViewClient client = shadowOf(web).getWebViewClient();
				if (client != null) {
					client.onPageStarted(web, url, null);
					client.onPageFinished(web, url);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			loadPages(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Follows a link (href) of the page on screen: the app may take it, else the web view goes there. */
	public void link(String href) {
		WebView web = shownWebView(root());
		if (web == null) throw new IllegalArgumentException("no web page");
		String url = URI.create(url(web)).resolve(href).toString();
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		page();
	}

	private static WebView shownWebView(View v) {
		if (v instanceof WebView && v.isShown()) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView web = shownWebView(((ViewGroup) v).getChildAt(i));
			if (web != null) return web;
		}
		return null;
	}

	/** The page a web view shows, or else the one it loads. */
	private static String url(WebView web) {
		WebHistoryItem item = web.copyBackForwardList().getCurrentItem();
		return item != null ? item.getUrl() : shadowOf(web).getLastLoadedUrl();
	}

	private static String page(WebView web) {
		return (web.copyBackForwardList().getCurrentItem() == null ? "loading " : "") + url(web);
	}

	/**
	 * The activity outside the app that was last asked for a result (a chooser, the settings)
	 * gives its answer: the data URI picked, or none for a cancel.
	 */
	public void result(boolean ok, String data) {
		if (outsideAsked == null) throw new IllegalStateException("no activity outside the app was asked for a result");
		shadowOf(current()).receiveResult(outsideAsked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				data == null ? null : new Intent().setData(Uri.parse(data)));
		outsideAsked = null;
		settle();
	}

	/** The dialog on top, if one shows. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** The popup menu on show, if one is. */
	public PopupMenu popup() {
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		return p != null && shadowOf(p).isShowing() ? p : null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	private Toast toastSeen;

	/** Visible views: id name, class, text; and a toast shown since the last look. */
	public String screen() {
		StringBuilder out = new StringBuilder("== " + current().getClass().getName()
				+ (dialog() != null ? " (dialog)" : "") + "\n");
		print(root(), out, "");
		if (popup() != null) {
			out.append("(popup menu)\n");
			for (int i = 0; i < popup().getMenu().size(); i++) {
				android.view.MenuItem item = popup().getMenu().getItem(i);
				if (item.isVisible()) out.append("  ").append(idName(current(), item.getItemId())).append(" \"").append(item.getTitle()).append("\"\n");
			}
		}
		if (ShadowToast.getLatestToast() != toastSeen) {
			toastSeen = ShadowToast.getLatestToast();
			out.append("toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		}
		return out.toString();
	}

	private void print(View v, StringBuilder out, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString()
				: v instanceof WebView && url((WebView) v) != null ? page((WebView) v) : "";
		if (id != null || text.length() > 0 || v instanceof WebView) {
			out.append(indent).append(id == null ? "-" : id).append(' ')
					.append(v.getClass().getSimpleName());
			if (text.length() > 0) out.append(" \"").append(text.replace("\n", " ")).append('"');
			if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) out.append(" (checked)");
			if (!v.isEnabled()) out.append(" (disabled)");
			if (v instanceof MapView) out.append(map((MapView) v));
			if (v instanceof WebView) out.append(' ').append(((WebView) v).getUrl());
			out.append('\n');
			indent += "  ";
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), out, indent);
		}
	}

	/** A map's centre, zoom, tile layer and markers, which are drawn, not views. */
	private static String map(MapView map) {
		StringBuilder out = new StringBuilder(" centre ").append(map.getCenter().getLatitude()).append(',')
				.append(map.getCenter().getLongitude()).append(" zoom ").append(map.getZoomLevel());
		ITileLayer tiles = map.getTileProvider().getTileSource();
		out.append(" tiles ").append(tiles == null ? "none" : tiles.getClass().getSimpleName());
		for (Overlay o : map.getOverlays()) {
			if (!(o instanceof ItemizedOverlay)) continue;
			for (int i = 0; i < ((ItemizedOverlay) o).size(); i++) {
				out.append(" [").append(((ItemizedOverlay) o).getItem(i).getTitle()).append(']');
			}
		}
		return out.toString();
	}

	private static String idName(View v) {
		return v.getId() == View.NO_ID ? null : idName(v.getContext(), v.getId());
	}

	private static String idName(android.content.Context c, int id) {
		try {
			return c.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** Finds a visible view by id name, or else by its text. */
	public View find(String what) {
		View v = find(root(), what, true);
		return v != null ? v : find(root(), what, false);
	}

	private View find(View v, String what, boolean byId) {
		if (!v.isShown()) return null;
		if (byId ? what.equals(idName(v))
				: v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), what, byId);
				if (f != null) return f;
			}
		}
		return null;
	}

	public void tap(String what) {
		View v = find(what);
		if (v == null) throw new IllegalArgumentException("no view " + what);
		// a row of a list is tapped through its list
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		// a touch on a view that takes no clicks goes to the first parent that does
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		if (v.isEnabled()) v.performClick();
		settle();
	}

	public void type(String what, String text) {
		View v = find(what);
		if (!(v instanceof TextView)) throw new IllegalArgumentException("no text view " + what);
		((TextView) v).setText(text);
		settle();
	}

	/** The back key goes to the dialog on top, if one shows, else to the activity. */
	public void back() {
		Dialog d = dialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null) d.dispatchKeyEvent(key);
			else current().dispatchKeyEvent(key);
		}
		settle();
	}

	/** Chooses an item of the popup menu on show, else of the options menu (or "home", the up arrow), by id name. */
	public void menu(String id) {
		Activity a = current();
		int res = id.equals("home") ? android.R.id.home
				: a.getResources().getIdentifier(id, "id", a.getPackageName());
		PopupMenu popup = popup();
		Menu bar = toolbarMenu(a.getWindow().getDecorView());
		// an item of a popup menu on screen, or of the toolbar's menu, is chosen there, where its
		// own click listener runs
		if (popup != null && popup.getMenu().findItem(res) != null) {
			popup.dismiss();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(res));
		} else if (bar != null && bar.findItem(res) != null) bar.performIdentifierAction(res, 0);
		else a.onOptionsItemSelected(new RoboMenuItem(res));
		settle();
	}

	private Menu toolbarMenu(View v) {
		if (v instanceof Toolbar) return ((Toolbar) v).getMenu();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Menu m = toolbarMenu(((ViewGroup) v).getChildAt(i));
				if (m != null) return m;
			}
		}
		return null;
	}

	/** The page on screen: the first WebView of the dialogs shown, top first, or of the activity. */
	public WebView webView() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			WebView w = shown.get(i).isShowing() ? webView(shown.get(i).getWindow().getDecorView()) : null;
			if (w != null) return w;
		}
		return webView(current().getWindow().getDecorView());
	}

	/** A WebView may be hidden while its page loads. */
	private WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/**
	 * The WebView's part, which Robolectric's does not play: the page goes to a URL (a link, or
	 * the page's script; or, by the text of a link, to that link's target), and the app's client
	 * may take it over. A load the view makes (with null: the load it was given) starts, and
	 * unless the app stops it, finishes.
	 */
	public void url(String url) {
		WebView wv = webView();
		if (wv == null) throw new IllegalStateException("no web page on screen");
		HostWebView view = (HostWebView) Shadow.extract(wv);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (url != null && !url.contains(":")) url = link(wv.getUrl(), url);
		if (url != null && (client == null || !client.shouldOverrideUrlLoading(wv, url))) wv.loadUrl(url);
		String loading = view.loading();
		if (loading != null && (url == null || url.equals(loading))) {
			if (client != null) client.onPageStarted(wv, loading, null);
			if (view.loading() != null) {
				view.loaded();
				if (client != null) client.onPageFinished(wv, loading);
			}
		}
		settle();
	}

	/** The target of a page's link, found by its text in the page the server gives. */
	private static String link(String page, String text) {
		try (InputStream in = new URL(page).openStream()) {
			Matcher m = LINK.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) {
				if (m.group(2).replace("&amp;", "&").equals(text)) return m.group(1).replace("&amp;", "&");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException("no link " + text + " in " + page);
	}

	/** The page's script calls a bridge method ("name.method") the app added to the WebView. */
	public Object js(String call, String arg) {
		String[] p = call.split("\\.");
		Object bridge = shadowOf(webView()).getJavascriptInterface(p[0]);
		if (bridge == null) throw new IllegalArgumentException("no bridge " + p[0]);
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(p[1]) && m.isAnnotationPresent(JavascriptInterface.class)) {
				try {
					Object r = m.invoke(bridge, m.getParameterCount() == 0 ? new Object[0] : new Object[] {arg});
					settle();
					return r;
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		throw new IllegalArgumentException("no bridge method " + call);
	}

	/** The page's file input is tapped: the app opens its chooser; what the page gets is told. */
	public void fileInput() {
		WebView wv = webView();
		shadowOf(wv).getWebChromeClient().onShowFileChooser(wv,
				files -> HostWebView.tell("file input got " + Arrays.toString(files)), null);
		settle();
	}

	/** One ranging cycle of the radio that saw these hotel beacons ("major-minor"). */
	public void beacons(String... majorMinor) {
		List<Beacon> seen = new ArrayList<>();
		for (String b : majorMinor) {
			String[] mm = b.split("-");
			seen.add(new Beacon(BEACON_UUID, Integer.parseInt(mm[0]), Integer.parseInt(mm[1])));
		}
		BeaconManager.deliverBeacons(seen);
		settle();
	}
}
