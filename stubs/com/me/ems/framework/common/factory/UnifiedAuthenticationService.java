// Stand-in for the server framework's unified authentication contract (not available from any
// registry): a module the host's security filter asks whether it handles a request.
package com.me.ems.framework.common.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UnifiedAuthenticationService {

	void init();

	boolean authentication(HttpServletRequest request, HttpServletResponse response);

	boolean authorization(HttpServletRequest request, HttpServletResponse response);
}
