package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * <b>SUMMARY</b><br>
 *  This abstract class represents a remote transfer location for the Solrafen Management Interface.
 * The Solrafen Management Interface may be used to submit transfer 
 * instructions to the Solrafen server component. Besides obvious upload and 
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer as well as retrieve statuses and various session-wide 
 * statistics. </p>
 */
public abstract class RemoteLocation implements Location, Serializable 
{
    /**
     * Class serial version UID. Used during de-serialization to verify that
     * the sender and receiver of a serialized object have loaded classes for
     * that object that are compatible with respect to serialization.
     */
    private static final long serialVersionUID = -7826861260910035954L;

    /**
     * initMembers, the setters and readObject keep the String fields non-null. The constructors
     * assign their arguments unchecked. buildCommand and writeObject call length() on these
     * fields.
     */
    String host;
    String identity;
    String [] identities;
    boolean isSshKeyAuth;
    String password;  
    String user;

    /** RemoteLocation constructor
     * @param host Sets the host for this location.  Can be an IP address or a 
     * DNS accessible name. May be an empty string to indicate localhost.
     * @param user Sets the user name for this location.
     * @param password Sets the password for this location.
     */
    public RemoteLocation( final String host, final String user, final String password ) 
    {
        // Runs before the assignments, so identities starts as an empty array.
        initMembers();
        this.host = host;
        this.user = user;
        this.password = password;
    }
    
    /** RemoteLocation constructor
     * @param host Sets the host for this location.  Can be an IP address or a 
     * DNS accessible name. May be an empty string to indicate localhost.
     * @param user Sets the user name for this location.
     * @param identity Sets a private rsa key file for this location's
     *        authentication
     * @param passphrase Sets a passphrase for the key used in this location's
     *                   authentication. May be an empty string.
     */
    public RemoteLocation(final String host,
                          final String user,
                          final String identity,
                          final String passphrase ) 
    {
        initMembers();
        this.host = host;
        this.user = user;
        this.identity = identity;
        this.password = passphrase;
        // The passphrase is stored in the password field. isSshKeyAuth becomes true only through
        // this constructor or setSshKeyAuth.
        isSshKeyAuth = true;
    }

    /** no environment variables
     * @param pIsUpload whether this is an upload
     * @return null
     */
    public Map<String, String> getEnvironment( boolean pIsUpload )
    {
        // Null means no extra environment variables. Subclasses may override this.
        return null;
    }

    /**
     * @return Returns the host for this location.
     */
    public String getHost() 
    {
        return host;
    }

    /** get the identity used for SSH authentication
     * @return Returns the path to the identity file used when the transfer site is configured to use ssh rsa authentication.
     */
    public String getIdentity() 
    {
        return identity;
    }
    
    /** get the identities array used for SSH authentication
     * @return Returns the paths to the identity files used when running fasp.
     */
    public String[] getIdentities() 
    {
        return identities;
    }
    
    /** get the password
     * @return Returns the password used for SSH authentication when using 
     * password authentication for this transfer spec.
     */
    public String getPassword()
    {
        return password;
    }
    
    /** get the user
     * @return Returns the user name for this location.
     */
    public String getUser() 
    {
        return user;
    }

    /**
     * Initializes members.
     */
    private void initMembers() 
    {
        host = "";
        identity = "";
        identities = new String[0];
        password = "";
        user = "";
    }

    /** Indicates whether the transfer site is configured to use ssh rsa authentication.
     * @return Returns true if the transfer site is configured to use ssh rsa authentication.
     */
    public boolean isSshKeyAuth() 
    {
        return isSshKeyAuth;
    }
        
    /**
     * Invoked on de-serialization
     * @param in input
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Fields missing from the stream keep their defaults, so initialize
        // members before reading and replace any null values afterwards.
        initMembers();

        in.defaultReadObject();
        
        if ( host == null )
        {
            host = "";
        }

        if ( identity == null )
        {
            identity = "";
        }
        
        if ( identities == null )
        {
            identities = new String[0];
        }
        
        if ( password == null )
        {
            password = "";
        }
        
        if ( user == null )
        {
            user = "";
        }
        
        if ( password.length() > 0 )
        {
            // The stream holds the scrambled form written by writeObject. The user is the second
            // argument, so the null check on user above must run before this.
            setPassword( MiscUtils.unscramble( password, user ) );
        }
    }

    /** Sets the host for this location.  Can be an IP address or a DNS accessible
     * name.
     * @param host Sets the host for this location.  Can be an IP address or a DNS
     * accessible name. May be an empty string to indicate localhost.
     */
    public void setHost( final String host ) 
    {
        // With assertions off, a null host is ignored and the old value kept. The same applies to
        // the other setters below.
        assert host != null;
        if ( host != null )
        {
            this.host = host;
        }
    }

    /** Set the identity file used for SSH authentication.
     * @param identity Sets the path to the identity file used when the transfer site is configured 
     * to use ssh rsa authentication.
     */
    public void setIdentity(final String identity) 
    {
        assert identity != null;
        if ( identity != null )
        {
            this.identity = identity;
        }
    }
    
    /** Set the identities array file used for SSH authentication.
     * @param identities the paths to the identity files used for FASP authentication.
     */
    public void setIdentities(final String... identities) 
    {
        assert identities != null;
        if ( identities != null )
        {
            // The varargs array is stored as passed, so a caller's later changes to that array
            // show up here.
            this.identities = identities;
        }
    }
    
    /** Sets the password for this location.
     * @param password Sets the password for this location.
     */
    public void setPassword(final String password) 
    {
        assert password != null;
        if ( password != null )
        {
            this.password = password;
        }
    }
    
    /** Indicates whether the transfer site is configured to use ssh rsa authentication.
     * @param isSshKeyAuth Indicates whether the transfer site is configured to use ssh rsa authentication.
     */
    public void setSshKeyAuth(boolean isSshKeyAuth) 
    {
        this.isSshKeyAuth = isSshKeyAuth;
    }
        
    /** Sets the user name for this location.
     * @param user Sets the user name for this location.
     */
    public void setUser(final String user) 
    {
        assert user != null;
        if ( user != null )
        {
            this.user = user;
        }
    }
    
    /**
     * Invoked on serialization.
     * @param out output stream
     */
    private void writeObject(ObjectOutputStream out ) throws IOException
    {
        // The password is written scrambled and restored afterwards.
        // Scrambling is not encryption.
        String oldPass = password;
        
        // The password is scrambled only for the write. An empty password is written unchanged.
        if ( password.length() > 0 )
        {
            password = MiscUtils.scramble( password, user );
        }
        
        out.defaultWriteObject();
        
        // Restoring only when non-empty is enough, because an empty password was never changed.
        if ( oldPass.length() > 0 )
        {
            password = oldPass;
        }
    }

}
