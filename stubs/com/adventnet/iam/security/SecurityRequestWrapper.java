// Stand-in for the server framework's security request wrapper (not available from any registry):
// a plain wrapper around the incoming request.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
