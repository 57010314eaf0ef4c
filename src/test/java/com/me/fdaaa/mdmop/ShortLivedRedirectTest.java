/*
 * Checks through TestHost that an image request under /mdm/kiosk/ with no login gets a 307 to a
 * /mdm/sfd/ address. The first follow-up with an X-Login-Id then gets 200 and an X-Accel-Redirect
 * to the file under /agent-files. A second use of that address, or an unknown one, gets 401.
 */
package com.me.fdaaa.mdmop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.fdaaa.TestHost;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An image request without credentials goes to a short-lived /mdm/sfd/ address, which a
 * signed-in login can use once.
 */
public class ShortLivedRedirectTest {

	/**
	 * Seeds data once for the class: login 9011 holds role 9011, MDM_Configurations_Read, and
	 * collection 9221, the id in the kiosk path, belongs to customer 9821.
	 */
	@BeforeClass
	public static void data() throws Exception {
		TestHost.sql("INSERT INTO CollnToCustomerRel VALUES (9221, 9821)",
				"INSERT INTO AaaLogin VALUES (9011, 9061)",
				"INSERT INTO AaaRole VALUES (9011, 'MDM_Configurations_Read')",
				"INSERT INTO AaaLoginRole VALUES (9011, 9011)");
	}

	@Test
	public void redirectIsUsableOnceBySignedInLogin() throws Exception {
		HttpURLConnection redirect = TestHost.get("/mdm/kiosk/9221/1.png");
		assertEquals(307, redirect.getResponseCode());
		String location = redirect.getHeaderField("Location");
		assertTrue(location, location.startsWith("/mdm/sfd/"));

		HttpURLConnection followed = TestHost.get(location, "X-Login-Id", "9011");
		assertEquals(200, followed.getResponseCode());
		assertEquals("/agent-files/mdm/kiosk/9221/1.png", followed.getHeaderField("X-Accel-Redirect"));

		assertEquals(401, TestHost.get(location, "X-Login-Id", "9011").getResponseCode());
		assertEquals(401, TestHost.get("/mdm/sfd/w9-unknown_1", "X-Login-Id", "9011").getResponseCode());
	}
}
