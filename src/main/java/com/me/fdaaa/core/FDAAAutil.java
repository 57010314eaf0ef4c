/*
 * Static helpers for batched download authorization. They build query criteria over id lists and
 * write values into log text or JSON, skipping nulls and empty strings. They also complete async
 * contexts in bulk, turn grouped request queues into batch objects, and count queries per thread
 * through FdAaaThreadLocale. The helper thread pool array and the database-specific concat
 * function name are computed on first use and then reused. The instance method get has no
 * implementation here and throws.
 */
package com.me.fdaaa.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.asynch.BatchObject;
import com.me.fdaaa.core.asynch.FdAaaTpeId;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FDAAAutil {
    public static final String CLIENT_DATA = "client-data";
    public static final String RESOURCE_ID = "ResourceID";
    public static final String LOG_NAME = "FileServletLog";
    public static final String FDAAA_REGEX_LOG_NAME = "FileDwnldRegexLog";
    ////////////////////  FDAAA ///////////////////////
    public static final Logger LOGGER = Logger.getLogger(LOG_NAME);
    public static final Logger REGEX_LOGGER = Logger.getLogger(FDAAA_REGEX_LOG_NAME);
    
    /**
     * Filled on the first getAdditionalTpes call with the HELPERS pool only.
     */
    private static ThreadPoolExecutorModel[] additionalTpes = null;

    public static ThreadPoolExecutorModel[] getAdditionalTpes() {
        if (additionalTpes == null) {
            additionalTpes = new ThreadPoolExecutorModel[]{FdAaaTpeId.HELPERS};
        }
        return additionalTpes;
    }

    /**
     * Cache for getConcatType; it stays null until first asked.
     */
    private static String concatType = null;

    /**
     * Counts one query on the current thread's FdAaaContext. If no context was set on this thread,
     * get() returns null; the resulting exception is caught and logged, so counting never fails
     * the caller.
     */
    protected static void handleOpMetrics(final FdaaaOpType opType) {
        try {
            switch (opType) {
                case AUTHORIZE: {
                    FdAaaThreadLocale.get().incrementAuthorizationQueriesPerformed();
                    break;
                }
                case AUTHENTICATE: {
                    FdAaaThreadLocale.get().incrementAuthenticationQueriesPerformed();
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Null values and empty strings (as judged by DmjUtil.isStringEmpty) add nothing; any other
     * value is appended as key and value through DmjUtil.append.
     */
    public static void sameLineAppend(StringBuilder sb, Object key, Object value) {
        if (value != null) {
            if (value instanceof String && DmjUtil.isStringEmpty((String) value)) {
                return;
            }
            DmjUtil.append(sb, key, value, false, true);
        }
    }

    /**
     * Completes every context in the batch; a null or empty batch is a no-op.
     */
    public static <T extends AsyncContextAuthorizer> void close(Collection<T> asyncContextsBatch) {
        if (asyncContextsBatch != null && !asyncContextsBatch.isEmpty()) {
            for (T asyncContextAuthorizer : asyncContextsBatch) {
                asyncContextAuthorizer.complete();
            }
        }
    }

    /**
     * Null ids are skipped, e.g. {3, null, 9, 5} gives min 3 and max 9. An empty or all-null
     * collection leaves min at Long.MAX_VALUE and max at Long.MIN_VALUE.
     */
    public static FdaMinMax findMinAndMax(final Collection<Long> fileIds) {
        long minID = Long.MAX_VALUE;
        long maxID = Long.MIN_VALUE;
        for (final Long id : fileIds) {
            if (id != null) {
                minID = Math.min(minID, id);
                maxID = Math.max(maxID, id);
            }
        }
        return new FdaMinMax(minID, maxID);
    }

    ///////////////////// CRI METHODS ///////////////////////
    public static SelectQuery setMinMaxCri(final SelectQuery selectQuery, final Set<Long> idList, final Column col) {
        // With exactly one id the query is returned untouched. Otherwise a min/max range is ANDed
        // onto the query's existing criteria, and the same query object is changed and returned.
        // For {3,9,5} the added criteria are col <= 9 and col >= 3. For an empty set the bounds
        // are Long.MIN_VALUE and Long.MAX_VALUE in reverse, so no row passes.
        final boolean isSingleId = idList.size() == 1;
        if (!isSingleId) {
            final FdaMinMax fmm = findMinAndMax(idList);
            // bound the id range: col <= max and col >= min
            final Criteria cri = new Criteria(col, fmm.getMax(), QueryConstants.LESS_EQUAL)
                    .and(new Criteria(col, fmm.getMin(), QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(DmjUtil.andCriteria(selectQuery.getCriteria(), cri));
        }
        return selectQuery;
    }

    public static Criteria getCriForList(final Collection<Long> idList, final Column col) {
        final boolean isSingleId = idList.size() == 1;
        final Long[] idAr = idList.toArray(new Long[0]);
        // One id uses an equality comparator with a scalar; several use IN with the array, e.g.
        // {3,9,5} gives col in {3,9,5}.
        Criteria cri = new Criteria(col, isSingleId ? idAr[0] : idAr, isSingleId ? QueryConstants.EQUAL : QueryConstants.IN);
        // The same range as setMinMaxCri is ANDed onto the IN criterion, e.g. {3,9,5} becomes col
        // in {3,9,5} and col <= 9 and col >= 3.
        if (!isSingleId) {
            final FdaMinMax fmm = findMinAndMax(idList);
            cri = cri.and(new Criteria(col, fmm.getMax(), QueryConstants.LESS_EQUAL))
                    .and(new Criteria(col, fmm.getMin(), QueryConstants.GREATER_EQUAL));
        }
        return cri;
    }

    /**
     * Builds EQUAL for one value and IN otherwise, with no range bounds because the values are
     * strings.
     */
    public static Criteria getCriForStrList(final Collection<String> idList, final Column col) {
        final boolean isSingleId = idList.size() == 1;
        final String[] idAr = idList.toArray(new String[0]);
        return new Criteria(col, isSingleId ? idAr[0] : idAr, isSingleId ? QueryConstants.EQUAL : QueryConstants.IN);
    }

    /**
     * A Set argument resolves to this overload rather than the Collection one; it builds the same
     * criterion.
     */
    public static Criteria getCriForStrList(final Set<String> idList, final Column col) {
        final boolean isSingleId = idList.size() == 1;
        final String[] idStrs = idList.toArray(new String[0]);
        return new Criteria(col, isSingleId ? idStrs[0] : idStrs, isSingleId ? QueryConstants.EQUAL : QueryConstants.IN);
    }

    /**
     * JSON version of sameLineAppend: null values and empty strings are skipped. The same object
     * is returned so calls can be chained.
     */
    public static JSONObject append(final JSONObject json, String key, final Object value) {
        if (value != null) {
            if (value instanceof String && DmjUtil.isStringEmpty((String) value)) {
                return json;
            }
            json.put(key, value);
        }
        return json;
    }

    /**
     * Makes one BatchObject per grouping key, wrapping that key's queue. The list follows the
     * HashMap's iteration order, which has no defined order.
     */
    public static <T extends AsyncContextAuthorizer, V extends GroupingKey> List<BatchObject<T, V>> getBatchObjectList(final HashMap<V, LinkedBlockingQueue<T>> initializedRequests) {
        final List<BatchObject<T, V>> batchObjectList = new ArrayList<>(initializedRequests.size());
        for (final Map.Entry<V, LinkedBlockingQueue<T>> entry : initializedRequests.entrySet()) {
            batchObjectList.add(new BatchObject(entry.getKey(), entry.getValue()));
        }
        return batchObjectList;
    }

    public DataObject get(final Object context, final SelectQuery query, final FdaaaOpType opType) throws DataAccessException { //query based get calls
        throw new UnsupportedOperationException("implemented in env utils"); //No i18n
    }

    /**
     * Returns "FDAAA_CONCAT" when the active database name equals "mssql" ignoring case and
     * "CONCAT" otherwise. The result is cached, so the database name is read only on the first
     * call.
     */
    public static String getConcatType() {
        if (concatType == null) {
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                concatType = "FDAAA_CONCAT";
            } else {
                concatType = "CONCAT";
            }
        }
        return concatType;
    }

}
