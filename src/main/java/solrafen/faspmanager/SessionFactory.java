package solrafen.faspmanager;

/**
 * Creates the sessions of a {@link FaspManager}. See
 * {@link FaspManager#setSessionFactory(SessionFactory)}.
 */
public interface SessionFactory {
    /**
     * @param order the submitted job order
     * @return a session that carries out the order
     */
    public Session createSession(JobOrder order);

    /**
     * @param sessionClass the kind of session a management connection reports, for a transfer
     *        that this manager did not start
     * @return a session of that kind
     */
    public Session createSession(Class<? extends Session> sessionClass);
}
