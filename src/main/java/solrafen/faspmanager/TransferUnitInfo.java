package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.XMLUtils;

import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * State of one transfer unit, updated from manager messages. toString writes it as XML whose
 * element names match the field names.
 */
public class TransferUnitInfo {
    public enum State {
        FAILED("Error"), FINISHED("Complete"), STOPPED("Stopped"), TRANSFERRING("Transferring");

        private State(String description) {
            this.description = description;
        }

        private String description;

        public String toString() {
            return description;
        }
    };

    /**
     * SAX handler that assigns each element's text to the field of the same name on tui, by
     * reflection.
     */
    class TransferUnitInfoXMLParser extends DefaultHandler {
        String currentElementContent = null;

        TransferUnitInfo tui = null;

        TransferUnitInfoXMLParser(TransferUnitInfo tui) {
            this.tui = tui;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Text that arrives after an element has ended, such as whitespace between elements,
            // is logged and dropped.
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }
            // SAX may deliver one element's text in several calls, so the pieces are joined here.
            currentElementContent += new String(ch, start, length);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // The root element is named after the runtime class's simple name and matches no
            // field.
            if (qName.equals(tui.getClass().getSimpleName())) { return; }
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }
            try {
                // The value is always a String, so only String fields take it. Any failure is
                // logged and the element is skipped. The lookup uses the runtime class's own
                // declared fields.
                tui.getClass().getDeclaredField(qName).set(tui, currentElementContent);
            } catch (Exception e) {
                LOGGER.error("Error parsing Transfer Unit Info XML", e);
            }
            currentElementContent = null;
        }

        /**
         * Implementation of DefaultHandler method
         * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            super.startElement(uri, localName, qName, atts);
            // Starts a fresh buffer for each element.
            currentElementContent = "";
        }

    }

    private static Logger LOGGER = LoggerFactory.getLogger(TransferUnitInfo.class);

    private FaspError errCode = FaspError.NO_ERROR;

    private String errDescription = "";
    /**
     * Random for each instance. It is not part of equals or the XML.
     */
    private UUID ID = UUID.randomUUID();
    private String name = null;

    private State state = State.STOPPED;

    protected TransferUnitInfoXMLParser transferUnitInfoXMLParser = new TransferUnitInfoXMLParser(this);

    /**
     * Implementation of Object method.
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is by name only, and two units whose names are both null are equal.
        TransferUnitInfo t = (TransferUnitInfo)obj;
        if (obj == null) { return false; }
        if (name == null) { return t.getName() == null; }
        return name.equals(t.getName());
    }

    /**
     * Implementation of Object method, by name like equals.
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Get FaspError.
     * @return The FASPError, represented as an enum instance.
     */
    public FaspError getErrCode() {
        return errCode;
    }

    /**
     * Get error description.
     * @return Returns the error description.
     */
    public String getErrDescription() {
        return errDescription;
    }

    /**
     * Returns the the ID of the transfer unit info result.
     * @return Returns the transfer unit info result ID.
     */
    public UUID getID() {
        return ID;
    }

    protected Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Looks up methods declared on TransferUnitInfo itself, never on a subclass.
        return TransferUnitInfo.class.getDeclaredMethod(name, parameterTypes);
    }

    /**
     * Returns the last known name of the transfer unit.  Note that the name of the transfer unit may change as the
     * file transfer proceeds.  This name only represents the last known name and may not be the current name.
     * @return Returns the last known name of this transfer unit.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the state of the transfer unit.
     * @return Returns the state of this transfer unit.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns a text description representing the transfer unit state.
     * @return a text description represent the state.
     */
    public String getStatusString() {
        return getState().toString();
    }

    /**
     * The name always comes from the file field. FILEERROR marks the unit FAILED, and an
     * unparsable code falls back to -1. Message types other than these three leave the state
     * unchanged.
     */
    protected void processFasp1MgmtMessage(FaspMessage message) {
        this.name = message.getFile();
        if (message.getType() == FaspMessage.Type.FILEERROR) {
            this.state = State.FAILED;
            this.errCode = FaspError.fromFasp1Code(ConversionUtils.intFromString(message.getCode(), -1, true));
            this.errDescription = message.getDescription();
        } else if (message.getType() == FaspMessage.Type.STATS) {
            this.state = State.TRANSFERRING;
        } else if (message.getType() == FaspMessage.Type.STOP) {
            this.state = State.FINISHED;
        }
    }

    protected void processFasp2MgmtMessage(FaspMessage message) {
        this.name = message.getFile();
        // getFile() must not be null. When the file is empty, the channel becomes the name.
        if (message.getFile().length() > 0) {
            this.name = message.getFile();
        } else {
            this.name = message.getChannel();
        }
        if (message.getType() == FaspMessage.Type.FILEERROR) {
            this.state = State.FAILED;
            this.errCode = FaspError.fromFasp2Code(ConversionUtils.intFromString(message.getCode(), -1, true));
            this.errDescription = message.getDescription();
        } else if (message.getType() == FaspMessage.Type.STATS) {
            this.state = State.TRANSFERRING;
        } else if (message.getType() == FaspMessage.Type.STOP) {
            this.state = State.FINISHED;
        }
    }

    protected void setErrCode(FaspError errCode) {
        this.errCode = errCode;
    }

    protected void setErrDescription(String errDescription) {
        this.errDescription = errDescription;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        String s = "";
        s += XMLUtils.tag("errCode", errCode + "");
        s += XMLUtils.tag("errDescription", errDescription);
        s += XMLUtils.tag("name", name);
        s += XMLUtils.tag("state", state + "");
        return XMLUtils.tag("TransferUnitInfo", s);
    }
}
