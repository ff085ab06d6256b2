/*
 * Holds per-file transfer counters (contiguous, total, written and start bytes, plus a percentage)
 * that the owning session updates from FASP management messages. FileTransferSession creates one
 * instance per file name and passes each FILEERROR, STATS or STOP message to
 * processFasp1MgmtMessage or processFasp2MgmtMessage according to the message version. Each
 * handler lets the superclass take its share of the message first, then overwrites only the
 * counters whose text fields are non-empty. The progress percentage is recomputed from written and
 * total bytes on every message.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.XMLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileInfo provides information about a particular file.
 */
public class FileInfo extends TransferUnitInfo {
	private final static Logger LOGGER = LoggerFactory.getLogger(FileInfo.class);

    private long contiguousBytes = 0;
    private int progressPct;
    private long sizeBytes = 0;
    private long startByte = 0;
    private long writtenBytes = 0;

    public long getContiguousBytes() {
        return this.contiguousBytes;
    }

    /**
     * Copies the value of every field reported by getFields(), which is public fields only,
     * including inherited ones, from this instance onto a fresh FileInfo; an access failure is
     * logged and that field skipped rather than thrown.
     */
    FileInfo getCopy() {
        FileInfo infoNew = new FileInfo();
        for (Field field : infoNew.getClass().getFields()) {
            try {
                field.set(infoNew, field.get(this));
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }

        return infoNew;
    }

    /**
     * Resolves the method on FileInfo first, including non-public declared ones, and falls back to
     * the superclass lookup only when FileInfo itself does not declare it.
     */
    @Override
	protected Method getMethod(final String methodName, final Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method;

        try {
            method = FileInfo.class.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            method = super.getMethod(methodName, parameterTypes);
        }

        return method;
    }

    public int getProgressPct() {
        return this.progressPct;
    }

    public long getSizeBytes() {
        return this.sizeBytes;
    }

    public long getStartByte() {
        return this.startByte;
    }

    public long getWrittenBytes() {
        return this.writtenBytes;
    }

    @Override
	protected void processFasp1MgmtMessage(final FaspMessage faspMgmt) {
        super.processFasp1MgmtMessage(faspMgmt);

        // An empty field means the message did not carry the value, so the previous counter is
        // kept instead of being reset.
        if (faspMgmt.getBytesCont().length() > 0) {
            this.contiguousBytes = ConversionUtils.longFromString(faspMgmt.getBytesCont(), -1, true);
        }

        if (faspMgmt.getSize().length() > 0) {
            this.sizeBytes = ConversionUtils.longFromString(faspMgmt.getSize(), -1, true);
        }

        if (faspMgmt.getWritten().length() > 0) {
            this.writtenBytes = ConversionUtils.longFromString(faspMgmt.getWritten(), -1, true);
        }

        // Integer percentage of written over total, truncated; for example 500 written of 2000
        // gives 500 * 100 / 2000 = 25. A zero or negative size skips the update and leaves the old
        // percentage, which also avoids dividing by zero.
        if (this.sizeBytes > 0) {
            this.progressPct = (int) (this.writtenBytes * 100 / this.sizeBytes);
        }

        if (faspMgmt.getStartByte().length() > 0) {
            this.startByte = ConversionUtils.longFromString(faspMgmt.getStartByte(), -1, true);
        }
    }

    /**
     * Same field handling as the FASP1 variant, applied to version 2 messages after the superclass
     * has processed them.
     */
    @Override
	protected void processFasp2MgmtMessage(final FaspMessage faspMgmt) {
        super.processFasp2MgmtMessage(faspMgmt);

        if (faspMgmt.getBytesCont().length() > 0) {
            this.contiguousBytes = ConversionUtils.longFromString(faspMgmt.getBytesCont(), -1, true);
        }

        if (faspMgmt.getSize().length() > 0) {
            this.sizeBytes = ConversionUtils.longFromString(faspMgmt.getSize(), -1, true);
        }

        if (faspMgmt.getWritten().length() > 0) {
            this.writtenBytes = ConversionUtils.longFromString(faspMgmt.getWritten(), -1, true);
        }

        if (this.sizeBytes > 0) {
            this.progressPct = (int) (this.writtenBytes * 100 / this.sizeBytes);
        }

        if (faspMgmt.getStartByte().length() > 0) {
            this.startByte = ConversionUtils.longFromString(faspMgmt.getStartByte(), -1, true);
        }
    }

    protected void setContiguousBytes(final long contiguousBytes) {
        this.contiguousBytes = contiguousBytes;
    }

    protected void setProgressPct(final int progressPct) {
        this.progressPct = progressPct;
    }

    protected void setSizeBytes(final long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    protected void setStartBytes(final long startBytes) {
        this.startByte = startBytes;
    }

    protected void setWrittenBytes(final long writtenBytes) {
        this.writtenBytes = writtenBytes;
    }

    /**
     * Nests the superclass output with the size, contiguous and written byte tags inside a
     * FileInfo element; the percentage and start byte are not emitted.
     */
    @Override
	public String toString() {
        String s = super.toString();
        s += XMLUtils.tag("sizeBytes", "" + this.sizeBytes);
        s += XMLUtils.tag("contiguousBytes", "" + this.contiguousBytes);
        s += XMLUtils.tag("writtenBytes", "" + this.writtenBytes);
        return XMLUtils.tag("FileInfo", s);
    }
}
