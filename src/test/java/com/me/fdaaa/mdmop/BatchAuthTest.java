/*
 * Runs the environment's authentication batch and two modules' authorization batches directly,
 * without HTTP. Each request is built from dynamic proxies of the servlet request, the response
 * and the async context. Status and headers written to the response land in a map and can be read
 * back. A Recorder step collects what each batch hands on. Only device requests that passed
 * authentication are then fed into a module's authorization batch. Every batch holds several
 * requests whose devices and files are paired differently, so each request must be judged by its
 * own pair and not by the batch's sets of devices and files.
 */
package com.me.fdaaa.mdmop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.fdaaa.TestHost;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.AaaStep;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.factory.FDAAAmoduleAPI;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;
import com.me.fdaaa.mdm.FdAaaMdmModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device authentication batch and the document and web clip modules' authorization
 * batches, each run on several requests at once so the pair filters take part.
 */
public class BatchAuthTest {

	@BeforeClass
	public static void data() throws Exception {
		// Device 5101 has document 5201 and device 5102 has 5202. Logins 5401 and 5402 share the
		// admin role, while 5403 has no role.
		TestHost.sql("INSERT INTO ManagedDevice VALUES (5101, 'w5-udid-1')",
				"INSERT INTO ManagedDevice VALUES (5102, 'w5-udid-2')",
				"INSERT INTO EnrollmentRequestToDevice VALUES (5601, 5101)",
				"INSERT INTO EnrollmentRequestToDevice VALUES (5602, 5102)",
				"INSERT INTO DeviceToken VALUES (5601, 'w5-token-1')",
				"INSERT INTO DeviceToken VALUES (5602, 'w5-token-2')",
				"INSERT INTO DocumentDetails VALUES (5201, 'w5-a.pdf', 'application/pdf', 5701, 1)",
				"INSERT INTO DocumentDetails VALUES (5202, 'w5-b.pdf', 'application/pdf', 5701, 1)",
				"INSERT INTO DocumentManagedDeviceRel VALUES (5301, 5201, 5101)",
				"INSERT INTO DocumentManagedDeviceRel VALUES (5302, 5202, 5102)",
				"INSERT INTO DocumentManagedDeviceInfo VALUES (5301, TRUE)",
				"INSERT INTO DocumentManagedDeviceInfo VALUES (5302, TRUE)",
				"INSERT INTO AaaLogin VALUES (5401, 5411)",
				"INSERT INTO AaaLogin VALUES (5402, 5412)",
				"INSERT INTO AaaLogin VALUES (5403, 5413)",
				"INSERT INTO AaaRole VALUES (5451, 'MDM_ContentMgmt_Admin')",
				"INSERT INTO AaaLoginRole VALUES (5401, 5451)",
				"INSERT INTO AaaLoginRole VALUES (5402, 5451)",
				// web clip policy 5801 sits in two profiles: collection 5831 on device 5101, 5832 on 5102
				"INSERT INTO WebClipPolicies VALUES (5801, 'w5-icon.png', 5701)",
				"INSERT INTO WebClipToConfigRel VALUES (5801, 5811)",
				"INSERT INTO WebClipToConfigRel VALUES (5801, 5812)",
				"INSERT INTO ConfigDataItem VALUES (5811, 5821)",
				"INSERT INTO ConfigDataItem VALUES (5812, 5822)",
				"INSERT INTO CfgDataToCollection VALUES (5821, 5831)",
				"INSERT INTO CfgDataToCollection VALUES (5822, 5832)",
				"INSERT INTO RecentProfileForResource VALUES (5101, 5841, 5831, FALSE)",
				"INSERT INTO RecentProfileForResource VALUES (5102, 5842, 5832, FALSE)");
	}

	@Test
	public void authenticationBatchAnswersEachDevice() throws Exception {
		MDMOpAsyncContextAuthorizer first = device(5201, "w5-udid-1", "w5-token-1");
		MDMOpAsyncContextAuthorizer second = device(5202, "w5-udid-2", "w5-token-2");
		// wrongToken uses the right udid with a token that matches no DeviceToken row.
		MDMOpAsyncContextAuthorizer wrongToken = device(5201, "w5-udid-1", "w5-wrong");

		List<MDMOpAsyncContextAuthorizer> handedOn = authenticate(first, second, wrongToken);

		// Only the two valid requests are handed on, in the order given. The request with the
		// wrong token is not passed on.
		assertEquals(Arrays.asList(first, second), handedOn);
		assertTrue(first.isAuthenticated() && second.isAuthenticated());
		// Authentication resolves each udid to its device resource id through the enrollment and
		// token rows.
		assertEquals(Long.valueOf(5101), first.getDeviceResId());
		assertEquals(Long.valueOf(5102), second.getDeviceResId());
		// Status 0 is the response proxy's default when setStatus was never called. The
		// authenticated request is left unanswered for authorization.
		assertEquals("not completed yet", 0, first.getResponse().getStatus());
		assertFalse(wrongToken.isAuthenticated());
		// The batch itself answers the failed request with 401.
		assertEquals(401, wrongToken.getResponse().getStatus());
	}

	@Test
	public void documentAuthorizationBatchForDevicesAndLogins() throws Exception {
		MDMOpAsyncContextAuthorizer firstDevice = device(5201, "w5-udid-1", "w5-token-1");
		MDMOpAsyncContextAuthorizer secondDevice = device(5202, "w5-udid-2", "w5-token-2");
		// This request is device 5102 asking for 5201. Both that device and that document appear
		// elsewhere in the batch, so only the pair check can refuse it.
		MDMOpAsyncContextAuthorizer notAssigned = device(5201, "w5-udid-2", "w5-token-2");
		MDMOpAsyncContextAuthorizer firstLogin = login(5201, 5401L);
		MDMOpAsyncContextAuthorizer secondLogin = login(5202, 5402L);
		MDMOpAsyncContextAuthorizer noRole = login(5201, 5403L);

		// Device requests go through authentication first; notAssigned's token is valid, so it is
		// handed on. Login requests are added without that step.
		List<MDMOpAsyncContextAuthorizer> requests = new ArrayList<>(authenticate(firstDevice, secondDevice, notAssigned));
		requests.addAll(Arrays.asList(firstLogin, secondLogin, noRole));
		// The batch takes one queue per grouping key, built here from each request's own key.
		HashMap<GroupingKey, LinkedBlockingQueue<MDMOpAsyncContextAuthorizer>> groups = new HashMap<>();
		for (MDMOpAsyncContextAuthorizer request : requests) {
			groups.computeIfAbsent(request.getAuthorizationGroupingKey(), key -> new LinkedBlockingQueue<>()).add(request);
		}
		FDAAAmoduleAPI<MDMOpAsyncContextAuthorizer, GroupingKey> documents = FdaaaFactoryProvider.getFDAAAmoduleImpl(FdAaaMdmModule.MDM_DOC_IMPL);
		// The assertions that follow expect processData to have answered every request before it
		// returns.
		documents.doGroupAuthorization(new BatchProcessor.Builder<>(new Recorder(), groups)).processData();

		assertEquals("/agent-files/MDM/docrepository/1/5201.cms", firstDevice.getResponse().getHeader("X-Accel-Redirect"));
		assertEquals(200, firstDevice.getResponse().getStatus());
		assertEquals(200, secondDevice.getResponse().getStatus());
		assertEquals(403, notAssigned.getResponse().getStatus());
		// The login request carries the document's content type.
		assertEquals("application/pdf", firstLogin.getResponse().getHeader("Content-Type"));
		assertEquals(200, firstLogin.getResponse().getStatus());
		assertEquals(200, secondLogin.getResponse().getStatus());
		// Login 5403 has no role row, so it is refused even though 5401 and 5402 pass for the same
		// kind of file.
		assertEquals(403, noRole.getResponse().getStatus());
	}

	@Test
	public void webClipAuthorizationBatchFollowsEveryProfileOfThePolicy() throws Exception {
		// Both devices ask for the same policy, which reaches each device through a different
		// collection.
		MDMOpAsyncContextAuthorizer first = device("/mdm/webclips/5801/1.png", "w5-udid-1", "w5-token-1");
		MDMOpAsyncContextAuthorizer second = device("/mdm/webclips/5801/1.png", "w5-udid-2", "w5-token-2");
		LinkedBlockingQueue<MDMOpAsyncContextAuthorizer> authenticated = new LinkedBlockingQueue<>(authenticate(first, second));
		HashMap<GroupingKey, LinkedBlockingQueue<MDMOpAsyncContextAuthorizer>> groups = new HashMap<>();
		// Both requests share one URI, so a single group under the first request's key holds them.
		groups.put(first.getAuthorizationGroupingKey(), authenticated);
		FDAAAmoduleAPI<MDMOpAsyncContextAuthorizer, GroupingKey> webClips = FdaaaFactoryProvider.getFDAAAmoduleImpl(FdAaaMdmModule.MDM_WEB_CLIP_IMG_IMPL);
		webClips.doGroupAuthorization(new BatchProcessor.Builder<>(new Recorder(), groups)).processData();

		assertEquals(200, first.getResponse().getStatus());
		// The second device passes only if the policy's second profile, collection 5832, is taken
		// into account.
		assertEquals(200, second.getResponse().getStatus());
	}

	/**
	 * Runs the environment's authentication batch on the requests and returns those it hands on.
	 */
	private static List<MDMOpAsyncContextAuthorizer> authenticate(MDMOpAsyncContextAuthorizer... requests) throws Exception {
		// Every request goes into one queue under a single fixed key, so the whole set is
		// authenticated as one batch.
		HashMap<GroupingKey, LinkedBlockingQueue<MDMOpAsyncContextAuthorizer>> batch = new HashMap<>();
		batch.put(new GroupingKey("w5-authenticate"), new LinkedBlockingQueue<>(Arrays.asList(requests)));
		Recorder recorder = new Recorder();
		FDAAAMdmopImpl<MDMOpAsyncContextAuthorizer, GroupingKey> env = FdaaaFactoryProvider.getFdEnv();
		env.getAuthenticationBatchProcessor(new BatchProcessor.Builder<>(recorder, batch)).processData();
		// The result is what the batch reported as processed to the Recorder, which holds the
		// requests that passed.
		return recorder.handedOn;
	}

	private static MDMOpAsyncContextAuthorizer device(long docId, String udid, String token) throws Exception {
		// Builds the document path /MDM/docrepository/1/<id>.cms.
		return device("/MDM/docrepository/1/" + docId + ".cms", udid, token);
	}

	private static MDMOpAsyncContextAuthorizer device(String uri, String udid, String token) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("udid", udid);
		parameters.put("encapiKey", token);
		// A null login id makes this a device request, identified only by its udid and encapiKey
		// parameters.
		return initialized(uri, null, parameters);
	}

	private static MDMOpAsyncContextAuthorizer login(long docId, Long loginId) throws Exception {
		// A login request has no query parameters; the login id is given to the authorizer
		// directly.
		return initialized("/MDM/docrepository/1/" + docId + ".cms", loginId, Collections.emptyMap());
	}

	/**
	 * A request as the servlet container would hand it over, initialized as the Initialize step does.
	 */
	private static MDMOpAsyncContextAuthorizer initialized(String uri, Long loginId, Map<String, String> parameters) throws Exception {
		// The attributes map backs getAttribute and setAttribute, so values stored during
		// initialize can be read again later.
		Map<String, Object> attributes = new HashMap<>();
		HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> {
			switch (method) {
			case "getRequestURI": return uri;
			case "getRequestURL": return new StringBuffer("http://localhost" + uri);
			case "getMethod": return "GET";
			case "getParameter": return parameters.get(args[0]);
			case "getParameterNames": return Collections.enumeration(parameters.keySet());
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": return attributes.put((String) args[0], args[1]);
			default: return null;
			}
		});
		// The sent map records the status and each header. getStatus gives 0 until a status is
		// set.
		Map<String, Object> sent = new HashMap<>();
		HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
			switch (method) {
			case "setStatus": return sent.put("status", args[0]);
			case "getStatus": return sent.getOrDefault("status", 0);
			case "setHeader": return sent.put((String) args[0], args[1]);
			case "getHeader": return sent.get(args[0]);
			default: return null;
			}
		});
		// The async context gives the two proxies above as its request and response; everything
		// else it is asked for returns null.
		AsyncContext asyncContext = proxy(AsyncContext.class, (method, args) -> {
			switch (method) {
			case "getRequest": return request;
			case "getResponse": return response;
			default: return null;
			}
		});
		MDMOpAsyncContextAuthorizer authorizer = new MDMOpAsyncContextAuthorizer(loginId, asyncContext, System.currentTimeMillis());
		// Whatever initialize returns is the request handed to the batches.
		return authorizer.initialize();
	}

	private interface Handler {
		Object answer(String method, Object[] args);
	}

	/**
	 * toString gives the interface's simple name rather than null. Any other unanswered method
	 * with a primitive return type, such as hashCode, would throw on the null result.
	 */
	private static <T> T proxy(Class<T> type, Handler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> "toString".equals(method.getName()) ? type.getSimpleName() : handler.answer(method.getName(), args)));
	}

	/**
	 * The step a batch reports to; it keeps what the batch hands on to the next step.
	 */
	private static final class Recorder extends AaaStep<MDMOpAsyncContextAuthorizer> {
		/**
		 * Collects across calls, since a batch may report more than once.
		 */
		private final List<MDMOpAsyncContextAuthorizer> handedOn = new ArrayList<>();

		Recorder() {
			super(null, null);
		}

		@Override
		public void handleBatchProcessed(List<MDMOpAsyncContextAuthorizer> processed) {
			// Null reports are skipped so that addAll is never called with null.
			if (processed != null) {
				handedOn.addAll(processed);
			}
		}

		@Override
		protected List<MDMOpAsyncContextAuthorizer> processBatchedRequests(List<MDMOpAsyncContextAuthorizer> requests) {
			// Requests pass through unchanged; the recorder only observes them.
			return requests;
		}

		@Override
		protected void handlePutForProcType(MDMOpAsyncContextAuthorizer request, int type) {
		}

		@Override
		protected String getStepName() {
			return "w5-recorder";
		}
	}
}
