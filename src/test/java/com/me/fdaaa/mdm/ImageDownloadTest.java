/*
 * Two devices are set up, A (9001, customer 9801) and B (9002, customer 9802), plus two logins
 * with different roles. For each image module, a path that A may fetch is checked against B or a
 * near-miss path. The rules differ by module. Kiosk images follow a collection that is on the
 * device. Wallpaper follows policies whose stored file paths match the request. Web clips follow
 * every profile of the policy. Agent rebranding follows whether the device's customer has a
 * rebranding row. Logins are judged by the role that each module requires.
 */
package com.me.fdaaa.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.me.fdaaa.TestHost;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kiosk, wallpaper, asset-tag, web clip and agent rebranding images, each by its own rule.
 */
public class ImageDownloadTest {

	private static final String DEVICE_A = "udid=w9-udid-a&encapiKey=w9-token-a";
	private static final String DEVICE_B = "udid=w9-udid-b&encapiKey=w9-token-b";

	@BeforeClass
	public static void data() throws Exception {
		TestHost.sql("INSERT INTO ManagedDevice VALUES (9001, 'w9-udid-a')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (9101, 9001)",
				"INSERT INTO DeviceToken VALUES (9101, 'w9-token-a')",
				"INSERT INTO Resource VALUES (9001, 9801)",
				"INSERT INTO ManagedDevice VALUES (9002, 'w9-udid-b')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (9102, 9002)",
				"INSERT INTO DeviceToken VALUES (9102, 'w9-token-b')",
				"INSERT INTO Resource VALUES (9002, 9802)",
				// collection 9201 is on device A
				"INSERT INTO RecentProfileForResource VALUES (9001, 9301, 9201, FALSE)",
				"INSERT INTO CollnToCustomerRel VALUES (9201, 9801)",
				// wallpaper policy with the path of collection 9203 reaches device A through collection 9204
				"INSERT INTO MDMWallpaperPolicy VALUES (9401, '/x/mdm/wallpaper/9203/2.png', '/x/mdm/wallpaper/9203/3.jpeg')",
				"INSERT INTO ConfigDataItem VALUES (9401, 9501)",
				"INSERT INTO CfgDataToCollection VALUES (9501, 9204)",
				"INSERT INTO RecentProfileForResource VALUES (9001, 9302, 9204, FALSE)",
				// lock screen with the path of collection 9206 reaches device A through collection 9207
				"INSERT INTO LockScreenConfiguration VALUES (9601, '/x/mdm/wallpaper/9206/defaultLockscreen.ioswallpaper')",
				"INSERT INTO LockScreenToCfgDataItem VALUES (9601, 9402)",
				"INSERT INTO ConfigDataItem VALUES (9402, 9502)",
				"INSERT INTO CfgDataToCollection VALUES (9502, 9207)",
				"INSERT INTO RecentProfileForResource VALUES (9001, 9303, 9207, FALSE)",
				// web clip policy 9701 reaches device A through collection 9208
				"INSERT INTO WebClipPolicies VALUES (9701, 'icon.png', 9801)",
				"INSERT INTO WebClipToConfigRel VALUES (9701, 9403)",
				"INSERT INTO ConfigDataItem VALUES (9403, 9503)",
				"INSERT INTO CfgDataToCollection VALUES (9503, 9208)",
				"INSERT INTO RecentProfileForResource VALUES (9001, 9304, 9208, FALSE)",
				// customer 9801 (device A) has rebranding, customer 9802 (device B) has not
				"INSERT INTO AgentRebranding VALUES (9901, 9801)",
				"INSERT INTO AaaLogin VALUES (9001, 9051)",
				"INSERT INTO AaaLogin VALUES (9002, 9052)",
				"INSERT INTO AaaRole VALUES (9001, 'MDM_Configurations_Write')",
				"INSERT INTO AaaRole VALUES (9002, 'MDM_Enrollment_Write')",
				"INSERT INTO AaaLoginRole VALUES (9001, 9001)",
				"INSERT INTO AaaLoginRole VALUES (9002, 9002)");
	}

	/**
	 * TestHost.get has already read the response code, so only the status is kept and the
	 * connection is dropped.
	 */
	private static int status(String path, String... headers) throws Exception {
		return TestHost.get(path, headers).getResponseCode();
	}

	@Test
	public void devicesByEachModuleRule() throws Exception {
		HttpURLConnection kiosk = TestHost.get("/mdm/kiosk/9201/1.png?" + DEVICE_A);
		assertEquals(200, kiosk.getResponseCode());
		// The kiosk folder is the collection id; 9201 is on device A, so the file is handed off
		// under /agent-files.
		assertEquals("/agent-files/mdm/kiosk/9201/1.png", kiosk.getHeaderField("X-Accel-Redirect"));
		// Collection 9202 has no RecentProfileForResource row at all.
		HttpURLConnection noKiosk = TestHost.get("/mdm/kiosk/9202/1.png?" + DEVICE_A);
		assertEquals(403, noKiosk.getResponseCode());
		assertNull(noKiosk.getHeaderField("X-Accel-Redirect"));

		// wallpaper and asset tag fall back to their path rules when the collection is not on the device
		HttpURLConnection wallpaper = TestHost.get("/mdm/wallpaper/9203/2.png?" + DEVICE_A);
		assertEquals(200, wallpaper.getResponseCode());
		assertEquals("/agent-files/mdm/wallpaper/9203/2.png", wallpaper.getHeaderField("X-Accel-Redirect"));
		// B has no profile holding collection 9204, so the same wallpaper path that A may fetch is
		// refused to B.
		assertEquals(403, status("/mdm/wallpaper/9203/2.png?" + DEVICE_B));
		// a name that only begins the policy's 3.jpeg, and a folder that only begins 9206, are not theirs
		assertEquals(403, status("/mdm/wallpaper/9203/3.jpe?" + DEVICE_A));
		assertEquals(403, status("/mdm/wallpaper/920/home.ioswallpaper?" + DEVICE_A));
		// The lock screen's stored path matches exactly, and collection 9207 brings it to A.
		assertEquals(200, status("/mdm/wallpaper/9206/defaultLockscreen.ioswallpaper?" + DEVICE_A));
		assertEquals(403, status("/mdm/wallpaper/9206/defaultLockscreen.ioswallpaper?" + DEVICE_B));
		// A file name absent from every row is still admitted under folder 9206, while folder 920
		// above was refused. The folder therefore has to match whole, but the name need not match
		// for this extension.
		assertEquals(200, status("/mdm/wallpaper/9206/home.ioswallpaper?" + DEVICE_A));

		// The web clip folder is the policy id 9701, not a collection; A has the policy through
		// collection 9208.
		assertEquals(200, status("/mdm/webclips/9701/1.png?" + DEVICE_A));
		assertEquals(403, status("/mdm/webclips/9701/1.png?" + DEVICE_B));

		// The rebranding folder is a customer id. A belongs to 9801, which has a rebranding row.
		assertEquals(200, status("/MDM/agentrebranding/9801/1.png?" + DEVICE_A));
		assertEquals(403, status("/MDM/agentrebranding/9801/1.png?" + DEVICE_B));
		// B's own customer 9802 is refused as well, because it has no AgentRebranding row.
		assertEquals(403, status("/MDM/agentrebranding/9802/1.png?" + DEVICE_B));
	}

	@Test
	public void loginsByEachModuleRole() throws Exception {
		// Login 9001 holds MDM_Configurations_Write, which admits kiosk and web clip images. Login
		// 9002 holds only MDM_Enrollment_Write.
		assertEquals(200, status("/mdm/kiosk/9201/1.png", "X-Login-Id", "9001"));
		assertEquals(403, status("/mdm/kiosk/9201/1.png", "X-Login-Id", "9002"));
		assertEquals(200, status("/mdm/webclips/9701/1.png", "X-Login-Id", "9001"));
		assertEquals(403, status("/mdm/webclips/9701/1.png", "X-Login-Id", "9002"));
		// Rebranding images need the enrollment role instead, so the two logins' results are
		// reversed here.
		assertEquals(200, status("/MDM/agentrebranding/9801/1.png", "X-Login-Id", "9002"));
		assertEquals(403, status("/MDM/agentrebranding/9801/1.png", "X-Login-Id", "9001"));
	}
}
