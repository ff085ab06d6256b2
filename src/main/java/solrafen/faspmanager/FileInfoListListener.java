/*
 * Callback interface for changes to a session's file list: FileTransferSession fires added for a
 * newly seen file, removed when the list exceeds its limit, and updated afterwards.
 */
package solrafen.faspmanager;

import java.util.EventListener;

/**
 * FileInfoListListener receives events when the TransferSession FileInfoList changes.
 */
public interface FileInfoListListener extends EventListener {
    public void fileAdded(FileTransferSession fileTransferSession, FileInfo file);

    public void fileRemoved(FileTransferSession fileTransferSession, FileInfo file);

    public void fileUpdated(FileTransferSession fileTransferSession, FileInfo file);
}
