package solrafen.faspmanager;

import solrafen.frameworks.util.ValidationUtils;

import java.io.Serializable;

/**
 *  <b>SUMMARY</b> <br>
 *  Defines a network proxy for the Solrafen Management Interface.<br>
 */
public class Proxy implements Serializable 
{
    /** Version of this class. */
    private static final long serialVersionUID = 7943609172626216537L;

    /** proxy host */
    public String host = ""; 

    /** proxy password */
    public String password = "";

    /** proxy port */
    public int port = Constants.DEFAULT_DNAT_PROXY_PORT; 

    /** secure or not */
    public boolean secure = true; 

    /** proxy username (can be empty) */
    public String username = "" ;

    private String validationError = null;

    /**
     * @return command string
     */
    String buildCommand() 
    {
        return "--proxy=" + buildUrl();
    }

    /** Builds the proxy url.
     * @return proxy url
     */
    public String buildUrl() 
    {
        String s = "dnat";

        if ( secure )
        {
            s += "s";
        }

        s += "://";

        if ( username != null && username.length() != 0 )
        {
            s += ( username + "@" );
        }

        s +=  host ;

        if ( port > 0 )
        {
            s += ( ":" + port );
        }

        return s;
    }

    /**
     * @return validation error
     */
    public String getValidationError() 
    {
        return validationError;
    }

    /**
     * @return return whether parameters are all valid
     */
    public boolean validate() 
    {
        // Cleared first so an error from an earlier call does not survive a passing run. Host is
        // checked before port, so only the first problem is reported.
        validationError = null;
        if ( host == null || host.length() == 0 ) 
        {
            validationError = "Host is required";
        } 
        else if ( !ValidationUtils.isPortValid( port ) ) 
        {
            validationError = "Invalid port: " + port + ". Must be between 1 and 65535.";
        }

        return validationError == null;
    }
}
