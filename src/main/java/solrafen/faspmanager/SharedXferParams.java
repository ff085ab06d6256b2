package solrafen.faspmanager;

import solrafen.frameworks.util.ValidationUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * <p>
 * A set of common parameters for file transfers.  This parent class contains parameters that are common to the
 * {@link solrafen.faspmanager.XferParams} class and other transfer parameter classes.
 * </p>
 * @see solrafen.faspmanager.XferParams
 */
public class SharedXferParams implements Serializable {
    private static final long serialVersionUID = -8828542961012116354L;

    /**
     * If set to true, the faspmgr will automatically detect the maximum network capacity.
     * {@link #targetRatePercent} and {@link #minimumRatePercent} will be used as percentages of detected bandwidth.
     * The default is false.
     */
    public boolean autoDetectCapacity = false;

    /**
     * The value of a cookie to be sent to the server side scripts during transfer.  The default value is the empty
     * string.
     */
    public String cookie = "";

    /**
     * The packet size in bytes. If set to 0, the default packet size is used.  The default is 0.
     */
    public int datagramSize = 0;

    /**
     * Set to true to launch the faspmgr process in debug mode. The default is false.
     */
    public boolean debug = false;

    /**
     * The type of encryption to apply to the data being sent over the network.
     */
    public Encryption encryption = Encryption.DEFAULT;

    /**
     * The version of the Solrafen transfer service.  Default is FASP2.
     */
    public Version faspVersion = Version.FASP2;

    /**
     * Whether to generate a manifest for the file transfer and/or to write file list to a file.
     */
    public Manifest generateManifest = Manifest.DEFAULT;

    /**
     * A license string.
     */
    public String license = null;

    /**
     * The directory on the local machine used for the faspmgr log files from the transfer.  It is not passed when
     * empty, which is the default.
     */
    public String localLogDir = "";

    /**
     * The path in which to generate the manifest and/or to write the file list during the transfer.  The default is
     * the empty string.
     */
    public String manifestDirectory = "";

    /**
     * The minimum file transfer rate in kilobits per second.  The default value is 0, which is no minimum transfer
     * rate.
     */
    public int minimumRateKbps = 0;

    /**
     * The minimum transfer rate as a percentage of the detected bandwidth, used when {@link #autoDetectCapacity} is
     * set.  The default value is 0, which means no minimum will be used.
     */
    public int minimumRatePercent = 0;

    /**
     * Whether or not the transfer rate should be limited due to high loss rates.  See Policy class for more
     * information.
     */
    public Policy policy = Policy.DEFAULT;

    /**
     * The priority of this transfer.
     */
    public Priority priority = Priority.DEFAULT;

    /**
     * The proxy info.  If null, the transfer will not use a proxy.
     */
    public Proxy proxy = null;

    /**
     * A directory on the remote server used for the faspmgr log files from the transfer.  This is not relative to the
     * server's root, but a full path.  Default is the empty string.
     */
    public String remoteLogDir = "";

    /**
     * The session id token to be used to continue a retry-able transfer.
     */
    public String retryId = "";

    /**
     * The time interval in seconds for FASP to retry a partially completed transfer.
     */
    public int retryTimeoutS = 0;

    /**
     * The time in seconds left to retry the transfer.  It is sent with the transfer tags.
     */
    public long retryTimeRemainingS = 0;

    /**
     * Tags stored in a hash.
     */
    public Map<String, Object> tags = null;

    /**
     * The target file transfer rate in kilobits per second.  The default is 10,000 Kbps (10 Mbps).
     */
    public int targetRateKbps = 10000;

    /**
     * If autoDetectCapacity is set to true, this is a percentage of available bandwidth.  The default is 100%.
     */
    public int targetRatePercent = 100;

    /**
     * The TCP port for secure session negotiation.  The default is 22.
     */
    public int tcpPort = 22;

    /**
     * Set this for token authentication, meaning that you do not need to pass a password or private key to perform
     * the file transfer.  The default is the empty string.
     */
    public String token = "";

    /**
     * The UDP port for data transfer.  The default is 33001.
     */
    public int udpPort = 33001;

    /**
     * Self validation error message, if it exists.
     */
    protected String validationError = null;

    /**
     * Builds the text for the -O option. It always starts with RetryTimeout, and the manifest
     * option is added unless generateManifest is NONE. For example, retryTimeoutS 30 with no
     * manifest gives "RetryTimeout=30".
     */
    String buildOOptionString() {
        StringBuilder s = new StringBuilder();
        s.append("RetryTimeout=" + retryTimeoutS);
        if (generateManifest != Manifest.NONE) {
            s.append("," + generateManifest.getCommandLineOption(manifestDirectory));
        }
        return s.toString();
    }

    /**
     * Arguments go into a fixed 52-slot array, and i counts the filled slots. This method fills at
     * most 19 of them. The order of the entries below is the order on the command line.
     */
    String[] buildCommand(boolean isUpload) {
        final String[] cmd = new String[52];
        int i = 0;
        // The Kbps target is always emitted. With autoDetectCapacity a second -l, carrying a
        // percentage, is also emitted.
        cmd[i++] = "-l" + targetRateKbps;
        // The minimum rate is left out for FIXED, and validate skips the minimum-versus-target
        // check in that case too.
        if (policy != Policy.FIXED) { cmd[i++] = "-m" + minimumRateKbps; }
        if (autoDetectCapacity) {
            // For example, targetRatePercent 100 gives "-l100p".
            cmd[i++] = "-l" + targetRatePercent + "p";
            if (policy != Policy.FIXED) { cmd[i++] = "-m" + minimumRatePercent + "p"; }
            // Upload emits -wf and download emits -wr.
            if (isUpload) {
                cmd[i++] = "-wf";
            } else {
                cmd[i++] = "-wr";
            }
        }
        if (datagramSize != 0) { cmd[i++] = "-Z" + datagramSize; }
        if (debug) { cmd[i++] = "-DD"; }
        // NONE is passed as its own single option. Any other encryption becomes two entries, "-c"
        // followed by the cipher value.
        if (encryption == Encryption.NONE) {
            cmd[i++] = encryption.commandLineOption;
        } else {
            cmd[i++] = "-c";
            cmd[i++] = encryption.cipherValue();
        }
        // localLogDir must not be null. An empty string means the -L pair is left out.
        if (localLogDir.length() != 0) {
            cmd[i++] = "-L";
            cmd[i++] = localLogDir;
        }
        // One entry for policy and priority combined is always present.
        cmd[i++] = Policy.getCommandLineOption(policy, priority);
        // remoteLogDir must not be null. An empty string means the -R pair is left out.
        if (remoteLogDir.length() != 0) {
            cmd[i++] = "-R";
            cmd[i++] = remoteLogDir;
        }
        cmd[i++] = "-P" + tcpPort;
        cmd[i++] = "-O" + udpPort;
        if (proxy != null) { cmd[i++] = proxy.buildCommand(); }
        // Tags are always sent, because buildTags always adds the "solrafen" entry.
        cmd[i++] = "--tags64";
        cmd[i++] = buildTags();
        // Copies only the i filled slots, so callers never see trailing nulls.
        final String [] returnval = new String[i];
        System.arraycopy(cmd, 0, returnval, 0, i);
        return returnval;
    }

    /**
     * This changes the object: it creates tags if it is null and writes the "solrafen" sub-map back
     * into it. An existing "solrafen" value must be a Map<String, Object>, or the cast fails.
     */
    String buildTags() {
        if (tags == null) {
            tags = new HashMap<String,Object>();
        }
        Object solrafenValue = tags.get("solrafen");
        Map<String, Object> solrafenTags
                = solrafenValue == null ? new HashMap<String,Object>() : (Map<String, Object>)solrafenValue;
        solrafenTags.put("xfer_id", retryId);
        // A negative remaining time is sent as 0.
        solrafenTags.put("xfer_retry", retryTimeRemainingS > 0 ? retryTimeRemainingS : 0);
        tags.put("solrafen", solrafenTags);
        String jsonString = getMapAsJsonString(tags);
        // The JSON is turned into UTF-8 bytes and then Base64-encoded.
        return DatatypeConverter.printBase64Binary(jsonString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Nested maps are written recursively. Every other value is written as a quoted string from
     * toString(), so a number such as 0 becomes "0". Keys and values are escaped as JSON strings,
     * and a null value throws. For example: {"solrafen":{"xfer_id":"","xfer_retry":"0"}},
     * with key order following the map.
     */
    private String getMapAsJsonString(Map<String, Object> map) {
        String stringMap = "{";
        Object[] keys = map.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Object value = map.get(keys[i]);
            if (value instanceof Map) {
                stringMap += "\"";
                stringMap += jsonEscape(keys[i].toString());
                stringMap += "\":";
                                
                stringMap += getMapAsJsonString((Map) value);
                stringMap += ",";
            }
            else {
                stringMap += "\"";
                stringMap += jsonEscape(keys[i].toString());
                stringMap += "\":\"";
                                
                stringMap += jsonEscape(value.toString());
                stringMap += "\",";
            }
        }
                
        // Drops the trailing comma, if any: an empty map has none.
        if (stringMap.endsWith(",")) {
            stringMap = stringMap.substring(0, stringMap.length()-1);
        }
        stringMap += "}";
        return stringMap;
    }

    /**
     * Escapes text for a JSON string: quotes and backslashes get a backslash, and control
     * characters become unicode escapes.
     */
    private static String jsonEscape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns an error message from validate(), if there is one.
     * @return An error message from validate(), if there is one.  null otherwise.
     */
    public String getValidationError() {
        return validationError;
    }

    /**
     * @return fasp version (FASP1 or FASP2)
     */
    Version getVersion() {
        return faspVersion;
    }

    /**
     * Does the best possible job of self validating the parameters.  If a parameter is found to be invalid, this
     * method will return false.  To determine what problem was found, see {@link #getValidationError()}.
     * @return true only if the parameters were validated and false otherwise.
     */
    public boolean validate() {
        // Cleared first so an error from an earlier call does not survive a passing run.
        this.validationError = null;
        // This is an else-if chain, so only the first failing check is reported.
        if (this.datagramSize < 0) {
            this.validationError = "Invalid datagramSize value " + this.datagramSize
                + ".  datagramSize must be positive.";
        } else if (this.minimumRateKbps < 0) {
            this.validationError = "Invalid minimumRate value " + this.minimumRateKbps
                + ".  minimumRate must be positive.";
        } else if (this.targetRateKbps < 0) {
            this.validationError = "Invalid targetRate value " + this.targetRateKbps
                + ".  targetRate must be positive.";
        } else if ((this.targetRateKbps < this.minimumRateKbps) && (this.policy != Policy.FIXED)) {
            this.validationError = "minimumRate (" + this.minimumRateKbps
                + ") must be less than targetRate (" + this.targetRateKbps + ").";
        } else if (minimumRatePercent < 0 || minimumRatePercent > 100) {
            this.validationError = "Invalid minimumRateAsPercent value " + this.minimumRatePercent
                + ".  minimumRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < 0 || targetRatePercent > 100) {
            this.validationError = "Invalid targetRateAsPercent value " + this.targetRatePercent
                + ".  targetRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < minimumRatePercent && (this.policy != Policy.FIXED)) {
            this.validationError = "minimumRateAsPercent (" + this.minimumRatePercent
                + ") must be less than targetRateAsPercent (" + this.targetRatePercent + ").";
        } else if (!ValidationUtils.isPortValid(this.tcpPort)) {
            this.validationError = "Invalid tcpPort value " + this.tcpPort
                + ".  tcpPort must be between 1 and 65535.";
        } else if (!ValidationUtils.isPortValid(this.udpPort)) {
            this.validationError = "Invalid udpPort value " + this.udpPort
                + ".  udpPort must be between 1 and 65535.";
        } else if (this.retryTimeoutS < 0) {
            this.validationError = "Invalid retryTimeoutS value " + this.retryTimeoutS
                + ".  retryTimeoutS must be positive.";
        } else if (proxy != null) {
            if (!proxy.validate()) {
                this.validationError = proxy.getValidationError();
            }
        }
        return this.validationError == null;
    }
}
