/*
 * Seeds one device with its enrollment token, two documents of which only 201 is assigned to that
 * device, and two logins of which only 41 holds a content management role. It then sends downloads
 * over HTTP through TestHost. A device proves itself with udid and encapiKey in the query, and a
 * login with the X-Login-Id header. A device that may download gets the file's path under
 * /agent-files in X-Accel-Redirect. A login gets the document's own content type, shown inline.
 */
package com.me.fdaaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents downloaded by a device and by a signed-in console login.
 */
public class DocumentDownloadTest {

	@BeforeClass
	public static void data() throws Exception {
		// Document 202 has no DocumentManagedDeviceRel row and login 42 has no AaaLoginRole row;
		// these two gaps are the refusals tested below.
		TestHost.sql("INSERT INTO ManagedDevice VALUES (101, 'doc-udid')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (601, 101)",
				"INSERT INTO DeviceToken VALUES (601, 'doc-token')",
				"INSERT INTO DocumentDetails VALUES (201, 'guide.pdf', 'application/pdf', 7, 1)",
				"INSERT INTO DocumentDetails VALUES (202, 'other.pdf', 'application/pdf', 7, 1)",
				"INSERT INTO DocumentManagedDeviceRel VALUES (301, 201, 101)",
				"INSERT INTO DocumentManagedDeviceInfo VALUES (301, TRUE)",
				"INSERT INTO AaaLogin VALUES (41, 51)",
				"INSERT INTO AaaLogin VALUES (42, 52)",
				"INSERT INTO AaaRole VALUES (61, 'MDM_ContentMgmt_Admin')",
				"INSERT INTO AaaLoginRole VALUES (41, 61)");
	}

	@Test
	public void deviceGetsOnlyItsAssignedDocument() throws Exception {
		HttpURLConnection ok = TestHost.get("/MDM/docrepository/1/201.cms?udid=doc-udid&encapiKey=doc-token");
		assertEquals(200, ok.getResponseCode());
		// The grant is answered by handing the path, prefixed with /agent-files, to the front
		// server instead of writing the file.
		assertEquals("/agent-files/MDM/docrepository/1/201.cms", ok.getHeaderField("X-Accel-Redirect"));

		HttpURLConnection notAssigned = TestHost.get("/MDM/docrepository/1/202.cms?udid=doc-udid&encapiKey=doc-token");
		assertEquals(403, notAssigned.getResponseCode());
		// A refused download must carry no redirect header, so the file's path is not revealed.
		assertNull(notAssigned.getHeaderField("X-Accel-Redirect"));

		// A wrong token fails authentication with 401, and so does a folder that names no module.
		assertEquals(401, TestHost.get("/MDM/docrepository/1/201.cms?udid=doc-udid&encapiKey=wrong").getResponseCode());
		assertEquals(401, TestHost.get("/MDM/unknown/1/201.cms?udid=doc-udid&encapiKey=doc-token").getResponseCode());
	}

	@Test
	public void loginNeedsAContentMgmtRole() throws Exception {
		// No device parameters here: the header alone names login 41, whose role admits the
		// document.
		HttpURLConnection ok = TestHost.get("/MDM/docrepository/1/201.cms", "X-Login-Id", "41");
		assertEquals(200, ok.getResponseCode());
		assertEquals("application/pdf", ok.getContentType());
		assertEquals("inline", ok.getHeaderField("Content-Disposition"));

		assertEquals(403, TestHost.get("/MDM/docrepository/1/201.cms", "X-Login-Id", "42").getResponseCode());
	}
}
