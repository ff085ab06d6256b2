package solrafen.faspmanager;

import solrafen.frameworks.util.ProcessCommandLengthException;
import solrafen.frameworks.util.ProcessUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>SUMMARY</b> <br>
 * <p>This class represents a set of information
 * describing a transfer job that may be executed through the Solrafen Management
 * Interface.
 * The Solrafen Management Interface may be used to submit transfer 
 * instructions to the Solrafen server component. Besides obvious upload and 
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer, retrieve statuses and various session-wide
 * statistics. </p>
 * <b>USE</b> <br>
 * To submit transfer instructions to the server component using the
 * management interface:
 * <ul>
 * <li>Use a setter method of the sub-classes FileTransferJobOrder or
 * StreamTransferJobOrder to configure the order details</li>
 * </ul>
 */
public abstract class JobOrder implements Serializable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JobOrder.class); 

    /**
     * Random user string passed by validate() to buildCommand, so the measured command includes a
     * "-u" argument of 36 characters, the length of UUID.toString().
     */
    private static final String SAMPLE_USER_STR = UUID.randomUUID().toString();

    /** Version of this class. */
    private static final long serialVersionUID = 8770168926953715356L;

    private FileTransferLocation destination;
    /**
     * Fixed by the constructor overload chosen: true for local-to-remote, false for
     * remote-to-local. It drives --mode=send/recv and is passed to xferParams.buildCommand and
     * getEnvironment.
     */
    private final boolean isUpload;
    private FileTransferLocation source;
    
    /**
     * Null until set or first read; the getUser* getters then fall back to the current source or
     * destination and keep that value.
     */
    private FileTransferLocation userDestination;
    private FileTransferLocation userSource;
    protected String validationError;
    private SharedXferParams xferParams;

    /** Class representing an upload job order.
     * 
     * Creates the job order from members given.
     * @param source source file transfer location 
     * @param destination destination file transfer location
     * @param xferParams shared transfer parameters
     */
    public JobOrder( LocalFileTransferLocation source, 
                     RemoteFileTransferLocation destination,
                     SharedXferParams xferParams ) 
    {
        // Upload overload: local source, remote destination. Only the choice of constructor
        // decides isUpload.
        this.source = source;
        this.destination = destination;
        this.xferParams = xferParams;
        isUpload = true;
    }

    /** Class representing a download job order.
     * 
     * Creates the job order from members given.
     * @param source source file transfer location 
     * @param destination destination file transfer location
     * @param xferParams shared transfer parameters
     */
    public JobOrder( RemoteFileTransferLocation source,
                     LocalFileTransferLocation destination,
                     SharedXferParams xferParams ) 
    {
        // Download overload: remote source, local destination.
        this.source = source;
        this.destination = destination;
        this.xferParams = xferParams;
        isUpload = false;
    }

    /** Builds array of strings that entail a command that ascp will parse. */
    public String [] buildCommand( final int mgmtPort, final String userStr ) 
        throws FaspManagerException
    {
        // Argument order: executable and its fixed flags, optional config file, management port,
        // user, quiet flag, -o options, shared transfer parameters, identities, user/host/mode,
        // then the file list and destination root last.
        ArrayList<String> cmdList = new ArrayList<String>();

        // FASP1 launches a separate executable with an explicit ssh path. Any other version picks
        // the file or stream ascp binary by subclass.
        if ( xferParams.faspVersion == Version.FASP1 ) 
        {
            cmdList.add( Environment.getFasp1ScpPath() );
            cmdList.add( "-S" );
            cmdList.add( Environment.getFasp1SshPath() );
            cmdList.add( "-a" );
            cmdList.add( "-r" );
        } 
        else 
        {
            if (this instanceof FileTransferJobOrder)
            {
                cmdList.add( Environment.getFasp2AscpPath() );
            }    
            else
            {
                cmdList.add( Environment.getFasp2AscpStreamPath() );
            }
        }
        
        // An empty config path means none, and no -f pair is added.
        if ( Environment.getConfFilePath().length() != 0 ) 
        {
            cmdList.add( "-f" );
            cmdList.add( Environment.getConfFilePath() );
        }
        
        // Create the management port
        cmdList.add( "-M" + mgmtPort );
        
        // A null or empty userStr leaves out -u entirely.
        if ( userStr != null && userStr.length() > 0 )
        {
            cmdList.add( "-u" + userStr );
        }
        cmdList.add( "-q" );

        cmdList.addAll( Arrays.asList( buildOptionString() ) );

        for ( String param : xferParams.buildCommand( isUpload() ) ) 
        {
            cmdList.add( param );
        }

        // The remote side supplies identities, user and host. If source is not remote, destination
        // must be, or this cast throws ClassCastException.
        RemoteFileTransferLocation remote = null;
        if(source instanceof RemoteFileTransferLocation )
        {
            remote = (RemoteFileTransferLocation) source;
        }
        else
        {
            remote = (RemoteFileTransferLocation) destination;
        }
        
        // The single identity and each non-empty entry of the identities array add their own -i
        // pair. Null and empty entries are skipped.
        if ( remote.getIdentity() != null  && remote.getIdentity().length() > 0 ) 
        {
            cmdList.add( "-i" );
            cmdList.add( remote.getIdentity() );
        }
        if ( remote.getIdentities() != null  && remote.getIdentities().length > 0 ) 
        {
            for (String id: remote.getIdentities())
            {
                if (id != null && id.length() > 0)
                {
                    cmdList.add( "-i" );
                    cmdList.add( id );
                }
            }
        }

        cmdList.add( "--user=" + remote.getUser() );
        cmdList.add( "--host=" + remote.getHost() );
        cmdList.add( "--mode=" + ( isUpload() ? "send" : "recv" ) );

        String[] sourcePaths = source.buildPaths().toArray( new String[0] );
        String[] destPaths = destination.buildPaths().toArray( new String[0] );
        // An empty root path becomes "/", so the destination argument is never empty.
        String destRoot = destination.buildRootPath();
        if ( destRoot.length() == 0 ) 
        {
            destRoot = "/";
        }

        try 
        {
            // If the number of source and destination paths match, then create 
            // temp file with pairs. Otherwise, create temp file with sources
            // if destination is empty.
            if (sourcePaths.length == destPaths.length)
            {
                // Equal counts, including both empty, write a pair list. For example, 3 sources
                // and 3 destinations give a 6-line file that alternates source and destination.
                cmdList.add( 
                    "--file-pair-list=" + 
                    createTempPairListFile(sourcePaths, destPaths).getAbsolutePath() 
                );
                cmdList.add( destRoot );
            }
            else if (destPaths.length == 0)
            {
                // With no destination paths, the list holds the sources only, one per line.
                cmdList.add( 
                    "--file-list=" + 
                    createTempPairListFile(sourcePaths, null).getAbsolutePath() 
                );
                cmdList.add( destRoot );
            }
            else
            {
                throw new FaspManagerException( "Destination list size must be empty or equal to source list size" );
            }
        } 
        catch ( IOException e )
        {
            // Temp file failures surface as FaspManagerException, which validate() turns into a
            // validation error, as does a destination list of the wrong size above.
            throw new FaspManagerException( "Failed to write file list: " + e.getMessage(), e );
        }

        return cmdList.toArray( new String[cmdList.size()] );
    }

    /** Builds the ascp "-o" parameter string. */
    protected String [] buildOptionString()
    {
        // Returns a single -o argument holding the whole option string from xferParams. It is
        // protected, so subclasses may override it.
        return new String[] { "-o" + xferParams.buildOOptionString() };
    }
    
    /**
     * Create a uniquely-named temporary file that lists the given paths.
     * 
     * Each source path is written on its own line (UTF-8, "\n" terminated).
     * If destination paths are given, each source line is followed by the
     * line of the matching destination path.
     * 
     * @param sourcePaths paths on source
     * @param destinationPaths paths on destination, or null
     * @return File The file that contains the file listing.
     * 
     * @throws IOException if an error occurred when writing the temp file.
     */
    private File createTempPairListFile( final String[] sourcePaths,
                                         final String[] destinationPaths ) throws IOException 
    {
        // Keeps the pairing loop below from indexing past the end of destinationPaths.
        if ( destinationPaths != null && sourcePaths.length != destinationPaths.length )
        {
            throw new IllegalArgumentException( "Number of source paths (" + sourcePaths.length +
                                                ") must equal the number of destination paths (" +
                                                destinationPaths.length + ")" );
        }

        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        
        try 
        {
            // Each call creates a new file. deleteOnExit removes it only when the JVM exits, not
            // after the transfer.
            file = File.createTempFile( "faspManagerFileList", ".tmp" );
            file.deleteOnExit();

            fos = new FileOutputStream( file );
            // UTF-8 is fixed here, so non-ASCII paths are written the same whatever the platform
            // default charset.
            osw = new OutputStreamWriter( fos, "UTF-8" );
            bw = new BufferedWriter( osw );

            for ( int i = 0; i < sourcePaths.length; i++ ) 
            {
                bw.write( sourcePaths[i] + "\n" );
                if ( destinationPaths != null )
                {
                    bw.write( destinationPaths[i] + "\n" );
                }
            }
            LOGGER.debug( "Temp pair list file written: " + file.getAbsolutePath() );
        } 
        catch ( IOException e ) 
        {
            LOGGER.error( "Failed to write temp pair list file: " + e.getMessage() );
            throw e;
        } 
        finally 
        {
            // Close errors are logged, not rethrown, so they never replace an IOException thrown
            // from the try block.
            try 
            {
                if ( bw != null ) 
                {
                    bw.flush();
                    bw.close();
                }
                if ( osw != null ) 
                {
                    osw.close();
                }
                if ( fos != null ) 
                {
                    fos.close();
                }
            } 
            catch ( IOException e ) 
            {
                LOGGER.error( "Failed to clean up file writers: " + e.getMessage() );
            }
        }
        return file;
    }

    /**
     * Returns the transfer location considered the Client in this connection (The local location for uploads).
     * 
     * @return the transfer location that is considered the client in this connect.
     */
    public Location getClient()
    {
        // Returns the non-remote side. The RemoteLocation check also covers proxy locations, which
        // extend RemoteFileTransferLocation.
        if ( source instanceof RemoteLocation )
        {
            return destination;
        }
        return source;
    }

    /**
     * Returns the destination transfer location for the job order that may be
     * overwritten by a retry or other special operation within the application.
     * 
     * See the getUserSource() method for a similar source location.
     * 
     * @return the destination transfer location for the job order. For an upload
     *         job order, this may be different than the getUserDestination()
     *         method, for example, when retrying an upload job order. For a
     *         download, this method returns the same value as the
     *         getUserDestination() method.
     */
    public Location getDestination()
    {
        return destination;
    }

    /**
     * Returns the environment variables required to carry out the server
     * specific file paths in this instance.
     * 
     * @return the environment variables required to carry out the server
     *         specific file paths in this instance. The return value can be
     *         null, indicating no special environment variables are required.
     * @see ProxyTransferLocation
     */
    public Map<String, String> getEnvironment()
    {
        // If source is not remote, destination must be, or the cast throws ClassCastException.
        // RemoteLocation's own implementation returns null.
        RemoteLocation remote = null;
        if(source instanceof RemoteLocation)
        {
            remote = (RemoteLocation) source;
        }
        else
        {
            remote = (RemoteLocation) destination;
        }
        return remote.getEnvironment( isUpload() );
    }

    /**
     * Returns the transfer location considered the FASP connection Server (The remote location for uploads).
     * 
     * @return the transfer location that is considered the FASP connection Server.
     */
    public RemoteLocation getServerLocation()
    {
        if ( source instanceof RemoteLocation )
        {
            return (RemoteLocation) source;
        }
        return (RemoteLocation) destination;
    }

    /**
     * Returns the source transfer location for the job order that may be
     * overwritten by a retry or other special operation within the application.
     * 
     * See the getUserDestination() method for a similar destination location.
     * 
     * @return the source transfer location for the job order. For an upload job
     *         order, this method returns the same value as the
     *         getUserSource() method. For a download job order, this may be
     *         different than the getUserSource() method, for example, when retrying a
     *         download job order.
     */
    public Location getSource()
    {
        return source;
    }

    /**
     * Returns the destination transfer location set by the user.
     * 
     * @return the original, undeformed destination transfer location set by the user.
     */
    public FileTransferLocation getUserDestination()
    {
        // Snapshots the current destination on the first call, so later setDestination calls, such
        // as on a retry, do not change this value.
        if ( userDestination == null )
        {
            userDestination = destination;
        }
        return userDestination;
    }
    
    /**
     * Returns the source transfer location set by the user.
     * 
     * @return the original, undeformed source transfer location set by the user.
     */
    public FileTransferLocation getUserSource()
    {
        // Snapshots the current source on the first call, so later setSource calls do not change
        // this value.
        if ( userSource == null )
        {
            userSource = source;
        }
        return userSource;
    }

    /**
     * Returns the most recent validation error. This exists so that the caller
     * can have a detailed error message for any malformed transfer specification
     * that may cause an error.
     * 
     * @return any problems that have been detected with this job order so far.
     */
    public String getValidationError()
    {
        return validationError;
    }

    /**
     * @return get transfer parameters
     */
    public SharedXferParams getXferParams()
    {
        return xferParams;
    }

    /**
     * @return whether or not this is an upload.
     */
    public boolean isUpload()
    {
        return isUpload;
    }

    /**
     * Sets the transfer specification for any destination files.
     * 
     * @param destination
     *            transfer specification for any destination files.
     */
    public void setDestination( final FileTransferLocation destination )
    {
        this.destination = destination;
    }

    /**
     * Sets the transfer specification for any source files.
     * 
     * @param source
     *            transfer specification for any source files.
     */
    public void setSource( final FileTransferLocation source )
    {
        this.source = source;
    }

    /**
     * Sets the destination transfer location set by the user. See the
     * getUserDestination() method for more information.
     * 
     * @param value
     *            the original, undeformed destination transfer specification set
     *            by the user.
     */
    public void setUserDestination( final FileTransferLocation value )
    {
        userDestination = value;
    }
    
    /**
     * Sets the source transfer location set by the user. See the
     * getUserSource() method for more information.
     * 
     * @param value
     *            the original, undeformed source transfer specification set by
     *            the user.
     */
    public void setUserSource( final FileTransferLocation value )
    {
        userSource = value;
    }
    
    /**
     * @param xferParams transfer parameters
     */
    public void setXferParams( final SharedXferParams xferParams )
    {
        this.xferParams = xferParams;
    }

    /**
     * Determines whether or not the job order is valid.
     * 
     * @return whether or not the job order is valid.
     * @see getValidationError
     */
    public boolean validate()
    {
        // Cleared first so an error from an earlier call does not survive a passing run. Compares
        // exact classes, not instanceof. Subclasses such as proxy locations do not match here.
        validationError = null;
        if ( ( source.getClass() == RemoteFileTransferLocation.class && destination
            .getClass() == RemoteFileTransferLocation.class )
             || 
             ( source.getClass() == LocalFileTransferLocation.class && destination
                 .getClass() == LocalFileTransferLocation.class ) )
        {
            validationError = 
                "The source and destination locations must consist of " +
                "one local location and one remote location.";
        }
        else if ( !source.validate() )
        {
            validationError = source.getValidationError();
        }
        else if ( !destination.validate() )
        {
            validationError = destination.getValidationError();
        }
        else if ( !xferParams.validate() )
        {
            validationError = xferParams.getValidationError();
        }
        else if ( xferParams.faspVersion == null )
        {
            validationError = "The faspVersion must be specified.";
        }
        else
        {
            // Builds a full command with a sample port and user only to measure its length. 10000
            // gives a five-digit port, the longest a valid port has. A too-long command is
            // reported through the ProcessCommandLengthException catch below. This call also
            // writes a temp file list.
            try 
            {
                // check command line length
                ProcessUtils.commandStringFromArray(
                        buildCommand( 10000, SAMPLE_USER_STR ) 
                ).length();
            }
            catch ( final ProcessCommandLengthException e ) 
            {
                validationError = e.getLocalizedMessage();
            }
            catch ( final FaspManagerException e ) 
            {
                validationError = e.getLocalizedMessage();
            }
        }

        if ( validationError != null && validationError.length() > 0 )
        {
            return false;
        }
        return true;
    }
}
