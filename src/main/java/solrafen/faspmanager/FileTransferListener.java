package solrafen.faspmanager;

import java.util.EventListener;

/**
 * FileTransferListener receives the events of file transfer sessions.
 */
public interface FileTransferListener extends EventListener {
    /**
     * @param event what happened
     * @param session the session it happened in
     */
    public void fileSessionEvent(FileTransferSession.Event event, FileTransferSession session);
}
