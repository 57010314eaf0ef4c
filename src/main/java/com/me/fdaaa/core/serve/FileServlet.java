/*
 * Answers GET requests by stamping the arrival time and handing the response to the environment's
 * dispatch, which starts the asynchronous authentication and authorization steps.
 */
package com.me.fdaaa.core.serve;

import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet {

	public static final FileServlet FILE_SERVLET = new FileServlet();

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
	{
		FdaaaFactoryProvider.getFdEnv().dispatch(resp,System.currentTimeMillis());
	}

}
