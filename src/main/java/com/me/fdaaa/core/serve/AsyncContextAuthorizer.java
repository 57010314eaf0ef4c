/*
 * Follows one asynchronous servlet request through three stages (initialize, authenticate,
 * authorize), recording when each stage was queued, started and finished. It then completes the
 * async context with an HTTP status chosen from the authenticated and authorized flags.
 * initialize() must run before complete(), because it captures the response that complete(int)
 * writes to, and before setModule(), which unboxes the app-server flag that initialize() sets.
 * Each timestamp setter also derives the gap from the previous stage's timestamp.
 * completeAsyncContext() fills any unset timestamps with the current time before finishing, and
 * toJson() renders all of it for the log lines.
 */
package com.me.fdaaa.core.serve;

import com.adventnet.iam.security.SecurityUtil;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdAaaConstants;
import com.me.fdaaa.core.FdAaaUnifiedAuthenticationHandler;
import com.me.fdaaa.core.FdaaaModuleSearchResult;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.factory.FDAAAmoduleAPI;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.factory.FdaaaCoreModule;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.text.MessageFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Per-request state shared by the stage handlers. Subclasses supply the grouping keys and
 * markAuthorized(mimeType). The copy constructor lets an authorizer for another module inherit the
 * login, async context, trace and timestamps of an existing one.
 */
public abstract class AsyncContextAuthorizer implements JsonType {

	/**
	 * Assigned by setModule() from the module implementation's getFileId(this). Every id-based
	 * authorize overload requires the caller's file id to equal it.
	 */
	protected Long fileId;

	/**
	 * May be null; authorize(Set, ...) checks for null, while authorize(Long, Long, String) calls
	 * equals on its argument instead.
	 */
	protected Long loginId;

	public final boolean isAuthenticated() {
		return authenticated;
	}

	protected String fileName;

	/**
	 * Set only through markAuthorized(). Together with authenticated it picks the status in
	 * complete(), and it decides whether complete(int) leaves the context open.
	 */
	private boolean authorized;

	/**
	 * Filled by setDeviceResId() and compared by authorize(Long, Long) and by nothing else here.
	 */
	protected Long deviceResId;

	protected String deviceUDID;

	@Override
	public String toString() {
		// Every log call that formats this object with {0} prints the whole JSON, including a
		// fresh elapsed time, so two prints of the same object differ.
		return DmjUtil.getPrettyJSON(toJson());
	}

	protected JSONObject append(JSONObject obj, String prefix, Object object) {
		return FDAAAutil.append(obj, prefix, object);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json = append(json, "module", module);
		json = append(json, "fileId", fileId);
		json = append(json, "loginId", loginId);
		json = append(json, "completed", completed);
		json = append(json, "authorized", authorized);
		json = append(json, "requestPath", requestPath);
		// The HTTP method is kept by initialize(), because the container may recycle the request
		// once it is completed; it is left out before then.
		json = append(json, "http_method", httpMethod);
		json = append(json, "UDID", deviceUDID);
		json = append(json, "requestTrace", requestTrace);
		json = append(json, "authenticated", authenticated);
		json = append(json, "MANAGED_DEVICE_ID", deviceResId);
		json = append(json, "isServeFromAppServer", isServeFromAppServer);

		// Labels begin with a stage number, so the map reads in pipeline order. A timestamp is
		// added only when it is positive (set), and each later one only when the earlier one in
		// its stage was set.
		StringBuilder timeMap = new StringBuilder();

		DmjUtil.append(timeMap, "1.1 requestedAt", String.valueOf(requestedAt));
		DmjUtil.append(timeMap, "1.2 requestedAtF", DmjUtil.longDateToString(requestedAt));
		if (initQueueAddedAt > 0) {
			DmjUtil.append(timeMap, "2.1.1_cftAA", DmjUtil.longDateToString(initQueueAddedAt));

			if (initializeStartedAt > 0) {
				DmjUtil.append(timeMap, "2.1.2_cftAB", DmjUtil.longDateToString(initializeStartedAt));

				if (initializeFinishedAt > 0) {
					DmjUtil.append(timeMap, "2.1.3_cftAC", DmjUtil.longDateToString(initializeFinishedAt));
				}
			}
		}
		// Durations are added as a chain: a later gap appears only when the earlier one is
		// non-negative, matching the setters, which compute a gap only once its previous timestamp
		// exists.
		if (timeToAddToInit >= 0) {
			DmjUtil.append(timeMap, "2.2.1_cfdAA", DmjUtil.formatDurationMS(timeToAddToInit));

			if (timeToStartInit >= 0) {
				DmjUtil.append(timeMap, "2.2.2_cfdAB", DmjUtil.formatDurationMS(timeToStartInit));

				if (timeToProcInit >= 0) {
					DmjUtil.append(timeMap, "2.2.3_cfdAC", DmjUtil.formatDurationMS(timeToProcInit));
				}
			}

		}

		if (authenQueueAddedAt > 0) {
			DmjUtil.append(timeMap, "3.1.1_cftBA", DmjUtil.longDateToString(authenQueueAddedAt));

			if (authenticateStartedAt > 0) {
				DmjUtil.append(timeMap, "3.1.2_cftBB", DmjUtil.longDateToString(authenticateStartedAt));

				if (authenticateFinishedAt > 0) {
					DmjUtil.append(timeMap, "3.1.3_cftBC", DmjUtil.longDateToString(authenticateFinishedAt));
				}
			}
		}
		if (timeToAddToAuthen >= 0) {
			DmjUtil.append(timeMap, "3.2.1_cfdBA", DmjUtil.formatDurationMS(timeToAddToAuthen));

			if (timeToStartAuthen >= 0) {
				DmjUtil.append(timeMap, "3.2.2_cfdBB", DmjUtil.formatDurationMS(timeToStartAuthen));

				if (timeToProcAuthen >= 0) {
					DmjUtil.append(timeMap, "3.2.3_cfdBC", DmjUtil.formatDurationMS(timeToProcAuthen));
				}
			}
		}

		if (authorQueueAddedAt > 0) {
			DmjUtil.append(timeMap, "3.1.1_cftCA", DmjUtil.longDateToString(authorQueueAddedAt));

			if (authorizeStartedAt > 0) {
				DmjUtil.append(timeMap, "3.1.2_cftCB", DmjUtil.longDateToString(authorizeStartedAt));

				if (authorizeFinishedAt > 0) {
					DmjUtil.append(timeMap, "3.1.3_cftCC", DmjUtil.longDateToString(authorizeFinishedAt));
				}
			}
		}
		if (timeToAddToAuthorization >= 0) {
			DmjUtil.append(timeMap, "3.2.1_cfdCA", DmjUtil.formatDurationMS(timeToAddToAuthorization));

			if (timeToStartAuthorization >= 0) {
				DmjUtil.append(timeMap, "3.2.2_cfdCB", DmjUtil.formatDurationMS(timeToStartAuthorization));

				if (timeToProcAuthorization >= 0) {
					DmjUtil.append(timeMap, "3.2.3_cfdCC", DmjUtil.formatDurationMS(timeToProcAuthorization));
					// These totals appear once the authorization chain is complete. The
					// unaccounted value can still be -1 if an initialize or authenticate gap was
					// never computed, because that check covers all nine gaps.
					DmjUtil.append(timeMap, "4.1_cfU", getUnAccountedForTime());

					DmjUtil.append(timeMap, "4.2_cfHCP", getTotalHotVsColdPercentage() + "%");
					DmjUtil.append(timeMap, "4.3_cfAHP", DmjUtil.formatDurationMS(getTotalActiveHotProcTime()));
					DmjUtil.append(timeMap, "4.4_cfPCW", DmjUtil.formatDurationMS(getTotalPassiveColdWaitTime()));
				}
			}
		}

		// Measured against the wall clock at the moment toJson() runs, not at completion.
		DmjUtil.append(timeMap, "5.timeElapsedSoFar", DmjUtil.formatDurationMS(getTimeElapsedSoFar()));
		json = append(json, "timeMap", timeMap);
		return json;
	}

	public final FdAaaModuleType getModule() {
		return module;
	}

	public final Long getLoginId() {
		return loginId;
	}

	public final Long getRequestedAt() {
		return requestedAt;
	}

	public final String getRequestTrace() {
		return requestTrace;
	}

	public final Long getFileId() {
		return fileId;
	}

	/**
	 * Given by the constructor, then replaced by initialize() from the module search result and
	 * again by setModule().
	 */
	protected FdAaaModuleType module;

	private boolean authenticated;

	/**
	 * Thread id, requestedAt and a random UUID. The copy constructor passes it through unchanged,
	 * so all authorizers for one request log the same trace.
	 */
	private final String requestTrace;

	protected AsyncContext asyncContext;

	protected HttpServletRequest request;

	private String httpMethod;

	/**
	 * Null until initialize(). complete(int) tests for null explicitly, but setModule() unboxes it
	 * directly.
	 */
	protected Boolean isServeFromAppServer;

	protected HttpServletResponse response;

	/**
	 * Boxed. getTimeElapsedSoFar() unboxes it, and the first init gap is derived from it only when
	 * it is positive.
	 */
	private final Long requestedAt;

	// Stage timestamps in epoch millis, -1 until set
	private long initQueueAddedAt;

	private long initializeStartedAt;

	private long initializeFinishedAt;

	private long authenQueueAddedAt;

	private long authenticateStartedAt;

	private long authenticateFinishedAt;

	private long authorQueueAddedAt;

	private long authorizeStartedAt;

	private long authorizeFinishedAt;

	// Durations between consecutive stages in millis, -1 until computed
	private long timeToAddToInit;

	private long timeToStartInit;

	private long timeToProcInit;

	private long timeToAddToAuthen;

	private long timeToStartAuthen;

	private long timeToProcAuthen;

	private long timeToAddToAuthorization;

	private long timeToStartAuthorization;

	private long timeToProcAuthorization;

	/**
	 * 30 000 ms, applied by setModule() only when the request is not served from the app server.
	 */
	protected final static long TIME_OUT = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Lets complete() act once; complete(int) sets it before writing the status.
	 */
	protected boolean completed = false;

	protected String requestPath;

	/**
	 * Captures request and response from the async context, normalizes the URI, and resolves the
	 * module. It prefers a search result cached as a request attribute, otherwise matches by path,
	 * HTTP method and the "type" parameter. Returns this so calls can be chained.
	 */
	public AsyncContextAuthorizer initialize() throws Exception {
		this.request = (HttpServletRequest) this.asyncContext.getRequest();
		this.httpMethod = this.request.getMethod();
		this.response = (HttpServletResponse) this.asyncContext.getResponse();
		this.requestPath = SecurityUtil.getNormalizedURI(this.request.getRequestURI());
		FdaaaModuleSearchResult fmsr = (FdaaaModuleSearchResult) request.getAttribute(FdAaaConstants.FDAAA_MODULE_SR);
		// getActualRequestPath() is applied only on this branch; with a cached result, requestPath
		// stays the normalized URI.
		if(fmsr == null) {
			this.requestPath = getActualRequestPath(this.requestPath);
			fmsr = FdAaaUnifiedAuthenticationHandler.getInstance().matchModule(this.requestPath,
					request.getMethod(), this.request.getParameter("type"));	
		}
		
		// Overwrites the module given to the constructor with the matched one.
		this.module = fmsr.getModuleType();
		this.isServeFromAppServer = fmsr.getServeFromAppServer();
		return this;
	}

	/**
	 * Identity by default; an override can rewrite the normalized path before module matching.
	 */
	protected String getActualRequestPath(String requestPath) {
		return requestPath;
	}

	/**
	 * String.valueOf keeps MessageFormat from grouping digits. For example, thread 17 with
	 * requestedAt 5000 yields "17_5000_" followed by a UUID, not "5,000".
	 */
	private static String generateRequestTrace(Long requestedAt) {
		return MessageFormat.format("{0}_{1}_{2}", String.valueOf(Thread.currentThread().getId()),
				String.valueOf(requestedAt), UUID.randomUUID().toString());
	}

	/**
	 * Switches to the given module, looks up its implementation through the factory and asks it
	 * for this request's file id. The generic return type is fixed by the caller's target type.
	 */
	protected <T extends FDAAAmoduleAPI> T setModule(FdAaaModuleType fdAaaModuleType) {
		this.module = fdAaaModuleType; 
		T fmImpl = FdaaaFactoryProvider.getFDAAAmoduleImpl(module);
		this.fileId = fmImpl.getFileId(this);
		// Unboxing a null flag throws here, so initialize() must have set it first.
		if (!isServeFromAppServer) {
			asyncContext.setTimeout(TIME_OUT);
		}
		return fmImpl;
	}

	/**
	 * All eighteen metrics start at -1. Supplied timestamps are then replayed through the setters
	 * with warnings suppressed, in stage order, because each setter derives its gap from the
	 * previous stage's timestamp, which must already be in place.
	 */
	private AsyncContextAuthorizer(FdAaaModuleType module, Long loginId, AsyncContext asyncContext, Long requestedAt,
			String requestTrace, Long initQueueAddedAt, Long initializeStartedAt, Long initializeFinishedAt,
			Long authenQueueAddedAt, Long authenticateStartedAt, Long authenticateFinishedAt, Long authorQueueAddedAt,
			Long authorizeStartedAt, Long authorizeFinishedAt) {
		super();
		this.authorized = false;
		this.module = module;
		this.authenticated = false;
		this.loginId = loginId;
		this.requestedAt = requestedAt;
		this.asyncContext = asyncContext;
		this.requestTrace = requestTrace;

		this.initQueueAddedAt = -1;
		this.initializeStartedAt = -1;
		this.initializeFinishedAt = -1;
		this.authenQueueAddedAt = -1;
		this.authenticateStartedAt = -1;
		this.authenticateFinishedAt = -1;
		this.authorQueueAddedAt = -1;
		this.authorizeStartedAt = -1;
		this.authorizeFinishedAt = -1;

		this.timeToAddToInit = -1;
		this.timeToStartInit = -1;
		this.timeToProcInit = -1;
		this.timeToAddToAuthen = -1;
		this.timeToStartAuthen = -1;
		this.timeToProcAuthen = -1;
		this.timeToAddToAuthorization = -1;
		this.timeToStartAuthorization = -1;
		this.timeToProcAuthorization = -1;

		if (initQueueAddedAt != null) {
			this.setInitQueueAddedAt0(initQueueAddedAt, false);
		}

		if (initializeStartedAt != null) {
			this.setInitializeStartedAt0(initializeStartedAt, false);
		}

		if (initializeFinishedAt != null) {
			this.setInitializeFinishedAt0(initializeFinishedAt, false);
		}

		if (authenQueueAddedAt != null) {
			this.setAuthenQueueAddedAt0(authenQueueAddedAt, false);
		}

		if (authenticateStartedAt != null) {
			this.setAuthenticateStartedAt0(authenticateStartedAt, false);
		}

		if (authenticateFinishedAt != null) {
			this.setAuthenticateFinishedAt0(authenticateFinishedAt, false);
		}

		if (authorQueueAddedAt != null) {
			this.setAuthorizeQueueAddedAt0(authorQueueAddedAt, false);
		}

		if (authorizeStartedAt != null) {
			this.setAuthorizeStartedAt0(authorizeStartedAt, false);
		}

		if (authorizeFinishedAt != null) {
			this.setAuthorizeFinishedAt0(authorizeFinishedAt, false);
		}
	}

	/**
	 * Starts a new request with a freshly generated trace and no stage timestamps.
	 */
	public AsyncContextAuthorizer(FdAaaModuleType module, Long loginId, AsyncContext asyncContext, Long requestedAt) {
		this(module, loginId, asyncContext, requestedAt, generateRequestTrace(requestedAt), null, null, null, null,
				null, null, null, null, null);
	}

	/**
	 * Only login, async context, requestedAt, trace and timestamps carry over. Request, response,
	 * file id, device id, app-server flag and both auth flags start fresh, so initialize() is
	 * needed again on the new instance.
	 */
	protected AsyncContextAuthorizer(FdAaaModuleType module, AsyncContextAuthorizer asyncContextAuthorizer) {
		this(module, asyncContextAuthorizer.getLoginId(), asyncContextAuthorizer.getAsyncContext(),
				asyncContextAuthorizer.getRequestedAt(), asyncContextAuthorizer.getRequestTrace(),
				asyncContextAuthorizer.getInitQueueAddedAt(), asyncContextAuthorizer.getInitializeStartedAt(),
				asyncContextAuthorizer.getInitializeFinishedAt(), asyncContextAuthorizer.getAuthenQueueAddedAt(),
				asyncContextAuthorizer.getAuthenticateStartedAt(), asyncContextAuthorizer.getAuthenticateFinishedAt(),
				asyncContextAuthorizer.getAuthorQueueAddedAt(), asyncContextAuthorizer.getAuthorizeStartedAt(),
				asyncContextAuthorizer.getAuthorizeFinishedAt());
	}

	/**
	 * Unauthenticated gives 401. Authenticated but unauthorized gives 403 when the module requires
	 * authorization, else 200. Authorized gives 200. Exceptions are logged and swallowed.
	 */
	public void complete() {
		try {
			if (!completed) {
				if (!authenticated) {
					complete(HttpServletResponse.SC_UNAUTHORIZED);
				} else if (!authorized) {
					if (isAuthorizationRequired()) {
						complete(HttpServletResponse.SC_FORBIDDEN);
					} else {
						complete(HttpServletResponse.SC_OK);
					}
				} else {
					complete(HttpServletResponse.SC_OK);
				}
			}
		} catch (Exception e) {
			FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Marks the request completed before anything else, so a later complete() call does nothing.
	 * When an authorized request is served by the app server, the async context is left open for
	 * the module's serveFileAsynchronously to complete; refused requests are completed here.
	 */
	protected void complete(int httpStatus) {
		this.completed = true;
		this.response.setStatus(httpStatus);

		if (this.isServeFromAppServer != null && this.isServeFromAppServer && this.authorized) {
			FDAAAutil.LOGGER.log(Level.INFO, "async requests will be completed later once served by app server: {0}",
					this);
		} else {
			completeAsyncContext();
		}
	}

	/**
	 * Stamps every still-unset stage with the current time, with warnings suppressed so
	 * already-set values are kept silently. If authorization never queued, its three timestamps
	 * get the same instant and its gaps are 0. The environment hook is then called with this and
	 * true, and the context is completed. The finally block always calls the hook with null and
	 * false, even when completion throws.
	 */
	public final void completeAsyncContext() {
		try {
			setInitQueueAddedAt0(true);
			setInitializeStartedAt0(true);
			setInitializeFinishedAt0(true);
			setAuthenQueueAddedAt0(true);
			setAuthenticateStartedAt0(true);
			setAuthenticateFinishedAt0(true);
			setAuthorizeQueueAddedAt0(true);
			setAuthorizeStartedAt0(true);
			setAuthorizeFinishedAt0(true);

			FdaaaFactoryProvider.getFdEnv().handleCompleteAsyncContext(this, true);
			asyncContext.complete();
			FDAAAutil.LOGGER.log(Level.INFO, "completed {0}", this);

		} catch (Exception e) {
			FDAAAutil.LOGGER.log(Level.SEVERE, MessageFormat.format("Exception in completing {0}", this), e);
		} finally {
			FdaaaFactoryProvider.getFdEnv().handleCompleteAsyncContext(null, false);
		}

	}

	/**
	 * The only way the authenticated flag becomes true; unauthenticated requests end with 401 in
	 * complete().
	 */
	protected final void markAuthenticated() {
		this.authenticated = true;
	}

	protected final void markAuthorized() {
		this.authorized = true;
	}

	/**
	 * Authorizes when this request's login is in the approved set and the file matches; a null
	 * login or set skips it. The fileId argument must be non-null, since equals is called on it.
	 */
	public void authorize(Set<Long> approvedLoginIds, Long fileId, String mimeType) {
		if (this.loginId != null && approvedLoginIds != null && approvedLoginIds.contains(this.loginId)
				&& fileId.equals(this.fileId)) {
			this.markAuthorized(mimeType);
		}
	}

	/**
	 * The loginId argument must be non-null; a null this.loginId simply fails the comparison.
	 */
	public void authorize(Long loginId, Long fileId, String mimeType) {
		if (loginId.equals(this.loginId) && fileId.equals(this.fileId)) {
			this.markAuthorized(mimeType);
		}
	}

	/**
	 * Device-based checks pass a null mime type to markAuthorized.
	 */
	public void authorize(Long deviceResId, Long fileId) {
		if (deviceResId.equals(this.deviceResId) && fileId.equals(this.fileId)) {
			this.markAuthorized(null);
		}
	}

	/**
	 * The decision is left to the module's file-path check, using the grouping key of the passed
	 * context rather than this one's.
	 */
	public void authorize(Long deviceResId, FDAAAmoduleAPI module, String filepath, AsyncContextAuthorizer context) {
		boolean isAuthorized = module.authorizeWithFilePath(deviceResId, filepath,
				context.getAuthorizationGroupingKey());
		if (isAuthorized) {
			this.markAuthorized(null);
		}
	}

	public final HttpServletRequest getRequest() {
		return this.request;
	}

	public final HttpServletResponse getResponse() {
		return this.response;
	}

	public final boolean isAuthorized() {
		return this.authorized;
	}

	public final AsyncContext getAsyncContext() {
		return this.asyncContext;
	}

	public final long getInitQueueAddedAt() {
		return initQueueAddedAt;
	}

	public final long getInitializeStartedAt() {
		return initializeStartedAt;
	}

	public final long getInitializeFinishedAt() {
		return initializeFinishedAt;
	}

	public final long getAuthenQueueAddedAt() {
		return authenQueueAddedAt;
	}

	public final long getAuthenticateStartedAt() {
		return authenticateStartedAt;
	}

	public final long getAuthenticateFinishedAt() {
		return authenticateFinishedAt;
	}

	public final long getAuthorQueueAddedAt() {
		return authorQueueAddedAt;
	}

	public final long getAuthorizeStartedAt() {
		return authorizeStartedAt;
	}

	public final long getAuthorizeFinishedAt() {
		return authorizeFinishedAt;
	}

	public final long getTimeToAddToInit() {
		return timeToAddToInit;
	}

	public final long getTimeToStartInit() {
		return timeToStartInit;
	}

	public final long getTimeToProcInit() {
		return timeToProcInit;
	}

	public final long getTimeToAddToAuthen() {
		return timeToAddToAuthen;
	}

	public final long getTimeToStartAuthen() {
		return timeToStartAuthen;
	}

	public final long getTimeToProcAuthen() {
		return timeToProcAuthen;
	}

	public final long getTimeToAddToAuthorization() {
		return timeToAddToAuthorization;
	}

	public final long getTimeToStartAuthorization() {
		return timeToStartAuthorization;
	}

	public final long getTimeToProcAuthorization() {
		return timeToProcAuthorization;
	}

	public final long getTimeElapsedSoFar() {
		return System.currentTimeMillis() - this.requestedAt;
	}

	/**
	 * Sum of the three processing gaps; an unset gap (-1) counts as 0.
	 */
	public final long getTotalActiveHotProcTime() {
		return Math.max(0, this.getTimeToProcInit()) + Math.max(0, this.getTimeToProcAuthen())
				+ Math.max(0, this.getTimeToProcAuthorization());
	}

	/**
	 * Sum of the six queue and wait gaps, each unset one counted as 0, so the result is never
	 * negative.
	 */
	public final long getTotalPassiveColdWaitTime() {
		return Math.max(0, this.getTimeToAddToInit()) + Math.max(0, this.getTimeToStartInit())

				+ Math.max(0, this.getTimeToAddToAuthen()) + Math.max(0, this.getTimeToStartAuthen())

				+ Math.max(0, this.getTimeToAddToAuthorization())
				+ Math.max(0, this.getTimeToStartAuthorization());
	}

	/**
	 * Waiting time as an integer percentage of processing time. For example, 40 ms active and 10
	 * ms waiting gives 10*100/40 = 25. It returns -1 when there is no active time, avoiding
	 * division by zero.
	 */
	public final long getTotalHotVsColdPercentage() {
		long totalActiveHotProcTime = this.getTotalActiveHotProcTime();
		long totalPassiveColdWaitTime = this.getTotalPassiveColdWaitTime();
		if (totalActiveHotProcTime > 0 && totalPassiveColdWaitTime >= 0) {
			return (totalPassiveColdWaitTime * 100 / totalActiveHotProcTime);
		}
		return -1;
	}

	/**
	 * Elapsed time minus all nine gaps, floored at 0. For example, 500 ms elapsed with gaps
	 * summing to 420 gives 80. It returns -1 while any gap is still unset.
	 */
	public final Long getUnAccountedForTime() {
		if (this.getTimeElapsedSoFar() >= 0 && this.getTimeToAddToInit() >= 0 && this.getTimeToStartInit() >= 0
				&& this.getTimeToProcInit() >= 0 && this.getTimeToAddToAuthen() >= 0
				&& this.getTimeToStartAuthen() >= 0 && this.getTimeToProcAuthen() >= 0
				&& this.getTimeToAddToAuthorization() >= 0 && this.getTimeToStartAuthorization() >= 0
				&& this.getTimeToProcAuthorization() >= 0) {
			return Math.max(0,
					this.getTimeElapsedSoFar() - this.getTimeToAddToInit() - this.getTimeToStartInit()
							- this.getTimeToProcInit() - this.getTimeToAddToAuthen() - this.getTimeToStartAuthen()
							- this.getTimeToProcAuthen() - this.getTimeToAddToAuthorization()
							- this.getTimeToStartAuthorization() - this.getTimeToProcAuthorization());
		}
		return -1L;
	}

	public final String getDeviceUDID() {
		return deviceUDID;
	}

	/**
	 * A null module or the generic module needs no authorization, so complete() answers 200 for an
	 * authenticated but unauthorized request.
	 */
	public boolean isAuthorizationRequired() {
		return this.module == null ? false : !this.module.equals(FdaaaCoreModule.GENERIC_MODULE);
	}

	final boolean isCompleted() {
		return completed;
	}

	public final Boolean getServeFromAppServer() {
		return isServeFromAppServer;
	}

	public final String getRequestPath() {
		return requestPath;
	}

	public final Long getDeviceResId() {
		return deviceResId;
	}

	/**
	 * Write-once rule: a metric is replaced only while it is -1, with a null new value meaning
	 * now. An existing value is kept, and a SEVERE line is logged unless suppressed.
	 */
	private long setMetricValue(long metricValue, Long newValue, String methodName, boolean suppressWarning) {
		if (metricValue == -1) {
			metricValue = newValue == null ? System.currentTimeMillis() : newValue;
			FDAAAutil.LOGGER.log(Level.INFO, "setting {0}", methodName);
		} else {
			if (!suppressWarning) {
				FDAAAutil.LOGGER.log(Level.SEVERE,
						"{0} being attempted to over ride to{1} despite having the value as{2}",
						new Object[] { methodName, System.currentTimeMillis(), metricValue });
			}
		}
		return metricValue;
	}

	/**
	 * The gap is recomputed when the timestamp changed or is still not positive, and only if
	 * requestedAt is set. For example, requestedAt 1000 and queued at 1250 gives timeToAddToInit
	 * 250.
	 */
	private long setInitQueueAddedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = initQueueAddedAt;
		initQueueAddedAt = setMetricValue(initQueueAddedAt, newValue, "initQueueAddedAt", suppressWarning);
		if (initQueueAddedAt != beforeVal || timeToAddToInit <= 0) {
			if (requestedAt > 0) {
				timeToAddToInit = Math.max(0, initQueueAddedAt - requestedAt);
			}
		}
		return initQueueAddedAt;
	}

	private void setInitQueueAddedAt0(boolean suppressWarning) {
		setInitQueueAddedAt0(null, suppressWarning);
	}

	public final void setInitQueueAddedAt() {
		setInitQueueAddedAt0(false);
	}

	/**
	 * Gap from init queueing to start, computed only once initQueueAddedAt is set.
	 */
	private void setInitializeStartedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = initializeStartedAt;
		initializeStartedAt = setMetricValue(initializeStartedAt, newValue, "initializeStartedAt", suppressWarning);
		if (initializeStartedAt != beforeVal || timeToStartInit <= 0) {
			if (initQueueAddedAt > 0) {
				timeToStartInit = Math.max(0, initializeStartedAt - initQueueAddedAt);
			}
		}
	}

	private void setInitializeStartedAt0(boolean suppressWarning) {
		setInitializeStartedAt0(null, suppressWarning);
	}

	public final void setInitializeStartedAt() {
		setInitializeStartedAt0(false);
	}

	/**
	 * Init processing time: finished minus started, floored at 0.
	 */
	private void setInitializeFinishedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = initializeFinishedAt;
		initializeFinishedAt = setMetricValue(initializeFinishedAt, newValue, "initializeFinishedAt", suppressWarning);
		if (initializeFinishedAt != beforeVal || timeToProcInit <= 0) {
			if (initializeStartedAt > 0) {
				timeToProcInit = Math.max(0, initializeFinishedAt - initializeStartedAt);
			}
		}
	}

	private void setInitializeFinishedAt0(boolean suppressWarning) {
		setInitializeFinishedAt0(null, suppressWarning);
	}

	public final void setInitializeFinishedAt() {
		setInitializeFinishedAt0(false);
	}

	/**
	 * Wait between the end of init and authentication queueing.
	 */
	private void setAuthenQueueAddedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authenQueueAddedAt;
		authenQueueAddedAt = setMetricValue(authenQueueAddedAt, newValue, "authenQueueAddedAt", suppressWarning);
		if (authenQueueAddedAt != beforeVal || timeToAddToAuthen <= 0) {
			if (initializeFinishedAt > 0) {
				timeToAddToAuthen = Math.max(0, authenQueueAddedAt - initializeFinishedAt);
			}
		}
	}

	private void setAuthenQueueAddedAt0(boolean suppressWarning) {
		setAuthenQueueAddedAt0(null, suppressWarning);
	}

	public final void setAuthenQueueAddedAt() {
		setAuthenQueueAddedAt0(false);
	}

	/**
	 * Time spent in the authentication queue before work began.
	 */
	private void setAuthenticateStartedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authenticateStartedAt;
		authenticateStartedAt = setMetricValue(authenticateStartedAt, newValue, "authenticateStartedAt",
				suppressWarning);
		if (authenticateStartedAt != beforeVal || timeToStartAuthen <= 0) {
			if (authenQueueAddedAt > 0) {
				timeToStartAuthen = Math.max(0, authenticateStartedAt - authenQueueAddedAt);
			}
		}
	}

	private void setAuthenticateStartedAt0(boolean suppressWarning) {
		setAuthenticateStartedAt0(null, suppressWarning);
	}

	public final void setAuthenticateStartedAt() {
		setAuthenticateStartedAt0(false);
	}

	/**
	 * Authentication processing time; needs authenticateStartedAt to be set first.
	 */
	private void setAuthenticateFinishedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authenticateFinishedAt;
		authenticateFinishedAt = setMetricValue(authenticateFinishedAt, newValue, "authenticateFinishedAt",
				suppressWarning);
		if (authenticateFinishedAt != beforeVal || timeToProcAuthen <= 0) {
			if (authenticateStartedAt > 0) {
				timeToProcAuthen = Math.max(0, authenticateFinishedAt - authenticateStartedAt);
			}
		}
	}

	private void setAuthenticateFinishedAt0(boolean suppressWarning) {
		setAuthenticateFinishedAt0(null, suppressWarning);
	}

	public final void setAuthenticateFinishedAt() {
		setAuthenticateFinishedAt0(false);
	}

	/**
	 * Gap from the end of authentication to authorization queueing.
	 */
	private void setAuthorizeQueueAddedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authorQueueAddedAt;
		authorQueueAddedAt = setMetricValue(authorQueueAddedAt, newValue, "authorQueueAddedAt", suppressWarning);
		if (authorQueueAddedAt != beforeVal || timeToAddToAuthorization <= 0) {
			if (authenticateFinishedAt > 0) {
				timeToAddToAuthorization = Math.max(0, authorQueueAddedAt - authenticateFinishedAt);
			}
		}
	}

	private void setAuthorizeQueueAddedAt0(boolean suppressWarning) {
		setAuthorizeQueueAddedAt0(null, suppressWarning);
	}

	public final void setAuthorizeQueueAddedAt() {
		setAuthorizeQueueAddedAt0(false);
	}

	/**
	 * Time in the authorization queue before it started.
	 */
	private void setAuthorizeStartedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authorizeStartedAt;
		authorizeStartedAt = setMetricValue(authorizeStartedAt, newValue, "authorizeStartedAt", suppressWarning);
		if (authorizeStartedAt != beforeVal || timeToStartAuthorization <= 0) {
			if (authorQueueAddedAt > 0) {
				timeToStartAuthorization = Math.max(0, authorizeStartedAt - authorQueueAddedAt);
			}
		}
	}

	private void setAuthorizeStartedAt0(boolean suppressWarning) {
		setAuthorizeStartedAt0(null, suppressWarning);
	}

	public final void setAuthorizeStartedAt() {
		setAuthorizeStartedAt0(false);
	}

	/**
	 * Authorization processing time, the last gap. The totals in toJson() appear once it is
	 * computed.
	 */
	private void setAuthorizeFinishedAt0(Long newValue, boolean suppressWarning) {
		long beforeVal = authorizeFinishedAt;
		authorizeFinishedAt = setMetricValue(authorizeFinishedAt, newValue, "authorizeFinishedAt", suppressWarning);
		if (authorizeFinishedAt != beforeVal || timeToProcAuthorization <= 0) {
			if (authorizeStartedAt > 0) {
				timeToProcAuthorization = Math.max(0, authorizeFinishedAt - authorizeStartedAt);
			}
		}
	}

	private void setAuthorizeFinishedAt0(boolean suppressWarning) {
		setAuthorizeFinishedAt0(null, suppressWarning);
	}

	public final void setAuthorizeFinishedAt() {
		setAuthorizeFinishedAt0(false);
	}

	/**
	 * Passed by authorize(Long, FDAAAmoduleAPI, String, AsyncContextAuthorizer) to the module's
	 * file-path check.
	 */
	protected abstract <V extends GroupingKey> V getAuthorizationGroupingKey();

	protected abstract <V extends GroupingKey> V getAuthenticationGroupingKey();

	/**
	 * Called by the authorize overloads once their checks pass. The authorized flag changes only
	 * if an implementation calls markAuthorized().
	 */
	protected abstract void markAuthorized(String mimeType);

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final void setDeviceResId(Long deviceResId) {
		this.deviceResId = deviceResId;
	}
}
