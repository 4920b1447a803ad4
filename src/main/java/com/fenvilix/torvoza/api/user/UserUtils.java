/*
 * Static helpers that take the current session's user and call one listing method on it. If that
 * call throws, the helper logs the error and returns a new empty collection. A failure therefore
 * looks the same to callers as an empty result. The user lookup sits outside each try block, so
 * failures there are not caught.
 */
package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileId;
import com.fenvilix.torvoza.api.fs.OwnerFile;

import info.fastpace.utils.Config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class UserUtils {
	public static List<OwnerFile> listFilesCollections(){
		// Outside the try, so an exception from getting the session or the user propagates to the
		// caller.
		User u = SessionProvider.getSession().getUser();
		List<OwnerFile> filesCollections;
		try
		{
			filesCollections = u.listFilesCollections();			
		}
		catch(Exception e)
		{
			Config.getLog().e("Should not have happened beacuse the file collections are cached",e);
			// A new empty list on failure lets callers iterate without a null check.
			filesCollections = new ArrayList<OwnerFile>();
		}
		return filesCollections;
	}
	
	
	public static List<OwnerFile> listMusicCollections(){
		User u = SessionProvider.getSession().getUser();
		List<OwnerFile> musicCollections;
		try
		{
			musicCollections = u.listMusicCollections();			
		}
		catch(Exception e) {
			Config.getLog().e("Should not have happened beacuse the file collections are cached", e);
			musicCollections = new ArrayList<OwnerFile>();
		}
		return musicCollections;
	}

	
	public static LinkedHashSet<FileId> listPublicLinks() {
		User u = SessionProvider.getSession().getUser();
		LinkedHashSet<FileId> files;
		try
		{
			files = u.listPublicLinks();			
		}
		catch(Exception e)
		{
			Config.getLog().e("Should not have happened because the public links are cached",e);
			 // Falls back to an empty LinkedHashSet, which keeps the declared ordered-set return
			 // type.
			 files = new LinkedHashSet<FileId>();
		}
		return files;
	}


	public static List<OwnerFile> listVisualMediaCollections() {
		User u = SessionProvider.getSession().getUser();
		List<OwnerFile> albums;
		try
		{
			albums = u.listVisualMediaCollections();			
		}
		catch(Exception e)
		{
			Config.getLog().e("Should not have happened beacuse the file collections are cached",e);
			// Same fallback as the other helpers: the error is logged and an empty list is
			// returned.
			albums = new ArrayList<OwnerFile>();
		}
		return albums;
	}}
