/*
 * A unit of grouped work that moves through an AsyncStep queue and can run on several workers. It
 * is built from a map of grouping key to request queue. processData drains each batch object,
 * hands the drained requests to the subclass, and returns the results to the owning step through
 * handleBatchProcessed, which forwards them onward. Each instance gets a request id when it is
 * built, and that id is its only JSON and string form.
 */
package com.me.fdaaa.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;
import com.me.dmj.core.asynch.AsyncReqMeta;
import com.me.dmj.core.asynch.TopicLineageIdentifierTl;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdAaaContext;
import com.me.fdaaa.core.FdAaaThreadLocale;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.json.JSONObject;

public abstract class BatchProcessor<T extends AsyncContextAuthorizer,U extends AsyncContextAuthorizer,V extends GroupingKey> implements RequestContract<Object>, JsonType {

  private final AsyncStep<U> current;
  /**
   * This counts grouping keys in the map, not requests, and is 0 when the map is null.
   */
  protected final int initRequestsSize;
  private final String dynamicSwitchRequest;
  private final HashMap<V,LinkedBlockingQueue<T>> initializedRequests;
  private final JSONObject toJson;

  public BatchProcessor(BatchProcessor.Builder<T,U,V> builder) {
    this.current = builder.getCurrent();
    this.dynamicSwitchRequest = builder.getDynamicSwitchRequest();
    this.initializedRequests = builder.getToBeAuthRequests();
    if(initializedRequests!=null){
      this.initRequestsSize = initializedRequests.size();
    }
    else {
      this.initRequestsSize = 0;
    }
    this.toJson = new JSONObject();
    this.toJson.put("dynamicSwitchRequest",dynamicSwitchRequest);
  }

  /**
   * A context is created only if the thread has none, and only that one is cleared. That way the
   * context already set by AsyncStep's loop survives when this runs inline there.
   */
  public final Object processData() {
    boolean fdaaaContextSet = false;
    try {
      FdAaaContext fdAaaContext=FdAaaThreadLocale.get();
      if (fdAaaContext==null) {
        fdaaaContextSet = true;
        fdAaaContext = new FdAaaContext();
        FdAaaThreadLocale.set(fdAaaContext);
      }
      List<BatchObject<T,V>> batchObjectList = getBatchObjects();
      for (BatchObject<T,V> batchObject : batchObjectList) {
        try {
          LinkedBlockingQueue<T> asyncContextAuthorizers = batchObject.getAsyncContextAuthorizers();
          if (asyncContextAuthorizers != null && !asyncContextAuthorizers.isEmpty()) {
            List<T> asyncContextAuthorizerList = new ArrayList<>(asyncContextAuthorizers.size());
            // drainTo removes the items, so a worker that reaches an emptied queue skips it
            // through the isEmpty check.
            asyncContextAuthorizers.drainTo(asyncContextAuthorizerList);
            if (!asyncContextAuthorizerList.isEmpty()) {
              List<U> processedRequests = doBatchProcessing(batchObject, asyncContextAuthorizerList);
              current.handleBatchProcessed(processedRequests);
            }
          }
        }
        catch (Exception e) {
          FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
          // A failure in one batch object closes the requests still left in its queue and moves on
          // to the next batch object.
          FDAAAutil.close(batchObject.getAsyncContextAuthorizers());
        }
      }
    }
    finally {
      if (fdaaaContextSet) {
        FdAaaThreadLocale.clear();
      }
    }
    return null;
  }

  protected List<BatchObject<T,V>> getBatchObjects() {
      return FDAAAutil.getBatchObjectList(initializedRequests);
  }

  protected abstract List<U> doBatchProcessing(BatchObject<T,V> batchObject, List<T> asyncContextAuthorizerList) throws Exception;

  public boolean isUpForDynamicSwitching(){
    return false;
  }

  public static final class Builder<T extends AsyncContextAuthorizer,U extends AsyncContextAuthorizer,V extends GroupingKey>  {

    private final AsyncStep<U> current;
    private final String dynamicSwitchRequest;
    private final HashMap<V,LinkedBlockingQueue<T>> toBeAuthRequests;

    public Builder(AsyncStep<U> current, HashMap<V,LinkedBlockingQueue<T>> toBeAuthRequests){
        this.current = current;
        this.dynamicSwitchRequest = createDynamicSwitchRequest();
        this.toBeAuthRequests = toBeAuthRequests;
    }

    /**
     * The id is the lineage thread identifier, then a random UUID, then the current millis, joined
     * with underscores. The thread id is used only when the lineage lookup throws. When no lineage
     * is present, the identifier part is "null".
     */
    private String createDynamicSwitchRequest() {
      String dynamicSwitchRequest = null;
      try {
        String threadIdentifier = null;
        try {
          AsyncReqMeta tlArm = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
          if (tlArm != null) {
            threadIdentifier = tlArm.getThreadMetaIdentifier();
          }
        } catch (Exception e) {
          threadIdentifier = String.valueOf(Thread.currentThread().getId());
        }
        dynamicSwitchRequest = threadIdentifier + "_" + UUID.randomUUID() + "_" + System.currentTimeMillis();
      }
      finally {
        FDAAAutil.LOGGER.log(Level.INFO, "created dynamicSwitchRequest:{0}", dynamicSwitchRequest);
      }
      return dynamicSwitchRequest;
    }

    private AsyncStep<U> getCurrent() {return this.current;}

    private String getDynamicSwitchRequest() {
      return this.dynamicSwitchRequest;
    }

    public HashMap<V, LinkedBlockingQueue<T>> getToBeAuthRequests() {
      return toBeAuthRequests;
    }
  }

  public String getDynamicSwitchRequest() {
    return this.dynamicSwitchRequest;
  }

  @Override
  public final JSONObject toJson() {
    return toJson;
  }

  @Override
  public final String toString() {
    return DmjUtil.getPrettyJSON(toJson);
  }

  @Override
  public final Boolean isSetOrg(){
    return false;
  }
}
