/*
 * STAND-IN: the Play Store's billing service, bound where the Play Store would be. It answers
 * unpaid: it owns nothing, sells nothing (no BUY_INTENT) and has nothing to consume.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle oBundle = new Bundle();
		oBundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		oBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		oBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return oBundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle oBundle = new Bundle();
		oBundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		return oBundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
