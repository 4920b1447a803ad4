/*
 * Static helpers that build album RPCs stamped with the session's validation token, send them
 * through Invoker.JSON_INVOKER and parse the JSON replies with Gson. Parsed albums become Album
 * objects, with a root attached when the reply has one. shareFile chains the steps into one flow:
 * create the album, add the file, add each sharee, refresh the cached owner albums, then return
 * the cached copy that has its root. The package-private share methods are what Album.saveShare
 * calls to apply its diff.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.FileHandler;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.rpc.AddAlbumFileRpc;
import com.fenvilix.torvoza.api.rpc.AddAlbumShareRpc;
import com.fenvilix.torvoza.api.rpc.CreateAlbumRpc;
import com.fenvilix.torvoza.api.rpc.DeleteAlbumRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.ListAlbumSharesRpc;
import com.fenvilix.torvoza.api.rpc.RemoveAlbumShareRpc;
import com.fenvilix.torvoza.api.rpc.UpdateAlbumShareRpc;
import com.fenvilix.torvoza.api.user.UserCached;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumHandler {
    static void addAlbumShare(Album album, Sharee sharee, String message) throws IOException, TorvozaException{
        AddAlbumShareRpc rpc = new AddAlbumShareRpc(SessionProvider.getSession().getValtoken(), album.getAlbumid(), sharee.getEmail(), sharee.getPerm().toString());
        // The message is attached only when it has non-whitespace text; null or blank sends the
        // share without one.
        if (message != null && message.trim().length() > 0) rpc.setMessage(message);
        Invoker.JSON_INVOKER.invoke(rpc);
    }
    
    /**
     * Joins addresses with ';' and no trailing separator, e.g. ["a@x", "b@y"] gives "a@x;b@y", and
     * an empty list gives "".
     */
    public static String convertToShareForm(List<String> emails){
        StringBuilder sb = new StringBuilder();
        for (String email : emails){
            sb.append(email).append(';');
        }
        if (sb.length() > 0){
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
    
    static void deleteAlbum(String albumid) throws IOException, TorvozaException{
        DeleteAlbumRpc rpc = new DeleteAlbumRpc(SessionProvider.getSession().getValtoken(), albumid);
        Invoker.JSON_INVOKER.invoke(rpc);
    }
    
    /**
     * The reply must contain a "shares" array whose elements each hold an integer "perms" and a
     * "user" object with an "email".
     */
    static List<Sharee> listAlbumShares(String albumid) throws IOException, TorvozaException{
        ListAlbumSharesRpc rpc = new ListAlbumSharesRpc(SessionProvider.getSession().getValtoken(), albumid);
        String response = Invoker.JSON_INVOKER.invoke(rpc);
        
        JsonObject object = HTTPUtils.parser.parse(response).getAsJsonObject();
        
        List<Sharee> result = new ArrayList<Sharee>();
        JsonArray shares = object.getAsJsonArray("shares");

        for (JsonElement element : shares){
            JsonObject shareObject = element.getAsJsonObject();
            JsonElement perms = shareObject.get("perms");
            // perms is used as an ordinal index: 0 gives VIEW_DOWNLOAD, 1 gives FULL_ACCESS, and
            // any other value throws ArrayIndexOutOfBoundsException.
            Album.Permission permission = Album.Permission.values()[perms.getAsInt()];

            // The perms variable is reused to hold the email element.
            perms = shareObject.getAsJsonObject("user").get("email");
            result.add(new Sharee(perms.getAsString(), permission));
        }
        return result;
    }
    
    public static List<Album> listAlbums(TorvozaAPI api, String response) throws IOException, TorvozaException{
        JsonObject object = HTTPUtils.parser.parse(response).getAsJsonObject();
        List<Album> result = new ArrayList<Album>();
        JsonArray albums = object.getAsJsonArray("albums");
        
        for (JsonElement element : albums){
            // A non-object entry aborts the whole parse, while an object that fails parseAlbum is
            // only logged and skipped, so one bad album does not lose the rest.
            if (!element.isJsonObject()) throw new IOException("Could not parse response");
            JsonObject album = element.getAsJsonObject();
            try{
            	Album album2 = parseAlbum(album);
                result.add(album2);
            } catch(Exception e){
            	Config.getLog().w("Error parsing Album. JSON: " + album.toString(), e);
            }
        }
        return result;
    }
    
    private static Album parseAlbum(JsonObject object) throws IOException, TorvozaException {
        String albumid = JsonObjectUtil.getAsString(object.get("albumid"));
        int albumtype = JsonObjectUtil.getAsInt(object.get("albumtype"));
        String name  = JsonObjectUtil.getAsString(object.get("name"));
        String ownerid = JsonObjectUtil.getAsString(object.get("ownerid"));
        int perms = JsonObjectUtil.getAsInt(object.get("perms"));
        int secure = JsonObjectUtil.getAsInt(object.get("secure"));
        String shareid = JsonObjectUtil.getAsString(object.get("shareid"));
        // A missing nsharees is read as 0, while the other fields are read with no default given.
        int nsharees = JsonObjectUtil.getAsInt(object.get("nsharees"), 0);
        Album album = new Album(albumid, albumtype, ownerid, name, perms, shareid, secure, nsharees);
        JsonElement jsonRoot = object.get("root");
        // A missing or JSON-null root leaves the album rootless, so its file listings will query
        // the server.
        if (jsonRoot != null && ! jsonRoot.isJsonNull()){
        	album.setRoot(FileHandler.parseSharedFile(jsonRoot));  
        }
        return album;
    }

    /**
     * The create reply wraps the album in an "album" member.
     */
    private static Album parseAlbume(String response) throws IOException, TorvozaException{
        JsonObject object = HTTPUtils.parser.parse(response).getAsJsonObject();
        return parseAlbum(object.getAsJsonObject("album"));
    }
    
	private static void refreshOwnerAlbums() {
		// Runs only for cached sessions, where the user is a UserCached whose album list can be
		// refreshed.
		if (SessionProvider.getSession().isCache()){
            ((UserCached)SessionProvider.getSession().getUser()).refreshListAlbums(false);
		}
	}
	
	public static void removeAlbumShare(Album album, List<String> emails) throws IOException, TorvozaException{
        RemoveAlbumShareRpc rpc = new RemoveAlbumShareRpc(SessionProvider.getSession().getValtoken(), album.getAlbumid(), convertToShareForm(emails));
        Invoker.JSON_INVOKER.invoke(rpc);
    }    
    
    public static Album shareFile(OwnerFile file, List<Sharee> sharees) throws IOException, TorvozaException{
        return shareFile(file, sharees, null);
    }
    
    public static Album shareFile(OwnerFile file, List<Sharee> sharees, String message) throws IOException, TorvozaException{
        CreateAlbumRpc rpc = new CreateAlbumRpc(SessionProvider.getSession().getValtoken(), file.getType().getValue(), file.getName(), Album.Type.getByFileType(file.getType()).getValue(), 0);
        String response = Invoker.JSON_INVOKER.invoke(rpc);
        // This album comes from the create reply, before the file and shares are attached.
        Album album = parseAlbume(response);
        
        AddAlbumFileRpc addfile = new AddAlbumFileRpc(SessionProvider.getSession().getValtoken(), file.getDevice().getId(), file.getService().getId(), file.getId(), file.getName(), album.getAlbumid(), file.getFilename(), file.getType().getValue(), file.getSize(), file.getMimetype(), file.getModificationTime(), file.getThumbnail(), file.getPreview());
        Invoker.JSON_INVOKER.invoke(addfile);
        
        
        for (Sharee sharee : sharees){
            addAlbumShare(album, sharee, message);
        }

		// The refresh brings the new album into the cached owner list, so the loop below can swap
		// in that copy, which should carry its root.
		refreshOwnerAlbums();
		
		for (Album album1:SessionProvider.getSession().getUser().listOwnerAlbums()){
        	if (album1.getAlbumid().equals(album.getAlbumid())) {
        		album = album1;
        		break;
        	}
		}
		// If the album was not found in the cached list, or the cached copy has no root, this
		// throws even though the album, file and shares were already created on the server.
		if (album.getRoot() == null) {
			throw new TorvozaException("Error getting album with root");
		}
		return album;
    }

    static void updateAlbumShare(Album album, Sharee sharee) throws IOException, TorvozaException{
        UpdateAlbumShareRpc rpc = new UpdateAlbumShareRpc(SessionProvider.getSession().getValtoken(), album.getAlbumid(), sharee.getEmail(), sharee.getPerm().toString());
        Invoker.JSON_INVOKER.invoke(rpc);
    }
}
