/*
 * Checks that registering FDAAAMdmopRegImpl with DmFactoryProvider runs the file migration tasks
 * whose SyMParameter rows are present. It also checks that a task moves its files from the old
 * folders under the server home to the matching folders under agent-files and then deletes its
 * parameter. When a task fails, its parameter must stay. The tests share the SyMParameter table
 * and these folders, and cleanUp removes both after each test. The tasks started by registration
 * are expected to finish on another thread, so the tests poll or wait on a logged failure rather
 * than checking right away.
 */
package com.me.fdaaa.mdmop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.fdaaa.TestHost;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.op.factory.OPfileMigrationAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Test;

/**
 * Registering the module runs the file migration task of every module whose server
 * parameter is set.
 */
public class FileMigrationTest {

	/**
	 * Each parameter name is also the key of its task; cleanUp repeats these names as literals in
	 * its SQL, so a rename must change both places.
	 */
	private static final String DOC_TASK = "migrateMDMstaticFiles";
	private static final String APP_ICON_TASK = "migrateAppIconFiles";
	private static final String REBRAND_TASK = "migrateMDMAgentRebrandStaticFiles";

	private final Path home = Paths.get(ApiFactoryProvider.getUtilAccessAPI().getServerHome());
	private final Path oldDocDir = home.resolve("MDM/docrepository");
	private final Path newDocDir = home.resolve("agent-files/MDM/docrepository");
	/**
	 * The old document folder is under "MDM" and the new rebrand folder is under "mdm"; on a
	 * case-sensitive file system these are different folders.
	 */
	private final Path oldRebrandDir = home.resolve("webapps/DesktopCentral/mdm/agentrebranding");
	private final Path newRebrandDir = home.resolve("agent-files/mdm/agentrebranding");

	/**
	 * Runs after each test, even a failed one, so rows or folders left by one test cannot make
	 * another pass or fail.
	 */
	@After
	public void cleanUp() throws Exception {
		TestHost.sql("DELETE FROM SyMParameter WHERE PARAM_NAME IN ('migrateMDMstaticFiles', 'migrateAppIconFiles', 'migrateMDMAgentRebrandStaticFiles')");
		ApiFactoryProvider.getFileAccessAPI().deleteDirectory(oldDocDir.resolve("10001").toString());
		ApiFactoryProvider.getFileAccessAPI().deleteDirectory(newDocDir.resolve("10001").toString());
		ApiFactoryProvider.getFileAccessAPI().deleteDirectory(oldRebrandDir.resolve("10008").toString());
		ApiFactoryProvider.getFileAccessAPI().deleteDirectory(newRebrandDir.resolve("10008").toString());
		// The folders this test made, up to the server home, go when left empty.
		for (Path dir : new Path[] {oldDocDir, newDocDir, oldRebrandDir, newRebrandDir}) {
			// Climbs from each folder toward the home, deleting while empty; a folder that is
			// missing (list gives null) is passed over, and the climb stops at the first folder
			// that still has entries or cannot be deleted. For example, once oldDocDir has moved,
			// MDM/docrepository is absent, MDM is deleted if empty, and the loop ends at the home.
			for (; !dir.equals(home); dir = dir.getParent()) {
				String[] left = dir.toFile().list();
				if (left != null && (left.length > 0 || !dir.toFile().delete())) {
					break;
				}
			}
		}
	}

	@Test
	public void registeringMovesDocumentFilesAndRemovesTheParameters() throws Exception {
		// A nested sub folder checks that migration keeps the folder layout, not only top-level
		// files.
		Files.createDirectories(oldDocDir.resolve("10001/sub"));
		Files.write(oldDocDir.resolve("10001/10002.cms"), "doc".getBytes());
		Files.write(oldDocDir.resolve("10001/sub/10003.cms"), "sub".getBytes());
		// The app icon task has no folders: only its parameter goes.
		TestHost.sql("INSERT INTO SyMParameter VALUES ('migrateMDMstaticFiles', 'true')",
				"INSERT INTO SyMParameter VALUES ('migrateAppIconFiles', 'true')");

		DmFactoryProvider.register(new FDAAAMdmopRegImpl());

		// Polls every 50 ms for up to 10 seconds until both parameters are gone; on timeout the
		// loop ends and the asserts below fail instead of the test hanging.
		long until = System.currentTimeMillis() + 10000;
		while ((SyMUtil.getSyMParameter(DOC_TASK) != null || SyMUtil.getSyMParameter(APP_ICON_TASK) != null)
				&& System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertNull(SyMUtil.getSyMParameter(DOC_TASK));
		assertNull(SyMUtil.getSyMParameter(APP_ICON_TASK));
		assertEquals("doc", new String(Files.readAllBytes(newDocDir.resolve("10001/10002.cms"))));
		assertEquals("sub", new String(Files.readAllBytes(newDocDir.resolve("10001/sub/10003.cms"))));
		// The whole old folder must be gone, not just emptied.
		assertFalse(Files.exists(oldDocDir));
	}

	@Test
	public void assetTagTaskLeavesTheRebrandingMigrationToItsOwnTask() throws Exception {
		Files.createDirectories(oldRebrandDir.resolve("10008"));
		Files.write(oldRebrandDir.resolve("10008/1.png"), "logo".getBytes());
		TestHost.sql("INSERT INTO SyMParameter VALUES ('migrateMDMAgentRebrandStaticFiles', 'true')");

		// Both tasks run here on the test thread, in this order, with empty Properties, so no
		// waiting is needed and the asserts see their combined result.
		for (FdAaaMdmModule module : new FdAaaMdmModule[] {FdAaaMdmModule.MDM_ASSET_TAG_IMG_IMPL, FdAaaMdmModule.MDM_REBRAND_IMG_IMPL}) {
			((OPfileMigrationAPI<?, ?>) DmFactoryProvider.getSingleImplClassInstance(module.getKey())).executeTask(new Properties());
		}

		assertEquals("logo", new String(Files.readAllBytes(newRebrandDir.resolve("10008/1.png"))));
		assertFalse(Files.exists(oldRebrandDir));
		assertNull(SyMUtil.getSyMParameter(REBRAND_TASK));
	}

	@Test
	public void failedMigrationKeepsTheParameterForTheNextStart() throws Exception {
		// The old document folder must not exist at the start; the test relies on this so that the
		// document migration ends in the logged failure.
		assertFalse(Files.exists(oldDocDir));
		TestHost.sql("INSERT INTO SyMParameter VALUES ('migrateMDMstaticFiles', 'true')");
		// The scheduler thread that logs the failure; joined so its task has ended before the check.
		BlockingQueue<Thread> failed = new LinkedBlockingQueue<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only a SEVERE record with exactly this unformatted message counts; if the
				// message wording changes, poll times out and assertNotNull fails.
				if (record.getLevel() == Level.SEVERE && "Exception in file migration task".equals(record.getMessage())) {
					failed.add(Thread.currentThread());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is added before registration so a failure logged at once is not missed, and
		// it is removed in finally so later tests do not feed this queue.
		FDAAAutil.LOGGER.addHandler(handler);
		try {
			DmFactoryProvider.register(new FDAAAMdmopRegImpl());
			// Waits up to 10 seconds for the failure; poll gives null on timeout, which
			// assertNotNull then reports.
			Thread task = failed.poll(10, TimeUnit.SECONDS);
			assertNotNull(task);
			task.join(10000);
		} finally {
			FDAAAutil.LOGGER.removeHandler(handler);
		}
		// After a failed run the parameter must still read "true", so the task runs again at the
		// next start.
		assertEquals("true", SyMUtil.getSyMParameter(DOC_TASK));
	}
}
