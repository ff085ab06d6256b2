package solrafen.faspmanager;

/**
 * <b>SUMMARY</b> <br>
 * Defines the options for the transfer policy, which controls how transfers respond when bottleneck bandwidth is full.
 *  Expressed as --policy on the ascp command line. 
 */
public enum Policy 
{
    /**
     * Transfers using a bandwidth-sharing strategy with other traffic. Default for FASP transfers.
     */
    ADAPTIVE( "Fair", "Adaptive", "Fair", "-Q" ),

    /**
     * Transfers at the specified rate, regardless of the presence of other traffic. 
     * This policy ignores bandwidth restrictions such as network and local drive capacity.
     */
    FIXED( "Fixed", "Fixed", "Fixed", "" ),

    /**
     * Transfers only when the available bandwidth is greater than the target transfer rate, 
     * while maintaining the rate lower than the Adaptive policy level.
     */
    TRICKLE( "Stealth", "Trickle", "Trickle", "-QQ" );

    /**
     * Default policy
     */
    public static Policy DEFAULT = ADAPTIVE;

    /**
     * An unknown value trips the assert when assertions are enabled; otherwise it falls back to
     * ADAPTIVE.
     */
    static Policy fromMgmtValue( String mgmtValue ) 
    {
        for ( Policy policy : Policy.values() ) 
        {
            if ( policy.mgmtValue.equals( mgmtValue ) ) 
            {
                return policy;
            }
        }

        assert (false) : mgmtValue;
        return DEFAULT;
    }

    /**
     * Returns a Policy corresponding to a given SOAP value. 
     * 
     * Returns ADAPTIVE if the value is unrecognized. 
     * 
     * @param soapValue a string value defining a Policy
     * @return a Policy corresponding to the given SOAP value
     */
    public static Policy fromSoap( final String soapValue ) 
    {
        // soapValue must be non-null, because equals is called on it. Unknown values follow the
        // same assert-then-ADAPTIVE fallback.
        for ( Policy option : Policy.values() ) 
        {
            if ( soapValue.equals( option.soapValue ) ) 
            {
                return option;
            }
        }
        
        assert (false) : soapValue;
        return DEFAULT;
    }

    private final String description;
    final String mgmtValue;

    /**
     * The SOAP queue name, as defined by the SOAP interface.
     */
    public final String soapValue;

    final String commandLineOption;
    
    Policy(
            final String description,
            final String mgmtValue,
            final String soapValue,
            final String commandLineOption)
    {
        this.description = description;
        this.mgmtValue = mgmtValue;
        this.soapValue = soapValue;
        this.commandLineOption = commandLineOption;
    }
    
    /**
     * @param pPolicy transfer policy
     * @param pPriority scheduler priority
     * @return command string
     */
    public static String getCommandLineOption( Policy pPolicy, 
                                               Priority pPriority)
    {
        // Priority matters only for the adaptive branch: HIGH gives --policy=high, anything else
        // --policy=fair. A null policy also takes that branch. FIXED and TRICKLE ignore priority.
        String cmd = null;
        
        if ( pPolicy == FIXED )
        {
            cmd = "fixed";
        }
        else if ( pPolicy == TRICKLE )
        {
            cmd = "low";
        }
        else
        {
            cmd = pPriority == Priority.HIGH 
                ? "high" : "fair";
        }
        
        return "--policy=" + cmd;
    }
    
    /**
     * @return description of policy option
     */
    @Override
    public String toString()
    {
        return description;
    }
}
