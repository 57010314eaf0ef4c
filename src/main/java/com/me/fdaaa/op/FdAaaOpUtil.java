/*
 * Runs select queries through DataAccess for the op module, using one shared instance that is
 * created on first use. After each query, whether it returned or threw, it records metrics for the
 * operation type and then logs the query. A failure in either step is logged at SEVERE and never
 * replaces the query's own result or exception.
 */
package com.me.fdaaa.op;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdaaaOpType;

import java.util.logging.Level;

public class FdAaaOpUtil extends FDAAAutil {

  private static FdAaaOpUtil fdAaaOpUtil;

  public static FdAaaOpUtil getInstance() {
    if (fdAaaOpUtil == null) {
      fdAaaOpUtil = new FdAaaOpUtil();
    }
    return fdAaaOpUtil;
  }

  public static DataObject get(SelectQuery query, FdaaaOpType opType) throws DataAccessException {
    // The static shortcut passes a null context, which the instance method does not read.
    return getInstance().get(null, query, opType);
  }

  @Override
  public DataObject get(Object context, SelectQuery query, FdaaaOpType opType) throws DataAccessException {
    try {
      return DataAccess.get(query);
    } finally {
      // Each step has its own try, so a metrics failure still lets the query be logged.
      try {
        handleOpMetrics(opType);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, null, e);
      }
      try {
        LOGGER.log(Level.INFO, "fdaaa executed : {0}", query);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, null, e);
      }
    }
  }
}
