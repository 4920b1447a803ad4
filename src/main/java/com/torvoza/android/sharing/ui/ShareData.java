/*
 * Carries the sharees, message and title passed between the share dialog and its handlers.
 */
package com.torvoza.android.sharing.ui;

import com.fenvilix.torvoza.api.sharing.Sharee;

import java.util.ArrayList;
import java.util.List;

public class ShareData
{
	private List<Sharee> sharees = new ArrayList<Sharee>();

	private String message;

    private String title;

	public ShareData(List<Sharee> sharees, String message, String title)
	{
		// The given list is kept, not copied, so later changes made through that list show up
		// here.
		this.sharees = sharees;
		this.message = message;
        this.title = title;
	}

	public List<Sharee> getSharees()
	{
		return sharees;
	}

	public String getMessage()
	{
		return message;
	}

	public String getTitle() {
		return title;
	}
}
