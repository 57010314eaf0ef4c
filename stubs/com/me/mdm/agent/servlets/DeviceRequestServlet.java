// Stand-in for the device-management server's device request servlet (not available from any
// registry): the request's parameters as a map.
package com.me.mdm.agent.servlets;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DeviceRequestServlet {

	/**
	 * Each request parameter with its first value.
	 */
	public static HashMap<String, String> getDeviceParameterValueMap(HttpServletRequest request) {
		HashMap<String, String> parameters = new HashMap<>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			parameters.put(name, request.getParameter(name));
		}
		return parameters;
	}
}
