package solrafen.faspmanager;

/**
 * <b>SUMMARY</b> <br>
 * Describes the options for the transfer priority, which affects how bandwidth is shared when multiple transfers occur simultaneously.
 *  Expressed as -U on the ascp command line. 
 */
public enum Priority 
{
    /**
     * Automatically assigns highest transfer priority. Only one session can run at this priority at any given time. 
     * Sessions started with this priority override existing sessions.
     */
    HIGH( "High", 1, 1, 1 ),
    
    /** 
     * Treats session with equal priority to other sessions. Multiple concurrent sessions can co-exist with equal bandwidth sharing. 
     * This is the default value.
     */
    NORMAL( "Normal", 2, 2, 2 );
    
    /** Default priority */
    public static final Priority DEFAULT = NORMAL;
    
    static Priority fromMgmtValue( String mgmtValue ) 
    {
        for ( Priority priority : Priority.values() ) 
        {
            // mgmtValue is an int, so it is compared as its decimal string: "1" matches HIGH and
            // "2" matches NORMAL.
            if ( ( priority.mgmtValue + "" ).equals( mgmtValue ) ) 
            {
                return priority;
            }
        }

        assert (false) : mgmtValue;
        return DEFAULT;
    }
    
    /**
     * Returns a priority level corresponding to a given SOAP value. 
     * Returns NORMAL if the value is unrecognized. 
     * 
     * @param soapValue an int value defining a priority level
     * @return a priority level corresponding to the given SOAP value
     */
    public static Priority fromSoap( final int soapValue ) 
    {
        // Unlike fromMgmtValue there is no assert here; an unknown value returns NORMAL.
        for ( Priority option : Priority.values() ) 
        {
            if ( soapValue == option.soapValue ) 
            {
                return option;
            }
        }
        
        return DEFAULT;
    }

    private final String description;
    
    /**
     * The SOAP scheduler priority, as defined by the SOAP interface.
     */
    public final int soapValue;
    
    final int mgmtValue;

    private final int commandLineValue;
    
    Priority( 
            final String description, 
            final int mgmtValue, 
            final int soapValue,
            final int commandLineValue) 
    {
        this.description = description;
        this.mgmtValue = mgmtValue;
        this.soapValue = soapValue;
        this.commandLineValue = commandLineValue;
    }

    /**
     * @return command string
     */
    String getCommandLineOption( ) 
    {
        // For example, HIGH gives "-U1" and NORMAL gives "-U2".
        return "-U" + commandLineValue;
    }
        
    /**
     * @return string description
     */
    @Override
    public String toString() 
    {
        return description;
    }
}
