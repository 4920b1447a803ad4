/*
 * Serializable value holding a plan's name and term date as a long; the deprecated no-argument
 * constructor leaves them null and zero.
 */
package com.fenvilix.torvoza.api.user;

import java.io.Serializable;

public class Plan implements Serializable {
	@Deprecated()
	public Plan(){};
	
	public Plan(String name, long termdate) {
		this.name = name;
		this.termdate = termdate;
	}


	private static final long serialVersionUID = -2840789159669693216L;
	
	private String name;
	private long termdate;
	
	public String getName() {
		return name;
	}
	public long getTermdate() {
		return termdate;
	}
}
