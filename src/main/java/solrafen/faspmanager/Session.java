/*
 * Holds the state of one transfer and is driven from two sides. start launches the transfer
 * program with the order's command line and puts its secrets in the environment.
 * processMgmtMessage takes each message of the management connection, keeps its cookie, session id
 * and version, and hands it to the FASP1 or FASP2 handler, which moves the state and totals.
 * setChannel must be called when the first message arrives: until then cancel and setRate cannot
 * send, and the watcher thread of start waits on this object for it. Failures that the program
 * does not report come through the same message path as a built ERROR message.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Session is the abstract base class of one transfer as its management connection reports it,
 * e.g. FileTransferSession. A session started by this manager runs the transfer program of its
 * order; a session that a receiving transfer program reports on its own is other-initiated.
 */
public abstract class Session extends TransferUnitInfo {
    private final static Logger LOGGER = LoggerFactory.getLogger(Session.class);

    /**
     * How long a transfer program that ended without a management connection is given for one to
     * show up, since its messages may still wait in the socket.
     */
    private static final long CONNECTION_GRACE_MS = 1000;

    /**
     * Listeners keyed by their class: SessionListener here, more in subclasses.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * The SessionId of the latest message that carried one.
     */
    protected String sessionId = "";

    /**
     * Set by setChannel and read by cancel, setRate, cleanUp and the watcher thread; null until
     * the first management message.
     */
    private SocketChannel channel;
    /**
     * Latest non-empty cookie from a message; while null, getCookie falls back to the order.
     */
    private String cookie;
    private long etaS;
    /**
     * Null until a message carries a version; getFaspVersion then falls back to the order's
     * version or Version.DEFAULT.
     */
    private Version faspVersion;
    private long instantRateKbps;
    /**
     * Also names the watcher thread and prefixes each logged line of the program's output.
     */
    private String jobId;
    private JobOrder order;
    /**
     * True only from the no-argument constructor; the constructors that take an order leave it
     * false.
     */
    private boolean otherInitiated;
    /**
     * Set by start once the program launches; destroyed by cleanUp, and by cancel when there is no
     * connection.
     */
    private Process process;
    private long totalElapsedMs;
    /**
     * These totals persist across messages: a message that lacks a field keeps the previous value.
     */
    private long totalTransferredBytes;
    private long totalWrittenBytes;

    /**
     * A session that a receiving transfer program reports without this manager having started it.
     */
    protected Session() {
        // No order is set, so getOrder returns null. start and buildEnv read the order, so they
        // need a session made by one of the other constructors.
        this.otherInitiated = true;
    }

    /**
     * A copy of the session; the copy shares the original's listeners, channel and process.
     *
     * @param session The session to copy
     */
    protected Session(final Session session) {
        // The list object itself is shared, so a listener added later to either session is also
        // notified by the other.
        this.listenerList = session.listenerList;
        this.sessionId = session.sessionId;
        this.channel = session.channel;
        this.cookie = session.cookie;
        this.etaS = session.etaS;
        this.faspVersion = session.faspVersion;
        this.instantRateKbps = session.instantRateKbps;
        this.jobId = session.jobId;
        this.order = session.order;
        this.otherInitiated = session.otherInitiated;
        this.process = session.process;
        this.totalElapsedMs = session.totalElapsedMs;
        this.totalTransferredBytes = session.totalTransferredBytes;
        this.totalWrittenBytes = session.totalWrittenBytes;
        setName(session.getName());
        setState(session.getState());
        setErrCode(session.getErrCode());
        setErrDescription(session.getErrDescription());
    }

    /**
     * A session for the order, with a random job id.
     *
     * @param order The job order
     */
    protected Session(final JobOrder order) {
        // genRandNum gives 0 to Integer.MAX_VALUE - 1, so the id is a decimal string of such a
        // number.
        this(order, "" + MiscUtils.genRandNum());
    }

    /**
     * @param order The job order
     * @param jobId The job id, which the transfer program's messages carry as UserStr
     */
    protected Session(final JobOrder order, final String jobId) {
        this.order = order;
        this.jobId = jobId;
    }

    public void addListener(final SessionListener listener) {
        // Listeners are stored under SessionListener.class, the key that invokeListeners looks
        // for.
        this.listenerList.add(SessionListener.class, listener);
    }

    /**
     * @return the environment of the transfer program: the order's, and the secrets that its
     *         command line does not carry
     */
    Map<String, String> buildEnv() {
        // Starts from a copy of the order's environment, so adding to this map leaves the order's
        // map as it is. The secrets are put in afterwards, so they replace order entries of the
        // same name.
        final Map<String, String> env = new HashMap<String, String>();
        if (getOrder().getEnvironment() != null) {
            env.putAll(getOrder().getEnvironment());
        }
        // The order must have transfer params and a server location; both are read without a null
        // check.
        final SharedXferParams xferParams = getOrder().getXferParams();
        putIfSet(env, "SOLRAFEN_SCP_PASS", getOrder().getServerLocation().getPassword());
        putIfSet(env, "SOLRAFEN_SCP_TOKEN", xferParams.token);
        putIfSet(env, "SOLRAFEN_SCP_COOKIE", xferParams.cookie);
        // The proxy is optional, and its password is read only when a proxy is set.
        if (xferParams.proxy != null) {
            putIfSet(env, "SOLRAFEN_PROXY_PASS", xferParams.proxy.password);
        }
        return env;
    }

    private static void putIfSet(final Map<String, String> env, final String name, final String value) {
        // Null and empty values are left out, so an unset secret never shows up as an empty
        // variable and keeps any order entry of that name.
        if (value != null && value.length() > 0) {
            env.put(name, value);
        }
    }

    /**
     * Cancels the session: the transfer program is told to stop and then reports its end. Before
     * it has a management connection, or after that is closed, its process is ended and the
     * session fails as CANCELLED.
     *
     * @throws FaspManagerException if the cancel message could not be sent
     */
    public void cancel() throws FaspManagerException {
        // The process is null if start was never called or failed to launch; the session is failed
        // either way.
        if (!isConnected()) {
            if (this.process != null) {
                this.process.destroy();
            }
            // fail sends a built ERROR through processMgmtMessage, so the state turns FAILED as if
            // the program had reported the cancel.
            fail(FaspError.CANCELLED, FaspError.CANCELLED.description);
            return;
        }
        final FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.CANCEL);
        // No state changes here; the session ends when the program's own end message comes through
        // processMgmtMessage.
        send(message);
    }

    /**
     * Closes the management connection and ends the transfer program.
     */
    public void cleanUp() {
        // The channel is closed before the process is ended. A failed close is only logged, so the
        // process is still destroyed.
        if (this.channel != null) {
            try {
                this.channel.close();
            } catch (final IOException e) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
        }
        if (this.process != null) {
            this.process.destroy();
        }
    }

    /**
     * Fails the session as if the transfer program had sent an ERROR message.
     */
    private void fail(final FaspError error, final String description) {
        // The message carries the session's current version, so processMgmtMessage keeps that
        // version and dispatches the message to the handler a real message would reach.
        final FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.ERROR);
        // The code is always written as a FASP2 code, whatever the session's version.
        message.setCode("" + error.fasp2Code);
        message.setDescription(description);
        message.setVersion(getFaspVersion());
        try {
            processMgmtMessage(message);
        } catch (final IOException e) {
            // The error is logged and not thrown, so callers of fail never see it.
            LOGGER.error(e.getLocalizedMessage(), e);
        }
    }

    public SocketChannel getChannel() {
        return this.channel;
    }

    /**
     * @return the cookie of the management messages; before the first, the order's cookie; never
     *         null
     */
    public String getCookie() {
        // An other-initiated session has no order, so it gets the empty string until a message
        // brings a cookie.
        if (this.cookie != null) {
            return this.cookie;
        }
        if (this.order != null && this.order.getXferParams().cookie != null) {
            return this.order.getXferParams().cookie;
        }
        return "";
    }

    /**
     * @return the version of the management messages; before the first, the order's
     */
    public Version getFaspVersion() {
        if (this.faspVersion != null) {
            return this.faspVersion;
        }
        // An other-initiated session with no message yet gets Version.DEFAULT; send and
        // processMgmtMessage both pick their version through this method.
        return this.order != null ? this.order.getXferParams().getVersion() : Version.DEFAULT;
    }

    public long getInstantRateKbps() {
        return this.instantRateKbps;
    }

    public String getJobId() {
        return this.jobId;
    }

    /**
     * @return the job order; null for an other-initiated session
     */
    public JobOrder getOrder() {
        return this.order;
    }

    public long getTotalElapsedMs() {
        return this.totalElapsedMs;
    }

    public long getTotalTransferredBytes() {
        return this.totalTransferredBytes;
    }

    public long getTotalWrittenBytes() {
        return this.totalWrittenBytes;
    }

    abstract DefaultHandler getXMLParser();

    /**
     * Fails the session with INTERNAL_ERROR.
     *
     * @param description what went wrong
     */
    void handleInternalError(final String description) {
        // Unlike fail, this sets the fields directly and does not go through processMgmtMessage,
        // so no version handler sees the error.
        setState(State.FAILED);
        setErrCode(FaspError.INTERNAL_ERROR);
        setErrDescription(description);
    }

    /**
     * Notifies the session listeners, the newest first.
     *
     * @param event the event
     */
    protected void invokeListeners(final Object event) {
        // getListenerList returns class and listener pairs in one flat array. i therefore steps by
        // 2 from the last pair to the first, and that backward walk notifies the newest listener
        // first.
        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Entries stored under other keys, such as a subclass's own listener kind, are
            // skipped.
            if (listeners[i] == SessionListener.class) {
                ((SessionListener) listeners[i + 1]).sessionEvent(event, this);
            }
        }
    }

    private boolean isConnected() {
        // A closed channel counts as not connected, so cancel and setRate take their disconnected
        // paths once the connection drops.
        return this.channel != null && this.channel.isOpen();
    }

    /**
     * @return true once the session is FINISHED or FAILED
     */
    public boolean isFinished() {
        return getState() == State.FINISHED || getState() == State.FAILED;
    }

    /**
     * @return true for a session that a receiving transfer program reported on its own
     */
    public boolean isOtherInitiated() {
        return this.otherInitiated;
    }

    @Override
    protected void processFasp1MgmtMessage(final FaspMessage message) {
        // A missing or non-numeric code becomes -1, which is mapped like any other code; the parse
        // failure is logged.
        processSessionMessage(message,
                FaspError.fromFasp1Code(ConversionUtils.intFromString(message.getCode(), -1, true)));
    }

    @Override
    protected void processFasp2MgmtMessage(final FaspMessage message) {
        processSessionMessage(message,
                FaspError.fromFasp2Code(ConversionUtils.intFromString(message.getCode(), -1, true)));
    }

    /**
     * Keeps the cookie, session id and version the message carries, then hands it on by version.
     *
     * @param message the management message
     * @throws IOException if a subclass fails to answer the message
     */
    void processMgmtMessage(final FaspMessage message) throws IOException {
        // An empty cookie or session id is ignored, so a message that omits them keeps the values
        // from earlier messages.
        if (message.getCookie().length() > 0) {
            this.cookie = message.getCookie();
        }
        if (message.getSessionId().length() > 0) {
            this.sessionId = message.getSessionId();
        }
        // A null version also keeps the earlier one. The dispatch below therefore uses this
        // message's version if it has one, else the latest known, else the order's.
        if (message.getVersion() != null) {
            this.faspVersion = message.getVersion();
        }
        // Every version other than FASP1 goes to the FASP2 handler.
        if (getFaspVersion() == Version.FASP1) {
            processFasp1MgmtMessage(message);
        } else {
            processFasp2MgmtMessage(message);
        }
    }

    /**
     * Updates the session's own state and totals; a file's messages leave the state alone.
     */
    private void processSessionMessage(final FaspMessage message, final FaspError error) {
        // Only SESSION, DONE and ERROR change the state. ERROR also records the mapped code and
        // the message's description; other types update only the totals.
        switch (message.getType()) {
        case SESSION:
            setState(State.TRANSFERRING);
            break;
        case DONE:
            setState(State.FINISHED);
            break;
        case ERROR:
            setState(State.FAILED);
            setErrCode(error);
            setErrDescription(message.getDescription());
            break;
        default:
            break;
        }
        // Each total falls back to its current value when its field is missing or not a number,
        // and such fields are not logged.
        this.totalTransferredBytes = ConversionUtils.longFromString(message.getTransferBytes(),
                this.totalTransferredBytes, false);
        this.totalWrittenBytes = ConversionUtils.longFromString(message.getFileBytes(),
                this.totalWrittenBytes, false);
        // Elapsed time arrives in microseconds. The fallback is scaled up by 1000 so that dividing
        // by 1000 gives back the old value. With 2500 ms kept and the field missing, the fallback
        // is 2500000 and 2500000 / 1000 = 2500; with the field "3000000" the total becomes 3000
        // ms.
        this.totalElapsedMs = ConversionUtils.longFromString(message.getElapsedUsec(),
                this.totalElapsedMs * 1000, false) / 1000;
        this.instantRateKbps = ConversionUtils.longFromString(message.getRate(), this.instantRateKbps, false);
    }

    private void send(final FaspMessage message) throws FaspManagerException {
        // Every outgoing message carries the latest session id and is written with the latest
        // known version.
        message.setSessionId(this.sessionId);
        try {
            sendMgmtMessage(message, getFaspVersion());
        } catch (final IOException e) {
            throw new FaspManagerException("Failed to send " + message.getType() + " to session " + getJobId(), e);
        }
    }

    /**
     * Writes a message on the management connection.
     *
     * @param message the message
     * @param version the version whose header the message carries
     * @throws IOException if the message could not be written
     */
    void sendMgmtMessage(final FaspMessage message, final Version version) throws IOException {
        // Both callers of send, cancel and setRate, check isConnected before a message reaches
        // this write.
        message.write(this.channel, null, version);
    }

    /**
     * Called with the management connection when the session's first message arrives.
     *
     * @param channel the management connection
     */
    synchronized void setChannel(final SocketChannel channel) {
        // Synchronized with notifyAll, so the watcher thread of start, which waits on this object
        // for a connection, wakes as soon as one is set.
        this.channel = channel;
        notifyAll();
    }

    protected void setEtaS(final long etaS) {
        this.etaS = etaS;
    }

    void setJobId(final String jobId) {
        this.jobId = jobId;
    }

    /**
     * Changes the rate of the running transfer.
     *
     * @return false if the session has no management connection, otherwise true
     * @throws FaspManagerException if the rate message could not be sent
     */
    public boolean setRate(final int targetRateKbps, final int minimumRateKbps, final Policy policy,
            final Priority priority) throws FaspManagerException {
        // Without a connection nothing is sent and nothing fails; the false return is the only
        // signal.
        if (!isConnected()) {
            return false;
        }
        final FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.RATE);
        message.setRate(targetRateKbps);
        message.setMinRate(minimumRateKbps);
        message.setAdaptive(policy);
        message.setPriority(priority);
        send(message);
        return true;
    }

    /**
     * Starts the transfer program of the order, reporting to the management port. If it cannot be
     * started, or ends without a management connection and without reporting its end, the session
     * fails with INTERNAL_ERROR.
     *
     * @param mgmtPort the management port of the manager
     * @throws FaspManagerException if the command could not be built
     */
    public void start(final int mgmtPort) throws FaspManagerException {
        // If building the command throws, nothing is launched and the state is left as it was.
        final String[] command = getOrder().buildCommand(mgmtPort, getJobId());
        // stderr is merged into stdout so the watcher's single reader drains both. A stream left
        // undrained can fill its pipe and stall the program.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The entries from buildEnv are added to the inherited environment and replace variables
        // of the same name.
        builder.environment().putAll(buildEnv());
        try {
            this.process = builder.start();
        } catch (final IOException e) {
            // A launch failure fails the session through fail, so the state turns FAILED through
            // the same message path as a program error.
            fail(FaspError.INTERNAL_ERROR, "Failed to start " + command[0] + ": " + e.getLocalizedMessage());
            return;
        }
        // The process is held in a local variable, so the watcher keeps watching this launch even
        // if the field changes later.
        final Process started = this.process;
        final Thread watcher = new Thread(() -> watch(started), "Session " + getJobId());
        // As a daemon, the watcher does not keep the JVM alive while the program runs.
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Logs the output of the transfer program and waits for it to end.
     */
    private void watch(final Process started) {
        // Reading to the end of the stream logs the output and keeps the pipe drained; readLine
        // returns null once the program closes its output.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                LOGGER.debug("ascp " + getJobId() + ": " + line);
            }
            final int exitCode = started.waitFor();
            // Waiting on this object lets setChannel's notifyAll cut the grace period short. wait
            // releases the lock, so setChannel can run in the meantime.
            synchronized (this) {
                if (this.channel == null && !isFinished()) {
                    wait(CONNECTION_GRACE_MS);
                }
            }
            // A session with a connection is failed by the manager when the connection drops.
            if (this.channel == null && !isFinished()) {
                // The exit code goes into the description, e.g. "ascp exited with code 1 before
                // reporting its end".
                fail(FaspError.INTERNAL_ERROR, "ascp exited with code " + exitCode + " before reporting its end");
            }
        } catch (final IOException | InterruptedException e) {
            // An interrupt ends the watch with a warning and does not fail the session.
            LOGGER.warn(e.getLocalizedMessage(), e);
        }
    }
}
