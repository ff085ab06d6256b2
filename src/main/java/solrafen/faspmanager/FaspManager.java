package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;
import solrafen.util.SelectHandler;
import solrafen.util.SelectThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a singleton instance which provides entry points to the
 * FASP&trade; Manager application. To access the singleton, use the
 * {@link #getSingleton()} static method. Once you have the instance, you can:
 * <ul>
 * <li>Create and submit jobs to the fasp Manager
 * <li>Modify the attributes and behavior of the fasp Manager by setting
 * configuration parameters
 * </ul>
 */
public class FaspManager {

   class FmManagementSelectHandler implements SelectHandler {

      @Override
      public SelectHandler selectAccepted(
            SocketChannel socketChannel) {

         LOGGER.debug("Management connection accepted: " + socketChannel);

         // Returns this same handler, so every accepted connection is served by it and by the
         // shared per-channel maps.
         return this;
      }

      @Override
      public void selectClosed(
            SocketChannel socketChannel) {

         // Only channels still bound to a session are read on close. That drives readKey into its
         // end-of-stream or error handling; channels with no session are ignored.
         if (null != socketChannelToSessionHash.get(socketChannel))
            readKey(socketChannel);
      }

      @Override
      public void selectRead(SocketChannel socketChannel) {
         readKey(socketChannel);
      }

   }

   /**
    * A default implementation of the session listener.
    */
   class FmSessionListener implements SessionListener {

      @Override
      public void sessionEvent(
            Object event,
            Session session) {

         if (session instanceof FileTransferSession) {

            LinkedList<FileTransferListener> tmpXferListeners;

            // The lists are copied under their lock and iterated outside it. Listeners may add or
            // remove listeners during a callback without a ConcurrentModificationException, and no
            // lock is held while callbacks run.
            synchronized (fileTransferListeners) {

               @SuppressWarnings("unchecked")
               LinkedList<FileTransferListener> clone =
                     (LinkedList<FileTransferListener>) fileTransferListeners
                           .clone();

               tmpXferListeners = clone;
            }

            Iterator<FileTransferListener> it = tmpXferListeners.iterator();

            while (it.hasNext()) {

               FileTransferListener l = it.next();
               // Every event from a FileTransferSession is cast to FileTransferSession.Event. File
               // transfer listeners are notified before the generic session listeners.
               l.fileSessionEvent(
                     (FileTransferSession.Event) event,
                     (FileTransferSession) session);

            }

         }

         LinkedList<SessionListener> tmpListeners;

         synchronized (sessionListeners) {

            @SuppressWarnings("unchecked")
            LinkedList<SessionListener> clone =
                  (LinkedList<SessionListener>) sessionListeners.clone();

            tmpListeners = clone;
         }

         Iterator<SessionListener> it = tmpListeners.iterator();

         while (it.hasNext()) {

            SessionListener l = it.next();
            l.sessionEvent(event, session);
         }
      }
   }

   /* singleton instance */
   private static FaspManager fm = null;

   /**
    * A message still incomplete when carried over between reads has to fit in a buffer of this
    * size.
    */
   private static final int BUFSIZE = 8192;

   private static final Logger LOGGER =
         LoggerFactory.getLogger(FaspManager.class);

   private static final String RELEASE_VERSION = "1.0";

   /* singleton getter */
   public static synchronized FaspManager getSingleton() {

      // The instance is created lazily on first access.
      if (null == fm)
         fm = new FaspManager();

      return fm;
   }

   /**
    * Reads next line available in the buffer.
    * @param b the buffer to read from
    * @return bytes read
    */
   private static byte[] nextLine(ByteBuffer b) {

      // The mark lets both outcomes restore the start position. On success the position ends just
      // past the newline.
      b.mark();
      byte c;

      do {

         // There is no newline yet, so the position is rewound and null is returned. The partial
         // line stays in the buffer to be parsed after more data arrives.
         if (0 == b.remaining()) {
            b.reset();
            return null;
         }

         c = b.get();

      } while ('\n' != c);

      int lineEnd = b.position();
      b.reset();

      // The returned line includes its trailing newline. For "ab\ncd" starting at 0, lineEnd is 3,
      // three bytes "ab\n" are returned and the position is left at 3.
      byte[] retval = new byte[lineEnd - b.position()];
      b.get(retval, 0, (lineEnd - b.position()));

      return retval;

   }

   private final HashMap<Integer, String> channelCookieMap =
         new HashMap<Integer, String>();

   // holds the read buffer of each socket channel
   private final HashMap<SocketChannel, ByteBuffer> channelToBufferHash =
         new HashMap<SocketChannel, ByteBuffer>();

   // holds the sessions keyed by its unique cookie
   private final Hashtable<String, Session> cookieToSessionHash =
         new Hashtable<String, Session>();

   private final LinkedList<FileTransferListener> fileTransferListeners =
         new LinkedList<FileTransferListener>();

   private final FmSessionListener fmSessionListener =
         new FmSessionListener();

   private boolean isManagementPortPublic = false;

   // holds the submitted jobs keyed by job ID
   private final Hashtable<String, Job> jobHash =
         new Hashtable<String, Job>();

   private int managementPort = 0;
   private SelectThread selectThread = null;
   private SessionFactory sessionFactory = new DefaultSessionFactory();

   // job sessions and order sessions are hashed by job ID
   // (appear only when they are in progress)
   private final Hashtable<String, Session> sessionHash =
         new Hashtable<String, Session>();

   // listeners notified of events from the sessions of this FASP Manager
   private final LinkedList<SessionListener> sessionListeners =
         new LinkedList<SessionListener>();

   /* holds unfinished Session objects keyed by socket channel */
   private final Hashtable<SocketChannel, Session> socketChannelToSessionHash =
         new Hashtable<SocketChannel, Session>();

   private SessionAuthorizer globalAuthorizer = null;

   /* will FASP Manager accept only authorized management messages? */
   private boolean isAuthorizationEnabled = false;

   /**
    * Adds a file transfer listener to this instance.
    * @param l the file transfer listener to add to this FASP Manager instance
    */
   public void addListener(FileTransferListener l) {

      synchronized (fileTransferListeners) {
         fileTransferListeners.add(l);
      }
   }

   /**
    * Adds a listener to this instance.
    * @param l the session listener to add to this FASP Manager instance
    */
   public void addListener(SessionListener l) {

      synchronized (sessionListeners) {
         sessionListeners.add(l);
      }

   }

   /**
    * Enables all sessions initiated through this FASP Manager instance to
    * accept only authorized management messages.
    * <p>
    * Default setting: Disabled.
    * @param enabled {@code true} to enable it
    */
   public void enableAuthorization(boolean enabled) {

      isAuthorizationEnabled = enabled;

   }

   // GETTERS ------------------------------------------------------

   SessionAuthorizer getAuthorizer() {
      return globalAuthorizer;
   }

   HashMap<Integer, String> getCookieMap() {
      return channelCookieMap;
   }

   /**
    * If there is a job with specified id, returns that - otherwise return
    * null.
    * @param jobid the unique job ID
    * @return the job object corresponding to the job ID passed in, or {@code
    * null} if not found
    */
   Job getJob(String jobid) {
      return jobHash.get(jobid);
   }

   /**
    * Returns all {@link Job} instances that were created in this
    * {@link solrafen.faspmanager.FaspManager} instance.
    * @return this job instances as a Collection object
    */
   public Collection<Job> getJobs() {

      // Returns the live values view of the job table. It is emptied by stop.
      return jobHash.values();
   }

   /**
    * Gets the management port of the FASP Manager singleton.
    * @return the management port
    */
   public int getManagementPort() {
      return managementPort;
   }

   /**
    * Gets the FASP Manager release version.
    * @return version number
    */
   public String getReleaseVersion() {
      return RELEASE_VERSION;
   }

   /**
    * Retrieves a session from the session cookie.
    * @param cookie the unique cookie
    * @return associated session
    */
   public Session getSession(String cookie) {

      return cookieToSessionHash.get(cookie);
   }

   // get the session factory
   private SessionFactory getSessionFactory() {
      return sessionFactory;
   }

   /**
    * Gets the unfinished sessions that are attached to a management
    * connection of this FASP Manager instance.
    * @return the sessions as a Collection object
    */
   public Collection<Session> getSessions() {

      // Returns the live values view of the table, so it changes as sessions attach and finish.
      return socketChannelToSessionHash.values();
   }

   /**
    * Performs start-up checks and sets up listeners.
    * @return the management port assigned to the FASP Manager instance
    * @throws FaspManagerException if the management port could not be
    * established or the port file could not be written
    */
   public int init() throws FaspManagerException {

      // Calling init again while the select thread is alive keeps the existing server and returns
      // its port.
      if (selectThread != null && selectThread.isAlive()) {
         LOGGER.warn("fasp Manager is running already");
         return managementPort;
      }

      LOGGER.debug("fasp Manager version " + getReleaseVersion() + " start");
      Environment.logSettings();

      try {

         LOGGER.debug("Starting management server socket");

         selectThread = new SelectThread();

         // A port of zero or less means startServer is called without a port, and the port it
         // returns is recorded.
         if (managementPort <= 0)
            managementPort = selectThread.startServer(new FmManagementSelectHandler());
         else
            managementPort =
                  selectThread.startServer(managementPort,
                        new FmManagementSelectHandler());

      } catch (IOException e) {

         throw new FaspManagerException(
               "Error initializing management server socket on port "
                     + managementPort, e);

      }

      if (isManagementPortPublic) {

         FileWriter fw = null;
         BufferedWriter bw = null;

         try {

            File portFile = new File(Environment.getPortFilePath());
            portFile.getParentFile().mkdirs();

            fw = new FileWriter(portFile);
            bw = new BufferedWriter(fw);

            // The port is written as decimal text with no newline, for example "33001".
            bw.write("" + managementPort);
            bw.flush();

         } catch (IOException e) {

            // The server socket is closed again, so a later init can bind the port.
            selectThread.terminate();
            throw new FaspManagerException("Error writing to " +
                  Environment.getPortFilePath() + ":\n" +
                  e.getLocalizedMessage(), e);

         } finally {

            try {
               if (null != bw)
                  bw.close();
            } catch (IOException e) {
               LOGGER.warn("Error closing buffered writer", e);
            }
            try {
               if (null != fw)
                  fw.close();
            } catch (IOException e) {
               LOGGER.warn("Error closing file writer", e);
            }

         }

      } // if ( this.isManagementPortPublic) ...

      // Delete port file when shutting down
      (new File(Environment.getPortFilePath())).deleteOnExit();

      // The thread starts only after the port file step. A failure to write the file throws before
      // any management message is handled.
      selectThread.start();

      return managementPort;

   }

   // will FASP Manager accept only authorized management messages?
   public boolean isAuthorizationEnabled() {

      return isAuthorizationEnabled;
   }

   public boolean isManagementPortPublic() {
      return isManagementPortPublic;
   }

   /**
    * Returns current status of FASP Manager.
    * @return true if the FASP Manager is running.
    */
   public boolean isRunning() {

      return (null != selectThread && selectThread.isAlive());
   }

   /**
    * Handles a message received on the management port.
    * @param message the received message
    * @param sc the channel the message arrived on
    */
   @SuppressWarnings({ "null" })
   private void processMessage(FaspMessage message, SocketChannel sc) {

      LOGGER.debug(message.toString());

      if (message.getUserStr() == null) {

         LOGGER.error("UserStr field expected in management message.");
         return;
      }

      // Lookup order: the session already bound to this channel, then a submitted session whose
      // job ID equals the message's UserStr, and otherwise a new FileTransferSession for a
      // "Transfer" operation.
      Session session = socketChannelToSessionHash.get(sc);

      if (null == session) {

         String userStr = message.getUserStr();

         session = sessionHash.get(userStr);

         if (null == session) {

            if (!"Stream".equals(message.getOperation())) {

               if ("Transfer".equals(message.getOperation())) {

                  session =
                        sessionFactory.createSession(FileTransferSession.class);
                  // An empty UserStr gives the new session a random numeric job ID.
                  if (message.getUserStr().length() > 0)
                     session.setJobId(message.getUserStr());
                  else
                     session.setJobId(Integer
                           .toString(MiscUtils.genRandNum()));

               } else {

                  LOGGER.warn("Got null session for message: " + message);
                  return;

               }

            }

            // A "Stream" message whose UserStr matches no submitted session has none to go to.
            if (null == session) {
               LOGGER.warn("Got null session for message: " + message);
               return;
            }

            session.addListener(fmSessionListener);

         }

         // Binds the session to this channel and cookie, so later messages on the channel skip the
         // lookup above.
         socketChannelToSessionHash.put(sc, session);
         cookieToSessionHash.put(message.getCookie(), session);
         session.setChannel(sc);
         LOGGER.debug("New session: id=" + session.getJobId());
      }

      try {

         session.processMgmtMessage(message);

      } catch (IOException e) {

         LOGGER.error("Error processing management message for session "
               + session.getJobId(), e);
      }

      // A finished session is dropped from every map, including its channel's read buffer, so a
      // later connection starts clean.
      if (session.isFinished()) {
         sessionHash.remove(session.getJobId());
         socketChannelToSessionHash.remove(session.getChannel());
         cookieToSessionHash.remove(session.getCookie());
         channelToBufferHash.remove(session.getChannel());
      }

   }

   /**
    * Processes data received (asynchronously) on a socket channel.
    * @param socketChannel the socket channel to read
    */
   void readKey(SocketChannel socketChannel) {

      int len = 0;
      // Each channel keeps its own buffer across reads, so a message split over several reads is
      // reassembled.
      ByteBuffer data = channelToBufferHash.get(socketChannel);

      if (null == data) {
         data = ByteBuffer.allocate(BUFSIZE);
         channelToBufferHash.put(socketChannel, data);
      }

      // Receive output from ascp
      try {
         len = socketChannel.read(data);
      } catch (IOException e) {

         // ascp must have crashed so we report to the user and move on
         Session session = null;

         if (socketChannelToSessionHash.containsKey(socketChannel)) {

            session = socketChannelToSessionHash.get(socketChannel);

            LOGGER.error("Management socket ("
                  + socketChannel.socket()
                  + ") for session "
                  + session.getJobId()
                  + " closed unexpectedly - "
                  + e.getLocalizedMessage());

            // Create an ERROR message
            FaspMessage message = new FaspMessage();
            message.setSocketChannel(socketChannel);
            message.setType(FaspMessage.Type.ERROR);
            message.setInternalMessage(session.getErrDescription());
            message.setCode("" + FaspError.INTERNAL_ERROR.fasp2Code);
            message
                  .setDescription("ascp closed management connection unexpectedly");
            message.setVersion(session.getFaspVersion());

            // Process it as if it came from ascp
            processMessage(message, socketChannel);

         } else {

            LOGGER.error("Socket (" + socketChannel.socket()
                  + ") closed unexpectedly!", e);

         }

         // Close socket and drop its read buffer
         channelToBufferHash.remove(socketChannel);
         try {
            socketChannel.close();
         } catch (IOException e1) {
            LOGGER.warn(e.getLocalizedMessage(), e1);
         }

         return;
      }

      // Nothing to read; wait until more data comes (spurious wakeup)
      if (0 == len)
         return;

      //
      // Process the data
      //

      // End of stream: the peer closed the connection
      if (-1 == len) {

         // Close the socket and drop its read buffer
         channelToBufferHash.remove(socketChannel);
         try {
            socketChannel.close();
         } catch (IOException e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
         }

         return;
      }

      // Switches the buffer from filling to draining: position goes to 0 and limit to the number
      // of bytes held, including any partial message kept from the previous read.
      data.flip();

      int msgStartPosition;
      // The outer loop exits only through the return above, once no full line is left. Each pass
      // parses one message line by line and hands it on.
      do {

         FaspMessage message = new FaspMessage();
         message.setSocketChannel(socketChannel);

         msgStartPosition = data.position();

         boolean isMessageComplete;
         do {

            byte[] nextLine = nextLine(data);

            if (null == nextLine) {

               // No complete line is left, so the bytes from the start of the unfinished message
               // up to the limit move to the front of the buffer. For example, if 100 bytes are
               // held and the first message ends at 60, the 40 leftover bytes become bytes 0 to 39
               // and the next read appends after them. If the data ended exactly on a message
               // boundary, 0 bytes are kept.
               data.position(msgStartPosition);
               byte[] remaining =
                     new byte[data.limit() - msgStartPosition];

               data.get(remaining, 0, (data.limit() - msgStartPosition));

               data.clear();
               data.put(remaining);

               return;
            }

            isMessageComplete = false;

            try {
               isMessageComplete =
                     message.processLine(new String(nextLine, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
               LOGGER.error(e.getLocalizedMessage(), e);
               throw new Error(e);
            }

         } while (!isMessageComplete);

         processMessage(message, socketChannel);

      } while (true);
   }

   /**
    * Removes a file transfer listener from this instance.
    * @param l the file transfer listener to remove from this FASP Manager
    * instance
    */
   public void removeListener(FileTransferListener l) {

      synchronized (fileTransferListeners) {
         fileTransferListeners.remove(l);
      }
   }

   /**
    * Removes a listener from this instance.
    * @param l the session listener to remove from this FASP Manager instance
    */
   public void removeListener(SessionListener l) {

      synchronized (sessionListeners) {
         sessionListeners.remove(l);
      }
   }

   /**
    * Specifies an authorization delegate that contains details for
    * authenticating management sources. The delegate must implement the
    * {@link solrafen.faspmanager.SessionAuthorizer} interface.
    * <p>
    * After this call, all the sessions initiated through this instance have
    * management authorization enabled.
    * @param sa the session authorizer that performs authorization for session
    */
   public void setAuthorizer(SessionAuthorizer sa) {

      // Setting an authorizer also turns authorization on. A later enableAuthorization(false)
      // turns it off but keeps the authorizer.
      isAuthorizationEnabled = true;
      globalAuthorizer = sa;
   }

   /**
    * Sets the management port of the FASP Manager singleton. The port must be
    * set before {@link #init()} is called.
    * @param port the port number
    */
   public void setManagementPort(int port) {

      // Only read by init, so a change after init has no effect until the next init.
      managementPort = port;
   }

   /**
    * Indicates if the management port will be advertised through a port file.
    * If true, {@link #init()} writes the port to the file at
    * {@code Environment.getPortFilePath()}.
    * <p>
    * Default setting: False.
    * @param on true if port management port is public.
    */
   public void setManagementPortPublic(boolean on) {
      isManagementPortPublic = on;
   }

   /**
    * Sets a {@link solrafen.faspmanager.SessionFactory} object to this FASP
    * Manager instance to create custom session objects instead of default ones.
    * By default, a {@link solrafen.faspmanager.DefaultSessionFactory} instance is
    * assigned.
    * @param sf the new session factory
    */
   public void setSessionFactory(SessionFactory sf) {
      sessionFactory = sf;
   }

   /**
    * Stops any {@link Session} with its affecting {@link Job} on the FASP
    * Manager. Stops all sessions running on the server without waiting for them
    * to finish. Cancels all sessions associated to this server on their current
    * stage and stops the select thread. You may need to reinitialize FASP
    * Manager to allow transfer after calling this method.
    */
   public void stop() {

      if (isRunning()) {

         LOGGER.debug("Stopping the fasp Manager.");

         // The select thread is terminated first, so no management messages are processed while
         // the maps are cleared.
         selectThread.terminate();

         Iterator<String> it = sessionHash.keySet().iterator();

         while (it.hasNext()) {

            Session session = sessionHash.get(it.next());

            // Only unfinished sessions are cancelled. A cancel failure is logged and the remaining
            // sessions are still cancelled.
            if (!session.isFinished()) {
               try {
                  session.cancel();
               } catch (FaspManagerException e) {
                  LOGGER.warn(e.getLocalizedMessage(), e);
               }
            }

         }

         sessionHash.clear();
         jobHash.clear();

         // Sessions attached to a management channel are cleaned up separately, because sessions
         // created for incoming "Transfer" messages are never put in sessionHash.
         for (Session session : socketChannelToSessionHash.values())
            session.cleanUp();

         socketChannelToSessionHash.clear();
         cookieToSessionHash.clear();
         channelToBufferHash.clear();

      } else {
         LOGGER.warn("fasp Manager already stopped.");
      }
   }

   /**
    * Submits a file transfer job to the fasp Manager. The order of the job is
    * validated before the job is started on the management port.
    * @param job the job to be submitted
    * @throws FaspManagerException if the job was not successfully submitted
    */
   public void submitJob(Job job) throws FaspManagerException {

      LOGGER.debug("Job submitted: id=" + job.getJobId() +
                   " cookie=" + job.getOrder().getXferParams().cookie);

      if (!job.getOrder().validate())
         throw new FaspManagerException(job.getOrder().getValidationError());

      jobHash.put(job.getJobId(), job);
      // Registered under its job ID before start, so the first management message, whose UserStr
      // carries the job ID, finds this session instead of creating a new one.
      sessionHash.put(job.getJobId(), job.getSession());

      // Trap termination of the session
      job.getSession().addListener(fmSessionListener);

      job.start(getManagementPort());

   }

   /**
    * Submits a job order to the fasp Manager.
    * <p>
    * Once a job order is submitted, a session object is allocated by the
    * session factory of this FASP Manager through
    * {@link solrafen.faspmanager.SessionFactory#createSession(JobOrder)}.
    * <p>
    * The order is validated before the session is started.
    * @param jo the job to submit
    * @return the session corresponding the job order
    * @throws FaspManagerException if the job order could not be submitted
    */
   public Session submitJobOrder(JobOrder jo) throws FaspManagerException {

      LOGGER.debug("Job order submitted: cookie=" + jo.getXferParams().cookie);

      if (!jo.validate()) {

         throw new FaspManagerException(jo.getValidationError());
      }

      Session session = getSessionFactory().createSession(jo);
      session.addListener(fmSessionListener);

      // Registered before start for the same reason as in submitJob: the incoming UserStr is
      // matched against this job ID.
      sessionHash.put(session.getJobId(), session);

      // now start the session
      session.start(getManagementPort());

      return session;
   }

   /**
    * Submits a session to the fasp Manager. It is expected that {@link Session}
    * is allocated by using
    * {@link solrafen.faspmanager.SessionFactory#createSession(JobOrder)} so that
    * the underlying session corresponds to the type of job order to be
    * submitted to the fasp Manager.
    * <br>
    * This method is only for expert users. Please use
    * {@link #submitJobOrder(JobOrder)} instead.
    * @param session the session to submit
    * @throws FaspManagerException if the session could not be submitted
    */
   public void submitSession(Session session) throws FaspManagerException {

      JobOrder jo = session.getOrder();

      LOGGER.debug("Job order submitted: cookie=" + jo.getXferParams().cookie);

      if (!jo.validate()) {

         // The USAGE error is recorded on the session before throwing, so a caller still holding
         // the session can inspect why it was rejected.
         session.setErrCode(FaspError.USAGE);
         session.setErrDescription(jo.getValidationError());

         throw new FaspManagerException(jo.getValidationError());

      }

      session.addListener(fmSessionListener);

      sessionHash.put(session.getJobId(), session);

      session.start(getManagementPort());

   }
}
