package solrafen.faspmanager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * <b>SUMMARY</b><br>
 * This abstract class represents a remote transfer location for the Solrafen Management Interface.
 * The Solrafen Management Interface may be used to submit transfer 
 * instructions to the Solrafen server component. Besides obvious upload and 
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer, retrieve statuses and various session-wide
 * statistics. </p>
 * <p>
 * The concept of a proxy service is to allow the client to perform actions on the remote Solrafen server.
 * Uploading to a proxy service is the same as uploading to a remote Solrafen server,
 * but downloading may be considerably different. 
 * The ProxyTransferLocation class implements features similar to the RemoteFileTransferLocation class.
 * Proxy file paths use the same rules as source file paths,
 * but may contain path separators when uploading. 
 * In addition, a proxy service may provide access to one or more remote Solrafen servers.
 */
public abstract class ProxyTransferLocation extends RemoteFileTransferLocation
{
    /** Class serial version UID. See serialVersionUID class member comment. */
    private static final long serialVersionUID = -1L;

    private static final char SEPARATOR_CHAR = '/';
    
    /**
     * Location constructor
     * @param pHost host to connect
     * @param pUser credentials
     * @param pPassword credentials
     */
    public ProxyTransferLocation( String pHost, String pUser, String pPassword )
    {
        super( pHost, pUser, pPassword );
    }
    
    /**
     * Location constructor
     * @param pHost host to connect
     * @param pUser credentials
     * @param pIdentity credentials
     * @param pPassphrase credentials
     */
    public ProxyTransferLocation( String pHost, 
                                  String pUser, 
                                  String pIdentity, 
                                  String pPassphrase )
    {
        super( pHost, pUser, pIdentity, pPassphrase );
    }
    
    /**
     * Adds a server file to the transfer specification. Any backslash in the
     * file path is replaced by '/'.
     * 
     * @param pFilePath
     *            the server file path.
     */
    @Override
    public void addPath( String pFilePath )
    {
        // Converts backslashes to '/' before storing. A null path throws NullPointerException
        // here.
        super.addPath( pFilePath.replace( '\\', SEPARATOR_CHAR ) );
    }

    /** URL encode given string
     * @param s string
     * @return result string
     */
    public static String encode( final String s )
    {
        try 
        {
            // URLEncoder produces form encoding, so spaces come out as "+". They are turned into
            // "%20", "*" into "%2A", and encoded slashes back into "/" to keep the path structure.
            // For example, "a b/c*" becomes "a%20b/c%2A". A literal "+" stays "%2B".
            return s == null ? null : URLEncoder.encode( s, "UTF-8" )
                .replace( "+", "%20" )
                .replace( "*", "%2A" )
                .replace( "%2F", "/" );
        }
        catch ( final UnsupportedEncodingException ex ) 
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new Error( "UTF-8 is a required encoding.", ex);
        }
    }

    /** Given a list of paths, URL encode them and prefix with pPrefix 
     * @param pPrefix string
     * @param pPaths paths
     */
    public static void encodePaths( final String pPrefix, 
                                    final List<String> pPaths )
    {
        // Rewrites the list in place, so the list must be modifiable. A null entry stays null
        // without a prefix; with one it becomes the prefix followed by "null".
        for ( int i = 0; i < pPaths.size(); i++ ) 
        {
            String path = pPaths.get( i );
            
            path = encode( path );
        
            pPaths.set( i, pPrefix != null ? pPrefix + path : path );
        }
    }
}
