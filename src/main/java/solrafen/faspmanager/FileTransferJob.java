/*
 * Wraps a FileTransferSession built from the order and this job's id and keeps the job state in
 * step with the session through an internal listener.
 */
package solrafen.faspmanager;

/**
 * FileTransferJob is used to set the FileTransferOrder, FileTransferListener,
 * cancel the job and get information about the job.
 */
public class FileTransferJob extends Job {
    /**
     * Sets the job to ERROR when the session reports FAILED and to DONE when it reports FINISHED;
     * for every other session state the job state is left unchanged.
     */
    private class JobStateListener implements FileTransferListener {
        @Override
		public void fileSessionEvent(final FileTransferSession.Event event,
                final FileTransferSession session) {
            switch (session.getState()) {
            case FAILED:
                setState(Job.State.ERROR);
                break;

            case FINISHED:
                setState(Job.State.DONE);
                break;

            default:
                break;
            }
        }
    }

    public FileTransferJob(final FileTransferJobOrder jobOrder) {
        super(jobOrder);

        final FileTransferSession session = new FileTransferSession(jobOrder,
                getJobId());
        session.addListener(new JobStateListener());
        setSession(session);
    }

    public FileTransferJob(final FileTransferJobOrder jobOrder,
            final FileTransferListener listener) {
        super(jobOrder);
        final FileTransferSession session = new FileTransferSession(jobOrder,
                getJobId());
        // The caller's listener is registered before the state listener.
        session.addListener(listener);
        session.addListener(new JobStateListener());
        setSession(session);
    }
}
