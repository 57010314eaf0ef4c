/*
 * Device 8001 has a recent profile for collection 8201, which MdAppToCollection ties to app 8101;
 * device 8002 has no profile. The setup writes a real manifest under the server home's agent-files
 * folder, because the module reads that manifest, fills it in and returns it in the body. App
 * packages and icons are only handed off through X-Accel-Redirect. The tests check the exact body
 * bytes, the redirect paths, and that refusals are answered promptly.
 */
package com.me.fdaaa.mdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.fdaaa.TestHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app manifest served by the module itself, app files and app icons, for a
 * device whose recent profile holds the app's collection (8001) and one without it (8002).
 */
public class AppDownloadTest {

	/**
	 * Both paths hold app 8101 and the app's 8901 from MdAppDetails; the icon path differs by its
	 * appupload segment and the order of the ids.
	 */
	private static final String APP = "/MDM/apprepository/8901/8401/8501/8101/";
	private static final String ICON = "/MDM/apprepository/8901/appupload/8401/8101/";
	private static final String DEVICE = "?udid=w8-udid-1&encapiKey=w8-token-1";
	private static final String OTHER_DEVICE = "?udid=w8-udid-2&encapiKey=w8-token-2";

	@BeforeClass
	public static void data() throws Exception {
		TestHost.sql("INSERT INTO ManagedDevice VALUES (8001, 'w8-udid-1')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (8011, 8001)",
				"INSERT INTO DeviceToken VALUES (8011, 'w8-token-1')",
				"INSERT INTO ManagedDevice VALUES (8002, 'w8-udid-2')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (8012, 8002)",
				"INSERT INTO DeviceToken VALUES (8012, 'w8-token-2')",
				"INSERT INTO MdAppDetails VALUES (8101, 8901)",
				"INSERT INTO MdAppToCollection VALUES (8101, 8201)",
				"INSERT INTO RecentProfileForResource VALUES (8001, 8301, 8201, FALSE)");
		Path manifest = Paths.get(ApiFactoryProvider.getUtilAccessAPI().getServerHome(), "agent-files", APP, "manifest.plist");
		Files.createDirectories(manifest.getParent());
		// Written in ISO-8859-1, so é becomes the single byte 0xE9. The %deviceudid% and
		// %authtoken% placeholders must come back replaced by the requesting device's udid and
		// token.
		Files.write(manifest, "<string>\u00e9 udid=%deviceudid%&amp;encapiKey=%authtoken%</string>".getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void manifestIsServedWithPlaceholdersFilledAndRefusalsAnswerAtOnce() throws Exception {
		HttpURLConnection ok = TestHost.get(APP + "manifest.plist" + DEVICE);
		assertEquals(200, ok.getResponseCode());
		assertEquals("text/xml", ok.getContentType());
		// Raw bytes are compared rather than a decoded string, so any charset change to the 0xE9
		// byte fails the test.
		try (InputStream body = ok.getInputStream()) {
			// the byte 0xE9 is not UTF-8 on its own and must still come through as it is
			assertArrayEquals("<string>\u00e9 udid=w8-udid-1&amp;encapiKey=w8-token-1</string>".getBytes(StandardCharsets.ISO_8859_1), body.readAllBytes());
		}

		// Refused requests used to stay open until the container's async timeout.
		long start = System.currentTimeMillis();
		assertEquals(403, TestHost.get(APP + "manifest.plist" + OTHER_DEVICE).getResponseCode());
		assertEquals(401, TestHost.get(APP + "manifest.plist?udid=w8-udid-1&encapiKey=wrong").getResponseCode());
		// Both refusals must finish within 5000 ms in total. A request left open would instead run
		// into TestHost's 20 second read timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void appFilesAndIconsFollowTheAppsCollection() throws Exception {
		HttpURLConnection apk = TestHost.get(APP + "app.apk" + DEVICE);
		assertEquals(200, apk.getResponseCode());
		assertEquals("/agent-files" + APP + "app.apk", apk.getHeaderField("X-Accel-Redirect"));
		// The .ipa request checks that this extension also goes through the collection rule, not
		// only .apk.
		assertEquals(403, TestHost.get(APP + "app.ipa" + OTHER_DEVICE).getResponseCode());

		HttpURLConnection icon = TestHost.get(ICON + "icon.png" + DEVICE);
		assertEquals(200, icon.getResponseCode());
		assertEquals("/agent-files" + ICON + "icon.png", icon.getHeaderField("X-Accel-Redirect"));
		HttpURLConnection otherIcon = TestHost.get(ICON + "icon.png" + OTHER_DEVICE);
		assertEquals(403, otherIcon.getResponseCode());
		assertNull(otherIcon.getHeaderField("X-Accel-Redirect"));
		// An icon with a disallowed extension gets 401 rather than 403, so the extension is
		// rejected before any device authorization.
		assertEquals(401, TestHost.get(ICON + "icon.exe" + DEVICE).getResponseCode());
	}
}
