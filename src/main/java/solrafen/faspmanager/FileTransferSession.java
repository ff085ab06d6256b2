package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FileTransferSession stores and manages information (i.e., the order,
 * arguments and parameters) pertaining to a specific file transfer in a FASP
 * manager. The information can be retrieved with get methods and FileInfo
 * listeners.
 */
public class FileTransferSession extends Session {
    /**
     * The events that describe the state of the session.
     */
    public enum Event {
        /**
         * A bandwidth measurement occurred.
         */
        BANDWIDTH_MEASUREMENT,

        /**
         * The session is connecting and preparing to start file transfers.
         */
        CONNECTING,

        /**
         * An error happened for a specific file within the session.
         */
        FILE_ERROR,

        /**
         * A session file transfer has begun (not already in progress) and is
         * starting.
         */
        FILE_START,

        /**
         * A session file transfer has completed.
         */
        FILE_STOP,
        /**
         * A session file transfer is in progress and has updated.
         */
        PROGRESS, 
        /**
         * The rate of the session has been modified (asynchronously).
         */
        RATE_MODIFICATION, 

        /**
         * These come from ERROR, SESSION and DONE messages, in that order.
         */
        SESSION_ERROR, 
        SESSION_START, 
        SESSION_STOP;

        /**
         * Gets the description of the Event.
         * @return The description
         */
        public String getDescription() {
            // The bundle is looked up on every call, keyed by the constant's name. Renaming a
            // constant requires a matching key, or getString throws MissingResourceException.
            return ResourceBundle.getBundle(
                    "solrafen.faspmanager.FileTransferSession",
                    Locale.getDefault()).getString(this.name());
        }
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(FileTransferSession.class);

    private int completedFileCount = 0;
    private FileInfo currentFileInfo = null;
    private String destination = null;
    private int errorFileCount = 0;
    private Event event;
    /**
     * Set while a message is processed and cleared once the matching list event fires. At most one
     * of added or updated fires per message.
     */
    private boolean fileAdded = false;
    /**
     * Guarded by synchronizing on the list itself. Its size is capped at
     * Environment.getFileInfoLimit(), and the oldest entry is dropped first.
     */
    private List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
    private boolean fileUpdated = false;
    /**
     * Holds per-file progress for FASP1 messages and whole-session progress for FASP2 messages.
     */
    private int progressPct = 0;
    private String sourcePrefix = "";
    private String[] source = null;
    private int sourceFileCount = 0;
    private long sourceSizeBytes = 0;

    /**
     * Instantiates a new file transfer session.
     */
    protected FileTransferSession() {
        super();
    }

    /**
     * Instantiates a new file transfer session.
     *
     * @param session The session to base the new session on
     */
    protected FileTransferSession(final FileTransferSession session) {
        // Copies every non-static, non-final field declared here. Private fields need no
        // setAccessible because the caller is the declaring class. References are copied, so the
        // copy shares fileInfoList and the source array with the original.
        super(session);

        for (final Field field : FileTransferSession.class
                .getDeclaredFields()) {
            try {
                final int mod = field.getModifiers();
                if (Modifier.isFinal(mod) || Modifier.isStatic(mod)) {
                    continue;
                }

                field.set(this, field.get(session));
            } catch (final IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Constructs a file transfer session with the specified order.
     *
     * @param order The file transfer order
     */
    public FileTransferSession(final JobOrder order) {
        super(order);
    }

    /**
     * Constructs a file transfer session with the specified order and id.
     *
     * @param order The file transfer order
     * @param jobId The jobId associated with the job
     */
    protected FileTransferSession(final JobOrder order, final String jobId) {
        super(order, jobId);
    }

    /**
     * Adds the file information list listener.
     * @param listener The listener for the file information list of the session
     */
    public void addListener(final FileInfoListListener listener) {
        this.listenerList.add(FileInfoListListener.class, listener);
    }

    /**
     * Adds the file transfer listener
     * @param listener Listener that handles file transfer events
     */
    public void addListener(final FileTransferListener listener) {
        this.listenerList.add(FileTransferListener.class, listener);
    }

    @Override
	Map<String, String> buildEnv() {
        // When content protection is anything other than OFF, the passphrase is passed in the
        // environment map.
        final Map<String, String> env = super.buildEnv();

        final FileTransferJobOrder order = getOrder();
        final XferParams xferParams = order.getXferParams();
        if (xferParams.contentProtection != ContentProtection.OFF) {
            env.put("SOLRAFEN_SCP_FILEPASS", xferParams.contentProtectionPass);
        }

        return env;
    }

    /**
     * Finds the file information associated with the file name.
     * @param fileName The name of the file
     * @return The file information associated with the file name
     */
    protected FileInfo findFileInfo(final String fileName) {
        // Linear search by name; the first match wins, and null is returned when no entry matches.
        synchronized (this.fileInfoList) {
            for (final FileInfo f : this.fileInfoList) {
                if (f.getName().equals(fileName)) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * Fires a file added event.
     * @param fileInfo The associated file information
     */
    protected void fireFileAdded(final FileInfo fileInfo) {
        // The array holds class/listener pairs, so the step is 2 and classes sit at even indexes.
        // Counting down notifies the most recently added listener first.
        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FileInfoListListener.class) {
                ((FileInfoListListener) listeners[i + 1]).fileAdded(this,
                        fileInfo);
            }
        }
    }

    /**
     * Fires a file removed event.
     * @param fileInfo The associated file information
     */
    protected void fireFileRemoved(final FileInfo fileInfo) {
        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FileInfoListListener.class) {
                ((FileInfoListListener) listeners[i + 1]).fileRemoved(this,
                        fileInfo);
            }
        }
    }

    /**
     * Fires a file updated event.
     * @param fileInfo The associated file information
     */
    protected void fireFileUpdated(final FileInfo fileInfo) {
        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FileInfoListListener.class) {
                ((FileInfoListListener) listeners[i + 1]).fileUpdated(this,
                        fileInfo);
            }
        }
    }

    /**
     * Gets the completed file count.
     *
     * @return The completed file count
     */
    public int getCompletedFileCount() {
        return this.completedFileCount;
    }

    /**
     * Gets a FileInfo object giving access to information about the current
     * file being transferred.
     * <p class="note">
     * The value returned may be null if no file is currently being transferred.
     *
     * @return FileInfo object representing the current file being sent/received
     */
    public FileInfo getCurrentFileInfo() {
        return this.currentFileInfo;
    }

    /**
     * Get destination.
     *
     * @return Destination path for the file transfer.
     */
    public String getDestination() {
        return this.destination;
    }

    /**
     * Gets the error file count.
     *
     * @return The error file count
     */
    public int getErrorFileCount() {
        return this.errorFileCount;
    }

    /**
     * Gets the list of files.
     *
     * @return The list of files
     */
    public List<FileInfo> getFileInfoList() {
        synchronized (this.fileInfoList) {
            return new ArrayList<FileInfo>(this.fileInfoList);
        }
    }

    /**
     * Gets the file information list size.
     *
     * @return The number of files in the file information list
     */
    public int getFileInfoListSize() {
        synchronized (this.fileInfoList) {
            return this.fileInfoList.size();
        }
    }

    @Override
	public FileTransferJobOrder getOrder() {
        return (FileTransferJobOrder) super.getOrder();
    }

    /**
     * Gets the progress in percent.
     *
     * @return The progress in percent
     */
    public int getProgressPct() {
        return this.progressPct;
    }

    /**
     * Gets the source prefix (used with a recursive `ascp` copy). The source
     * prefix is the path from the root of transfer to the subdirectory that
     * currently being transferred.
     *
     * @return The source prefix
     */
    public String getSourcePrefix() {
        return this.sourcePrefix;
    }

    /**
     * Gets the source files.
     *
     * @return The source files
     */
    public String[] getSource() {
        return this.source;
    }

    /**
     * Gets the source file count (for a recursive `ascp` copy). Require FASP
     * v2.
     *
     * @return The source file count
     */
    public int getSourceFileCount() {
        return this.sourceFileCount;
    }

    /**
     * Gets the source size in bytes (for a recursive `ascp` copy). Requires
     * FASP v2.
     *
     * @return The source size in bytes
     */
    public long getSourceSizeBytes() {
        return this.sourceSizeBytes;
    }

    @Override
    DefaultHandler getXMLParser() {
        throw new Error("Method not implemented.");
    }

    @Override
	protected void invokeListeners(final Object event) {
        // Base listeners run first. The cast means callers must pass an Event.
        super.invokeListeners(event);

        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FileTransferListener.class) {
                ((FileTransferListener) listeners[i + 1]).fileSessionEvent(
                        (Event) event, this);
            }
        }
    }

    @Override
	protected void processFasp1MgmtMessage(final FaspMessage faspMgmt) {
        super.processFasp1MgmtMessage(faspMgmt);

        // Runs after the base class has handled the message, so the file list and counters reflect
        // this message before progress is read.
        processFaspMgmtMessageHelper(faspMgmt);

        // Determine the progress percentage for the current file/bundle
        FileInfo fileInfo = null;
        synchronized (this.fileInfoList) {
            if (this.fileInfoList.size() > 0) {
                // FASP1 progress follows the most recently added list entry, not currentFileInfo.
                fileInfo = this.fileInfoList.get(this.fileInfoList.size() - 1);
            }
        }
        if (fileInfo != null) {
            this.progressPct = fileInfo.getProgressPct();
        }

        // Calculate the ETA value
        if ((getInstantRateKbps() > 0) && (fileInfo != null)) {
            // Remaining bits divided by bits per second gives seconds. For example, 10,000,000
            // bytes left at 8000 kbps is 80,000,000 / 8,000,000 = 10 s.
            this.setEtaS(
                    (fileInfo.getSizeBytes() - fileInfo.getWrittenBytes()) * 8
                            / (getInstantRateKbps() * 1000));
        }
    }

    @Override
	protected void processFasp2MgmtMessage(final FaspMessage faspMgmt) {
        super.processFasp2MgmtMessage(faspMgmt);

        processFaspMgmtMessageHelper(faspMgmt);

        // Pre-transfer totals are reported only by FASP2. An empty field keeps the previous value.
        if (faspMgmt.getPreXferSourceBytes().length() > 0) {
            this.sourceSizeBytes = ConversionUtils.longFromString(
                    faspMgmt.getPreXferSourceBytes(), 0, true);
        }

        if (faspMgmt.getPreXferSourceFileCount().length() > 0) {
            this.sourceFileCount = ConversionUtils.intFromString(
                    faspMgmt.getPreXferSourceFileCount(), 0, true);
        }

        // If the pre-transfer totals are missing, fall back to the totals
        // reached when the session ends.
        if (faspMgmt.getType() == FaspMessage.Type.ERROR
                || faspMgmt.getType() == FaspMessage.Type.DONE) {
            // Zero is treated as "not reported". The fallback uses the bytes written and the files
            // finished or failed by the end of the session.
            if (this.sourceSizeBytes == 0) {
                this.sourceSizeBytes = getTotalWrittenBytes();
            }
            if (this.sourceFileCount == 0) {
                this.sourceFileCount = getCompletedFileCount()
                        + getErrorFileCount();
            }
        }

        // Determine total progress percentage and ETA
        if (this.sourceSizeBytes > 0
                && this.sourceSizeBytes > getTotalWrittenBytes()) {
            // Recomputed only while written bytes are below the total, so this never sets 100; the
            // last lower value remains. For example, 600 of 2000 gives 30.
            this.progressPct = (int) (getTotalWrittenBytes() * 100 / this.sourceSizeBytes);
        }

        // The ETA is updated only while bytes remain and a positive rate is known; otherwise the
        // previous ETA stays.
        if ((getInstantRateKbps() > 0)
                && (this.sourceSizeBytes > getTotalWrittenBytes())) {
            this.setEtaS(
                    (this.sourceSizeBytes - getTotalWrittenBytes()) * 8
                     / (this.getInstantRateKbps() * 1000));
        }
    }

    /**
     * Empty fields leave destination, source and prefix unchanged. Source entries are
     * tab-separated.
     */
    private void processFaspMgmtMessageHelper(final FaspMessage faspMgmt) {
        if (faspMgmt.getDestination().length() > 0) {
            this.destination = faspMgmt.getDestination();
        }

        if (faspMgmt.getSource().length() > 0) {
            this.source = faspMgmt.getSource().split("\t");
        }

        if (faspMgmt.getSourcePrefix().length() > 0) {
            this.sourcePrefix = faspMgmt.getSourcePrefix();
        }

        // Track per-file information for FILEERROR, STATS and STOP messages
        if ((faspMgmt.getFile().length() > 0)
                && ((faspMgmt.getType() == FaspMessage.Type.FILEERROR)
                        || (faspMgmt.getType() == FaspMessage.Type.STATS)
                        || (faspMgmt
                                .getType() == FaspMessage.Type.STOP))) {
            // Files are matched by name, so repeated messages for the same name update one entry.
            FileInfo fileInfo = findFileInfo(faspMgmt.getFile());
            if (fileInfo == null) {
                fileInfo = new FileInfo();

                synchronized (this.fileInfoList) {
                    this.fileInfoList.add(fileInfo);
                    this.fileAdded = true;

                    // fireFileRemoved runs while the list lock is held, so a blocking listener
                    // holds up every other list access.
                    if (this.fileInfoList.size() > Environment
                            .getFileInfoLimit()) {
                        fireFileRemoved(this.fileInfoList.remove(0));
                    }
                }

                // Only the first STATS for a file not yet listed becomes FILE_START; later ones
                // keep the existing event.
                if (faspMgmt.getType() == FaspMessage.Type.STATS) {
                    this.event = Event.FILE_START;
                }
            } else {
                this.fileUpdated = true;
            }

            // Each STOP or FILEERROR message adds one to its counter, so a repeated message is
            // counted twice.
            if (faspMgmt.getType() == FaspMessage.Type.STOP) {
                this.completedFileCount++;
            } else if (faspMgmt.getType() == FaspMessage.Type.FILEERROR) {
                this.errorFileCount++;
            }

            if (faspMgmt.getVersion() == Version.FASP1) {
                fileInfo.processFasp1MgmtMessage(faspMgmt);
            } else {
                fileInfo.processFasp2MgmtMessage(faspMgmt);
            }

            // Only messages carrying a file of these three types change the current file.
            this.currentFileInfo = fileInfo;
        }
    }

    @Override
	void processMgmtMessage(final FaspMessage faspMgmt) throws IOException {
        // ARGSTOP and unknown types return here, before base processing and before any listener is
        // notified.
        switch (faspMgmt.getType()) {
        case DONE:
            this.event = Event.SESSION_STOP;
            break;

        case ERROR:
            this.event = Event.SESSION_ERROR;
            break;

        case FILEERROR:
            this.event = Event.FILE_ERROR;
            break;

        case NOTIFICATION:
            this.event = Event.RATE_MODIFICATION;
            // A NOTIFICATION counts as a bandwidth measurement only when it carries one; otherwise
            // it is a rate change.
            if (faspMgmt.getBwMeasurement().length() != 0) {
                this.event = Event.BANDWIDTH_MEASUREMENT;
            }
            break;

        case INIT:
        case QUERY:
            this.event = Event.CONNECTING;
            break;

        case SESSION:
            this.event = Event.SESSION_START;
            break;

        case STATS:
            this.event = Event.PROGRESS;
            break;

        case STOP:
            this.event = Event.FILE_STOP;
            break;

        case ARGSTOP:
            return;

        default:
            LOGGER.warn("Unhandled event: " + faspMgmt.getType());
            return;
        }

        // Answer authorization queries, consulting the user's authorizer if
        // one is set.
        if (faspMgmt.getType().equals(FaspMessage.Type.QUERY)
                && faspMgmt.getQuery().equals("AUTHORIZATION")
                && FaspManager.getSingleton().isAuthorizationEnabled()) {
            final FaspMessage response = new FaspMessage();
            response.setType(FaspMessage.Type.QUERYRSP);
            response.setQuery("AUTHORIZATION");
            response.setSessionId(this.sessionId);
            // The reply is Allowed by default. It becomes Denied only when an authorizer is set
            // and refuses. When authorization is disabled, no reply is sent here.
            String authResponse = "Allowed";
            if ((FaspManager.getSingleton().getAuthorizer() != null) && (!FaspManager.getSingleton().getAuthorizer().authorizationRequest(this))) {
                authResponse = "Denied";
                LOGGER.warn("Job Id: " + getJobId()
                        + " - User's authorizer denied the transfer");
            }

            response.setQueryResponse(authResponse);
            // If the reply cannot be sent, base processing and all listeners are skipped for this
            // message.
            try {
                sendMgmtMessage(response, faspMgmt.getVersion());
            } catch (final IOException e) {
                final String error = "Failed to send QUERYRSP: "
                        + e.getLocalizedMessage();
                LOGGER.error(error, e);
                handleInternalError(error);
                throw e;
            }
        }

        // Listeners still get the event when base processing fails. The file added and updated
        // events are then skipped, and their flags stay set until the next message completes.
        try {
            super.processMgmtMessage(faspMgmt);
        } catch (final IOException e) {
            // Forward the event to the listeners even if processing failed
            invokeListeners(this.event);
            throw e;
        }

        invokeListeners(this.event);

        // An added file takes precedence; an update is not reported in the same message.
        if (this.fileAdded) {
            this.fileAdded = false;
            fireFileAdded(this.currentFileInfo);
        } else if (this.fileUpdated) {
            this.fileUpdated = false;
            fireFileUpdated(this.currentFileInfo);
        }

    }

    /**
     * Removes the file information list listener.
     * @param listener The listener
     */
    public void removeListener(final FileInfoListListener listener) {
        this.listenerList.remove(FileInfoListListener.class, listener);
    }

    /**
     * Removes the file transfer listener.
     * @param listener The listener
     */
    public void removeListener(final FileTransferListener listener) {
        this.listenerList.remove(FileTransferListener.class, listener);
    }
}
