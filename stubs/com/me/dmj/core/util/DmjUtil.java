// Stand-in for the server framework (not available from any registry): small helpers for strings,
// times, JSON, query criteria, the server's https address and logging.
package com.me.dmj.core.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.NatModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public final class DmjUtil {

	private static final Logger LOGGER = Logger.getLogger(DmjUtil.class.getName());
	private static final DmjUtil INSTANCE = new DmjUtil();

	private DmjUtil() {
	}

	public static DmjUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Appends "key=value" to sb, separated from earlier entries by ", ".
	 */
	public static void append(StringBuilder sb, Object key, Object value) {
		append(sb, key, value, false, true);
	}

	/**
	 * Appends "key=value" to sb; when sb already holds entries they are separated by a line break
	 * (newLine), else by ", " (separate), else by a space.
	 */
	public static void append(StringBuilder sb, Object key, Object value, boolean newLine, boolean separate) {
		if (sb.length() > 0) {
			sb.append(newLine ? System.lineSeparator() : (separate ? ", " : " "));
		}
		sb.append(key).append('=').append(value);
	}

	/**
	 * A duration as "1h 2m 3s 45ms", leaving out leading zero units (12 gives "12ms").
	 */
	public static String formatDurationMS(long durationMs) {
		if (durationMs < 0) {
			return "-" + formatDurationMS(-durationMs);
		}
		long[] amounts = {durationMs / 86400000L, durationMs / 3600000L % 24, durationMs / 60000L % 60, durationMs / 1000L % 60};
		String[] units = {"d", "h", "m", "s"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] > 0 || sb.length() > 0) {
				sb.append(amounts[i]).append(units[i]).append(' ');
			}
		}
		return sb.append(durationMs % 1000).append("ms").toString();
	}

	/**
	 * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss.SSS" in the server's time zone.
	 */
	public static String longDateToString(long epochMs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(epochMs));
	}

	public static boolean isStringEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static String getPrettyJSON(JSONObject jsonObject) {
		return jsonObject == null ? "null" : jsonObject.toString(2);
	}

	/**
	 * Both criteria joined with and(); a null side gives the other one.
	 */
	public static Criteria andCriteria(Criteria first, Criteria second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return first.and(second);
	}

	public static NatModel getNatModel() {
		return new NatModel();
	}

	public static String getServerHttpsUrl() {
		NatModel natModel = getNatModel();
		return "https://" + natModel.getServer() + ":" + natModel.getHttpsPort();
	}

	/**
	 * Whether this is a test build that collects extra data; system property fdaaa.csez (default
	 * false).
	 */
	public static boolean isCsez() {
		return Boolean.getBoolean("fdaaa.csez");
	}

	/**
	 * Logs msg at INFO with the given source class and method; params is one value or an array.
	 */
	public static void secureInfoLog(Logger logger, String sourceClass, String sourceMethod, String msg, Object params) {
		if (params instanceof Object[]) {
			logger.logp(Level.INFO, sourceClass, sourceMethod, msg, (Object[]) params);
		} else {
			logger.logp(Level.INFO, sourceClass, sourceMethod, msg, params);
		}
	}

	/**
	 * Puts the value when it is not null; a failure is logged, never thrown.
	 */
	public void safeAddToJson(JSONObject jsonObject, String key, Object value) {
		if (jsonObject == null || key == null || value == null) {
			return;
		}
		try {
			jsonObject.put(key, value);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "could not add " + key + " to json", e);
		}
	}

	public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
		if (request instanceof SecurityRequestWrapper) {
			return (SecurityRequestWrapper) request;
		}
		return new SecurityRequestWrapper(request);
	}
}
