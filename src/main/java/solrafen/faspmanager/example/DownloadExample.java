/*
 * Runs one download from start to finish. It starts the manager singleton and submits a job that
 * copies a remote file into a local directory, with path creation on. The main thread then blocks
 * on a latch until the listener sees the session stop or fail. Finally it prints the job's state
 * and error description and stops the manager.
 */
package solrafen.faspmanager.example;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferJob;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.XferParams;

import java.util.concurrent.CountDownLatch;

/**
 * Downloads one file through FaspManager and prints each event.
 * Arguments: remote file, local directory, and optionally host, user and password.
 */
public class DownloadExample {
    public static void main(String[] args) throws Exception {
        // Host, user and password fall back to defaults when not given. The first two arguments
        // are required: args[0] and args[1] are read without a length check.
        String host = args.length > 2 ? args[2] : "localhost";
        String user = args.length > 3 ? args[3] : "transfer_user";
        String password = args.length > 4 ? args[4] : "secret";

        FaspManager fm = FaspManager.getSingleton();
        fm.init();

        RemoteFileTransferLocation source = new RemoteFileTransferLocation(host, user, password);
        source.addPath(args[0]);
        LocalFileTransferLocation destination = new LocalFileTransferLocation();
        destination.addPath(args[1] + "/");
        XferParams params = new XferParams();
        params.createPath = true;

        CountDownLatch ended = new CountDownLatch(1);
        FileTransferJob job = new FileTransferJob(new FileTransferJobOrder(source, destination, params),
                (event, session) -> {
                    System.out.println(event + ": " + event.getDescription()
                            + " (" + session.getTotalWrittenBytes() + " bytes written)");
                    if (event == FileTransferSession.Event.SESSION_STOP
                            || event == FileTransferSession.Event.SESSION_ERROR) {
                        ended.countDown();
                    }
                });
        fm.submitJob(job);
        // Without the latch, main would reach fm.stop() before the transfer ends.
        ended.await();

        System.out.println("Job " + job.getState() + " " + job.getSession().getErrDescription());
        fm.stop();
    }
}
