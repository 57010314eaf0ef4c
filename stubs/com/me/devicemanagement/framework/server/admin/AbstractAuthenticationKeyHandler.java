// Stand-in for the server framework's API key handler (not available from any registry; API-key
// sign-in is not rebuilt): looks the key up in the APIKeyDetails table.
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public abstract class AbstractAuthenticationKeyHandler {

	private static final AbstractAuthenticationKeyHandler INSTANCE = new AbstractAuthenticationKeyHandler() {
	};

	public static AbstractAuthenticationKeyHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * The APIKeyDetails row (API_KEY, SERVICE_ID, LOGIN_ID) of the key for the service, or an empty
	 * DataObject when there is none.
	 */
	public DataObject authenticateAPIKey(String apiKey, int serviceId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APIKeyDetails"));
		query.addSelectColumn(Column.getColumn("APIKeyDetails", "API_KEY"));
		query.addSelectColumn(Column.getColumn("APIKeyDetails", "SERVICE_ID"));
		query.addSelectColumn(Column.getColumn("APIKeyDetails", "LOGIN_ID"));
		query.setCriteria(new Criteria(Column.getColumn("APIKeyDetails", "API_KEY"), apiKey, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_ID"), serviceId, QueryConstants.EQUAL)));
		return DataAccess.get(query);
	}
}
