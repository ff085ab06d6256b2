package solrafen.faspmanager;

/**
 * <b>SUMMARY</b> <br>
 *  Specifies the file transfer resume criteria and policy. 
 *  Expressed as -k on the ascp command line. 
 */
public enum Resume {
    /**
     * Compares file attributes (file size, last modification time) and resends files with common attributes only if they are different.    
     */
    FILE_ATTRIBUTES( "Compare file attributes", "FileAttributes", "Attributes", "1" ),

    /**
     * Generates a checksum of all file content and resends source files only if the checksums do not match.
     */
    FULL_CHECKSUM( "Compare full file checksums", "FullChecksum", "Full Checksum", "3" ),
    
    /**
     * Does not perform resume and re-transfers all files.
     */
    OFF( "None", "Off", "None", "0" ),

    /**
     * Generates checksums on file blocks interspersed throughout the file and resends source files only if the checksums do not match.
     */
    SPARSE_CHECKSUM( "Compare sparse file checksums", "SparseChecksum", "Sparse Checksum", "2" );
    
    /**
     * Default resumption policy. 
     */
    public static Resume DEFAULT = SPARSE_CHECKSUM;

    static Resume fromMgmtValue( String mgmtValue ) 
    {
        for ( Resume resume : Resume.values() ) 
        {
            if ( resume.mgmtValue.equals( mgmtValue ) ) 
            {
                return resume;
            }
        }

        // An unknown value trips the assert when assertions are enabled; otherwise it falls back
        // to SPARSE_CHECKSUM.
        assert (false) : mgmtValue;
        return DEFAULT;
    }
     
    /**
     * Returns a resume type corresponding to the specified SOAP value. 
     * Returns SPARSE_CHECKSUM if the value is unrecognized. 
     * 
     * @param soapValue a string value defining a Resume value
     * @return a resume type corresponding to the specified SOAP value
     */
    public static Resume fromSoap( String soapValue ) 
    {
        for ( Resume option : Resume.values() ) 
        {
            // soapValue must be non-null. There is no assert here; an unknown value returns
            // SPARSE_CHECKSUM.
            if ( soapValue.equals( option.soapValue ) ) 
            {
                return option;
            }
        }
        
        return DEFAULT;
    }
    
    private final String description;
    
    final String mgmtValue;

    /**
     * The SOAP resume policy, as defined by the SOAP
     * interface.
     */
    public final String soapValue;

    final String commandLineValue;

    Resume( final String description,
            final String mgmtValue,
            final String soapValue,
            final String commandLineValue ) 
    {
        this.description = description;
        this.mgmtValue = mgmtValue;
        this.soapValue = soapValue;
        this.commandLineValue = commandLineValue;
    }
    
    String getCommandLineOption()  
    {
        // OFF emits no -k argument at all instead of "-k0". Others append their value, e.g.
        // FULL_CHECKSUM gives "-k3".
        if ( this == OFF ) 
        {
            return "";
        }
        return "-k" + commandLineValue;
    }
        
    /**
     * @return description of resume option
     */
    @Override
    public String toString() 
    {
        return description;
    }

}
