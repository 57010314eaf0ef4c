// Stand-in for the server framework's API factory (not available from any registry): the signed-in
// login (header X-Login-Id of the current request; sign-in itself is not rebuilt), the server home
// (system property server.home), a background task runner and plain file operations.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class ApiFactoryProvider {

	private static final Logger LOGGER = Logger.getLogger(ApiFactoryProvider.class.getName());

	public static final String LOGIN_ID_HEADER = "X-Login-Id";

	private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
	private static final UtilAccessAPI UTIL_ACCESS_API = new UtilAccessAPI();
	private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();
	private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();

	public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
		return AUTH_UTIL_ACCESS_API;
	}

	public static UtilAccessAPI getUtilAccessAPI() {
		return UTIL_ACCESS_API;
	}

	public static SchedulerAPI getSchedulerAPI() {
		return SCHEDULER_API;
	}

	public static FileAccessAPI getFileAccessAPI() {
		return FILE_ACCESS_API;
	}

	public static class AuthUtilAccessAPI {
		/**
		 * The login id in header X-Login-Id of the current request, or null when there is no
		 * request, no header or no number in it.
		 */
		public Long getLoginID() {
			HttpServletRequest request = SecurityUtil.getCurrentRequest();
			String loginId = request == null ? null : request.getHeader(LOGIN_ID_HEADER);
			if (loginId == null || loginId.trim().isEmpty()) {
				return null;
			}
			try {
				return Long.valueOf(loginId.trim());
			} catch (NumberFormatException e) {
				LOGGER.log(Level.WARNING, "{0} is not a login id: {1}", new Object[] {LOGIN_ID_HEADER, loginId});
				return null;
			}
		}
	}

	public static class UtilAccessAPI {
		/**
		 * System property server.home, default the folder server-home under the working directory.
		 */
		public String getServerHome() {
			return System.getProperty("server.home", new File("server-home").getAbsolutePath());
		}
	}

	public static class SchedulerAPI {
		/**
		 * Creates the named class (a SchedulerExecutionInterface) by its no-arg constructor and
		 * runs its executeTask(props) on a new background thread.
		 */
		public void executeAsynchronously(String className, Map taskInfo, Properties props) {
			Object taskName = taskInfo == null ? null : taskInfo.get("taskName");
			Thread thread = new Thread(() -> {
				try {
					SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className)
							.getDeclaredConstructor().newInstance();
					LOGGER.log(Level.INFO, "running task {0} of {1}", new Object[] {taskName, className});
					task.executeTask(props);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "task " + taskName + " of " + className + " failed", e);
				}
			}, "scheduler-" + (taskName == null ? className : taskName));
			thread.start();
		}
	}

	public static class FileAccessAPI {
		/**
		 * Paths of all files under the directory (recursively), or null when it is not a directory.
		 * Extension lists (without the dot) filter the files when not null.
		 */
		public ArrayList<String> getAllFilesList(String directory, String[] includeExtensions, String[] excludeExtensions) {
			Path dir = Paths.get(directory);
			if (!Files.isDirectory(dir)) {
				LOGGER.log(Level.WARNING, "not a directory: {0}", directory);
				return null;
			}
			try (Stream<Path> paths = Files.walk(dir)) {
				return paths.filter(Files::isRegularFile)
						.map(Path::toString)
						.filter(p -> includeExtensions == null || Arrays.asList(includeExtensions).contains(getExtension(p)))
						.filter(p -> excludeExtensions == null || !Arrays.asList(excludeExtensions).contains(getExtension(p)))
						.collect(Collectors.toCollection(ArrayList::new));
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "cannot list " + directory, e);
				return null;
			}
		}

		private static String getExtension(String path) {
			String name = Paths.get(path).getFileName().toString();
			return name.substring(name.lastIndexOf('.') + 1);
		}

		/**
		 * Copies every file and folder of the source directory into the destination directory,
		 * replacing files that exist there.
		 */
		public void copyDirectory(String sourceDirectory, String destinationDirectory) throws IOException {
			Path source = Paths.get(sourceDirectory);
			Path destination = Paths.get(destinationDirectory);
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(source)) {
				paths = walk.collect(Collectors.toList());
			}
			for (Path path : paths) {
				Path target = destination.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}

		/**
		 * Deletes the directory and everything in it; a missing directory is left alone.
		 */
		public void deleteDirectory(String directory) throws IOException {
			Path dir = Paths.get(directory);
			if (!Files.exists(dir)) {
				return;
			}
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(dir)) {
				paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			}
			for (Path path : paths) {
				Files.delete(path);
			}
		}

		/**
		 * The download URL of a stored file: DFS_FILE_ID is the file id, IS_SERVER chooses the
		 * server download path over the agent download path.
		 */
		public String constructFileURL(HashMap<String, Object> fileDetails) {
			boolean isServer = Boolean.TRUE.equals(fileDetails.get("IS_SERVER"));
			String basePath = isServer ? "/api/v1/mdm/getfiles/" : "/api/v1/mdm/getmemdmfiles/";
			return basePath + fileDetails.get("DFS_FILE_ID");
		}
	}
}
