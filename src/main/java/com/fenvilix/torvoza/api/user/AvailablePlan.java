package com.fenvilix.torvoza.api.user;

import java.util.List;

/**
 * A plan the user can subscribe to, as billingListPlans lists it under "avail".
 */
public class AvailablePlan {

	private String name;
	private List<Rate> rates;

	public String getName() {
		return name;
	}

	public List<Rate> getRates() {
		return rates;
	}
}
