package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * <p>
 * A set of parameters for file transfer.
 * </p><p>
 * <b>Encryption Values:</b><br>
 * {@link #contentProtection}<br>
 * {@link #contentProtectionPass}<br>
 * {@link #encryption}
 * </p><p>
 * <b>File Error First Aid Values:</b><br>
 * {@link #overwrite}<br>
 * {@link #resumeCheck}<br>
 * {@link #retryTimeoutS}<br>
 * {@link #retryTimeRemainingS}<br>
 * {@link #retryId}
 * </p><p>
 * <b>File Specific Parameters:</b><br>
 * {@link #createPath}<br>
 * {@link #deleteSource}<br>
 * {@link #excludePatterns}<br>
 * {@link #generateManifest}
 * {@link #manifestDirectory}<br>
 * {@link #moveAfterTransferPath}<br>
 * {@link #preCalculateJobSize}<br>
 * {@link #preserveAccessTime}<br>
 * {@link #preserveModificationTime}<br>
 * {@link #preserveSourceAccessTime}<br>
 * {@link #tags}
 * </p><p>
 * <b>Connection Specific Parameters:</b><br>
 * {@link #autoDetectCapacity}<br>
 * {@link #cookie}<br>
 * {@link #datagramSize}<br>
 * {@link #debug}<br>
 * {@link #faspVersion}<br>
 * {@link #localLogDir}<br>
 * {@link #minimumRateKbps}<br>
 * {@link #minimumRatePercent}<br>
 * {@link #policy}<br>
 * {@link #priority}<br>
 * {@link #proxy}<br>
 * {@link #remoteLogDir}<br>
 * {@link #targetRateKbps}<br>
 * {@link #targetRatePercent}<br>
 * {@link #tcpPort}<br>
 * {@link #udpPort}
 * </p>
 */
public class XferParams extends SharedXferParams {
    private static final long serialVersionUID = -7285621089050410701L;

    /**
     * Content protection option for the transferred files.  Unless it is OFF, its option is added to the -O option
     * string.
     */
    public ContentProtection contentProtection;

    /**
     * The password string used in conjunction with {@link #contentProtection}.
     */
    public String contentProtectionPass;

    /**
     * If set to true, this will tell faspmgr to attempt to create the destination path given.  The default value is
     * false.
     */
    public boolean createPath;

    /**
     * Whether the source should be removed after the transfer.  Unless it is OFF, its command line options are
     * passed.
     */
    public DeleteSource deleteSource;

    /**
     * A set of file name patterns that will be excluded from the file list.  Default value is null.
     */
    public List<String> excludePatterns;

    /**
     * If you want to move the file after transfer, put the absolute path that you want to move the file to here.  The
     * default is null (don't move it);
     */
    public String moveAfterTransferPath;

    /**
     * Determines what the transfer will do when it encounters a file that already exists at the destination.
     */
    public Overwrite overwrite;

    /**
     * Whether to calculate the total job size before the transfer.  The default value is false.
     */
    public boolean preCalculateJobSize;

    /**
     * Whether to preserve the file access time.  The default is false.
     */
    public boolean preserveAccessTime;

    /**
     * On deserialization, sets both {@link #preserveAccessTime} and {@link #preserveModificationTime} when true.
     * The default is false.
     * @deprecated Use the {@link #preserveAccessTime} option to preserve access time or use
     * {@link #preserveModificationTime} option to preserve modification time or use both options to preserve both times.
     */
    @Deprecated
    public boolean preserveDates;

    /**
     * Whether to preserve the file modification time, which is the time the file was last written to.  The default is
     * false.
     */
    public boolean preserveModificationTime;

    /**
     * If true, the owner user ID and group ID for each transferred file/folder will be preserved when running on a
     * POSIX platform.  By default, this field is set to false.
     */
    public boolean preserveOwner;

    /**
     * Whether to preserve the access time of the source files.  AccessTime is when the file was last read.
     */
    public boolean preserveSourceAccessTime;

    /**
     * If true, symbolic links are copied.
     */
    public boolean preserveSymbolicLinks;

    /**
     * The resume policy.  Unless it is OFF, its command line option is passed.
     */
    public Resume resumeCheck;

    /**
     * Initializes all fields.  Deserialization does not call the default constructor, so fields missing from an
     * older serialized form would otherwise be null.
     */
    private void initAll() {
        initMemberPrimitives();
        initMemberObjects();
    }

    private void initMemberPrimitives() {
    }

    /**
     * Fills only null fields, so values already read from a stream are kept.
     */
    private void initMemberObjects() {
        if (contentProtection == null) { contentProtection = ContentProtection.DEFAULT; }
        if (contentProtectionPass == null) { contentProtectionPass = ""; }
        if (deleteSource == null) { deleteSource = DeleteSource.DEFAULT; }
        if (overwrite == null) { overwrite = Overwrite.DEFAULT; }
        if (resumeCheck == null) { resumeCheck = Resume.DEFAULT; }
    }

    /**
     * Zero argument constructor, set the defaults.
     */
    public XferParams() {
        initAll();
    }

    @Override
    String buildOOptionString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.buildOOptionString());
        if (contentProtection != ContentProtection.OFF) { sb.append("," + contentProtection.getCommandLineOption()); }
        if (preserveSymbolicLinks) { sb.append(",SymbolicLinks=copy"); }
        sb.append("," + overwrite.getCommandLineOption());
        sb.append(",PreCalculateJobSize=" + (preCalculateJobSize ? "yes" : "no"));
        // Removes a leading comma, which can appear only if the base string is empty.
        if (sb.charAt(0) == ',') { sb.deleteCharAt(0); }
        return sb.toString();
    }

    @Override
    String[] buildCommand(boolean isUpload) {
        final String[] superCmd = super.buildCommand(isUpload);
        final String[] cmd = new String[52 + (excludePatterns == null ? 0 : excludePatterns.size())];
        int i = 0;
        if (createPath) { cmd[i++] = "-d"; }
        if (deleteSource != DeleteSource.OFF) {
            for (int k = 0; k < deleteSource.commandLineOptions.length; k++) {
                cmd[i++] = deleteSource.commandLineOptions[k];
            }
        }
        if (preserveAccessTime) { cmd[i++] = "--preserve-access-time"; }
        if (preserveModificationTime) { cmd[i++] = "--preserve-modification-time"; }
        if (preserveSourceAccessTime) { cmd[i++] = "--preserve-source-access-time"; }
        // Owner flags are sent only when MiscUtils reports a POSIX platform. Elsewhere
        // preserveOwner has no effect.
        if (preserveOwner && MiscUtils.isPosix()) {
            cmd[i++] = "--preserve-file-owner-uid";
            cmd[i++] = "--preserve-file-owner-gid";
        }
        if (resumeCheck != Resume.OFF) { cmd[i++] = resumeCheck.getCommandLineOption(); }
        if (excludePatterns != null) {
            // Each pattern becomes its own entry. For example, "*.tmp" becomes "-E*.tmp".
            for (String s : excludePatterns) { cmd[i++] = "-E" + s; }
        }
        // For example, "/archive" becomes "--move-after-transfer=/archive".
        if (moveAfterTransferPath != null) { cmd[i++] = "--move-after-transfer=" + moveAfterTransferPath; }
        final String[] returnval = new String[i + superCmd.length];
        System.arraycopy(superCmd, 0, returnval, 0, superCmd.length);
        System.arraycopy(cmd, 0, returnval, superCmd.length, i);
        return returnval;
    }

    /**
     * Deserialize.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Defaults are set first, and defaultReadObject then assigns the values present in the
        // stream.
        initAll();
        in.defaultReadObject();
        // Runs again because the stream may hold nulls for these fields.
        initMemberObjects();
        // The deprecated flag, when true, turns on both access-time and modification-time
        // preservation. When false it leaves them as read.
        if (preserveDates) {
            preserveAccessTime = preserveDates;
            preserveModificationTime = preserveDates;
        }
    }

    /**
     * Adds no checks beyond those in the base class.
     */
    public boolean validate() {
        return super.validate();
    }
}
