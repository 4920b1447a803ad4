package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.CopyFileRpc;
import com.fenvilix.torvoza.api.rpc.CreateFileRpc;
import com.fenvilix.torvoza.api.rpc.GetFileRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.ListAlbumFilesRpc;
import com.fenvilix.torvoza.api.rpc.MoveFileRpc;
import com.fenvilix.torvoza.api.rpc.RemoveFileRpc;
import com.fenvilix.torvoza.api.rpc.SearchFilesRpc;
import com.fenvilix.torvoza.api.sharing.SharedFile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the details of the file operations. Normally you should not need to call methods directly from this class
 */
public class FileHandler
{
    /**
     * Copies the specified file and places it in the specified folder
     * 
     * @param url
     *            the url to execute this copy from
     * @param file
     * @param targetFolder
     *            the target folder for this file
     * @throws IOException
     * @throws TorvozaException
     * @see AbstractFile#copy(AbstractFile)
     */
    public static String copyFile( final String url, final AbstractFile file, final AbstractFile targetFolder )
            throws IOException, TorvozaException
    {
        // The target folder's own id becomes the parent id, so the copy lands inside that folder
        // on the folder's device and service.
        return copyFile( url, file, targetFolder.getDeviceId(), targetFolder.getServiceId(), targetFolder.getId() );
    }

    /**
     * Copies the specified file
     * 
     * @param url
     *            the url to execute this copy from
     * @param file
     * @return
     * @throws IOException
     * @throws TorvozaException
     * @see OwnerFile#copy()
     * @see SharedFile#copy()
     */
    protected static String copyFile( final String url, final AbstractFile file, final FileService service ) throws IOException,
            TorvozaException
    {
        // same device, same service, parent id "0"
        return copyFile( url, file, service.getDevice().getId(), service.getId(), "0" );
    }

    /**
     * Copies the specified file and places it in the specified device/service at the specified ID
     * 
     * @param url
     *            the url to execute this copy from
     * @param file
     *            file to copy
     * @param targetDeviceId
     *            the target device to place the file at
     * @param targetServiceId
     *            the target service to place the file at
     * @param targetParentId
     *            the folder/file ID to place the file at
     * @return the progressid of this copy operation to be used for progress polls
     * @throws IOException
     * @throws TorvozaException
     */
    public static String copyFile( final String url, final AbstractFile file, final String targetDeviceId,
            final String targetServiceId, final String targetParentId ) throws IOException, TorvozaException
    {
        // Source ids come from the file itself and target ids are free, so this can copy across
        // devices or services. The session token is read at call time.
        final CopyFileRpc copyRpc = new CopyFileRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), file.getId(), targetDeviceId, targetServiceId, targetParentId );
        final String json = new Invoker( url, Invoker.Output.json ).invoke( copyRpc );

        // The response must be a JSON object; Gson's getAsJsonObject throws IllegalStateException
        // for any other root.
        final JsonObject jsonObj = HTTPUtils.parser.parse( json ).getAsJsonObject();
        final JsonElement progressElement = jsonObj.get( "progressid" );
        // The progress id is what callers poll to follow the copy.
        return JsonObjectUtil.getAsString( progressElement );
    }

    /**
     * creates a new file/directory
     * 
     * @param url
     * @param parentId
     * @param owner
     * @param service
     * @param name
     * @param type
     * @param origin
     * @param originUrl
     * @param mimeType
     * @param mtime
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    protected static OwnerFile createFile( final String url, final String parentId, final Device owner, final FileService service,
            final String name, final AbstractFile.TYPE type, final String origin, final String originUrl, final String mimeType,
            final long mtime ) throws IOException, TorvozaException
    {
        // Both createFile overloads send the same request and differ only in how the response is
        // parsed.
        final String createFileJson = createFileRpc( url, parentId, owner.getId(), service.getId(), name, type, origin, originUrl,
                mimeType, mtime );
        // If the response has no "file" member, get returns null and parseFile fails on it with a
        // NullPointerException.
        final JsonElement fileJson = HTTPUtils.parser.parse( createFileJson ).getAsJsonObject().get( "file" );
        // The owner and service ids are fallbacks for a response that omits deviceid or serviceid.
        return parseFile( fileJson, owner.getId(), service.getId() );
    }

    /**
     * creates a new file/directory from a shared folder
     * 
     * @param url
     * @param parentId
     * @param deviceId
     * @param serviceId
     * @param name
     * @param type
     * @param origin
     * @param originUrl
     * @param mimeType
     * @param mtime
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static SharedFile createFile( final String url, final String parentId, final String deviceId, final String serviceId,
            final String name, final AbstractFile.TYPE type, final String origin, final String originUrl, final String mimeType,
            final long mtime ) throws IOException, TorvozaException
    {
        final String createFileJson = createFileRpc( url, parentId, deviceId, serviceId, name, type, origin, originUrl, mimeType,
                mtime );
        final JsonElement fileJson = HTTPUtils.parser.parse( createFileJson ).getAsJsonObject().get( "file" );
        // This can return null, because parseSharedFile drops a file whose reported device or
        // service differs from the ones given.
        return parseSharedFile( fileJson, deviceId, serviceId );
    }

    private static String createFileRpc( final String url, final String parentId, final String deviceId, final String serviceId,
            final String name, final AbstractFile.TYPE type, final String origin, final String originUrl, final String mimeType,
            final long mtime ) throws IOException, TorvozaException
    {
        // The name is trimmed, so surrounding whitespace never reaches the server. A null name
        // throws NullPointerException here, before any request is made.
        final CreateFileRpc createRpc = new CreateFileRpc( SessionProvider.getSession().getValtoken(), deviceId, serviceId,
                name.trim() );

        // The type must be non-null.
        createRpc.setType( type.getValue() );
        // The server's origin field is filled from originUrl.
        createRpc.setOrigin( originUrl );
        createRpc.setMimetype( mimeType );
        createRpc.setParentid( parentId );
        createRpc.setMtime( mtime );
        // Creation time and original time both take mtime, so a newly created file carries one
        // timestamp in all three fields.
        createRpc.setCtime( mtime );
        createRpc.setOrigtime( mtime );

        return new Invoker( url, Invoker.Output.json ).invoke( createRpc );
    }

    /**
     * Get the file details by file ID
     * 
     * @param url
     *            the url to get the file details from
     * @param fileId
     *            unique id of the file
     * @param device
     *            the device this file is on
     * @param service
     *            the service this file is on
     * @return new OwnerFile
     * @throws IOException
     * @throws TorvozaException
     */
    protected static OwnerFile getFileByFileId( final String url, final String fileId, final Device device,
            final FileService service ) throws IOException, TorvozaException
    {
        // The lookup is by file id within the given device and service.
        final GetFileRpc getRpc = GetFileRpc.buildByFileId( SessionProvider.getSession().getValtoken(), device.getId(),
                service.getId(), fileId );
        final String fileDetails = new Invoker( url, Invoker.Output.json ).invoke( getRpc );
        final JsonObject jsonObj = HTTPUtils.parser.parse( fileDetails ).getAsJsonObject();
        final JsonElement fileElement = jsonObj.get( "file" );

        // The device and service ids are fallbacks for fields missing from the response.
        return parseFile( fileElement, device.getId(), service.getId() );
    }

    /**
     * Get the file details by file path
     * 
     * @param url
     *            the url to get the file details from
     * @param path
     *            path of the file
     * @param device
     *            the device this file is on
     * @param service
     *            the service this file is on
     * @return new OwnerFile
     * @throws IOException
     * @throws TorvozaException
     */
    protected static OwnerFile getFileByPath( final String url, final String path, final Device device, final FileService service )
            throws IOException, TorvozaException
    {
        final GetFileRpc getRpc = GetFileRpc.buildByFilePath( SessionProvider.getSession().getValtoken(), device.getId(),
                service.getId(), path );
        final String fileDetails = new Invoker( url, Invoker.Output.json ).invoke( getRpc );
        final JsonObject jsonObj = HTTPUtils.parser.parse( fileDetails ).getAsJsonObject();
        final JsonElement fileElement = jsonObj.get( "file" );

        return parseFile( fileElement, device.getId(), service.getId() );
    }

    /**
     * list files from an album
     * 
     * @param albumId
     * @param service
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static FilesList listAlbumFiles( final String albumId, final FileService service ) throws IOException,
            TorvozaException
    {
        final ListAlbumFilesRpc rpc = new ListAlbumFilesRpc( SessionProvider.getSession().getValtoken(), albumId );
        // This uses the shared JSON invoker instead of a caller-supplied url.
        final String jsonStr = Invoker.JSON_INVOKER.invoke( rpc );
        // The service supplies the fallback device and service ids for every entry.
        return listFiles( jsonStr, service );
    }

    /**
     * handles json response for list files commands, creating an OwnerFile List. This includes paging information
     */
    protected static FilesList listFiles( final String json, final FileService service ) throws IOException
    {
        // A root that is not an object is reported as IOException, so callers see one failure type
        // for bad responses.
        final JsonElement rootEl = HTTPUtils.parser.parse( json );
        if ( !rootEl.isJsonObject() )
        {
            throw new IOException( "Could not parse response" );
        }
        final JsonObject root = rootEl.getAsJsonObject();

        // totalcount is the server's total for the whole query, so with paging it can exceed the
        // number of entries in this response.
        final int totalCount = JsonObjectUtil.getAsInt( root.get( "totalcount" ) );

        final FilesList result = new FilesList( totalCount );

        // "files" may be absent, which keeps the count but adds no entries. It may also be a
        // single object or an array.
        final JsonElement filesEl = root.get( "files" );
        if ( filesEl != null )
        {
            JsonArray filesArr = null;
            // A single object is wrapped in an array, so one match and many matches follow the
            // same path.
            if ( filesEl.isJsonObject() )
            {
                filesArr = new JsonArray();
                filesArr.add( filesEl );
            }
            else if ( filesEl.isJsonArray() )
            {
                // Any other kind of element leaves filesArr null, which yields an empty list.
                filesArr = filesEl.getAsJsonArray();
            }
            final List<OwnerFile> list = listFiles( filesArr, service.getDevice(), service );
            // The raw cast lets the OwnerFile list be added without a generic element-type check.
            result.addAll( (Collection) list );
        }

        return result;
    }

    /**
     * handles json response for list files commands, creating an OwnerFile List, not taking into account paging info
     * 
     * @see FileHandler#listFiles(String, FileService)
     */
    protected static List<OwnerFile> listFiles( final JsonArray filesArr, final Device device, final FileService service )
            throws IOException
    {
        final List<OwnerFile> result;

        // A null array gives an empty mutable list, so the result is never null.
        if ( filesArr == null )
        {
            result = new ArrayList<OwnerFile>();
        }
        else
        {
            result = new ArrayList<OwnerFile>();
            for ( JsonElement fileElement : filesArr )
            {

                // One non-object entry fails the whole listing, unlike listSharedFiles, which
                // skips bad entries.
                if ( !fileElement.isJsonObject() )
                {
                    throw new IOException( "Could not parse response" );
                }

                // Entries may come wrapped as {"file": {...}} or bare; both forms are accepted.
                if ( fileElement.getAsJsonObject().get( "file" ) != null )
                {
                    fileElement = fileElement.getAsJsonObject().get( "file" );
                }
                final OwnerFile f = parseFile( fileElement, device.getId(), service.getId() );
                if ( f != null )
                {
                    result.add( f );
                }
            }
        }
        return result;
    }

    /**
     * handles json response for list files commands, creating an OwnerFile List, not taking into account paging info
     * 
     * @see FileHandler#listFiles(String, FileService)
     */
    protected static List<OwnerFile> listFilesAsList( final String json, final Device device, final FileService service )
            throws IOException
    {
        // Unlike listFiles(String, FileService), this ignores totalcount and returns a plain list.
        List<OwnerFile> result = null;
        final JsonElement rootEl = HTTPUtils.parser.parse( json );
        if ( !rootEl.isJsonObject() )
        {
            throw new IOException( "Could not parse response" );
        }
        final JsonObject root = rootEl.getAsJsonObject();

        final JsonElement filesEl = root.get( "files" );

        JsonArray filesArr = null;
        // A missing or non-object, non-array "files" leaves filesArr null, so the result is an
        // empty list.
        if ( filesEl != null && filesEl.isJsonObject() )
        {
            filesArr = new JsonArray();
            filesArr.add( filesEl );
        }
        else if ( filesEl != null && filesEl.isJsonArray() )
        {
            filesArr = filesEl.getAsJsonArray();
        }

        result = listFiles( filesArr, device, service );
        return result;
    }

    /**
     * list shared files from a json response
     */
    private static FilesList listSharedAlbumFiles( final String json ) throws IOException, TorvozaException
    {
        // Null defaults turn off device and service filtering, so every parsable entry is kept.
        return listSharedAlbumFiles( json, null, null );
    }

    /**
     * list files from an album in a shared folder
     * 
     * @param albumId
     * @param api
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static FilesList listSharedAlbumFiles( final String albumId, final TorvozaAPI api ) throws IOException,
            TorvozaException
    {
        // Results are not filtered by device or service.
        final ListAlbumFilesRpc rpc = new ListAlbumFilesRpc( SessionProvider.getSession().getValtoken(), albumId );
        final String jsonStr = Invoker.JSON_INVOKER.invoke( rpc );
        return listSharedAlbumFiles( jsonStr );
    }

    /**
     * With non-null defaults, entries reporting another device or service are dropped, so the list
     * can be shorter than totalCount.
     */
    private static FilesList listSharedAlbumFiles( final String json, final String defaultDeviceId, final String defaultServiceId )
            throws IOException, TorvozaException
    {
        final JsonElement rootEl = HTTPUtils.parser.parse( json );
        if ( !rootEl.isJsonObject() )
        {
            throw new IOException( "Could not parse response" );
        }
        final JsonObject root = rootEl.getAsJsonObject();

        final int totalCount = JsonObjectUtil.getAsInt( root.get( "totalcount" ) );

        final FilesList result = new FilesList( totalCount );

        final JsonElement filesEl = root.get( "files" );
        if ( filesEl != null )
        {
            JsonArray filesArr = null;
            if ( filesEl.isJsonObject() )
            {
                filesArr = new JsonArray();
                filesArr.add( filesEl );
            }
            else if ( filesEl.isJsonArray() )
            {
                filesArr = filesEl.getAsJsonArray();
            }

            final List<SharedFile> list = listSharedFiles( filesArr, defaultDeviceId, defaultServiceId );
            result.addAll( (Collection) list );
        }

        return result;
    }

    /**
     * lists shared files
     * 
     * @param filesArr
     * @param defaultDeviceId
     * @param defaultServiceId
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    private static List<SharedFile> listSharedFiles( final JsonArray filesArr, final String defaultDeviceId,
            final String defaultServiceId ) throws IOException, TorvozaException
    {
        final List<SharedFile> result;

        if ( filesArr == null )
        {
            result = new ArrayList<SharedFile>();
        }
        else
        {
            result = new ArrayList<SharedFile>();
            // A non-object entry still throws IOException here, before the try block below.
            for ( JsonElement fileElement : filesArr )
            {

                if ( !fileElement.isJsonObject() )
                {
                    throw new IOException( "Could not parse response" );
                }

                if ( fileElement.getAsJsonObject().get( "file" ) != null )
                {
                    fileElement = fileElement.getAsJsonObject().get( "file" );
                }
                // A failure while parsing one entry is logged and that entry is skipped, so the
                // rest of the listing survives.
                try
                {

                    final SharedFile f = parseSharedFile( fileElement, defaultDeviceId, defaultServiceId );
                    // Null means the entry belongs to another device or service.
                    if ( f != null )
                    {
                        result.add( f );
                    }
                }
                catch ( final Exception e )
                {
                    Config.getLog().e( "Error parsing shared file", e );
                }
            }
        }
        return result;
    }

    /**
     * Moves the specified file to the given folder and optionally renames it
     * 
     * @param url
     *            the url to execute this move from
     * @param file
     *            file to move
     * @param newParent
     *            the new parent folder for this file
     * @param newName
     *            the name of the file in its new location
     * @return
     * @throws IOException
     * @throws TorvozaException
     * @see AbstractFile#move(AbstractFile, String)
     */
    protected static OwnerFile move( final String url, final OwnerFile file, final AbstractFile newParent, final String newName )
            throws IOException, TorvozaException
    {
        // The target must be a directory on the same device and service as the file. This is
        // checked locally, so a mismatch throws before any request is sent.
        if ( !file.getDeviceId().equals( newParent.getDeviceId() )
                || !file.getServiceId().equals( newParent.getServiceId() ) || !newParent.isDirectory( false ) )
        {
            throw new TorvozaException( "Target directory is not a directory on the same service as the current file" );
        }
        final MoveFileRpc moveRpc = new MoveFileRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), file.getId() );
        moveRpc.setParentid( newParent.getId() );
        // The new name is sent as both filename and name.
        moveRpc.setFilename( newName );
        moveRpc.setName( newName );

        final String moveFileJson = new Invoker( url, Invoker.Output.json ).invoke( moveRpc );
        // The result is a new object built from the server's response; the passed-in file is not
        // updated here.
        return parseFile( HTTPUtils.parser.parse( moveFileJson ).getAsJsonObject().get( "file" ), file.getDeviceId(),
                file.getServiceId() );
    }

    /**
     * moves a shared file
     * 
     * @param url
     * @param file
     * @param newParent
     * @param newName
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static SharedFile move( final String url, final SharedFile file, final AbstractFile newParent, final String newName )
            throws IOException, TorvozaException
    {
        // The same locality rule applies as for owner files: same device, same service, and the
        // target is a directory.
        if ( !file.getDeviceId().equals( newParent.getDeviceId() )
                || !file.getServiceId().equals( newParent.getServiceId() ) || !newParent.isDirectory( false ) )
        {
            throw new TorvozaException( "Target directory is not a directory on the same service as the current file" );
        }
        final MoveFileRpc moveRpc = new MoveFileRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), file.getId() );
        moveRpc.setParentid( newParent.getId() );
        moveRpc.setFilename( newName );
        moveRpc.setName( newName );

        final String moveFileJson = new Invoker( url, Invoker.Output.json ).invoke( moveRpc );
        // This returns null if the response reports another device or service.
        return parseSharedFile( HTTPUtils.parser.parse( moveFileJson ).getAsJsonObject().get( "file" ), file.getDeviceId(),
                file.getServiceId() );
    }

    /**
     * parses a json object, building a corresponding OwnerFile
     * 
     * @param file
     *            the json
     * @param defaultDeviceId
     *            defaultDeviceId
     * @param defaultServiceId
     *            defaultServiceId
     * @return
     */
    public static OwnerFile parseFile( final JsonElement file, final String defaultDeviceId, final String defaultServiceId )
    {
        // The input must be a JSON object. Null gives NullPointerException and any other element
        // gives IllegalStateException.
        final JsonObject jsonObj = file.getAsJsonObject();

        // deviceid and serviceid come from the JSON when present; otherwise the defaults apply.
        final String deviceId = JsonObjectUtil.getAsString( jsonObj.get( "deviceid" ), defaultDeviceId );
        final String serviceId = JsonObjectUtil.getAsString( jsonObj.get( "serviceid" ), defaultServiceId );

        final String name = JsonObjectUtil.getAsString( jsonObj.get( "name" ) );
        final String fileId = JsonObjectUtil.getAsString( jsonObj.get( "fileid" ) );
        final String parentId = JsonObjectUtil.getAsString( jsonObj.get( "parentid" ) );

        final String mimeType = JsonObjectUtil.getAsString( jsonObj.get( "mimetype" ) );
        final long ctime = JsonObjectUtil.getAsLong( jsonObj.get( "mtime" ) );
        final long mtime = JsonObjectUtil.getAsLong( jsonObj.get( "mtime" ) );
        final long size = JsonObjectUtil.getAsLong( jsonObj.get( "size" ) );
        final String previewURL = JsonObjectUtil.getAsString( jsonObj.get( "preview" ) );
        final String thumbURL = JsonObjectUtil.getAsString( jsonObj.get( "thumbnail" ) );

        // A missing type is passed to TYPE.get as Integer.MIN_VALUE.
        final AbstractFile.TYPE type = AbstractFile.TYPE.get( JsonObjectUtil.getAsInt( jsonObj.get( "type" ),
                Integer.valueOf( Integer.MIN_VALUE ) ) );
        // Origin is read from the "filename" field.
        final String origin = JsonObjectUtil.getAsString( jsonObj.get( "filename" ) );
        final String streamUrl = JsonObjectUtil.getAsString( jsonObj.get( "stream" ) );
        final String streamType = JsonObjectUtil.getAsString( jsonObj.get( "streamtype" ) );
        final String livestream = JsonObjectUtil.getAsString( jsonObj.get( "livestream" ) );
        final String flvstream = JsonObjectUtil.getAsString( jsonObj.get( "flvstream" ) );
        final String spaceid = JsonObjectUtil.getAsString( jsonObj.get( "spaceid" ) );

        // Missing stamps become Long.MIN_VALUE, which keeps them distinct from a real timestamp of
        // 0.
        final long xcstamp = JsonObjectUtil.getAsLong( jsonObj.get( "xcstamp" ), Long.valueOf( Long.MIN_VALUE ) );
        final long tnstamp = JsonObjectUtil.getAsLong( jsonObj.get( "tnstamp" ), Long.valueOf( Long.MIN_VALUE ) );
        final long mdstamp = JsonObjectUtil.getAsLong( jsonObj.get( "mdstamp" ), Long.valueOf( Long.MIN_VALUE ) );
        final long origtime = JsonObjectUtil.getAsLong( jsonObj.get( "origtime" ), Long.valueOf( Long.MIN_VALUE ) );

        // A missing "properties" gives null and then a null map. Gson throws ClassCastException if
        // the field exists but is not an object.
        final JsonObject propertiesObj = jsonObj.getAsJsonObject( "properties" );
        final HashMap<String, String> properties = parseProperties( propertiesObj );

        final OwnerFile f = new OwnerFile( name, fileId, parentId, deviceId, serviceId, mimeType, ctime, mtime, size, previewURL,
                thumbURL, type, origin, streamUrl, xcstamp, tnstamp, mdstamp, origtime, streamType, livestream, flvstream,
                spaceid, properties );

        return f;
    }

    /**
     * Returns null, not an empty map, when there are no usable properties. Only entries with a
     * non-null string value are kept, and the map is created on the first such entry.
     */
    private static HashMap<String, String> parseProperties( final JsonObject propertiesObj )
    {
        HashMap<String, String> properties = null;
        if ( propertiesObj != null )
        {
            for ( final Map.Entry<String, JsonElement> entry : propertiesObj.entrySet() )
            {
                final String value = JsonObjectUtil.getAsString( entry.getValue(), null );
                if ( value != null )
                {
                    if ( properties == null )
                    {
                        properties = new HashMap<String, String>();
                    }
                    properties.put( entry.getKey(), value );
                }
            }
        }
        return properties;
    }

    /**
     * parses a json object, building a corresponding SharedFile
     * 
     * @param file
     *            the json
     * @return
     */
    public static SharedFile parseSharedFile( final JsonElement file ) throws IOException, TorvozaException
    {
        // With both defaults null, the filter never applies, so this returns null only if the
        // element itself is rejected elsewhere.
        return parseSharedFile( file, null, null );
    }

    /**
     * parses a json object, building a corresponding SharedFile
     * 
     * @param file
     *            the json
     * @param defaultDeviceId
     *            defaultDeviceId
     * @param defaultServiceId
     *            defaultServiceId
     * @return the file, or null if it is not on the given device and service
     * @throws TorvozaException
     * @throws IOException
     */
    protected static SharedFile parseSharedFile( final JsonElement file, final String defaultDeviceId,
            final String defaultServiceId ) throws IOException, TorvozaException
    {
        final JsonObject jsonObj = file.getAsJsonObject();

        final String deviceId = JsonObjectUtil.getAsString( jsonObj.get( "deviceid" ), defaultDeviceId );
        final String serviceId = JsonObjectUtil.getAsString( jsonObj.get( "serviceid" ), defaultServiceId );

        // check it is on the same service
        if ( ( defaultDeviceId == null || defaultServiceId == null )
                || ( defaultDeviceId.equals( deviceId ) && defaultServiceId.equals( serviceId ) ) )
        {

            final String fileId = JsonObjectUtil.getAsString( jsonObj.get( "fileid" ) );
            final String name = JsonObjectUtil.getAsString( jsonObj.get( "name" ) );
            final String parentId = JsonObjectUtil.getAsString( jsonObj.get( "parentid" ) );
            final String mimeType = JsonObjectUtil.getAsString( jsonObj.get( "mimetype" ) );
            final long ctime = JsonObjectUtil.getAsLong( jsonObj.get( "mtime" ) );
            final long mtime = JsonObjectUtil.getAsLong( jsonObj.get( "mtime" ) );
            final long size = JsonObjectUtil.getAsLong( jsonObj.get( "size" ) );
            final String previewURL = JsonObjectUtil.getAsString( jsonObj.get( "preview" ) );
            final String thumbURL = JsonObjectUtil.getAsString( jsonObj.get( "thumbnail" ) );

            final AbstractFile.TYPE type = AbstractFile.TYPE.get( JsonObjectUtil.getAsInt( jsonObj.get( "type" ),
                    Integer.valueOf( Integer.MIN_VALUE ) ) );
            final String origin = JsonObjectUtil.getAsString( jsonObj.get( "filename" ) );
            final String streamUrl = JsonObjectUtil.getAsString( jsonObj.get( "stream" ) );
            final String streamType = JsonObjectUtil.getAsString( jsonObj.get( "streamtype" ) );
            final String livestream = JsonObjectUtil.getAsString( jsonObj.get( "livestream" ) );
            final String flvstream = JsonObjectUtil.getAsString( jsonObj.get( "flvstream" ) );
            final String spaceid = JsonObjectUtil.getAsString( jsonObj.get( "spaceid" ) );

            final long xcstamp = JsonObjectUtil.getAsLong( jsonObj.get( "xcstamp" ), Long.valueOf( Long.MIN_VALUE ) );
            final long tnstamp = JsonObjectUtil.getAsLong( jsonObj.get( "tnstamp" ), Long.valueOf( Long.MIN_VALUE ) );
            final long mdstamp = JsonObjectUtil.getAsLong( jsonObj.get( "mdstamp" ), Long.valueOf( Long.MIN_VALUE ) );
            final long origtime = JsonObjectUtil.getAsLong( jsonObj.get( "origtime" ), Long.valueOf( Long.MIN_VALUE ) );

            // apiUrl is null when the response has no "apiurl".
            final String apiUrl = JsonObjectUtil.getAsString( jsonObj.get( "apiurl" ), null );

            final SharedFile f = new SharedFile( deviceId, serviceId, size, ctime, type, fileId, origin, name, mimeType, xcstamp,
                    mdstamp, streamUrl, streamType, origtime, parentId, livestream, flvstream, previewURL, tnstamp, thumbURL, mtime,
                    apiUrl );

            return f;
        }

        return null;

    }

    /**
     * Remove the specified file
     * 
     * @param url
     *            the url to execute this remove operation
     * @param file
     * @return the progressid to be used for progress polls
     * @param deviceid
     * @param serviceid
     * @param isUnlink
     *            whether to remove recursively
     * @throws IOException
     * @throws TorvozaException
     * @see OwnerFile#remove()
     * @see SharedFile#remove()
     */
    public static String removeFile( final String url, final AbstractFile file, final String deviceid, final String serviceid,
            final boolean isUnlink ) throws IOException, TorvozaException
    {
        // Device and service come from the parameters, not from the file; only the id is taken
        // from file.
        final RemoveFileRpc rmRpc = new RemoveFileRpc( SessionProvider.getSession().getValtoken(), deviceid, serviceid, file.getId() );
        if ( isUnlink )
        {
            // Recursive removal is requested only when isUnlink is true.
            rmRpc.markRecurse();
        }
        final String json = new Invoker( url, Invoker.Output.json ).invoke( rmRpc );
        final JsonObject jsonObj = HTTPUtils.parser.parse( json ).getAsJsonObject();
        final JsonElement progressElement = jsonObj.get( "progressid" );
        // The progress id is for polling the removal.
        return JsonObjectUtil.getAsString( progressElement );
    }

    /**
     * rename a file
     * 
     * @param url
     * @param file
     * @param newName
     *            the new name
     * @return
     * @throws IOException
     * @throws TorvozaException
     * @see OwnerFile#rename(String)
     */
    protected static OwnerFile rename( final String url, final OwnerFile file, final String newName ) throws IOException,
            TorvozaException
    {
        // No parent id is set, so the file stays in its folder and only its name changes.
        final MoveFileRpc moveRpc = new MoveFileRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), file.getId() );
        // The new name is sent as both filename and name.
        moveRpc.setFilename( newName );
        moveRpc.setName( newName );

        final String moveFileJson = new Invoker( url, Invoker.Output.json ).invoke( moveRpc );
        return parseFile( HTTPUtils.parser.parse( moveFileJson ).getAsJsonObject().get( "file" ), file.getDeviceId(),
                file.getServiceId() );
    }

    /**
     * rename a shared file
     * 
     * @param url
     * @param file
     * @param newName
     *            the new name
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static SharedFile rename( final String url, final SharedFile file, final String newName ) throws IOException,
            TorvozaException
    {
        final MoveFileRpc moveRpc = new MoveFileRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), file.getId() );
        moveRpc.setFilename( newName );
        moveRpc.setName( newName );

        final String moveFileJson = new Invoker( url, Invoker.Output.json ).invoke( moveRpc );
        // This returns null if the response reports another device or service.
        return parseSharedFile( HTTPUtils.parser.parse( moveFileJson ).getAsJsonObject().get( "file" ), file.getDeviceId(),
                file.getServiceId() );
    }

    /**
     * for shared files
     * 
     * @param url
     * @param api
     * @param file
     * @param offset
     * @param maxCount
     * @param searchCriteria
     * @param sortCriteria
     * @return
     * @throws IOException
     * @throws TorvozaException
     * @see SearchCriteria
     * @see SortCriteria
     */
    public static FilesList searchFiles( final String url, final TorvozaAPI api, final SharedFile file, final Integer offset,
            final Integer maxCount, final SearchCriteria searchCriteria, final SortCriteria sortCriteria ) throws IOException,
            TorvozaException
    {
        // searchCriteria must be non-null, since toString is called on it. sortCriteria is
        // optional and null sends no sort.
        final SearchFilesRpc searchRpc = new SearchFilesRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), searchCriteria.toString() );

        searchRpc.setMaxcount( maxCount );
        searchRpc.setSortcrit( sortCriteria == null ? null : sortCriteria.toString() );
        searchRpc.setOffset( offset );
        // The search is scoped to the shared folder as parent.
        searchRpc.setParentid( file.getId() );

        final String json = new Invoker( url, Invoker.Output.json ).invoke( searchRpc );

        // The shared file's device and service act as a filter, so matches from elsewhere are
        // dropped and can make the list shorter than totalCount.
        return listSharedAlbumFiles( json, file.getDeviceId(), file.getServiceId() );
    }

    /**
     * for a service
     * 
     * @param url
     * @param service
     * @param offset
     * @param maxCount
     * @param searchCriteria
     * @param sortCriteria
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    protected static FilesList searchFiles( final String url, final FileService service, final Integer offset,
            final Integer maxCount, final SearchCriteria searchCriteria, final SortCriteria sortCriteria ) throws IOException,
            TorvozaException
    {

        // This is a service-wide search with no parent id.
        final SearchFilesRpc searchRpc = new SearchFilesRpc( SessionProvider.getSession().getValtoken(), service.getDeviceId(),
                service.getId(), searchCriteria.toString() );

        searchRpc.setMaxcount( maxCount );
        searchRpc.setSortcrit( sortCriteria == null ? null : sortCriteria.toString() );
        searchRpc.setOffset( offset );

        final String json = new Invoker( url, Invoker.Output.json ).invoke( searchRpc );

        return listFiles( json, service );
    }

    /**
     * for OwnerFiles
     * 
     * @param url
     * @param file
     * @param offset
     * @param maxCount
     * @param searchCriteria
     * @param sortCriteria
     * @return
     * @throws IOException
     * @throws TorvozaException
     */
    public static FilesList searchFiles( final String url, final OwnerFile file, final Integer offset, final Integer maxCount,
            final SearchCriteria searchCriteria, final SortCriteria sortCriteria ) throws IOException, TorvozaException
    {
        final SearchFilesRpc searchRpc = new SearchFilesRpc( SessionProvider.getSession().getValtoken(), file.getDeviceId(),
                file.getServiceId(), searchCriteria.toString() );

        searchRpc.setMaxcount( maxCount );
        searchRpc.setSortcrit( sortCriteria == null ? null : sortCriteria.toString() );
        searchRpc.setOffset( offset );
        // The search is scoped to this file as parent.
        searchRpc.setParentid( file.getId() );

        final String json = new Invoker( url, Invoker.Output.json ).invoke( searchRpc );

        // The file's service supplies the fallback device and service ids.
        return listFiles( json, file.getService() );
    }

}
