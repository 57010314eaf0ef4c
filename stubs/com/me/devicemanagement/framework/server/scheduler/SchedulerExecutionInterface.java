// Stand-in for the server framework's scheduler task contract (not available from any registry):
// the work a scheduled task runs.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

	void executeTask(Properties props);
}
