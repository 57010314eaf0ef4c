/*
 * Authorizes downloads of agent rebranding images in batches. The file id taken from the request
 * path is treated as a customer id, and a request passes only if that customer has an
 * AgentRebranding row. getAgentAuthorizationQuery and formatLoginUserAuthorizationQuery build the
 * batch queries for device and login requests, and the two authorize methods then look each
 * request up in the fetched DataObject. Each request that has both ids set is completed whether or
 * not it was authorized, and a failure on one request is logged without stopping the rest.
 */
package com.me.fdaaa.mdm.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FDAAAMdmImpl;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface FdaaaAgentRebrandImpl<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAMdmImpl<T, W> {
	
	@Override
    default FdAaaMdmModule getModule() {
    	return FdAaaMdmModule.MDM_REBRAND_IMG_IMPL;
    }
		
	@Override
	default SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> customerIds, Set<String> deviceConcatFilters) {
		Column deviceIdCol = Column.getColumn("Resource", "RESOURCE_ID");
        Column custIdCol = Column.getColumn("AgentRebranding", "CUSTOMER_ID");

        // Builds RESOURCE_ID|CUSTOMER_ID as a CHAR value, so each joined row can be compared with
        // the requested device|customer pairs.
        Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), new Object[] { deviceIdCol, "|", custIdCol });
        concatCol.setDataType("CHAR");

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // The inner join on CUSTOMER_ID drops devices whose customer has no rebranding row, so
        // such devices never reach the result.
        query.addJoin(new Join("Resource", "AgentRebranding", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));

        Criteria queryCri = FDAAAutil.getCriForList(customerIds, custIdCol).and(FDAAAutil.getCriForList(deviceResIds, deviceIdCol));

        // The two list criteria accept every combination of the requested devices and customers.
        // When either set has one element, those combinations are exactly the requested pairs, so
        // no pair filter is needed. With devices {5,6} and customers {1,2}, the lists would also
        // accept 5|2 and 6|1, and the concat IN filter keeps only the pairs actually requested,
        // for example 5|1 and 6|2.
        if ( deviceResIds.size() > 1 && customerIds.size() > 1 ) {
            queryCri = queryCri.and(new Criteria(concatCol, deviceConcatFilters.toArray(new String[] {}), QueryConstants.IN));
        }

        query.setCriteria(queryCri);

        query.addSelectColumn(Column.getColumn("AgentRebranding", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("AgentRebranding", "REBRANDING_ID"));

        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
	
		return query;
	}
	
	@Override
	default void authorizeDeviceToFileDwnlds(final DataObject dobj, final List<T> authRequests) {
        Long custId;
        Long deviceResId;

        final Column deviceIdCol = Column.getColumn("Resource", "RESOURCE_ID");
        final Column resourceCustIdCol = Column.getColumn("Resource", "CUSTOMER_ID");
        final Column custIdCol = Column.getColumn("AgentRebranding", "CUSTOMER_ID");

        for (final T t : authRequests) {
            try {
                // The file id parsed from the request path is used as the customer id for the
                // rebranding lookup.
                custId = t.getFileId();
                deviceResId = t.getDeviceResId();
                // Requests missing either id are neither authorized nor completed in this loop.
                if (custId != null && deviceResId != null) {
                    try {
                        final Row agentBrandingRow = dobj.getRow("AgentRebranding", new Criteria(custIdCol, custId, QueryConstants.EQUAL));
                        if (agentBrandingRow != null) {
                            // The device row must match both the customer and the device id, so a
                            // device belonging to another customer is not authorized.
                            final Row resourceRow = dobj.getRow("Resource", (new Criteria(resourceCustIdCol, custId, QueryConstants.EQUAL)).and(new Criteria(deviceIdCol, deviceResId, QueryConstants.EQUAL)));

                            if (resourceRow != null) {
                                t.authorize(deviceResId, custId);
                            }
                        }
                    } finally {
                        // Completing the request in finally ends it even when no row matched or
                        // authorize threw.
                        t.complete();
                    }
                }
            } catch (Exception e) {
            	FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
	}
	
	@Override
	default void authorizeLoginToFileDwnlds(final DataObject dobj, final List<T> authRequests) {
		Long custId;
		Long loginId;

	    Long curCustId = null;
	    Set<Long> loginIds = null;
	    
	    final Column custIdCol = Column.getColumn("AgentRebranding", "CUSTOMER_ID");

	    for (final T t : authRequests) {
	        try {
	            custId = t.getFileId();
	            loginId = t.getLoginId();
	            if (custId != null && loginId != null) {
	                try {
	                    final Row agentBrandingRow = dobj.getRow("AgentRebranding", new Criteria(custIdCol, custId, QueryConstants.EQUAL));

	                    if (agentBrandingRow != null) {
	                        // The login ids are reloaded only when the customer id differs from
	                        // the previous request. A run of requests for the same customer shares
	                        // one lookup, while a customer that reappears after another one is
	                        // looked up again.
	                        if (!custId.equals(curCustId)) {
	                            curCustId = custId;
	                            loginIds = getLoginIdsForCustId(curCustId, dobj);

	                        }

	                        // The whole set of login ids found for the customer is passed along
	                        // with the customer id.
	                        t.authorize(loginIds, custId, null);
	                    }
	                } finally {
	                    t.complete();
	                }
	            }
	        } catch (Exception e) {
	        	FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
	        }
	    }

	}
	
	@Override
	default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> custIDs, Set<String> loginConcatFilters) {
		
        final Column loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
        final Column custIdCol = Column.getColumn("AgentRebranding", "CUSTOMER_ID");

        final Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), new Object[] { loginIdCol, "|", custIdCol });
        concatCol.setDataType("CHAR");

        // The * characters act as wildcards in the LIKE pattern, so any role whose name contains
        // MDM_Enrollment qualifies.
        final Criteria roleCri = new Criteria(Column.getColumn("AaaRole", "NAME"), "*MDM_Enrollment*", QueryConstants.LIKE, false);

        Criteria fileIdCri = FDAAAutil.getCriForList(custIDs, custIdCol);

        // The pair filter is added only when more than one login|customer pair is requested. A
        // single pair is already pinned by the customer criteria together with the rest of the
        // given query.
        if ( loginConcatFilters.size() > 1 ) {
            fileIdCri = fileIdCri.and(new Criteria(concatCol, loginConcatFilters.toArray(new String[] {}), QueryConstants.IN));
        }

        sq.setCriteria(roleCri.and(fileIdCri));

        sq.addSelectColumn(custIdCol);
        sq.addSelectColumn(Column.getColumn("AgentRebranding", "REBRANDING_ID"));
		return sq;
	}
	
	@Override
	default Long getFileId(String[] splitRequestUri) {
		// Index 1 of the split request path is parsed as the id. For example, an array whose
		// second element is "42" gives 42, and a non-numeric element throws NumberFormatException.
		return Long.valueOf(splitRequestUri[1]);
	}
	
}
