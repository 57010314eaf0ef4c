// Host stand-in: the device-management server that loads this module is not available, so this
// class does the host's part and no more. It creates the tables from schema.sql, runs the SQL data
// files it is given, registers the module with the factory, and serves FileServlet in embedded
// Tomcat behind the host's security filter (current request set, unified authentication asked).
package com.me.devicemanagement.framework.server.host;

import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdAaaUnifiedAuthenticationHandler;
import com.me.fdaaa.core.serve.FileServlet;
import com.me.fdaaa.mdmop.FDAAAMdmopRegImpl;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.h2.tools.RunScript;

public final class HostStandIn {

	private static final String[] MODULE_PATHS = {"/MDM/*", "/mdm/*"};

	private HostStandIn() {
	}

	/**
	 * Usage: HostStandIn [data.sql ...]; the port is the system property fdaaa.http.port (8080).
	 */
	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("fdaaa.http.port", 8080), args);
		tomcat.getServer().await();
	}

	/**
	 * Starts the host on the port (0 takes a free one) and returns the running Tomcat.
	 */
	public static Tomcat start(int port, String... dataFiles) throws Exception {
		logToFile();
		loadDatabase(dataFiles);
		DmFactoryProvider.register(new FDAAAMdmopRegImpl());

		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.setBaseDir(Files.createTempDirectory("fdaaa-host").toString());
		Context context = tomcat.addContext("", null);

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("securityFilter");
		filterDef.setFilter(new SecurityFilter());
		filterDef.setAsyncSupported("true");
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("securityFilter");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);

		Wrapper wrapper = Tomcat.addServlet(context, "fileServlet", FileServlet.FILE_SERVLET);
		wrapper.setAsyncSupported(true);
		for (String path : MODULE_PATHS) {
			context.addServletMappingDecoded(path, "fileServlet");
		}
		tomcat.getConnector();
		tomcat.start();
		FDAAAutil.LOGGER.info("host stand-in serving on port " + tomcat.getConnector().getLocalPort());
		return tomcat;
	}

	private static void loadDatabase(String... dataFiles) throws Exception {
		try (Connection connection = DBUtil.getConnection()) {
			try (Reader schema = new InputStreamReader(HostStandIn.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
				RunScript.execute(connection, schema);
			}
			for (String dataFile : dataFiles) {
				try (Reader data = new FileReader(dataFile, StandardCharsets.UTF_8)) {
					RunScript.execute(connection, data);
				}
			}
		}
	}

	/**
	 * The module's log (FileServletLog) also goes to a file under the server home's logs folder.
	 */
	private static void logToFile() throws IOException {
		File logDir = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome(), "logs");
		logDir.mkdirs();
		FileHandler handler = new FileHandler(new File(logDir, FDAAAutil.LOG_NAME + "%u.txt").getPath(), true);
		handler.setFormatter(new SimpleFormatter());
		FDAAAutil.LOGGER.addHandler(handler);
	}

	/**
	 * The host's security filter: sets the current request, asks the module's unified
	 * authentication whether the request is its own, and passes the request on.
	 */
	private static final class SecurityFilter implements Filter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			SecurityUtil.setCurrentRequest(httpRequest);
			try {
				FdAaaUnifiedAuthenticationHandler.getInstance().authentication(httpRequest, (HttpServletResponse) response);
				chain.doFilter(request, response);
			} finally {
				SecurityUtil.setCurrentRequest(null);
			}
		}
	}
}
