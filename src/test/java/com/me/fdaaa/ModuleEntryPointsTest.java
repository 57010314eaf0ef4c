/*
 * Calls FdAaaUnifiedAuthenticationHandler directly with a proxied request, to see which paths it
 * claims and what FdaaaModuleSearchResult it stores in the request's attributes. It also takes the
 * document module from FdaaaFactoryProvider to build agent download URLs. Each test calls
 * TestHost.port() first, so the host is started before the handler and the factory are used.
 */
package com.me.fdaaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.fdaaa.core.FdAaaConstants;
import com.me.fdaaa.core.FdAaaUnifiedAuthenticationHandler;
import com.me.fdaaa.core.FdaaaModuleSearchResult;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The host's filter asks whether a request is the module's, and the document
 * module builds agent download URLs.
 */
public class ModuleEntryPointsTest {

	/**
	 * A GET request for the path whose attributes land in the given map.
	 */
	private static HttpServletRequest request(String uri, Map<String, Object> attributes) {
		// The proxy answers only these four methods and returns null for all others. A method with
		// a primitive return type would throw when that null is unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getRequestURI":
					return uri;
				case "getMethod":
					return "GET";
				case "setAttribute":
					return attributes.put((String) args[0], args[1]);
				case "getAttribute":
					return attributes.get(args[0]);
				default:
					return null;
			}
		});
	}

	@Test
	public void unifiedHandlerClaimsOnlyModulePaths() throws Exception {
		TestHost.port();
		Map<String, Object> attributes = new HashMap<>();
		// The response argument is null, so the handler must decide from the request alone; the
		// lowercase /mdm/kiosk path is claimed by the kiosk image module.
		assertTrue(FdAaaUnifiedAuthenticationHandler.getInstance().authentication(request("/mdm/kiosk/12/3.png", attributes), null));
		FdaaaModuleSearchResult result = (FdaaaModuleSearchResult) attributes.get(FdAaaConstants.FDAAA_MODULE_SR);
		assertEquals(FdAaaMdmModule.MDM_KIOSK_IMG_IMPL, result.getModuleType());
		// Kiosk images are not served from the app server, while the app manifest below is.
		assertFalse(result.getServeFromAppServer());

		attributes.clear();
		assertTrue(FdAaaUnifiedAuthenticationHandler.getInstance().authentication(request("/MDM/apprepository/1/2/manifest.plist", attributes), null));
		assertTrue(((FdaaaModuleSearchResult) attributes.get(FdAaaConstants.FDAAA_MODULE_SR)).getServeFromAppServer());

		attributes.clear();
		// An .exe under the kiosk path is not claimed, and no search result attribute is left
		// behind.
		assertFalse(FdAaaUnifiedAuthenticationHandler.getInstance().authentication(request("/mdm/kiosk/12/3.exe", attributes), null));
		assertNull(attributes.get(FdAaaConstants.FDAAA_MODULE_SR));
	}

	@Test
	public void agentDownloadUrlsForDocumentPaths() throws Exception {
		TestHost.port();
		FDAAAmdmDocImpl<?, ?> docImpl = FdaaaFactoryProvider.getFDAAAmoduleImpl(FdAaaMdmModule.MDM_DOC_IMPL);
		// The result maps each given path to the base URL joined with that path, so two distinct
		// paths give two entries; the third argument is null here.
		HashMap<String, String> urls = docImpl.getAgentDownloadUrl("https://localhost:8383", Arrays.asList("/MDM/docrepository/1/5.cms", "/MDM/docrepository/1/6.cms"), null);
		assertEquals(2, urls.size());
		assertEquals("https://localhost:8383/MDM/docrepository/1/6.cms", urls.get("/MDM/docrepository/1/6.cms"));
	}
}
