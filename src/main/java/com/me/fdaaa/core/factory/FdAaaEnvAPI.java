package com.me.fdaaa.core.factory;

import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;
import com.me.fdaaa.core.serve.Initialize;

import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FdAaaEnvAPI<T extends AsyncContextAuthorizer,U extends AsyncContextAuthorizer,V extends  GroupingKey> {

	/**
	 * Gets the thread pool executor models used for the processing steps.
	 *
	 * @return the executor models
	 */
	ThreadPoolExecutorModel[] getExecutorModels();

	/**
	 * This function initializes the AsyncContextAuthorizable object based on the environment
	 *
	 * @param asyncContext authorization asynchronous context
	 * @param requestAt the requested at
	 * @param loginID the login Id
	 * @return authorization asynchronous context
	 * @throws Exception the exception
	 */
	public T getAsyncContextAuthorizer(AsyncContext asyncContext, Long requestAt, Long loginID) throws Exception;

	/**
	 * this function returns the function to handle batching operation in case of initialization phase
	 *
	 * @param builder the builder
	 * @return authentication batch processor
	 * @throws Exception the exception
	 */
	BatchProcessor<T,U,V> getAuthenticationBatchProcessor(BatchProcessor.Builder<T,U,V> builder) throws Exception ;

	/**
	 * Checks if is qparam tobe appended.
	 *
	 * @param appendQ the append Q
	 * @param fileName the file name
	 * @return true, if is qparam tobe appended
	 */
	default boolean isQparamTobeAppended(boolean appendQ, final StringBuilder fileName) 
	{
		// The default ignores the file name and returns the caller's flag unchanged.
		return appendQ;
	}

	/**
	 * Gets the modules.
	 *
	 * @param isAppServer the is app server
	 * @return the modules
	 */
	FdAaaModuleType[] getModules(boolean isAppServer);

	/**
	 * Gets the modules list.
	 *
	 * @return the modules list
	 */
	Set<FdAaaModuleType> getModulesList();
	
	/**
	 * Checks if is batched mode on.
	 *
	 * @return true, if is batched mode on
	 */
	default boolean isBatchedModeOn() 
	{
		// Batched mode is on unless an environment overrides this.
		return true;
	}

	/**
	 * Gets the gen module pattern.
	 *
	 * @param isAppServer the is app server
	 * @return the gen module pattern
	 */
	default Pattern getGenModulePattern(boolean isAppServer) 
	{
		// A null pattern here leaves the generic module without a pattern for that server kind.
		return null;
	}

	/**
	 * Checks if is debugging logs enabled.
	 *
	 * @return true, if is debugging logs enabled
	 */
	boolean isDebuggingLogsEnabled();

	/**
	 * Checks if is method and param check pass for non app server pattern.
	 *
	 * @param method the method
	 * @param typeParam the type param
	 * @return true, if is method and param check pass for non app server pattern
	 */
	default boolean isMethodAndParamCheckPassForNonAppServerPattern(String method, String typeParam) 
	{
		// Every method and type parameter passes unless an environment overrides this.
		return true;
	}

	/**
	 * Handle complete async context.
	 *
	 * @param asyncContextAuthorizer the async context authorizer
	 * @param fromAdditionalThread the from additional thread
	 */
	default void handleCompleteAsyncContext(U asyncContextAuthorizer,boolean fromAdditionalThread) 
	{
		//do nothing on complete context of the request
	}

	/**
	 * Handle batch complete log.
	 *
	 * @param size the size
	 * @param diffTime the diff time
	 * @param fromAdditionalThread the from additional thread
	 */
	default void handleBatchCompleteLog(Integer size, Long diffTime,boolean fromAdditionalThread) 
	{
		//do nothing for batch complete logs
	}

	/**
	 * initializes the first entry point for the authorization framework. this will be provided for all the access request
	 * and will start to process like authorization batch processing etc.
	 *
	 * @param response the response
	 * @param requestAt the request at
	 */
	default void dispatch(HttpServletResponse response, Long requestAt) 
	{
		T asyncContextAuthorizer = null;
		AsyncContext asyncContext = null;
		try 
		{
			HttpServletRequest request = SecurityUtil.getCurrentRequest();
			// The async-supported attribute is set before startAsync, which the container would
			// otherwise refuse for this request.
			request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
			// From here the response stays open after doGet returns, so every failure path below
			// must complete the context or the request hangs.
			asyncContext = request.startAsync(request, response);
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			// The request time comes from the servlet, so later timings are measured from when
			// doGet was entered.
			asyncContextAuthorizer = getAsyncContextAuthorizer(asyncContext,requestAt,loginID);

			FDAAAutil.LOGGER.log(Level.INFO, "RequestTrace : {0}", asyncContextAuthorizer.getRequestTrace());
			// Initialize starts the step chain; the authorizer is completed later by whichever
			// step finishes with it.
			Initialize.getInstance().process(asyncContextAuthorizer);
		} catch (Exception ex) {
			FDAAAutil.LOGGER.log(Level.SEVERE, "FileServlet,doGet", ex);
			// Once the authorizer exists, it owns completion; otherwise the raw async context is
			// completed with a 500 status.
			if (asyncContextAuthorizer != null) 
			{
				try 
				{
					asyncContextAuthorizer.complete();
				} catch (Exception e) {
					FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
				}
			} else if (asyncContext != null) {
				try 
				{
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					asyncContext.complete();
				} catch (Exception e) {
					FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
				}
			}
		}
	}

}
