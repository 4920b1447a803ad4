package com.fenvilix.torvoza.api.sharing;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection share person.
 */
public class Sharee {
	/**
	 * From a list of sharees references, retrieves the emails
	 * @param sharees
	 * @return the email of each sharee, in list order
	 */
	public static List<String> getEmails(List<Sharee> sharees){
        List<String> emails = new ArrayList<String>();
        for (Sharee sharee : sharees){
                emails.add(sharee.getEmail());
        }
        return emails;
	}

	private final String email;
	private Album.Permission perm;

	/**
	 * @param email The sharee's email address
	 * @param perm The sharee's permission
	 */
	public Sharee(String email, Album.Permission perm) {
		this.email = email;
		this.perm = perm;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sharee other = (Sharee) obj;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		return true;
	}

	public String getEmail() {
		return email;
	}

	public Album.Permission getPerm() {
		return perm;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		return result;
	}

	/**
	 * Changes the permission of this sharee 
	 * @param perm The new permission
	 */
	public void setPerm(Album.Permission perm) {
		this.perm = perm;
	}
	
}
