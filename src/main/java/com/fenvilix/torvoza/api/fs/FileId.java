/*
 * Identifies a file by three final strings (file id, service id and device id) set once in the
 * constructor. Equality and hashing use all three, so a FileId works as a map or set key.
 * buildEntity turns the id back into a loaded file through the file's service.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

/**
 * Class to represent a TorvoZa file ID
 */
public class FileId implements Entity.Id
{
    /**
     * Fixed serialVersionUID keeps the serialized form's identity stable across recompiles.
     */
    private static final long serialVersionUID = -781313430917950100L;

    protected final String id;
    protected final String serviceid;
    protected final String deviceid;

    public FileId( String id, String serviceid, String deviceid )
    {
        this.id = id;
        this.serviceid = serviceid;
        this.deviceid = deviceid;
    }

    /**
     * The lookup uses serviceid only; deviceid plays no part in finding the file. A null result
     * becomes TorvozaException.
     */
    @Override
    public AbstractFile buildEntity() throws IOException, TorvozaException
    {
        OwnerFile file = FileService.getServiceSafe( serviceid ).getFileByFileId( id );
        if ( file == null )
            throw new TorvozaException( "Could not find file with id: " + id );
        return file;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        // Exact class comparison means a subclass instance never equals a plain FileId, even with
        // identical fields.
        if ( getClass() != obj.getClass() )
            return false;
        FileId other = (FileId) obj;
        // Each field is compared null-safely. ("5","s","d") and ("5","s",null) are unequal, even
        // though buildEntity would look up the same file for both.
        if ( deviceid == null )
        {
            if ( other.deviceid != null )
                return false;
        }
        else if ( !deviceid.equals( other.deviceid ) )
            return false;
        if ( id == null )
        {
            if ( other.id != null )
                return false;
        }
        else if ( !id.equals( other.id ) )
            return false;
        if ( serviceid == null )
        {
            if ( other.serviceid != null )
                return false;
        }
        else if ( !serviceid.equals( other.serviceid ) )
            return false;
        return true;
    }

    public String getDeviceid()
    {
        return deviceid;
    }

    public String getId()
    {
        return id;
    }

    public String getServiceid()
    {
        return serviceid;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields equals uses, with null counting as 0, so equal ids share a
        // hash. With all three null: 31*(31*(31*1+0)+0)+0 = 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( deviceid == null ) ? 0 : deviceid.hashCode() );
        result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
        result = prime * result + ( ( serviceid == null ) ? 0 : serviceid.hashCode() );
        return result;
    }

    @Override
    public String toString()
    {
        return "FileId: id=" + id + " ; serviceid=" + serviceid + " ; deviceid=" + deviceid;
    }

}
