package solrafen.faspmanager;

import solrafen.frameworks.util.FileUtils;

/**
 * <b>SUMMARY</b> <br>
 *  Specifies detail for a manifest file.
 */
public enum Manifest 
{
    /**
     * Does not generate a manifest
     */
    NONE( "None", "none" ),
    
    /**
     * Generates a text manifest
     */
    TEXT( "Text", "text" );
    
    /**
     * The default manifest option
     */
    public static Manifest DEFAULT = NONE;

    /** Unix command line option for manifest */
    final String commandLineValue;

    private final String description;
    
    /**
     * 
     * @param description description
     * @param commandLineValue command line value
     */
    Manifest(final String description, final String commandLineValue) 
    {
        this.description = description;
        this.commandLineValue = commandLineValue;
    }
        
    /**
     * NONE yields an empty string. TEXT yields "FileManifest=text", plus ",FileManifestPath=" and
     * the path in Unix form when a directory is given, e.g.
     * "FileManifest=text,FileManifestPath=/tmp/m".
     */
    String getCommandLineOption( final String directoryPath ) 
    {
        if (this == NONE) 
        {
            return "";
        }
        
        String s = "FileManifest=" + commandLineValue;
        
        if ( directoryPath != null && directoryPath.length() > 0 )
        {
            s += ",FileManifestPath=" + FileUtils.toUnixPath( directoryPath );
        }
        
        return s;
    }
    
    /**
     * @return description of the manifest option
     */
    @Override
    public String toString() 
    {
        return description;
    }
}
