package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job is the abstract base class for all FASP manager jobs, e.g.
 * FileTransferJob.
 * <p>
 * FileTransferJob is used to set the FileTransferOrder, FileTransferListener,
 * cancel the job and get information about the job.
 */
public abstract class Job {
	private final static Logger LOGGER = LoggerFactory.getLogger(Job.class);

    /**
     * The states that describe the state of a job.
     */
    public enum State {
        CANCELED, 
        DONE, 
        ERROR, 
        NOT_STARTED, 
        STARTED
    }

    /**
     * Fixed at construction. FileTransferJob passes it to its session.
     */
    private String jid = "" + MiscUtils.genRandNum();
    private JobOrder order;
    private Session session;
    private long startTime;
    private State state = State.NOT_STARTED;

    /**
     * Instantiates a new job.
     *
     * @param order The job order
     */
    protected Job(final JobOrder order) {
        this.order = order;
    }

    /**
     * Cancels the job.
     *
     * @throws FaspManagerException the fasp manager exception
     */
    public void cancel() throws FaspManagerException {
        // A finished job is still canceled; this is only logged, and the state below replaces DONE
        // or ERROR.
        if (isFinished()) {
            LOGGER.debug("Job is already finished: id=" + getJobId());
        }

        LOGGER.info("Canceling job: id=" + getJobId());

        // The session is told to cancel only when the job was started. The state becomes CANCELED
        // in every case.
        if (getState() == State.STARTED) {
            this.session.cancel();
        }

        setState(State.CANCELED);
    }

    /**
     * Gets the job id.
     *
     * @return The job id associated with the instance of the job
     */
    public String getJobId() {
        return this.jid;
    }

    /**
     * Gets the job order.
     *
     * @return The order associated with the job
     */
    public JobOrder getOrder() {
        return this.order;
    }

    /**
     * Gets the XferSession for this job.
     *
     * @return The session associated with the job
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * Gets the start time.
     *
     * @return The start time of the job
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Gets the state of the job.
     *
     * @return The state of the job
     */
    public State getState() {
        return this.state;
    }

    /**
     * Checks if the job is finished.
     *
     * @return Is the job finished
     */
    public boolean isFinished() {
        // CANCELED is not counted as finished.
        return (getState() == State.ERROR) || (getState() == State.DONE);
    }

    /**
     * Sets the rate of the job. The rate is only sent to the session when the
     * job's state is STARTED.
     *
     * @param pTargetRateKbps Target rate in kBits per second
     * @param pMinimumRateKbps Minimum rate in kBits per second
     * @param pPolicy {@link Policy}
     * @param pPriority {@link Priority}
     * @return false if the job has not started or the session rejected the
     *         rate, otherwise true
     * @throws FaspManagerException Job setRate error
     */
    public boolean setRate(final int pTargetRateKbps,
            final int pMinimumRateKbps, final Policy pPolicy,
            final Priority pPriority) throws FaspManagerException {
        boolean retval = true;

        if (isFinished()) {
            LOGGER.debug("Job is already finished: id=" + getJobId());
        }

        LOGGER.info("Setting rate parameters for job: id=" + getJobId()
                + " target=" + pTargetRateKbps + " minimum=" + pMinimumRateKbps
                + " policy=" + pPolicy + " priority=" + pPriority);

        // Only a STARTED job forwards the rate. NOT_STARTED returns false, and CANCELED, DONE and
        // ERROR return true without sending anything.
        if (getState() == State.STARTED) {
            retval = this.session.setRate(pTargetRateKbps, pMinimumRateKbps,
                    pPolicy, pPriority);
        } else if (getState() == State.NOT_STARTED) {
            retval = false;
        }

        return retval;
    }

    /**
     * Sets the session for this job.
     *
     * @param session set the XferSession associated with this job
     */
    protected void setSession(final Session session) {
        this.session = session;
    }

    /**
     * Sets the state of the job.
     *
     * @param state The state to set the job in
     */
    protected void setState(final State state) {
        // Performs no transition check. It is also called from session events through
        // FileTransferJob.
        this.state = state;
    }

    /**
     * Starts the job.
     *
     * @param mgmtPort the mgmt port
     * @throws FaspManagerException the fasp manager exception
     */
    protected void start(final int mgmtPort) throws FaspManagerException {
        // A job starts only from NOT_STARTED, so a job that reached ERROR cannot be started again.
        // The start time is in epoch milliseconds and is recorded before the session starts.
        if (getState() == State.NOT_STARTED) {
            this.startTime = System.currentTimeMillis();

            this.session.start(mgmtPort);

            if (this.session.getState() == Session.State.FAILED) {
                setState(State.ERROR);
            } else {
                setState(State.STARTED);
            }

            return;
        }

        final String error = "Job with id " + getJobId()
                + " cannot be started from state " + getState();
        LOGGER.error(error);
        throw new FaspManagerException(error);
    }
}
