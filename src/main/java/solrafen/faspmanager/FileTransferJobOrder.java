package solrafen.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileTransferJobOrder is a order object that a FileTransferJob object is built
 * from. It contains the transfer source, destination, port, security policy and
 * network information for the FileTransferJob.
 */
public class FileTransferJobOrder extends JobOrder {
	private final static Logger LOGGER = LoggerFactory.getLogger(FileTransferJobOrder.class);

    private static final long serialVersionUID = -3292566716821264032L;

    /**
     * Each constructor pairs one local end with one remote end, so both ends are never the same
     * kind.
     */
    public FileTransferJobOrder(final LocalFileTransferLocation source,
            final RemoteFileTransferLocation destination,
            final XferParams xferParams) {
        super(source, destination, xferParams);
    }

    public FileTransferJobOrder(final RemoteFileTransferLocation source,
            final LocalFileTransferLocation destination,
            final XferParams xferParams) {
        super(source, destination, xferParams);
    }

    @Override
	public FileTransferLocation getClient() {
        // These casts rely on the locations and parameters stored through the constructors and the
        // setters below.
        return (FileTransferLocation) super.getClient();
    }

    @Override
	public FileTransferLocation getDestination() {
        return (FileTransferLocation) super.getDestination();
    }

    @Override
	public RemoteFileTransferLocation getServerLocation() {
        return (RemoteFileTransferLocation) super.getServerLocation();
    }

    @Override
	public FileTransferLocation getSource() {
        return (FileTransferLocation) super.getSource();
    }

    @Override
	public XferParams getXferParams() {
        return (XferParams) super.getXferParams();
    }

    /**
     * Sets the destination Location object. This Location object must be of
     * FileTransferLocation class.
     *
     * @param destination Location
     */
    @Override
	public void setDestination(final FileTransferLocation destination) {
        // The parameter is already typed as FileTransferLocation, so this check fails only for
        // null. The value is stored either way; the error is only logged.
        if (!(destination instanceof FileTransferLocation)) {
            LOGGER.error(
                    "destination argument must be an instance of FileTransferLocation");
        }

        super.setDestination(destination);
    }

    /**
     * Sets the source location in this order. This source Location object must
     * be of FileTransferLocation class.
     *
     * @param source The source Location object
     */
    @Override
	public void setSource(final FileTransferLocation source) {
        if (!(source instanceof FileTransferLocation)) {
            LOGGER.error(
                    "source argument must be an instance of FileTransferLocation");
        }

        super.setSource(source);
    }

    /**
     * Sets the XferParams for this order. The xfer parameters must be of
     * XferParams class.
     *
     * @param xferParams Xfer Parameters for the order
     */
    @Override
	public void setXferParams(final SharedXferParams xferParams) {
        // This catches null and any other SharedXferParams subtype. The value is still stored, and
        // getXferParams would then throw ClassCastException when it casts it.
        if (!(xferParams instanceof XferParams)) {
            LOGGER.error(
                    "xferParams argument must be an instance of XferParams");
        }

        super.setXferParams(xferParams);
    }

    @Override
	public boolean validate() {
        // Base validation runs first. Its failure returns immediately without the content
        // protection checks.
        if (super.validate() == false) {
            return false;
        }

        final XferParams xferParams = getXferParams();

        // ENCRYPT is allowed only for uploads and DECRYPT only for downloads. OFF passes in either
        // direction.
        if ((xferParams.contentProtection == ContentProtection.ENCRYPT)
                && !isUpload()) {
            this.validationError = "Content protection (encryption at rest) is only supported for uploads.";
        } else if ((xferParams.contentProtection == ContentProtection.DECRYPT)
                && isUpload()) {
            this.validationError = "Decryption of protected content is only supported for downloads.";
        }

        // Any non-null validationError fails the order, including one stored before this call.
        if (this.validationError != null) {
            return false;
        }

        return true;
    }
}
