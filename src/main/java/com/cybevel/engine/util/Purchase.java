package com.cybevel.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signs it: its JSON purchase data.
 */
public class Purchase
{
	final String m_originalJson;
	final String m_sku;
	final String m_token;

	Purchase(String jsonPurchaseInfo) throws JSONException
	{
		// The JSON string is kept exactly as signed. productId and purchaseToken are both
		// required, and a missing one throws JSONException.
		m_originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_sku = o.getString("productId");
		m_token = o.getString("purchaseToken");
	}

	public String getSku()
	{
		return m_sku;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + m_originalJson;
	}
}
