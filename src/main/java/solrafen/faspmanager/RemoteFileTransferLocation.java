package solrafen.faspmanager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>SUMMARY</b>
 * <p>This class represents a remote transfer location for the Solrafen Management Interface.
 * The Solrafen Management Interface may be used to submit transfer
 * instructions to the Solrafen server component. Besides obvious upload and
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer as well as retrieve statuses and various session-wide
 * statistics. </p> 
 */
public class RemoteFileTransferLocation extends RemoteLocation implements FileTransferLocation 
{
    /** Class serial version UID. See serialVersionUID class member comment. */
    private static final long serialVersionUID = -9150213633275476074L;

    /**
     * For backward compatibility.
     */
    @Deprecated
    ArrayList<String> fileOnlyPaths;

    /**
     * The constructors and readObject keep this non-null.
     */
    FilePaths filePaths;

    String rootPath;

    /** FileTransferLocation constructor
     * @param host Sets the host for this location.  Can be an IP address or a 
     * DNS accessible name. May be an empty string to indicate localhost.
     * @param user Sets the user name for this location.
     * @param password Sets the password for this location.
     */
    public RemoteFileTransferLocation(final String host, final String user, final String password) 
    {
        super( host, user, password );
        initMembers();
        assert filePaths != null;
        assert rootPath != null;
    }

    /** FileTransferLocation constructor
     * @param host Sets the host for this location.  Can be an IP address or a 
     * DNS accessible name. May be an empty string to indicate localhost.
     * @param user Sets the user name for this location.
     * @param identity Sets a private rsa key file for this location's
     *                 authentication
     * @param passphrase Sets a passphrase for the key used in this location's
     *                   authentication. May be an empty string.
     */
    public RemoteFileTransferLocation(
            final String host, 
            final String user, 
            final String identity,
            final String passphrase) 
    {
        super(host, user, identity, passphrase);
        initMembers();
        assert filePaths != null;
        assert rootPath != null;
    }

    /**
     * Adds a server file to the transfer specification.
     * 
     * @param filePath
     *            the server file path.
     */
    @Override
    public void addPath(final String filePath) 
    {
        filePaths.addPath( filePath );
    }
    
    /**
     * Retrieves the source files on the server.
     * 
     * A RemoteFileTransferLocation object's paths are settable by calling the addPath()
     * method. Consider the following usage:
     * 
     * <pre>
     *     RemoteFileTransferLocation location = new RemoteFileTransferLocation( host, user, password );
     *     String remotePath = "/Users/user1/Work/library/include";
     * 
     *     // Set the remote path
     *     location.addPath( remotePath );
     * </pre>
     * 
     * @return paths on server
     */
    @Override
    public List<String> buildPaths() 
    {
        return filePaths.getPaths();
    }

    /**
     * @return root path
     */
    @Override
    public String buildRootPath() 
    {
        return  rootPath; 
    }

    /**
     * Clears the all specified server paths from the object.
     */
    @Override
    public void clearPaths() {
        filePaths.clear();
    }

    /**
     * Returns the legacy file-only paths read from older serialized objects.
     * 
     * @return the legacy file-only paths, or null if none were deserialized.
     * @deprecated Use getPaths() instead.
     */
    @Deprecated
    public List<String> getFileOnlyPaths() 
    {
        // Only readObject copies these into filePaths. The field itself is kept as read.
        return fileOnlyPaths;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPaths() 
    {
        return filePaths.getPaths();
    }
    
    /** get root path
     * @return root path
     */
    @Override
    public String getRootPath()
    {
        return rootPath;
    }

    /** no validation errors
     *  @return null
     */
    @Override
    public String getValidationError() 
    {
        // Always null, matching validate() always returning true.
        return null;
    }

    /**
     * Initializes members.
     */
    private void initMembers() 
    {
        filePaths = new FilePaths();
        rootPath = "";
    }
        
    /**
     * Invoked on de-serialization
     * @param in input
     * @exception ClassNotFoundException if class not found
     * @exception IOException if io error
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Stream values override the defaults, and any nulls in the stream are replaced, so
        // filePaths and rootPath are non-null afterward.
        initMembers();
        in.defaultReadObject();
        
        if (filePaths == null) 
        {
            filePaths = new FilePaths();
        }
        
        if (rootPath == null) 
        {
            rootPath = "";
        }
            
        // When an older stream carries fileOnlyPaths, they replace the serialized filePaths
        // entirely.
        if ( fileOnlyPaths != null ) 
        {
            // add fileOnlyPaths to filePaths (need to clear to prevent duplicates)
            filePaths.clear();
            filePaths.addPaths( fileOnlyPaths );
        }
    }

    /** set root path
     * @param pRootPath root path
     */
    @Override
    public void setRootPath( final String pRootPath )
    {
        // Null is rejected so rootPath stays non-null. An empty string becomes "/" in
        // JobOrder.buildCommand.
        if ( pRootPath == null )
        {
            throw new IllegalArgumentException( "path must not be null" );
        }
        rootPath = pRootPath;
    }

    /**
     * String representation
     * @return String
     */
    @Override
    public String toString() 
    {
        String s = "";

        for ( String path : filePaths.getPaths() ) 
        {
            s +=  ( s.length() > 0 ? " " : "" ) + path ;
        }

        return s;
    }

    /**
     * @return true
     */
    @Override
    public boolean validate() 
    {
        return true;
    }
}
