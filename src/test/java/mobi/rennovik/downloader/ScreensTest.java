/*
 * Robolectric tests for the screens opened from MainActivity's menu and for Utils. open() clicks a
 * menu item, checks the target class of the started intent, and creates fixture files dated DAY in
 * the folder passed as "path". It then builds the activity from that same intent. The tests cover
 * file browser rows, icons, navigation and view intents, the settings port checks and notification
 * toggle, the featured-apps WebView routing and JavaScript bridge, and the intents and formats
 * from Utils.
 */
package mobi.rennovik.downloader;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.preference.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.evletra.ads.sdk.FeatureListActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Noon in the default time zone, so a formatter using the same zone lands on the intended day.
	 */
	static final long DAY = new GregorianCalendar(2020, 0, 2, 12, 0).getTimeInMillis();
	String dir;

	/** Opens cls by MainActivity's menu, after making files ("x/" a folder) in the downloads folder. */
	Activity open(int menuId, Class<? extends Activity> cls, String... files) throws Exception {
		MainActivity main = StartApp.start();
		shadowOf(main).clickMenuItem(menuId);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), opened.getComponent().getClassName());
		// The folder MainActivity put in the "path" extra.
		dir = opened.getStringExtra("path");
		for (String f : files) {
			File file = new File(dir, f);
			file.getParentFile().mkdirs();
			if (f.endsWith("/")) {
				file.mkdir();
			} else {
				// Each file is 1536 bytes, which formatSize shows as 1.5 KB.
				Files.write(file.toPath(), new byte[1536]);
			}
			file.setLastModified(DAY);
		}
		return Robolectric.buildActivity(cls, opened).setup().get();
	}

	static Object tap(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		// Clicks a row built by getView, with the position also used as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return item;
	}

	static Intent next(Activity a, String action) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(action, i.getAction());
		return i;
	}

	static void assertViews(Activity a, Object file, String type) {
		Intent i = next(a, ACTION_VIEW);
		// Data and type are compared as one string, so a failure shows both.
		assertEquals(Uri.fromFile((File) file) + " " + type, i.getData() + " " + i.getType());
	}

	@Test
	public void fileBrowser() throws Exception {
		Activity a = open(R.id.menu_file_browser, FileBrowserActivity.class, "sub/e.torrent", "b.txt", "a.mp4",
				"z.torrent", "c.jpg", "d.bin", "sub/");
		ListView list = a.findViewById(R.id.dir_browser_listview);
		TextView path = a.findViewById(R.id.dir_browser_path);
		// sub/e.torrent lives inside sub, so the top level lists six entries in the order the
		// browser is expected to show them.
		String[] names = { "z.torrent", "a.mp4", "b.txt", "c.jpg", "d.bin", "sub" };
		String[] icons = { "btf", "video", "text", "img", "other", "folder" };
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String size = Utils.formatSize(new File(dir, names[i]).length());
			assertEquals(" | " + names[i] + " | " + size + " | 2020-01-02", StartApp.texts(row));
			ImageView icon = row.findViewById(R.id.file_icon);
			// Reflection finds the drawable id named filetype_ic_ plus the icon word.
			int res = R.drawable.class.getField("filetype_ic_" + icons[i]).getInt(null);
			assertEquals(names[i], res, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// Tapping the folder row enters it, and the path label shows its name.
		tap(list, 5);
		assertEquals("sub", path.getText() + "");
		assertViews(a, tap(list, 0), "application/x-bittorrent");
		// Going up from sub returns to the downloads folder; a second press at that root finishes
		// the activity.
		a.findViewById(R.id.dir_browser_up_btn).performClick();
		assertEquals(new File(dir).getName(), path.getText() + "");
		assertViews(a, tap(list, 2), "text/plain");
		a.findViewById(R.id.dir_browser_up_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyFolderShowsNoFiles() throws Exception {
		Activity a = open(R.id.menu_file_browser, FileBrowserActivity.class, "b.txt", "empty/");
		ListView list = a.findViewById(R.id.dir_browser_listview);
		assertTrue(list.isShown());
		// Row 1 is the "empty" folder. The check accepts either a hidden list or an adapter with
		// no rows.
		tap(list, 1);
		assertTrue(!list.isShown() || list.getAdapter().getCount() == 0);
	}

	@Test
	public void settings() throws Exception {
		assertEquals(25689, SettingActivity.getListeningPort(RuntimeEnvironment.getApplication()));
		SettingActivity a = (SettingActivity) open(R.id.menu_setting, SettingActivity.class);
		EditTextPreference port = (EditTextPreference) a.findPreference("setting_port_edit");
		Preference.OnPreferenceChangeListener l = port.getOnPreferenceChangeListener();
		// Bounds as tested: 1025 and 65535 are accepted, while 1024, 65536 and non-numbers are
		// refused with a toast.
		assertTrue(l.onPreferenceChange(port, "1025") && l.onPreferenceChange(port, "65535"));
		for (String bad : new String[] { "1024", "65536", "x" }) {
			// Reset so each refusal is checked against its own toast.
			ShadowToast.reset();
			assertFalse(bad, l.onPreferenceChange(port, bad));
			assertEquals(a.getString(R.string.setting_port_out_of_range), ShadowToast.getTextOfLatestToast());
		}
		port.setText("4000");
		assertEquals(4000, SettingActivity.getListeningPort(a));
		Preference show = a.findPreference("setting_show_notification");
		// Preference.performClick(PreferenceScreen) is not public, so it is reached by reflection.
		Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		click.setAccessible(true);
		click.invoke(show, a.getPreferenceScreen());
		ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
		Notification n = nm.getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// A second click cancels notification 0, so the preference works as a toggle.
		click.invoke(show, a.getPreferenceScreen());
		assertNull(nm.getNotification(0));
	}

	@Test
	public void featuredApps() throws Exception {
		Activity a = open(R.id.menu_featured_apps, FeatureListActivity.class);
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page.startsWith("https://") && page.contains("pname=mobi.rennovik.downloader"));
		// links off the site open outside, away from the bridge; the site's own pages stay in
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/x");
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertEquals("http://127.0.0.1/x", next(a, ACTION_VIEW).getDataString());
		// A URL on the page's own host, which is expected to load inside the WebView.
		String own = "https://" + Uri.parse(page).getHost() + "/next";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		Object js = shadowOf(web).getJavascriptInterface("android");
		Method installed = js.getClass().getDeclaredMethod("isAppInstalled", String.class);
		Method link = js.getClass().getDeclaredMethod("openLink", String.class, String.class);
		installed.setAccessible(true);
		link.setAccessible(true);
		assertEquals(true, installed.invoke(js, a.getPackageName()));
		assertEquals(false, installed.invoke(js, "no.app"));
		String url = "http://127.0.0.1/a", back = "http://127.0.0.1/b";
		link.invoke(js, url, back);
		assertEquals(url, next(a, ACTION_VIEW).getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_VIEW, Uri.parse(back)),
				new android.content.pm.ResolveInfo());
		link.invoke(js, url, back);
		assertEquals(back, next(a, ACTION_VIEW).getDataString());
		link.invoke(js, url, "market://b");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void utilsStartIntents() {
		MainActivity a = StartApp.start();
		String mail = "mailto:support@mail.example";
		Utils.sendFeedback(a);
		Intent i = next(a, ACTION_SENDTO);
		assertEquals(mail, i.getDataString());
		assertTrue(i.getStringExtra(EXTRA_SUBJECT).startsWith(a.getString(R.string.app_name) + " v-1.0 "));
		Utils.gotoMarket(a);
		assertEquals("market://details?id=mobi.rennovik.downloader", next(a, ACTION_VIEW).getDataString());
		Utils.gotoMarket(a, "com.other");
		assertEquals("market://details?id=com.other", next(a, ACTION_VIEW).getDataString());
		Utils.send(a, "to@mail.example", "subj", "body");
		// The chooser carries the real send intent in EXTRA_INTENT.
		i = next(a, ACTION_CHOOSER).getParcelableExtra(EXTRA_INTENT);
		assertEquals(ACTION_SEND + " subj body", i.getAction() + " " + i.getStringExtra(EXTRA_SUBJECT) + " "
				+ i.getStringExtra(EXTRA_TEXT));
		assertArrayEquals(new String[] { "to@mail.example" }, i.getStringArrayExtra(EXTRA_EMAIL));
		Utils.sendUrl(a, "http://127.0.0.1/f");
		i = next(a, ACTION_SENDTO);
		assertEquals(mail + " http://127.0.0.1/f", i.getDataString() + " " + i.getStringExtra(EXTRA_TEXT));
	}

	@Test
	public void utilsFormats() {
		// 1280 / 1024 = 1.25 shows as "1.2 KB", 0 still shows a unit, and 1536 × 1024 bytes shows
		// as "1.5 MB".
		assertEquals("1.2 KB", Utils.formatSize(1280));
		assertEquals("0.0 KB", Utils.formatSize(0));
		assertEquals("1.5 MB", Utils.formatSize(1536 * 1024));
		assertEquals("2020-01-02", Utils.formatDate(DAY));
		assertEquals(1, Utils.getCurrentVersionCode(RuntimeEnvironment.getApplication()));
	}
}
