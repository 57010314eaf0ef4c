/*
 * Decides whether a device may fetch a lock-screen wallpaper file. It checks whether some
 * lock-screen configuration whose wallpaper path contains the requested file's folder belongs to a
 * profile currently recorded for that device. The query is run through the util instance supplied
 * by the implementing class, using the key derived from the grouping key.
 */
package com.me.fdaaa.mdm.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdaaaOpType;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;

import java.text.MessageFormat;
import java.util.logging.Level;

public interface FdaaaAssetTagImgApi<T extends MDMAsyncContextAuthorizer, W extends GroupingKey>  extends FDAAAmdmImgAPI<T, W>{

	@Override
	default FdAaaMdmModule getModule() {
		return FdAaaMdmModule.MDM_ASSET_TAG_IMG_IMPL;
	}
	
	@Override
	  default boolean authorizeWithFilePath(Long deviceID, String filePath, GroupingKey key) {
	    DataObject dataObject = null;
	    try {
	      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LockScreenConfiguration"));
	      selectQuery.addJoin(new Join("LockScreenConfiguration", "LockScreenToCfgDataItem",
	          new String[] { "LOCK_SCREEN_CONFIGURATION_ID" }, new String[] { "LOCK_SCREEN_CONFIGURATION_ID" }, Join.INNER_JOIN));
	      selectQuery.addJoin(new Join("LockScreenToCfgDataItem", "ConfigDataItem",
	          new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, Join.INNER_JOIN));
	      selectQuery.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" },
	          new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	      selectQuery.addJoin(new Join("CfgDataToCollection", "RecentProfileForResource",
	          new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
	      // Takes the requested folder (the path up to and with its last "/") and wraps it as
	      // *folder/* for a pattern match.
	      Criteria criteria = new Criteria(Column.getColumn("LockScreenConfiguration", "WALLPAPER_PATH"), MessageFormat.format("{0}{1}{0}", new Object[] {"*",filePath.substring(0,filePath.lastIndexOf("/") + 1)}), QueryConstants.LIKE)
	    		  .and(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL));
	      selectQuery.setCriteria(criteria);
	      selectQuery.addSelectColumn(Column.getColumn("LockScreenConfiguration", "LOCK_SCREEN_CONFIGURATION_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("LockScreenToCfgDataItem", "CONFIG_DATA_ITEM_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
	      
	      FDAAAutil fdaaaUtil = getFdaaaUtilInstance();
	      // The lookup is tagged as an AUTHORIZE operation and uses the key that getKey derives
	      // from the grouping key.
	      dataObject = fdaaaUtil.get(getKey(key), selectQuery, FdaaaOpType.AUTHORIZE);
	      if (dataObject.isEmpty()) {
	        return false;
	      }
	      return true;
	    } catch (DataAccessException e) {
	      FDAAAutil.LOGGER.log(Level.SEVERE, "Error : ", e);
	    } 
	    return false;
	  }
}
