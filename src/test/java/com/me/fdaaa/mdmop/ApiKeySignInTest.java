package com.me.fdaaa.mdmop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.me.fdaaa.TestHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An API key in the authorization header signs the request in as the key's login.
 */
public class ApiKeySignInTest {

	private static final String DOC = "/MDM/docrepository/1/9241.cms";

	@BeforeClass
	public static void data() throws Exception {
		// Login 9021 holds the content management write role, and both keys belong to it.
		TestHost.sql("INSERT INTO DocumentDetails VALUES (9241, 'w9.pdf', 'application/pdf', 9841, 1)",
				"INSERT INTO AaaLogin VALUES (9021, 9071)",
				"INSERT INTO AaaRole VALUES (9021, 'MDM_ContentMgmt_Write')",
				"INSERT INTO AaaLoginRole VALUES (9021, 9021)",
				// the same login's key for the server's service (101) and for another service
				"INSERT INTO APIKeyDetails VALUES ('w9-key-101', 101, 9021)",
				"INSERT INTO APIKeyDetails VALUES ('w9-key-other', 9, 9021)");
	}

	/**
	 * Status code of a GET sent with the given Host header, which HttpURLConnection does not let
	 * a test set.
	 */
	private static int statusWithHost(String host, String path, String key) throws Exception {
		// A raw socket lets the Host header name port 8020 while the request still reaches the
		// test port.
		try (Socket socket = new Socket("localhost", TestHost.port())) {
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			// HTTP/1.1 requires a Host header. Connection: close lets the server end the exchange
			// after one response.
			out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nauthorization: " + key
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			// The status line has the form "HTTP/1.1 200 OK", and the second token is the code.
			return Integer.parseInt(statusLine.split(" ")[1]);
		}
	}

	@Test
	public void keySignsInOnBothHostBranches() throws Exception {
		// Host naming port 8020: only keys of service 101 sign in
		assertEquals(200, statusWithHost("localhost:8020", DOC, "w9-key-101"));
		assertEquals(401, statusWithHost("localhost:8020", DOC, "w9-key-other"));

		// any other Host: the key's user gives the login
		String port = String.valueOf(TestHost.port());
		// The test is skipped when the real port contains 8020 or 443, because the Host header of
		// a normal request would then fall on the other branch.
		assumeFalse(port.contains("8020") || port.contains("443"));
		HttpURLConnection ok = TestHost.get(DOC, "authorization", "w9-key-other");
		assertEquals(200, ok.getResponseCode());
		assertEquals("application/pdf", ok.getContentType());
		assertEquals("/agent-files" + DOC, ok.getHeaderField("X-Accel-Redirect"));
	}

	@Test
	public void unknownKeyIsRefused() throws Exception {
		assertEquals(401, TestHost.get(DOC, "authorization", "w9-unknown").getResponseCode());
		// The same unknown key that gets 401 on a document gets 307 on a kiosk image.
		assertEquals(307, TestHost.get("/mdm/kiosk/9241/1.png", "authorization", "w9-unknown").getResponseCode());
	}
}
