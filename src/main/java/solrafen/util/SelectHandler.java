package solrafen.util;

import java.nio.channels.SocketChannel;

/**
 * Receives the events of the connections that a {@link SelectThread} serves.
 */
public interface SelectHandler {
    /**
     * A connection was accepted.
     *
     * @return the handler for the new channel's later events
     */
    SelectHandler selectAccepted(SocketChannel socketChannel);

    /**
     * The channel has data to read, or its peer closed it.
     */
    void selectRead(SocketChannel socketChannel);

    /**
     * The channel was closed, by its peer or by this handler. Called once a channel.
     */
    void selectClosed(SocketChannel socketChannel);
}
