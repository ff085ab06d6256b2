package solrafen.faspmanager;

import java.util.EventListener;

/**
 * SessionListener receives the events of sessions of any kind.
 */
public interface SessionListener extends EventListener {
    /**
     * @param event what happened, e.g. a {@link FileTransferSession.Event}
     * @param session the session it happened in
     */
    public void sessionEvent(Object event, Session session);
}
