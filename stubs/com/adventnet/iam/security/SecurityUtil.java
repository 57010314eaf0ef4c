// Stand-in for the server framework's security utility (not available from any registry): keeps
// the current request per thread and gives clean request paths.
package com.adventnet.iam.security;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
		CURRENT_REQUEST.set(request);
	}

	/**
	 * The normalized request URI of the wrapped request.
	 */
	public static String getRequestURI(SecurityRequestWrapper request) {
		return getNormalizedURI(request.getRequestURI());
	}

	/**
	 * Resolves "." and ".." segments and doubled slashes, e.g. "/a//b/../c/./d" becomes "/a/c/d".
	 * ".." at the root stays at the root.
	 */
	public static String getNormalizedURI(String uri) {
		if (uri == null) {
			return null;
		}
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : uri.split("/")) {
			if (segment.isEmpty() || ".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment)) {
				segments.pollLast();
			} else {
				segments.addLast(segment);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String segment : segments) {
			sb.append('/').append(segment);
		}
		if (sb.length() == 0 || uri.endsWith("/") || uri.endsWith("/.") || uri.endsWith("/..")) {
			sb.append('/');
		}
		if (!uri.startsWith("/")) {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}
}
