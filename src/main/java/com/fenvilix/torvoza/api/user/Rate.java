/*
 * Holds a price as a currency, a float rate and a term string; the deprecated no-argument
 * constructor leaves them null and zero.
 */
package com.fenvilix.torvoza.api.user;

public class Rate {
	@Deprecated()
	public Rate(){};
	
	public Rate(String currency, float rate, String term) {
		this.currency = currency;
		this.rate = rate;
		this.term = term;
	}
	
	private String currency;
	private float rate;
	private String term;
	
	public String getCurrency() {
		return currency;
	}
	public float getRate() {
		return rate;
	}
	public String getTerm() {
		return term;
	}
}
