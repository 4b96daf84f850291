package com.cybevel.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns, each one checked against its signature.
 */
public class Inventory
{
	final List<Purchase> m_purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases()
	{
		// This is the live list, so changing it changes the inventory.
		return m_purchases;
	}
}
