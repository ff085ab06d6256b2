package solrafen.faspmanager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * <b>SUMMARY</b><br>
 * This class represents a local transfer location for the Solrafen Management Interface.
 * The Solrafen Management Interface may be used to submit transfer
 * instructions to the Solrafen sever component. Besides obvious upload and
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer, retrieve statuses and various session-wide 
 * statistics. </p> 
 */
public class LocalFileTransferLocation extends LocalLocation implements FileTransferLocation
{
    /** Class serial version UID. See serialVersionUID class member comment. */
    private static final long serialVersionUID = 2562510470308129933L;

    /**
     * The constructor and readObject keep both members non-null. Other methods dereference them
     * without checks.
     */
    private FilePaths filePaths;
    private String rootPath;

    /** FileTransferLocation constructor with no paths and an empty root path.
     */
    public LocalFileTransferLocation()
    {
        initMembers();
        assert filePaths != null;
        assert rootPath != null;
    }
    
    /**
     * Adds a source file to the transfer specification.
     * 
     * @param filePath
     *            the source file to add to the transfer.
     */
    @Override
    public void addPath( final String filePath )
    {
        filePaths.addPath( filePath );
    }
    
    /**
     * Retrieves the source files on the local.
     * <p>
     * A LocalFileTransferLocation object's paths are settable by calling the addPath() method.
     * Consider the following usage:
     * 
     * LocalFileTransferLocation location = new LocalFileTransferLocation();
     * String localPath = "/Users/user1/Work/library/include";
     * 
     * // Set the local path
     * location.addPath( localPath );
     * 
     * @return paths on local
     */
    @Override
    public List<String> buildPaths()
    {
        // Returns the same list as getPaths().
        return filePaths.getPaths();
    }

    /**
     * @return root path (usually destination directory)
     */
    @Override
    public String buildRootPath()
    {
        return rootPath;
    }

    /**
     * Clears the all specified server paths from the object.
     */
    @Override
    public void clearPaths()
    {
        filePaths.clear();
    }
    
    /**
     * Returns the source files on the local.
     * 
     * @return the source files on the local. The object returned can
     *         be modified to add or remove elements. The object returned is
     *         never null.
     */
    @Override
    public List<String> getPaths()
    {
        return filePaths.getPaths();
    }

    /**
     * @return root path
     */
    @Override
    public String getRootPath()
    {
        return rootPath;
    }

    /**
     * Local locations never report an error, and validate() always returns true.
     */
    @Override
    public String getValidationError()
    {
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
     * @throws IOException if io error
     * @throws ClassNotFoundException if class not found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Fields missing from the stream keep their defaults, so initialize
        // members before reading and replace any null values afterwards.
        initMembers();

        in.defaultReadObject();
        
        if ( filePaths == null )
        {
            filePaths = new FilePaths();
        }
        if ( rootPath == null )
        {
            rootPath = "";
        }
    }
    
    /** set root path (usually destination directory) 
     * @param pPath root path
     */
    @Override
    public void setRootPath( final String pPath )
    {
        // Null is rejected so rootPath stays non-null. An empty string is allowed and becomes "/"
        // in JobOrder.buildCommand.
        if ( pPath == null )
        {
            throw new IllegalArgumentException( "path must not be null" );
        }
        rootPath = pPath;
    }

    /**
     * String representation of the local source 
     * @return String
     */
    @Override
    public String toString()
    {
        String s = "";
        
        // Joins the paths with single spaces. With no paths the result is an empty string.
        for ( String path : filePaths.getPaths() )
        {
            s += (s.length() > 0 ? " " : "") + path;
        }
        
        return s;
    }
    
    /**
     * @return true if location parameters are valid
     */
    @Override
    public boolean validate()
    {
        return true;
    }
}
