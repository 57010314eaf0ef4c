/*
 * Checks FdaaaMdmUtil's string rewriting without any HTTP. It covers reading a file id from legacy
 * getmfile.do and modern getmemdmfiles URLs, turning legacy URLs into modern ones, putting a
 * device udid into agent URLs, and the text form of the rewrite model. The host is started once
 * before getInstance is called.
 */
package com.me.fdaaa.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.dmj.core.NatModel;
import com.me.fdaaa.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Download URLs rewritten through the registered module's FdaaaMdmUtil.
 */
public class UrlRewriteTest {

	private static FdaaaMdmUtil util;

	@BeforeClass
	public static void registered() throws Exception {
		TestHost.port();
		util = FdaaaMdmUtil.getInstance();
	}

	@Test
	public void fileIdFromLegacyAndModernUrls() throws Exception {
		// The legacy form takes fid from the query, and the modern form takes the path segment
		// before the query. Any other page gives null even when it carries fid.
		assertEquals("42", util.getFileId("/getmfile.do?fid=42&service=mdm&x=1"));
		assertEquals("43", util.getFileId("/api/v1/mdm/getmemdmfiles/43?a=b"));
		assertNull(util.getFileId("/other/page.do?fid=42"));
	}

	@Test
	public void legacyAgentUrlBecomesModern() {
		// fid=42 moves into the path, and the remaining query is kept after "?"; here that leaves
		// "?&service=mdm&x=1".
		assertEquals("/api/v1/mdm/getmemdmfiles/42?&service=mdm&x=1", util.getModernUrlFromLegacyUrl("/getmfile.do?fid=42&service=mdm&x=1"));
		// Text after the URL, with its percent signs, must come through unchanged.
		assertEquals("/api/v1/mdm/getmemdmfiles/42?&service=mdm&x=1 /a%%b%c", util.getModernUrlFromLegacyUrl("/getmfile.do?fid=42&service=mdm&x=1 /a%%b%c"));

		NatModel nat = new NatModel();
		String server = "https://" + nat.getServer() + ":" + nat.getHttpsPort();
		// In HTML, a legacy link on the NAT server gains the HTTPS port and service=mdm, and its
		// &amp; stays escaped.
		assertEquals("<a href=\"" + server + "/api/v1/mdm/getmemdmfiles/42?&service=mdm&amp;x=1\">",
				util.getModernUrlFromLegacyUrl("<a href=\"https://" + nat.getServer() + "/getmfile.do?fid=42&amp;x=1\">"));
	}

	@Test
	public void modelTextNeverShowsTheDeviceKey() {
		GetModernUrlFromLegacyUrlModel.Builder builder = GetModernUrlFromLegacyUrlModel.newBuilder().setDeviceApiKey("w5-secret");
		builder.setInput("/getmfile.do?fid=42").setOutput("/api/v1/mdm/getmemdmfiles/42");
		GetModernUrlFromLegacyUrlModel model = builder.build();
		// Two builds from the same builder compare equal.
		assertTrue(model.equals(builder.build()));
		// The device API key set on the builder must not appear in the model's toString.
		assertFalse(model.toString(), model.toString().contains("w5-secret"));
	}

	@Test
	public void udidPutIntoAgentUrls() {
		assertEquals("/api/v1/mdm/getmemdmfiles/42?&service=mdm&udid=w5-udid",
				util.setDeviceUdidInModernAgentDwnldUrl("/api/v1/mdm/getmemdmfiles/42?&service=mdm", false, "w5-udid"));
		// In escaped mode the %deviceudid% placeholder becomes udid=w5-udid, and its ampersand
		// becomes &amp;.
		assertEquals("<u>/api/v1/mdm/getmemdmfiles/42?&amp;service=mdm&amp;udid=w5-udid</u>",
				util.setDeviceUdidInModernAgentDwnldUrl("<u>/api/v1/mdm/getmemdmfiles/42?&amp;service=mdm&%deviceudid%</u>", true, "w5-udid"));
		// A getfiles URL is not a getmemdmfiles one, and is returned unchanged.
		assertEquals("/api/v1/mdm/getfiles/42?&service=mdm", util.setDeviceUdidInModernAgentDwnldUrl("/api/v1/mdm/getfiles/42?&service=mdm", false, "w5-udid"));
	}
}
