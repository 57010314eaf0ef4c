/*
 * Binds wallpaper image requests to their module and adds a path-based check to the
 * collection-based image authorization it inherits. getInternalRedirectPath returns the request
 * path unchanged. authorizeWithFilePath joins the wallpaper policy through config item and
 * collection to each device's recent profile. It runs that query through the shared utility under
 * the mapped grouping key as an AUTHORIZE operation, and grants access when any row comes back.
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

public interface FDAAAWallpaperImgApi<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAmdmImgAPI<T, W>
{
    @Override
    default FdAaaMdmModule getModule()
    {
        return FdAaaMdmModule.MDM_WALLPAPER_IMG_IMPL;
    }

    default public String getInternalRedirectPath(String requestPath)
    {
        return requestPath;
    }

    /**
     * Grants access only if the device's recent profile includes a wallpaper policy whose high- or
     * low-density path ends with filePath. Any DataAccessException is logged and the result is
     * false.
     */
    @Override
    default boolean authorizeWithFilePath(Long deviceID, String filePath, GroupingKey key)
    {
        DataObject dataObject = null;

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MDMWallpaperPolicy"));

            // Inner joins keep only policies that a recent profile reaches through a config item
            // and collection, so an unassigned wallpaper never matches. The device itself is fixed
            // by the criteria below.
            selectQuery.addJoin(new Join("MDMWallpaperPolicy","ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ConfigDataItem","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection","RecentProfileForResource", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"},Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL);
            // The pattern puts "*" before filePath, so "a/b.png" becomes "*a/b.png", a match on
            // either path column ending with it; both columns are ORed, then ANDed with the device.
            criteria = criteria.and((new Criteria(Column.getColumn("MDMWallpaperPolicy","ABOVE_HDPI_WALLPAPER_PATH"),MessageFormat.format("{0}{1}", "*", filePath), QueryConstants.LIKE)
                        .or(new Criteria(Column.getColumn("MDMWallpaperPolicy","BELOW_HDPI_WALLPAPER_PATH"),MessageFormat.format("{0}{1}", "*", filePath), QueryConstants.LIKE))));

            // Only key columns are selected, since the result is used just to test whether it is
            // empty.
            selectQuery.addSelectColumn(Column.getColumn("MDMWallpaperPolicy", "CONFIG_DATA_ITEM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
            selectQuery.setCriteria(criteria);

            FDAAAutil fdaaaUtil = this.getFdaaaUtilInstance();

            // The caller's key is first mapped by getKey, and the lookup is tagged as an AUTHORIZE
            // operation.
            dataObject = fdaaaUtil.get(this.getKey(key), selectQuery, FdaaaOpType.AUTHORIZE);

            // For example, filePath "w/1.png" with a stored path "/data/w/1.png" on a profile of
            // device 7 returns a row, so device 7 is allowed. Any other device gets an empty
            // result and is denied.
            if (dataObject.isEmpty())
            {
                return false;
            }
            return true;
        }
        catch (DataAccessException e)
        {
            FDAAAutil.LOGGER.log(Level.SEVERE, "Error : ", e);
        }
        return false;
    }
}
