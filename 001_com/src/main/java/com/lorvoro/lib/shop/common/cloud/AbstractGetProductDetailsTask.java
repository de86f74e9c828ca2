/*
 * Fetches full product details for a list of EANs from the cloud and writes the returned products
 * to the shop provider. Callers set the EAN list through setEans before main_createRequest builds
 * the request. binder_parseResponseAndStore parses the reply and stores the products only when it
 * contains some.
 */
package com.lorvoro.lib.shop.common.cloud;

import android.content.ContentResolver;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

import java.util.List;

public abstract class AbstractGetProductDetailsTask extends AbstractCursorQueryTask {
	private static final String TAG = AbstractGetProductDetailsTask.class.getSimpleName();

	/**
	 * Supplies the EANs for the request body. It is set only through setEans.
	 */
	private List<String> mEans;
	public AbstractGetProductDetailsTask(ContentResolver contentResolver, BnCloudRequestSvcManager cloudSvcMgr, ShopQuery query) {
		super(contentResolver, cloudSvcMgr, query);
	}

	@Override
	protected final void binder_parseResponseAndStore(byte[] responseBytes) throws InvalidProtocolBufferException {
		if(D.D)
            Log.i(TAG, "+binder_parseResponse");

        // A null response is logged and skipped, so nothing is stored.
        if(responseBytes != null) {
	    	ProductInfo.ProductDetailsListResponseV2 responsePrime = ProductInfo.ProductDetailsListResponseV2.parseFrom(responseBytes);
	        if(D.D)
	            Log.i(TAG, "count = " + responsePrime.getProductsCount());
	        // An empty product list writes nothing.
	        if (responsePrime.getProductsCount() > 0) {
	            ShopProviderHelper.storeProductList(mContentResolver, responsePrime.getProductsList());
	        }
        } else {
        	if(D.D)
	            Log.i(TAG, "binder_parseResponse null response");
        }
        if(D.D)
            Log.i(TAG, "-binder_parseResponse");

	}

	@Override
	protected final BnCloudRequest main_createRequest() {	

		ProductInfo.ProductDetailsListRequestV2.Builder builder = ProductInfo.ProductDetailsListRequestV2.newBuilder();
		// The EAN list uses a builder from the older productinfo package; it is set on the V2
		// request as its ean field.
		com.bn.gpb.productinfo.ProductInfo.eanList.Builder eanListBuilder = com.bn.gpb.productinfo.ProductInfo.eanList.getDefaultInstance().newBuilderForType();
		eanListBuilder.addAllEan(mEans);
		builder.setEan(eanListBuilder);

		// Version "2" of the ProductDetailsList call, carrying the serialized EAN request.
		return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
				"ProductDetailsList", "2", builder.build().toByteArray(), 20L, BnCloudRequest.Priority.DEFAULT);
	}
	
	/**
	 * Keeps the caller's list reference as given; it must be set before the request is built.
	 */
	protected void setEans(List<String> eans) {
		mEans = eans;
	}
}
