/*
 * Moves a module's files from an old directory to a new one as a background task, gated by a
 * parameter named after the task. migrate checks that the parameter has a value and, if so, asks
 * the scheduler to run this class asynchronously in the implementer's pool. executeTask does the
 * work: it copies the old tree to the new one and checks that every relative path from the old
 * tree exists in the new one. Only then does it delete the old directory, remove the parameter and
 * call doPostMigrationHandling. Implementers supply the task name, pool name and both directories.
 */
package com.me.fdaaa.op.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.factory.FDAAAmoduleAPI;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public interface OPfileMigrationAPI<T extends AsyncContextAuthorizer, V extends GroupingKey>
    extends FDAAAmoduleAPI<T, V>, SchedulerExecutionInterface {

  /**
   * Also the key of the parameter that marks a pending migration; a non-empty value means there is
   * work left to do.
   */
  String getTaskName();

  /**
   * Name of the scheduler pool the asynchronous run is queued in.
   */
  String getThreadPool();

  /**
   * If either directory is null, or both are equal, executeTask skips the copy and treats the
   * files as already migrated.
   */
  String getNewDirectory();

  String getOldDirectory();

  @Override
  default void migrate() {
    String taskName = getTaskName();
    String migrationFolder = SyMUtil.getSyMParameter(taskName);
    FDAAAutil.LOGGER.log(Level.INFO, "1taskName {0} : Migration folder {1}", new String[] {
      taskName, migrationFolder
    });
    if (!SyMUtil.isStringEmpty(migrationFolder)) {
      String threadPool = getThreadPool();
      // The scheduler gets this implementation's class name plus the task name, pool name and the
      // current time as the schedule time.
      HashMap taskInfoMap = new HashMap();
      taskInfoMap.put("taskName", taskName);
      taskInfoMap.put("poolName", threadPool);
      taskInfoMap.put("schedulerTime", System.currentTimeMillis());
      Properties taskProperties = new Properties();
      ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(this.getClass().getName(),
          taskInfoMap, taskProperties);
    }
  }

  /**
   * Hook that runs after a successful check and after the parameter is deleted; it does nothing
   * unless overridden.
   */
  default void doPostMigrationHandling() {
  }

  /**
   * Returns each listed path made relative to directory, in input order, and logs them joined by
   * commas.
   */
  default ArrayList<String> getFileNames(ArrayList<String> fileNames, String directory) {
    StringBuilder sb = new StringBuilder();
    ArrayList<String> resFileNames = new ArrayList<>();
    for (String fileName : fileNames) {
      // This keeps the path below the directory. For example, "dir/a/c.txt" listed under "dir"
      // becomes "a/c.txt", so files with the same name in different subfolders stay apart.
      String relativeName = Paths.get(directory).relativize(Paths.get(fileName)).toString();
      sb.append(relativeName).append(",");
      resFileNames.add(relativeName);
    }
    FDAAAutil.LOGGER.log(Level.INFO, "fileNames : {0}", new String[] {sb.toString()});
    return resFileNames;
  }

  /**
   * Any exception from listing, copying, deleting or the hook is logged and swallowed; if it
   * happens before the parameter is deleted, the parameter stays set.
   */
  default void executeTask(Properties props) {
    String taskName = getTaskName();
    try {
      String migrationFolder = SyMUtil.getSyMParameter(taskName);
      FDAAAutil.LOGGER.log(Level.INFO, "2taskName {0} : Migration folder {1}", new String[] {
        taskName, migrationFolder
      });
      if (!SyMUtil.isStringEmpty(migrationFolder)) {
        String newDirectory = getNewDirectory();
        FDAAAutil.LOGGER.log(Level.INFO, "newDirectory: {0}", newDirectory);
        String oldDirectory = getOldDirectory();
        FDAAAutil.LOGGER.log(Level.INFO, "oldDirectory: {0}", oldDirectory);

        boolean filesMigrated = false;
        // True only when both paths are non-null and differ; for example, old "/a" and new "/b"
        // give true, while a null old path gives false.
        boolean diffDirs =
            !(newDirectory == null || oldDirectory == null || newDirectory.equals(oldDirectory));
        if (diffDirs) {
          FDAAAutil.LOGGER.log(Level.INFO, "migrating files from |{0}| to |{1}|", new String[] {
            oldDirectory, newDirectory
          });
          // Listed before the copy, so the check is against what the old tree held when the task
          // started.
          ArrayList<String> oldDirFilesList =
              ApiFactoryProvider.getFileAccessAPI().getAllFilesList(oldDirectory, null, null);
          long copyFilesStartedAt = System.currentTimeMillis();
          FDAAAutil.LOGGER.log(Level.INFO, "starting files migration at : {0}",
              new String[] {DateTimeUtil.longdateToString(copyFilesStartedAt)});
          ApiFactoryProvider.getFileAccessAPI().copyDirectory(oldDirectory, newDirectory);
          long copyFilesEndedAt = System.currentTimeMillis();
          FDAAAutil.LOGGER.log(Level.INFO, "files migration ended at : {0},duration {1}",
              new String[] {DateTimeUtil.longdateToString(copyFilesEndedAt),
                  DmjUtil.formatDurationMS(copyFilesEndedAt - copyFilesStartedAt)});
          ArrayList<String> newDirFilesList =
              ApiFactoryProvider.getFileAccessAPI().getAllFilesList(newDirectory, null, null);
          // A null listing counts as failure, so nothing is deleted and the parameter stays.
          if (oldDirFilesList == null || newDirFilesList == null) {
            FDAAAutil.LOGGER.log(Level.INFO, "oldDirFilesList : {0}, newDirFilesList : {1}",
                new Object[] {oldDirFilesList, newDirFilesList});
            filesMigrated = false;
          } else {
            ArrayList<String> newDirFileNames = getFileNames(newDirFilesList, newDirectory);
            ArrayList<String> oldDirFileNames = getFileNames(oldDirFilesList, oldDirectory);
            FDAAAutil.LOGGER.log(Level.INFO, "oldDirFilesList : {0}, newDirFilesList : {1}",
                new String[] {
                  String.valueOf(oldDirFilesList.size()), String.valueOf(newDirFilesList.size())
                });
            Collections.sort(oldDirFileNames);
            Collections.sort(newDirFileNames);
            // Only paths below each directory are compared, not sizes or contents. Extra files
            // already in the new directory do not fail the check.
            filesMigrated = newDirFileNames.containsAll(oldDirFileNames);
          }
        } else {
          FDAAAutil.LOGGER.log(Level.INFO, "from |{0}| is same as to |{1}|", new String[] {
            oldDirectory, newDirectory
          });
          filesMigrated = true;
        }
        FDAAAutil.LOGGER.log(Level.INFO, "filesMigrated : {0}", new Object[] {filesMigrated});
        // Deleting only after the check passes means a partial copy leaves the old directory in
        // place.
        if (filesMigrated) {
          if (diffDirs) {
            long deleteOldDirStartedAt = System.currentTimeMillis();
            FDAAAutil.LOGGER.log(Level.INFO, "deleting old Dir at : {0}",
                new String[] {DateTimeUtil.longdateToString(deleteOldDirStartedAt)});
            // Runs before the parameter is removed, so if it throws, the parameter remains set.
            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(oldDirectory);
            long deleteOldDirEndedAt = System.currentTimeMillis();
            FDAAAutil.LOGGER.log(Level.INFO, "deleted old Dir at : {0},duration {1}",
                new String[] {DateTimeUtil.longdateToString(deleteOldDirEndedAt),
                    DmjUtil.formatDurationMS(deleteOldDirEndedAt - deleteOldDirStartedAt)});
          } else {
            FDAAAutil.LOGGER.log(Level.INFO, "nothing to delete from old Dir as it is same as new Dir");
          }
          // remove the migration parameter so the task does not run again.
          SyMUtil.deleteSyMParameter(taskName);

          FDAAAutil.LOGGER.log(Level.INFO, "starting post migration handling");
          doPostMigrationHandling();
          FDAAAutil.LOGGER.log(Level.INFO, "finished post migration handling");
        }
      }
    } catch (Exception ex) {
      FDAAAutil.LOGGER.log(Level.SEVERE, "Exception in file migration task", ex);
    }
  }
}
