package solrafen.faspmanager;

/**
 * Decides whether a session that asks for authorization may go on. See
 * {@link FaspManager#setAuthorizer(SessionAuthorizer)}.
 */
public interface SessionAuthorizer {
    /**
     * @param session the session that asks
     * @return true to allow the session, false to deny it
     */
    public boolean authorizationRequest(Session session);
}
