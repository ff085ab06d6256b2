/*
 * Runs a single-threaded accept-and-read loop for a loopback server socket. startServer must run
 * before start(), since it opens the selector and registers the server channel that run() waits
 * on. The handler given there answers accepts, and each accepted channel is registered with
 * whatever handler selectAccepted returns. run() and terminate() share the selector and the
 * running flag, and whichever ends the loop closes every registered channel.
 */
package solrafen.util;

import solrafen.faspmanager.Environment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server socket on the loopback address whose connections are served on this thread by
 * {@link SelectHandler}s.
 */
public class SelectThread extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectThread.class);

    private Selector selector;

    private ServerSocketChannel serverChannel;

    /**
     * Volatile because terminate() clears it from another thread; the loop checks it only after
     * select() returns, hence the wakeup() there.
     */
    private volatile boolean running = true;

    public SelectThread() {
        super("SelectThread");
    }

    /**
     * Binds the server socket on {@link Environment#getDefaultServerPort()}.
     *
     * @return the port bound
     */
    public int startServer(final SelectHandler handler) throws IOException {
        return startServer(Environment.getDefaultServerPort(), handler);
    }

    /**
     * Binds the server socket; accepted connections go to the handler once this thread runs.
     *
     * @return the port bound
     */
    public int startServer(final int port, final SelectHandler handler) throws IOException {
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();
        try {
            serverChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT, handler);
        } catch (IOException e) {
            closeAll();
            throw e;
        }
        // Returns the port actually bound, which differs from the argument when that is 0 and the
        // system picks a free port.
        return serverChannel.socket().getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (running) {
                selector.select();
                for (final SelectionKey key : selector.selectedKeys()) {
                    final SelectHandler handler = (SelectHandler) key.attachment();
                    // isValid() comes first because a key whose channel was closed earlier in this
                    // pass is cancelled, and its ready tests would throw.
                    if (key.isValid() && key.isAcceptable()) {
                        final SocketChannel channel = serverChannel.accept();
                        if (channel != null) {
                            channel.configureBlocking(false);
                            channel.register(selector, SelectionKey.OP_READ, handler.selectAccepted(channel));
                        }
                    } else if (key.isValid() && key.isReadable()) {
                        final SocketChannel channel = (SocketChannel) key.channel();
                        handler.selectRead(channel);
                        // If selectRead closed the channel, that also cancels its key, so
                        // selectClosed runs once for the channel.
                        if (!channel.isOpen()) {
                            handler.selectClosed(channel);
                        }
                    }
                }
                // Cleared after the pass so each ready key is handled once; the selector only adds
                // keys to this set.
                selector.selectedKeys().clear();
            }
        } catch (IOException e) {
            LOGGER.error("Select loop failed", e);
        } finally {
            closeAll();
        }
    }

    /**
     * Ends the loop and closes the server socket and every connection, without calling the
     * handlers. Waits for this thread to end unless called from it; a thread never started
     * closes them here.
     */
    public void terminate() {
        running = false;
        selector.wakeup();
        // A thread never started won't reach run()'s finally, so the sockets are closed here
        // instead.
        if (getState() == State.NEW) {
            closeAll();
        }
        if (Thread.currentThread() != this && isAlive()) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void closeAll() {
        // The server channel is among the registered keys and closes here too; a failure on one
        // channel is logged and the rest still close.
        for (final SelectionKey key : selector.keys()) {
            try {
                key.channel().close();
            } catch (IOException e) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
        }
        try {
            serverChannel.close();
            selector.close();
        } catch (IOException e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
        }
    }
}
