/*
 * Holds one management message exchanged with a fasp process as a set of string fields, parses
 * incoming text into them and serializes them back out. processReadMessage splits a character
 * buffer into newline-terminated lines and passes each to processLine. While no version is known,
 * a line is tested as the version header; after that, each line is matched by prefix against the
 * Property table. Each Property entry pairs a wire prefix with a private field found by
 * reflection, and write and toString walk the same table in declaration order. parseChannelString
 * later splits the parsed channel text into client and server address and port pairs.
 */
package solrafen.faspmanager;

import solrafen.util.AddressListParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the fields of a management message with some routines to parse & store it.
 *
 */

class FaspMessage
{
    /**
     * Kinds of management message; the Type: line is parsed through fromString, and a message that
     * never carries one keeps the default NOP.
     */
    public enum Type
    {
        CANCEL, CHANNELERROR, DONE, ERROR, FILEERROR, INIT, NOP, NOTIFICATION, QUERY, QUERYRSP, RATE, SESSION, STATS, ARGSTOP, STOP;

        /**
         * Compares s against each constant's name exactly and case-sensitively, so "STATS" gives
         * STATS while "stats" falls through to NOP; a null s throws NullPointerException at
         * equals.
         */
        public static Type fromString( String s )
        {
            for ( Type type : Type.values() )
            {
                if ( s.equals( type.toString() ) )
                { return type; }
            }
            // Unknown types are logged and treated as a no-op message
            LOGGER.error("Type " + s + " not found.");
            return NOP; 
        }
    }

    /**
     * Each constant pairs the text that starts a wire line with the name of a FaspMessage field.
     * Declaration order matters: processLine takes the first constant whose prefix starts the
     * line, and write and toString emit fields in this order. The trailing colon in every prefix
     * keeps "Channel:" from matching a "ChannelRcv: ..." line and "Elapsed:" from matching
     * "Elapsedusec: ...". Several prefixes differ from their field names, for example
     * "PreTransferBytes:" fills preXferSourceBytes.
     */
    private static enum Property
    {
        ADAPTIVE( "Adaptive:", "adaptive" ), ARG_SCANS_ATTEMPTED( "ArgScansAttempted:", "argScansAttempted" ), ARG_SCANS_COMPLETED(
                "ArgScansCompleted:", "argScansCompleted" ), BLOCK_INFO( "BlockInfo:", "blockInfo" ), BUFFER_RCV_SIZE(
                "BufferRcvSize:", "bufferReceiveSize" ), BUFFER_RCV_USED( "BufferRcvUsed:", "bufferReceiveUsed" ), BUFFER_SND_SIZE(
                "BufferSndSize:", "bufferSendSize" ), BUFFER_SND_USED( "BufferSndUsed:", "bufferSendUsed" ), BW_INFO( "BWInfo:",
                "bwInfo" ), BW_MEASUREMENT( "BWMeasurement:", "bwMeasurement" ), BYTES_CONT( "Bytescont:", "bytesCont" ), CHANNEL(
                "Channel:", "channel" ), CHANNEL_FASP_RCV( "ChannelFaspRcv:", "channelFaspRcv" ), CHANNEL_FASP_RCV_CONT(
                "ChannelFaspRcvCont:", "channelFaspRcvCont" ), CHANNEL_FASP_SND( "ChannelFaspSnd:", "channelFaspSnd" ), CHANNEL_FASP_SND_CONT(
                "ChannelFaspSndCont:", "channelFaspSndCont" ), CHANNEL_RCV( "ChannelRcv:", "channelRcv" ), CHANNEL_SND(
                "ChannelSnd:", "channelSnd" ), CODE( "Code:", "code" ), COMMAND( "Command:", "command" ), COMMAND_ID(
                "CommandId:", "commandId" ), COOKIE( "Cookie:", "cookie" ), DELAY( "Delay:", "delay" ), DESCRIPTION(
                "Description:", "description" ), DESTINATION( "Destination:", "destination" ), DESTINATION_PORT(
                "DestinationPort:", "destinationPort" ), DIR_CREATES_ATTEMPTED( "DirCreatesAttempted:", "dirCreatesAttempted" ), DIR_CREATES_FAILED(
                "DirCreatesFailed:", "dirCreatesFailed" ), DIR_CREATES_PASSED( "DirCreatesPassed:", "dirCreatesPassed" ), DIR_SCANS_COMPLETED(
                "DirScansCompleted:", "dirScansCompleted" ), DIRECTION( "Direction:", "direction" ), DISK_INFO( "DiskInfo:",
                "diskInfo" ), ELAPSED( "Elapsed:", "elapsed" ), ELAPSED_USEC( "Elapsedusec:", "elapsedUsec" ), ENCRYPTION(
                "Encryption:", "encryption" ), CIPHER( "Cipher:", "cipher" ), END_BYTE( "EndByte:", "endByte" ), FALLBACK_PROTOCOL(
                "FallbackProtocol:", "fallbackProtocol" ), FASP_FILE_ARG_INDEX( "FaspFileArgIndex:", "faspFileArgIndex" ), FASP_FILE_ID(
                "FaspFileID:", "faspFileId" ), FILE( "File:", "file" ), FILE_BYTES( "FileBytes:", "fileBytes" ), FILE_SCANS_COMPLETED(
                "FileScansCompleted:", "fileScansCompleted" ), HOST( "Host:", "host" ), LOCAL_PORT( "LocalPort:", "localPort" ), LOSS(
                "Loss:", "loss" ), MANIFEST_FILE( "ManifestFile:", "manifestFile" ), MIN_RATE( "MinRate:", "minRate" ), NAME(
                "Name:", "name" ), OPERATION( "Operation:", "operation" ), PASSWORD( "Password:", "password" ), PATH_SCANS_ATTEMPTED(
                "PathScansAttempted:", "pathScansAttempted" ), PATH_SCANS_EXCLUDED( "PathScansExcluded:", "pathScansExcluded" ), PATH_SCANS_FAILED(
                "PathScansFailed:", "pathScansFailed" ), PATH_SCANS_IRREGULAR( "PathScansIrregular:", "pathScansIrregular" ), PMTU(
                "PMTU:", "pmtu" ), POLICY( "Policy:", "policy" ), PORT( "Port:", "port" ), PRE_XFER_EXCLUDED(
                "PreTransferExcluded:", "preXferExcluded" ), PRE_XFER_SOURCE_BYTES( "PreTransferBytes:", "preXferSourceBytes" ), PRE_XFER_SOURCE_DIRS(
                "PreTransferDirs:", "preXferSourceDirs" ), PRE_XFER_SOURCE_FILE_COUNT( "PreTransferFiles:",
                "preXferSourceFileCount" ), PRE_XFER_SOURCE_SPECIAL_FILE_COUNT( "PreTransferSpecial:",
                "preXferSourceSpecialFileCount" ), PRIORITY( "Priority:", "priority" ), PROGRESS( "Progress:", "progress" ), QUERY(
                "Query:", "query" ), QUERY_RESPONSE( "QueryResponse:", "queryResponse" ), RATE( "Rate:", "rate" ), RATE_INFO(
                "RateInfo:", "rateInfo" ), REMAINING( "Remaining:", "remaining" ), REMOTE( "Remote:", "remote" ), REMOTE_PORT(
                "RemotePort:", "remotePort" ), RESUME_CHECK( "ResumeCheck:", "resumeCheck" ), RETRY_TIMEOUT_S( "RetryTimeout:",
                "retryTimeoutS" ), REX_INFO( "RexInfo:", "rexInfo" ), SCHEDULING_POLICY( "SchedulingPolicy:",
                "schedulingPolicy" ), SERVICE_LEVEL( "ServiceLevel:", "serviceLevel" ), SESSION_ID( "SessionId:", "sessionId" ), SIZE(
                "Size:", "size" ), SOURCE( "Source:", "source" ), SOURCE_PORT( "SourcePort:", "sourcePort" ), SOURCE_PREFIX(
                "SourcePrefix:", "sourcePrefix" ), START_BYTE( "StartByte:", "startByte" ), STREAM_JOB_ID( "StreamJobId:",
                "streamJobId" ), TCP_PORT( "TcpPort:", "tcpPort" ), TOKEN( "Token:", "token" ), TRANSFER_BYTES(
                "TransferBytes:", "transferBytes" ), TRANSFERS_ATTEMPTED( "TransfersAttempted:", "transfersAttempted" ), TRANSFERS_FAILED(
                "TransfersFailed:", "transfersFailed" ), TRANSFERS_PASSED( "TransfersPassed:", "transfersPassed" ), TRANSFERS_SKIPPED(
                "TransfersSkipped:", "transfersSkipped" ), TRANSPORT( "Transport:", "transport" ), TYPE( "Type:", "type" ), UDP_PORT(
                "UdpPort:", "udpPort" ), USER( "User:", "user" ), USER_STR( "UserStr:", "userStr" ), WRITTEN( "Written:", "written" );
        /**
         * Includes the trailing colon; used both to match incoming lines and as the label written
         * out.
         */
        final String prefix;
        /**
         * Resolved once per constant in the constructor and left null if the lookup fails, since
         * the error is only logged.
         */
        Field field = null;

        private Property( String prefixName, String fieldName )
        {
            prefix = prefixName;
            try
            {
                // getDeclaredField finds private instance fields; reads and writes happen later
                // from FaspMessage's own methods, which may access these private fields
                // reflectively.
                field = FaspMessage.class.getDeclaredField( fieldName );
            }
            catch ( Exception e )
            {
                LOGGER.error(e.getLocalizedMessage(),e);
            }
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger( FaspMessage.class );

    public String getAdaptive()
    {
        return adaptive;
    }

    public String getArgScansAttempted()
    {
        return argScansAttempted;
    }

    public String getArgScansCompleted()
    {
        return argScansCompleted;
    }

    public String getBlockInfo()
    {
        return blockInfo;
    }

    public String getBufferReceiveSize()
    {
        return bufferReceiveSize;
    }

    public String getBufferReceiveUsed()
    {
        return bufferReceiveUsed;
    }

    public String getBufferSendSize()
    {
        return bufferSendSize;
    }

    public String getBufferSendUsed()
    {
        return bufferSendUsed;
    }

    public String getBwInfo()
    {
        return bwInfo;
    }

    public String getBwMeasurement()
    {
        return bwMeasurement;
    }

    public String getBytesCont()
    {
        return bytesCont;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getChannelFaspRcv()
    {
        return channelFaspRcv;
    }

    public String getChannelFaspRcvCont()
    {
        return channelFaspRcvCont;
    }

    public String getChannelFaspSnd()
    {
        return channelFaspSnd;
    }

    public String getChannelFaspSndCont()
    {
        return channelFaspSndCont;
    }

    public String getChannelRcv()
    {
        return channelRcv;
    }

    public String getChannelSnd()
    {
        return channelSnd;
    }

    /**
     * The client and server address and port getters return values set only by parseChannelString,
     * and stay empty until it runs with a four-entry channel.
     */
    public String getClientAppAddr()
    {
        return clientAppAddr;
    }

    public String getClientAppPort()
    {
        return clientAppPort;
    }

    public String getClientAscpAddr()
    {
        return clientAscpAddr;
    }

    public String getClientAscpPort()
    {
        return clientAscpPort;
    }

    public String getCode()
    {
        return code;
    }

    public String getCommand()
    {
        return command;
    }

    public String getCommandId()
    {
        return commandId;
    }

    public String getCookie()
    {
        return cookie;
    }

    public String getDelay()
    {
        return delay;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDestination()
    {
        return destination;
    }

    public String getDestinationPort()
    {
        return destinationPort;
    }

    public String getDirCreatesAttempted()
    {
        return dirCreatesAttempted;
    }

    public String getDirCreatesFailed()
    {
        return dirCreatesFailed;
    }

    public String getDirCreatesPassed()
    {
        return dirCreatesPassed;
    }

    public String getDirection()
    {
        return direction;
    }

    public String getDirScansCompleted()
    {
        return dirScansCompleted;
    }

    public String getDiskInfo()
    {
        return diskInfo;
    }

    public String getElapsed()
    {
        return elapsed;
    }

    public String getElapsedUsec()
    {
        return elapsedUsec;
    }

    public String getEncryption()
    {
        return encryption;
    }
    
    public String getCipher()
    {
        return cipher;
    }

    public String getEndByte()
    {
        return endByte;
    }

    public String getFallbackProtocol()
    {
        return fallbackProtocol;
    }

    public String getFaspFileArgIndex()
    {
        return faspFileArgIndex;
    }

    public String getFaspFileId()
    {
        return faspFileId;
    }

    public String getFile()
    {
        return file;
    }

    public String getFileBytes()
    {
        return fileBytes;
    }

    public String getFileScansCompleted()
    {
        return fileScansCompleted;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * internalMessage has no Property entry, so it is never parsed from or written to the wire.
     */
    public String getInternalMessage()
    {
        return internalMessage;
    }

    public String getLocalPort()
    {
        return localPort;
    }

    public String getLoss()
    {
        return loss;
    }

    public String getManifestFile()
    {
        return manifestFile;
    }

    public String getMinRate()
    {
        return minRate;
    }

    public String getName()
    {
        return name;
    }

    public String getOperation()
    {
        return operation;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPathScansAttempted()
    {
        return pathScansAttempted;
    }

    public String getPathScansExcluded()
    {
        return pathScansExcluded;
    }

    public String getPathScansFailed()
    {
        return pathScansFailed;
    }

    public String getPathScansIrregular()
    {
        return pathScansIrregular;
    }

    public String getPmtu()
    {
        return pmtu;
    }

    public String getPolicy()
    {
        return policy;
    }

    public String getPort()
    {
        return port;
    }

    public String getPreXferSourceBytes()
    {
        return preXferSourceBytes;
    }

    public String getPreXferExcluded()
    {
        return preXferExcluded;
    }

    public String getPreXferSourceDirs()
    {
        return preXferSourceDirs;
    }

    public String getPreXferSourceFileCount()
    {
        return preXferSourceFileCount;
    }

    public String getPreXferSourceSpecialFileCount()
    {
        return preXferSourceSpecialFileCount;
    }

    public String getPriority()
    {
        return priority;
    }

    public String getProgress()
    {
        return progress;
    }

    public String getQuery()
    {
        return query;
    }

    public String getQueryResponse()
    {
        return queryResponse;
    }

    public String getRate()
    {
        return rate;
    }

    public String getRateInfo()
    {
        return rateInfo;
    }

    public String getRemaining()
    {
        return remaining;
    }

    public String getRemote()
    {
        return remote;
    }

    public String getRemotePort()
    {
        return remotePort;
    }

    public String getResumeCheck()
    {
        return resumeCheck;
    }

    public String getRetryTimeoutS()
    {
        return retryTimeoutS;
    }

    public String getRexInfo()
    {
        return rexInfo;
    }

    public String getSchedulingPolicy()
    {
        return schedulingPolicy;
    }

    public String getServerAppAddr()
    {
        return serverAppAddr;
    }

    public String getServerAppPort()
    {
        return serverAppPort;
    }

    public String getServerAscpAddr()
    {
        return serverAscpAddr;
    }

    public String getServerAscpPort()
    {
        return serverAscpPort;
    }

    public String getServiceLevel()
    {
        return serviceLevel;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getSize()
    {
        return size;
    }

    public SocketChannel getSocketChannel()
    {
        return socketChannel;
    }

    public String getSource()
    {
        return source;
    }

    public String getSourcePort()
    {
        return sourcePort;
    }

    public String getSourcePrefix()
    {
        return sourcePrefix;
    }

    public String getStartByte()
    {
        return startByte;
    }

    public String getStreamJobId()
    {
        return streamJobId;
    }

    public String getTcpPort()
    {
        return tcpPort;
    }

    public String getToken()
    {
        return token;
    }

    public String getTransferBytes()
    {
        return transferBytes;
    }

    public String getTransfersAttempted()
    {
        return transfersAttempted;
    }

    public String getTransfersFailed()
    {
        return transfersFailed;
    }

    public String getTransfersPassed()
    {
        return transfersPassed;
    }

    public String getTransfersSkipped()
    {
        return transfersSkipped;
    }

    public String getTransport()
    {
        return transport;
    }

    /**
     * Returns NOP unless a Type: line or setType supplied another value.
     */
    public Type getType()
    {
        return type;
    }

    public String getUdpPort()
    {
        return udpPort;
    }

    public String getUser()
    {
        return user;
    }

    public String getUserStr()
    {
        return userStr;
    }

    /**
     * Null until a version header line has been recognized or setVersion was called.
     */
    public Version getVersion()
    {
        return version;
    }

    public String getWritten()
    {
        return written;
    }

    /**
     * Must run after the channel field is filled, normally by parsing a message. The parser's host
     * and port lists are read in parallel by index: 0 is the client ascp endpoint, 1 the client
     * app, 2 the server ascp and 3 the server app.
     */
    void parseChannelString()
    {
        AddressListParser parser = new AddressListParser( channel );
        parser.parse();

        ArrayList<String> hostArray = parser.getHostArray();
        ArrayList<String> portArray = parser.getPortArray();

        // The eight fields are assigned only when exactly four ports come back; with any other
        // count they keep their earlier values, which start empty, and only the debug line below
        // runs.
        if ( portArray.size() == 4 )
        {
            clientAscpAddr = hostArray.get( 0 );
            clientAscpPort = portArray.get( 0 );
            clientAppAddr = hostArray.get( 1 );
            clientAppPort = portArray.get( 1 );
            serverAscpAddr = hostArray.get( 2 );
            serverAscpPort = portArray.get( 2 );
            serverAppPort = portArray.get( 3 );
            serverAppAddr = hostArray.get( 3 );
        }

        LOGGER.debug( "CLIENT app=" + clientAppAddr + ":" + clientAppPort + " ascp=" + clientAscpAddr + ":" + clientAscpPort
                + " | SERVER app=" + serverAppAddr + ":" + serverAppPort + " ascp=" + serverAscpAddr + ":" + serverAscpPort );
    }

    /**
     * Returns true only for a null or blank line, which processReadMessage treats as the end of
     * the message; every other line returns false. Because the blank check trims first, a line
     * holding only '\r' from CRLF input also ends the message.
     */
    boolean processLine( String line )
    {
        if ( line == null || line.trim().length() == 0 )
        { return true; }

        // Once a version is known, every line is treated as a field; before that, lines go to the
        // version test below and are never stored as fields.
        if ( version != null )
        {
            Property property = null;
            // Trimming removes leading spaces and a trailing '\r' so startsWith can match the
            // prefix.
            line = line.trim();

            // Linear scan in declaration order; the first prefix that starts the line wins.
            for ( Property temp : Property.values() )
                if ( line.startsWith( temp.prefix ) )
                {
                    property = temp;
                    break;
                }

            // Unknown fields are logged and skipped so the rest of the message still parses.
            if ( property == null )
            {
                LOGGER.debug( "Management message field not recognized: " + line );
                return false;
            }

            // Handled apart from setField because the type field holds a Type, not a String, so a
            // reflective set of the text would fail. "Type:  STATS" gives the substring "  STATS",
            // trimmed to "STATS".
            if ( property == Property.TYPE )
            {
                type = Type.fromString( line.substring( property.prefix.length() ).trim() );
                return false;
            }
            
            // COMMAND is stored through setField like any other field; the only difference is the
            // extra debug log of its value.
            if ( property == Property.COMMAND )
        	{
        		String cmd = line.substring( property.prefix.length() ).trim();
        		LOGGER.debug("Command received: " + cmd);
        		setField(property,line);
        		return false;
         	}

            setField( property, line );
            return false;
        }

        // While version is null, each non-blank line is tried as a header. A line that is not one
        // is logged and version stays null, so the next line is tried too.
        if ( Version.fromString( line ) == Version.FASP1 )
        {
            version = Version.FASP1;
        }
        else if ( Version.fromString( line ) == Version.FASP2 )
        {
            version = Version.FASP2;
        }
        else
        {
            LOGGER.error( "fasp version not recognized: " + line );
        }

        return false;
    }

    /**
     * Resets version so each message needs its own header line. Other fields are not reset, so
     * reusing an instance keeps values from earlier messages that the new one does not overwrite.
     */
    void processReadMessage( CharBuffer currentMessageBuffer ) 
    throws FaspManagerException
    {
        version = null;

        int startIndex = 0;
        boolean messageOver = false;
        // Indexes are relative to the buffer's position. For "H\nType: STATS\n\n", the newline at
        // 1 yields "H", the newline at 13 yields subSequence(2,13) "Type: STATS", and the newline
        // at 14 yields an empty line that ends the loop. Text after the last newline is never
        // processed.
        for ( int i = 0; i < currentMessageBuffer.length() && !messageOver; i++ )
        {
            if ( currentMessageBuffer.get( i ) == '\n' )
            {
                String line = currentMessageBuffer.subSequence( startIndex, i ).toString();
                startIndex = i + 1;
                messageOver = processLine( line );
            }
        }
        
    }

    /**
     * Stores the policy's mgmtValue as the text that write later sends.
     */
    public void setAdaptive( Policy adaptive )
    {
        this.adaptive = adaptive.mgmtValue;
    }

    public void setAdaptive( String adaptive )
    {
        this.adaptive = adaptive;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * The value is the text after the prefix, trimmed, so "Rate: 500 " stores "500". Any
     * reflective failure is printed and swallowed, leaving the field unchanged.
     */
    private void setField( Property property, String line )
    {
        try
        {
            String val = line.substring( property.prefix.length() ).trim();
            property.field.set( this, val );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void setInternalMessage( String internalMessage )
    {
        this.internalMessage = internalMessage;
    }

    /**
     * Stored as a decimal string, so 100 becomes "100"; the same holds for setRate(int).
     */
    public void setMinRate( int minRate )
    {
        this.minRate = "" + minRate;
    }

    public void setMinRate( String minRate )
    {
        this.minRate = minRate;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    /**
     * String concatenation turns mgmtValue into text whatever its type.
     */
    public void setPriority( Priority pPriority )
    {
        priority = "" + pPriority.mgmtValue;
    }

    public void setPriority( String pPriority )
    {
        priority = pPriority;
    }

    public void setQuery( String query )
    {
        this.query = query;
    }

    public void setQueryResponse( String queryResponse )
    {
        this.queryResponse = queryResponse;
    }

    public void setRate( int rate )
    {
        this.rate = "" + rate;
    }

    public void setRate( String rate )
    {
        this.rate = rate;
    }

    public void setSessionId( String sessionId )
    {
        this.sessionId = sessionId;
    }

    public void setSocketChannel( SocketChannel socketChannel )
    {
        this.socketChannel = socketChannel;
    }

    public void setToken( String token )
    {
        this.token = token;
    }

    public void setType( Type type )
    {
        this.type = type;
    }

    public void setVersion( Version version )
    {
        this.version = version;
    }

    /**
     * Lists each non-null, non-empty field in Property order as "Prefix: value | ". Fields without
     * a Property entry, such as the client and server addresses, version and socketChannel, never
     * appear.
     */
    @Override
    public String toString()
    {
        String ret = "FaspMessage: ";

        for ( Property property : Property.values() )
        {
            try
            {
                // type is stored as a Type, and its toString gives the constant name, such as NOP.
                Object obj = property.field.get( this );
                if ( obj != null )
                {
                	String str = obj.toString();
                	if(str == null)
                	{
                		LOGGER.error("field "+property.field+" value cannot be converted to string");
                		str = "???";
                	}
                    if ( str.length() > 0 )
                    { ret += ( property.prefix + " " + property.field.get( this ) + " | " ); }
    
                }
            }
            catch ( Exception e )
            {
                LOGGER.error(e.getLocalizedMessage(),e);
            }
        }
        return ret;

    }

    /**
     * Serializes the message into the given channel. The header comes from the version argument,
     * not from this message's version field. The buf argument is replaced by a new buffer wrapping
     * the encoded text, so the caller's buffer contents are not sent.
     */
    void write( SocketChannel channel, ByteBuffer buf, Version version ) throws IOException
    {
        int nbytes = 0;

        // Concatenating the char '\n' onto the String appends a newline after the header id.
        String msgText = version.mgmtId + '\n';
        // Same text as msgText, but with credentials masked for logging
        String logText = msgText;
        for ( Property property : Property.values() )
        {
        	Object value;
        	
			try 
			{
				value = property.field.get( this );
			} 
			catch (IllegalAccessException e) 
			{
				LOGGER.error(e.getLocalizedMessage(),e);
				// Reached only if reflection refuses access to this class's own fields; it is
				// raised as an Error rather than an IOException.
				throw new Error("Bad code in FaspMessage!");
			}

			// Fields that are empty or whitespace only are skipped, so a field cannot be sent with
			// an empty value.
			if ( value != null && value.toString().trim().length() > 0 )
			{
				msgText += ( property.prefix + " " + value.toString().trim() + '\n' ); 
				// Only the log copy masks PASSWORD and TOKEN; msgText carries the real values to
				// the channel.
				boolean secret = property == Property.PASSWORD || property == Property.TOKEN;
				logText += ( property.prefix + " " + ( secret ? "****" : value.toString().trim() ) + '\n' );
			}
            
        }
        LOGGER.debug( "Sending message to fasp: " + logText );

        // The trailing blank line marks the end of the message, the same rule processReadMessage
        // uses when reading.
        msgText += '\n';
        buf = ByteBuffer.wrap( msgText.getBytes( "UTF-8" ) );

        // Counted in UTF-8 bytes, not characters, so multi-byte text is fully covered.
        int toWrite = buf.remaining();

		// A SocketChannel write may transfer fewer bytes than remain, and in non-blocking mode it
		// may transfer zero. The loop keeps calling write, which resumes from the buffer's
		// position, until every byte is out.
		while ( nbytes != toWrite )
		{
			try
			{
				nbytes += channel.write( buf );
			}
			catch (IOException e)
			{
				// The failure is logged with the channel and then rethrown to the caller
				// unchanged.
				LOGGER.error("Error sending message to channel "+channel );
	            throw e;
			}

        }
    }

    /**
     * String fields start as "" rather than null, so write and toString skip unset fields and
     * getters return empty text.
     */
    private String adaptive = "";

    private String argScansAttempted = "";

    private String argScansCompleted = "";

    private String blockInfo = "";

    private String bufferReceiveSize = "";

    private String bufferReceiveUsed = "";

    private String bufferSendSize = "";

    private String bufferSendUsed = "";

    private String bwInfo = "";

    private String bwMeasurement = "";

    private String bytesCont = "";

    /**
     * Raw channel text as received; parseChannelString splits it into the client and server
     * address fields.
     */
    private String channel = "";

    private String channelFaspRcv = "";

    private String channelFaspRcvCont = "";

    private String channelFaspSnd = "";

    private String channelFaspSndCont = "";

    private String channelRcv = "";

    private String channelSnd = "";

    /**
     * The client and server address and port fields have no Property entry, so they are never
     * parsed from the wire, sent or listed by toString.
     */
    private String clientAppAddr = "";

    private String clientAppPort = "";

    private String clientAscpAddr = "";

    private String clientAscpPort = "";

    private String code = "";

    private String command = "";

    private String commandId = "";

    private String cookie = "";

    private String delay = "";

    private String description = "";

    private String destination = "";

    private String destinationPort = "";

    private String dirCreatesAttempted = "";

    private String dirCreatesFailed = "";

    private String dirCreatesPassed = "";

    private String direction = "";

    private String dirScansCompleted = "";

    private String diskInfo = "";

    private String elapsed = "";

    private String elapsedUsec = "";

    private String encryption = "";
    
    private String cipher = "";
    
    private String endByte = "";

    private String fallbackProtocol = "";

    private String faspFileArgIndex = "";

    private String faspFileId = "";

    private String file = "";

    private String fileBytes = "";

    private String fileScansCompleted = "";

    private String host = "";

    private String internalMessage = "";

    private String localPort = "";

    private String loss = "";

    private String manifestFile = "";

    private String minRate = "";

    private String name = "";

    private String operation = "";

    private String password = "";

    private String pathScansAttempted = "";

    private String pathScansExcluded = "";

    private String pathScansFailed = "";

    private String pathScansIrregular = "";

    private String pmtu = "";

    private String policy = "";

    private String port = "";

    private String preXferExcluded = "";

    private String preXferSourceBytes = "";

    private String preXferSourceDirs = "";

    private String preXferSourceFileCount = "";

    private String preXferSourceSpecialFileCount = "";

    private String priority = "";

    private String progress = "";

    private String query = "";

    private String queryResponse = "";

    private String rate = "";

    private String rateInfo = "";

    private String remaining = "";

    private String remote = "";

    private String remotePort = "";

    private String resumeCheck = "";

    private String retryTimeoutS = "";

    private String rexInfo = "";

    private String schedulingPolicy = "";

    private String serverAppAddr = "";

    private String serverAppPort = "";

    private String serverAscpAddr = "";

    private String serverAscpPort = "";

    private String serviceLevel = "";

    private String sessionId = "";

    private String size = "";

    /**
     * Not in the Property table; it is only stored and returned, and never used by write, which
     * takes its channel as an argument.
     */
    private SocketChannel socketChannel = null;

    private String source = "";

    private String sourcePort = "";

    private String sourcePrefix = "";

    private String startByte = "";

    private String streamJobId = "";

    private String tcpPort = "";

    private String token = "";

    private String transferBytes = "";

    private String transfersAttempted = "";

    private String transfersFailed = "";

    private String transfersPassed = "";

    private String transfersSkipped = "";

    private String transport = "";

    /**
     * Defaults to NOP. write emits it as "Type: NOP" through the enum's toString.
     */
    private Type type = Type.NOP;

    private String udpPort = "";

    private String user = "";

    private String userStr = "";

    /**
     * Null means no header has been recognized yet; processReadMessage sets it back to null at the
     * start of every read.
     */
    private Version version = null;

    private String written = "";

}
