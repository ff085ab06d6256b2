/*
 * Answers both kinds of session request with a FileTransferSession: one built for a submitted
 * order, or an other-initiated one with no order.
 */
package solrafen.faspmanager;

/**
 * The session factory a {@link FaspManager} uses unless another is set. File transfer is the
 * only kind of session it makes.
 */
public class DefaultSessionFactory implements SessionFactory {
    /**
     * @return a {@link FileTransferSession} for the order, a {@link FileTransferJobOrder}
     */
    @Override
    public Session createSession(final JobOrder order) {
        return new FileTransferSession(order);
    }

    /**
     * @return a {@link FileTransferSession} for a transfer that this manager did not start
     */
    @Override
    public Session createSession(final Class<? extends Session> sessionClass) {
        // sessionClass is not read, so every kind a connection reports gets a FileTransferSession.
        return new FileTransferSession();
    }
}
