/*
 * Runs the cloud QuickSearch call: main_createRequest builds a version 1 protobuf request from the
 * query's keyword and limit and the current profile's type, and binder_parseResponse decodes the
 * reply bytes into QuickSearchResultV1.
 */
package com.lorvoro.lib.shop.common.cloud;

import android.content.Context;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.profile.Profile;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class QuickSearchExecutor extends
        CloudRequestExecutor<GpbSearch.QuickSearchResultV1> {

    private ShopQuery mQuery;
    private Context mContext;

    protected QuickSearchExecutor(BnCloudRequestSvcManager cloudRequestManager,
            ShopQuery cloudQuery, Context context) {
        super(cloudRequestManager);
        mQuery = cloudQuery;
        mContext = context;
    }

    @Override
    protected GpbSearch.QuickSearchResultV1 binder_parseResponse(byte[] data)
            throws InvalidProtocolBufferException {
        return GpbSearch.QuickSearchResultV1.parseFrom(data);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BnCloudRequest main_createRequest() {
        // A null keyword is sent as an empty string; any other keyword is lowercased.
        String keyword = mQuery.getKeyword() == null ? "" : mQuery
                .getKeyword().toLowerCase();
        int limit = mQuery.getLimit();
        // The limit is clamped to 1 through 20: 5 stays 5, 50 becomes 20, and 0 or a negative
        // value becomes 20.
        if (limit > 0) {
            limit = Math.min(limit, 20);
        } else {
            limit = 20;
        }

        GpbSearch.QuickSearchV1.Builder reqBuilder = GpbSearch.QuickSearchV1.newBuilder();
        // The profile is read again each time a request is built, so the profile type sent is
        // whichever profile is current at that moment.
        Profile.ProfileInfo profile = Profile.getCurrentProfileInfo(mContext.getContentResolver());
        Log.d("QuickSearchExecutor", "" + profile.getId() + "  " + profile.getType() + "  " + profile.getFirstName());
        reqBuilder.setSearchText(keyword)
                .setLimit(limit).setProfileType(profile.getType());
        AbstractMessageLite reqMsg = reqBuilder.build();

        // The serialized QuickSearchV1 bytes form the request body; the reply is parsed with the
        // matching QuickSearchResultV1 type above.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "QuickSearch", "1",
                reqMsg.toByteArray(), 20L, BnCloudRequest.Priority.DEFAULT);
    }

}
