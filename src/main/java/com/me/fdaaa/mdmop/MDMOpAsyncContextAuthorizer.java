/*
 * Authenticates and authorizes file requests from MDM devices or logged-in users on an
 * asynchronous servlet context. initialize() reads udid, encapiKey and the authorization header. A
 * login id without device credentials is authenticated at once, full device credentials wait for
 * authenticate() to match them, and anything else falls back to an API key and then to a
 * short-lived redirect. Redirect URIs live in a static map shared by all instances; each entry is
 * consumed once by getActualRequestPath and swept asynchronously once it is old enough.
 * markAuthorized() then hands the file to nginx through X-Accel-Redirect or serves it from the app
 * server.
 */
package com.me.fdaaa.mdmop;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.AbstractAuthenticationKeyHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.dmj.core.NatModel;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdAaaThreadLocale;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.factory.FdaaaCoreModule;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;
import com.me.fdaaa.mdm.FDAAAMdmImpl;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;
import com.me.mdm.agent.servlets.DeviceRequestServlet;
import com.me.mdm.files.FileFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMOpAsyncContextAuthorizer extends MDMAsyncContextAuthorizer {
	/**
	 * Set by getActualRequestPath for a short-lived download path; initialize then skips reading
	 * request parameters, so requestMap and deviceToken stay null.
	 */
	private boolean isSfd=false;
	private String deviceToken, internalRedirectPath;
	private HashMap<String, String> requestMap;
	private static final String STATIC_FILE_DWNLD_PATH="/mdm/sfd/";
	// short-lived redirect URI -> {genAt, requestPath}
	private static final ConcurrentHashMap<String, JSONObject> SFD_REDIRECT_MAP=new ConcurrentHashMap<>();
	private static final GroupingKey DEVICE_AUTHENTICATE_GROUPING_KEY=new GroupingKey("DEVICE_AUTHENTICATE");
	private static final GroupingKey LOGIN_AUTHORIZATION_GROUPING_KEY=new GroupingKey("LOGIN_AUTHORIZATION");
	private static final GroupingKey DEVICE_AUTHORIZATION_GROUPING_KEY=new GroupingKey("DEVICE_AUTHORIZATION");
	
	public MDMOpAsyncContextAuthorizer(final Long loginId, AsyncContext asyncContext, final Long requestedAt) {
		super(FdaaaCoreModule.GENERIC_MODULE, loginId, asyncContext, requestedAt);
	}
	
	public HashMap<String, String> getRequestMap() {
		return requestMap;
	}
	
	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * Succeeds only when both values equal those read by initialize. A mismatch leaves the state
	 * unchanged rather than failing, and a null deviceUDID argument throws NullPointerException.
	 */
	public void authenticate(String deviceUDID, String deviceToken) {
		if (deviceUDID.equals(this.deviceUDID) && deviceToken.equals(this.deviceToken)) {
			markAuthenticated();
		}
	}
	
	@Override
	protected GroupingKey getAuthenticationGroupingKey() {
		return DEVICE_AUTHENTICATE_GROUPING_KEY;
	}
	
	@Override
	protected String getActualRequestPath(String requestPath) {
		// Any path under /mdm/sfd/ is replaced by the path it was issued for; an expired or reused
		// one yields null.
		if (requestPath.startsWith(STATIC_FILE_DWNLD_PATH)) {
			requestPath=getRequestPathFromShortLivedRedirectUri();
			isSfd=true;
		}
		
		return requestPath;
	}
	
	@Override
	public MDMOpAsyncContextAuthorizer initialize() throws Exception {
		super.initialize();
		String authToken=null;
		if (!isSfd) {
			deviceUDID=request.getParameter("udid");
			authToken=request.getHeader("authorization");
			deviceToken=request.getParameter("encapiKey");
			requestMap = DeviceRequestServlet.getDeviceParameterValueMap(request);
		}
		
		// Entered when both device credentials are present or a login id exists. Only the
		// login-without-device case is authenticated here; full device credentials are left for
		// authenticate() to check.
		if (!(DmjUtil.isStringEmpty(deviceUDID) || DmjUtil.isStringEmpty(deviceToken)) || loginId != null) {			
			if (DmjUtil.isStringEmpty(deviceUDID) && DmjUtil.isStringEmpty(deviceToken) && loginId != null) {
				markAuthenticated();
			}

		} else {
			// Reached with no login and at least one device credential missing. The authorization
			// header is tried as an API key, and a resolved login id is stored in loginId.
			if (authToken==null || (loginId=getLoginIDForValidAuthToken(authToken, request.getHeader("host")))==null) {
				FDAAAMdmopApi moduleImpl=(FDAAAMdmopApi) setModule(module);
				// Modules that ask for it get a 307 to a one-time URI instead of a plain
				// completion; in both cases the response is completed and initialize returns null.
				if (module!=null && moduleImpl.needsRedirectAuth()) {
					String shortLivedRedirectURI=getShortLivedRedirectURI();
					response.setHeader("Location", shortLivedRedirectURI);
					complete(HttpServletResponse.SC_TEMPORARY_REDIRECT);
					return null;
				}
				complete();
				return null;
			}
			
			markAuthenticated();			
		}
		// The module derives the internal path that markAuthorized later sends in
		// X-Accel-Redirect.
		FDAAAMdmopApi moduleImpl=(FDAAAMdmopApi) setModule(module);
		internalRedirectPath=moduleImpl.getInternalRedirectPath(requestPath);
		return this;
	}
	
	private String getRequestPathFromShortLivedRedirectUri() {
		String jsRequestPath=null;
		JSONObject jsonObject=SFD_REDIRECT_MAP.remove(requestPath); 	//retrieved only once
		// An unknown, used or cleaned-up uri is treated as timed out.
		long curTime=System.currentTimeMillis();
		// Example: an entry with genAt 1000 is accepted up to curTime 5999, since 4999 < 5000; at
		// 6000 it is treated as timed out.
		if (jsonObject!=null && curTime-jsonObject.getLong("genAt") < TimeUnit.SECONDS.toMillis(5)) {
			jsRequestPath=jsonObject.getString("requestPath");
			FDAAAutil.LOGGER.log(Level.INFO, "obtained {0} from {1}", new Object[]{jsRequestPath, requestPath});
			requestPath=jsRequestPath;
		}
		else {
			FDAAAutil.LOGGER.log(Level.SEVERE, "time out"); 
		}
		return jsRequestPath;
	}

	private String getShortLivedRedirectURI() {
		UUID uuid=UUID.randomUUID();
		long genAt=System.currentTimeMillis();
		int index=-1;
		StringBuffer requestUrlBuffer=null;
		String baseUrl=null, requestUrl=null;
		try {
			requestUrlBuffer=request.getRequestURL();
			requestUrl=requestUrlBuffer.toString();
			// If requestPath does not occur in the URL, index is -1 and substring throws; the
			// values are logged and the exception rethrown.
			index=requestUrl.indexOf(requestPath);
			baseUrl=requestUrl.substring(0, index);
		}
		catch (Exception e) {
			FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
			FDAAAutil.LOGGER.log(Level.SEVERE, "requestUrlBuffer:{0}, requestUrl:{1}, index:{2}, baseUrl:{3}", new Object[] {requestUrlBuffer, requestUrl, index, baseUrl});
			throw e;
		}
		StringBuilder stringBuilder=new StringBuilder();
		// For genAt 12345 this yields /mdm/sfd/<uuid>_12345; the random UUID separates URIs made
		// in the same millisecond.
		stringBuilder.append(STATIC_FILE_DWNLD_PATH).append(uuid).append("_").append(genAt);
		String shortLivedRedirectUri=stringBuilder.toString();
		JSONObject jsonObject=new JSONObject();
		jsonObject.put("genAt", genAt);
		jsonObject.put("requestPath", requestPath);
		// The follow-up request to this URI finds the entry by its own path in
		// getRequestPathFromShortLivedRedirectUri.
		SFD_REDIRECT_MAP.put(shortLivedRedirectUri, jsonObject);
		cleanUp();
		
		FDAAAutil.LOGGER.log(Level.INFO, "redirecting {0} to {1}", new Object[] {requestPath, shortLivedRedirectUri});
		return shortLivedRedirectUri;
	}
	
	/**
	 * The sweep collects expired keys first and removes them in a second loop, instead of removing
	 * while iterating.
	 */
	private AsyncExecReq<Object> getCleanupAer(final ThreadPoolExecutorModel threadPoolExecutorModel){
		return new AsyncExecReq<Object>(threadPoolExecutorModel) {
			@Override
			public Object processData() {
				Set<String> toBeRemovedKeys=new HashSet<>();
				for (Map.Entry<String, JSONObject> entry: SFD_REDIRECT_MAP.entrySet()) {
					String key=entry.getKey();
					JSONObject jsonObject=entry.getValue();
					long genAt=jsonObject.getLong("genAt");
					// Seconds are truncated: an entry aged 5999 ms counts as 5 and survives.
					// Entries are therefore dropped only from 6000 ms on, later than the 5000 ms
					// acceptance limit.
					long diffInSeconds=TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-genAt);
					if (diffInSeconds>5) {
						FDAAAutil.LOGGER.log(Level.WARNING, "marking {0}<->{1} for removal due to expiry before it got used", new Object[]{key, DmjUtil.getPrettyJSON(jsonObject)});
						toBeRemovedKeys.add(key);
					}
				}
				
				for (String key: toBeRemovedKeys) {
					SFD_REDIRECT_MAP.remove(key);
					FDAAAutil.LOGGER.log(Level.WARNING, "removing {0} from SFD_REDIRECT_MAP", key);
				}
				return null;
			}
		};
	}
	
	
	private void cleanUp() {
		try {
			// A failed submission is only logged, so the redirect URI is still returned.
			ExecutionService.executeMonotonousAsynchronously(this::getCleanupAer, FdAaaMdmOpTpeId.SFD_CLEAN_UP);
		}
		catch (Exception e) {
			FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
		}
	}
	
	@Override
	public GroupingKey getAuthorizationGroupingKey() {
		// A login id takes precedence over a device resource id; with neither, the request is
		// rejected with a RuntimeException.
		if (loginId!=null) {
			return LOGIN_AUTHORIZATION_GROUPING_KEY;
		}
		else if (deviceResId!=null) {
			return DEVICE_AUTHORIZATION_GROUPING_KEY;
		}
		throw new RuntimeException("invalid request");
	}
	
	@Override
	public void markAuthorized(String mimeType) {
		markAuthorized();
		SecurityUtil.setCurrentRequest(request);
		// Without a MIME type, neither Content-Type nor Content-Disposition is set.
		if (!DmjUtil.isStringEmpty(mimeType)) {
			response.setHeader("Content-Type", mimeType);
			response.setHeader("Content-Disposition", "inline");
		}
		
		
		// When the file is not served by the app server, only nginx gets the X-Accel-Redirect
		// header; for any other web server nothing is added here.
		if (!this.isServeFromAppServer) {			
			if ("nginxCustom".equalsIgnoreCase(SSLCertificateUtil.webServerName) || "nginx".equalsIgnoreCase(SSLCertificateUtil.webServerName)) {
				response.setHeader("X-Accel-Redirect", internalRedirectPath);
			}
		}
		else {
			FdaaaFactoryProvider.getFDAAAmoduleImpl(getModule()).serveFileAsynchronously(this);
		}
	}
	
	private Long getLoginIDForValidAuthToken(String authToken, String host) {
		Long loginID = null;
		try {
			NatModel natModel = DmjUtil.getNatModel();
			String natHttpsPort = String.valueOf(natModel.getHttpsPort());
			// The host header is matched by substring against 8020 and the NAT HTTPS port. Those
			// hosts use the API key handler and read LOGIN_ID; other hosts use the APIKeyUtil user
			// lookup.
			if(host.contains("8020") || host.contains(natHttpsPort)) {	
				DataObject authDO = AbstractAuthenticationKeyHandler.getInstance().authenticateAPIKey(authToken, 101);
				if (authDO != null && !authDO.isEmpty()) {
					Row authRow = authDO.getRow("APIKeyDetails");
					loginID = (Long) authRow.get("LOGIN_ID");
				}
			}
			else {
				JSONObject properties = new JSONObject();
				properties.put("API_KEY", authToken);
				JSONObject userDetails=APIKeyUtil.getNewInstance().getUserDetails(properties);
				if(String.valueOf(userDetails.get("status")).equals("success")) {
					Long userId = userDetails.getLong("USER_ID");
					loginID = DMUserHandler.getLoginIdForUserId(userId);
				}
			}
			// Counted only when nothing above threw, whether or not a login id was found.
			FdAaaThreadLocale.get().incrementAuthenticationQueriesPerformed();
		}
		catch (Exception ex) {
			// Any failure, including a null host header, is logged and leaves the result null,
			// which initialize treats as unauthenticated.
			FDAAAutil.LOGGER.log(Level.SEVERE, "exception while validating authToken", ex);
		}
		return loginID;
	}
	
	@Override
	protected void validateFileExtensionBasedOnModule(FDAAAMdmImpl moduleImpl) {
		String extension=FileFacade.getInstance().getFileExtension(requestPath);
		// On a disallowed extension the response is completed; no exception is thrown.
		if (!moduleImpl.isValidFileExtension(extension)) {
			FDAAAutil.LOGGER.log(Level.SEVERE, "Trying to access unauthorised files {0} | {1}", new String[]{request.getRequestURI(), requestPath});
			complete();
		}
	}
}
