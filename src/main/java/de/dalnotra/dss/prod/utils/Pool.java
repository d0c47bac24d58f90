package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;
import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A persistent pool of {@link de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol} connections.
 *
 */
public class Pool {

  /**
   * All connections where all block are stored.
   *
   **/
  private PooledConnection[] poolConnections = null;

  /**
   * Contains true at all indices for which the corresponding connection is
   * currently in use; false else.
   *
   **/
  private boolean[] blocks = null;

  /**
   * If set to true, the pool is currently in "stop mode", i.e. new connections
   * will not be established; this is used to avoid possible nasty dead locks
   * while exiting, i.e. closing, all connections.
   *
   **/
  private boolean stopMode = false;

  /**
   * Contains threads waiting for a connection, i.e. via
   * getConnection(long blockTimeout) with blockTimeout != 0.
   *
   **/
  private ArrayList queue = new ArrayList();

  /**
   * Tells when to reconnect to the DSS.
   *
   **/
  private long brokenUntil = 0;

  /**
   * Tells from which connection we should try to return the next connection.
   *
   **/
  private int connectionOffset = 0;

  /**
   * Used to log all activities.
   *
   **/
  private Logger logger;


  
  /**
   * Constructs a new connection pool having <b>cons.length</b> connections.
   * This constructor must be supplied with a set of already connected
   * connection objects implementing the {@link ServiceProtocol}-interface.
   *
   * @param cons
   *  The connection objects.
   * @param log
   *  The logger to use.
   */
  public Pool(ServiceProtocol[] cons, Logger log) {
    // The logger is set here and again by setLogger below. Only setLogger also passes it on to
    // every connection.
    logger = log;

    blocks = new boolean[cons.length];
    // Index i in both arrays is the same connection. Each connection's ID is its slot index, and
    // releaseConnection relies on that to clear the right flag.
    poolConnections = new PooledConnection[cons.length];

    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = false;
      poolConnections[i] = new PooledConnection(cons[i], i);
    }

    // This must run after the array is filled, because it reaches into every pooled connection.
    setLogger(log);
  }


  /**
   * Returns a free <code>PooledConnection</code>. Starting at the current
   * connection offset, all connections are checked until an unlocked
   * connection is found, which will then be returned. On success, this
   * method automatically locks the requested connection.
   *
   * Be sure to return this connection back to the pool using
   * {@link Pool#releaseConnection(PooledConnection)}
   *
   * @param blockTimeout
   *  If we do not get a connection immediately, wait <code>blockTimeout</code>
   *  ms for it. If we do not get a connection in this time, return null.
   *  Waits without limit if blockTimeout = -1. Never blocks, if
   *  blockTimeout = 0. Stopped pools always return null.
   *
   * @return
   *  - Returns the requested <code>PooledConnection</code> object and _locks_ it.
   *  - Returns <b>null</b>, if there is no currently unused connection or if an
   *    error occurs.
   */
  public synchronized PooledConnection getConnection(long blockTimeout) {
    // For blockTimeout = -1 this deadline is never consulted. Any other negative value lies in the
    // past, so the call makes one search and then returns null.
    long maxWaitTime = System.currentTimeMillis() + blockTimeout;
    boolean firstRun = true;
    boolean inQueue = false;

    // firstRun forces at least one search even when blockTimeout is 0. stopMode ends the loop at
    // its next check.
    while (!stopMode && (firstRun || blockTimeout != ISREService.BLOCK_NEVER)) {

      firstRun = false;

      // Try to get a connection only if there are no other waiting threads in
      // the queue or if this is the first thread within the queue.
      if (queue.size() == 0 || inQueue) {
        // Search all free connections, lock them and return the first found
        // connection:
        for (int i = 0; i < blocks.length; i++) {
          // Connection is used already ?
          if (!connectionUsed(i)) {
            // The returned value is the real slot, not i, because the search started at
            // connectionOffset.
            int connId = reserveConnection(i);

            // Just delete this thread from the queue (this thread was the first
            // entry in the queue and now returns a connection):
            if (inQueue) {
              queue.remove(Thread.currentThread());
              inQueue = false;
              // Wakes the other queued threads so the new head of the queue notices its turn.
              this.notifyAll();
            }

            logger.log(Messages.CONNECTION_BLOCKED, ISRELogger.LOGLEVEL_DEBUG, this.poolConnections[connId].getConnection().getUniqueName(), connId);
            return poolConnections[connId];
          }
        }
      }
      // else: there is at least one other Thread waiting for a connection and
      // this Thread is not the first Thread, so just follow.

      // No connection found: wait in the queue, unless we must not block.
      if (blockTimeout != ISREService.BLOCK_NEVER) {
        boolean myTurn = false;
        while (!myTurn) {
          // If we have not been the first entry in the queue: Just wait and
          // ignore if we have waited too long (so if there are more than 1
          // threads of this kind, retries cannot be limited to the set time
          // frame, as others threads are likely to use those retries!)
          try {

            // First run and not within queue yet?
            if (!inQueue) {
              // Added once. The thread stays queued until it gets a connection, hits its deadline
              // or sees the pool marked broken.
              queue.add(Thread.currentThread());
              inQueue = true;
            }

            // Waiting...
            // Wait for as many ms as specified in blockTimeout (default), or
            // until we got woken up, or forever until somebody notifies us.
            // (if blockTimeout == -1)
            if (blockTimeout == ISREService.BLOCK_FOREVER) {
              this.wait();
            }
            else {
              long waitTime = maxWaitTime - System.currentTimeMillis();
              // Zeitraum immer noch nicht erreicht?
              if (waitTime > 0) {
                // Object.wait(0) would block forever. A spent deadline therefore skips waiting and
                // falls through to the timeout check below.
                this.wait(waitTime);
              }
            }

            // If the Pool decided that no more connections will be available
            // for this Thread, then just take it off the queue and return
            // "null".
            if (brokenUntil != 0) {
              // Checked before the deadline, so markAsBroken ends the wait immediately for any
              // thread it wakes.
              queue.remove(Thread.currentThread());
              return null;
            }

            // Woke up after relative timeout (never if (blockTimeout == -1)) ?
            if (System.currentTimeMillis() > maxWaitTime && blockTimeout != ISREService.BLOCK_FOREVER) {
              queue.remove(Thread.currentThread());
              // Other threads may need a reminder:
              // Maybe somebody sent a "notify()", and if we do not notify all
              // other waiting threads here, this message might be "lost".
              // This way, the other threads will get this notify-message and do
              // not have to wait for the next timeout on their own.
              this.notifyAll();
              return null;
            }

            // Check if this thread is now first in queue:
            if (queue.get(0).equals(Thread.currentThread())) {
              // Only the head of the queue leaves this loop and searches again. Threads behind it
              // keep waiting, which keeps handout in arrival order.
              myTurn = true;
            }
          }
          catch (InterruptedException ex1) {
            // "continue", i.e. try again immediately.
          }
        }
      }
    }
    // Reached if no connection may be waited for, or if the pool is stopped. A queued thread
    // leaves the queue, so the next one becomes its head and sees the stop too.
    if (inQueue) {
      queue.remove(Thread.currentThread());
      this.notifyAll();
    }
    return null;
  }

  /**
   * Returns a boolean value telling whether the corresponding connection is
   * currently being used.
   *
   * @param id
   *  The (unmodified) ID of the connection.
   *
   * @return
   *  The corresponding boolean value.
   */
  private boolean connectionUsed(int id) {
    // Rotates the start of the search. Example: with 3 connections and offset 2, id 0 maps to slot
    // 2 and id 1 to slot 0.
    return blocks[(id + connectionOffset) % blocks.length];
  }

  /**
   * Reserves the connection corresponding to the specified ID and modifies the
   * current {@link #connectionOffset}.
   *
   * @param id
   *  The (unmodified) ID of the connection.
   *
   * @return
   *  The modified ID of the locked connection.
   */
  private int reserveConnection(int id) {
    // Same mapping as connectionUsed, so the flag that was checked is the flag that gets set.
    int slot = (id + connectionOffset) % blocks.length;
    blocks[slot] = true;
    connectionOffset++;
    // The offset advances once per handout and wraps. Example: with 3 connections, offset 2
    // becomes 0, so the next search starts at slot 0.
    if (connectionOffset >= blocks.length) connectionOffset = 0;

    return slot;
  }

   /**
   * Release a PooledConnection so it may be reused by other Pool users. This
   * Method should be used immediately after executing a request. It is no
   * problem to lock a connection a long time, but be sure to release it
   * properly before trying to get a second connection while blocking the first
   * one.
   *
   * @param pc
   *  The <code>PooledConnection</code> to return back to the pool.
   */
  public synchronized void releaseConnection(PooledConnection pc) {
    // connectionID equals the slot index assigned in the constructor. There is no check that pc is
    // currently locked or belongs to this pool.
    blocks[pc.getConnectionID()] = false;

    logger.log(Messages.CONNECTION_RELEASED, ISRELogger.LOGLEVEL_DEBUG, this.poolConnections[pc.getConnectionID()].getConnection().getUniqueName(), pc.getConnectionID());

    // Notify other threads that this connection is now free again, so they can
    // finally end their loop-wait.
    this.notifyAll();
  }

  /**
   * Exits all connections to the DSS.
   *
   * After this method was called, no fresh connections will be handed out at
   * all, so use with care.<br>
   * This method waits until all connections are free again and then exits
   * all of them.
   */
  public synchronized void stopAndExitAllConnections() {
    // Set before waiting, so no getConnection call can reserve a connection while the busy ones
    // drain.
    this.stopProcessing();

    // Since there might be several Threads waiting for a connection to complete
    // the task it's waiting for, we have to inform all waiting Threads, that no
    // more connections will be given out.
    this.notifyAll();

    // Now we have to wait until all "busy" connections get free again. We want to be
    // able to cleanly use close().
    for (int i = 0; i < poolConnections.length; i++) {
      while (blocks[i]) {
        try {
          // wait releases the monitor so holders can call releaseConnection, whose notifyAll wakes
          // this loop. Slots locked by checkAllConnections are waited for too. There is no time
          // limit.
          this.wait();
        } catch (InterruptedException ex1) {
        }
      }
    }
    
    // Now all connections are unused by any application, so just exit any
    // connection!
    for (int i = 0; i < poolConnections.length; i++) {
      try {
          // Failures are ignored so that every connection still gets its exit call.
          poolConnections[i].getConnection().exit(true);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Puts this pool in "stop mode": No new connection will be handed out.
   */
  private void stopProcessing() {
    this.stopMode = true;
  }




  /**
   * Sets the Logger-Object for this pool and all of its connections.
   *
   * @param log
   *  The new Logger.
   */
  public void setLogger(Logger log) {
    logger = log;

    for (int i = 0; i < this.poolConnections.length; i++) {
      poolConnections[i].getConnection().setLogger(log);
    }
  }

  /**
   * Name, host and port of the pool are those of the first connection. An empty pool throws
   * ArrayIndexOutOfBoundsException here.
   */
  public String getUniqueName() {
    return poolConnections[0].getConnection().getUniqueName();
  }

  /**
   * Returns the host of this pool.
   *
   * @return
   *  The host of this pool.
   */
  public String getHost() {
    return poolConnections[0].getConnection().getHost();
  }

  /**
   * Returns the port of this pool.
   *
   * @return
   *  The port of this pool.
   */
  public int getPort() {
    return poolConnections[0].getConnection().getPort();
  }

  /**
   * Returns the configured amount of connections for this pool.
   *
   * @return
   *  The amount of connections for this pool.
   */
  public int getConnectionAmount() {
    return poolConnections.length;
  }

  /**
   * Tells whether this pool is broken. If this pool is currently not marked
   * as broken, no check will be made.<br />
   * If it is marked as broken and {@link #brokenUntil} has passed (or
   * <code>forceCheck</code> is set), a reconnect is tried. On success the
   * mark is removed; on failure the pool stays broken for another
   * <code>autoCheckTime</code> milliseconds.
   *
   * @param autoCheckTime
   *  The amount of milliseconds the pool stays marked as broken after a
   *  failed reconnect.
   *
   * @param forceCheck
   *  If true, ignore {@link #brokenUntil} for the check and force a check ASAP.
   *
   * @return
   *  True, if broken.
   */
  public synchronized boolean isBroken(long autoCheckTime, boolean forceCheck) {
    // Only need to check, if marked as broken:
    if (brokenUntil != 0) {
      // Broken period over or forced check:
      if (brokenUntil < System.currentTimeMillis() || forceCheck) {
        // reconnect runs while holding the pool monitor, so getConnection and releaseConnection
        // callers block until it ends. On success it resets brokenUntil to 0 and this method
        // returns false.
        try {
          // Try to reconnect
          this.reconnect();
        } catch(Exception ex) {
          // Failed, remain broken
          brokenUntil = System.currentTimeMillis() + autoCheckTime;

          // The next retry time counts from this failure. Example: autoCheckTime 30000 means no
          // new attempt for 30 seconds unless forceCheck is set.
          logger.log(Messages.DSS_STILL_BROKEN, ISRELogger.LOGLEVEL_INFO, this.getUniqueName(), Logger.ID_UNKNOWN);
          return true;
        }
      // Still within the broken period:
      } else {
        return true;
      }
    }

    return false;
  }


  /**
   * Closes and reinitializes every connection in slot order. It throws on the first init failure
   * and leaves brokenUntil untouched in that case.
   */
  private void reconnect() throws IOException {
    logger.log(Messages.TRYING_TO_RECONNECT, ISRELogger.LOGLEVEL_DEBUG, this.getUniqueName(), Logger.ID_UNKNOWN);

    for (int i = 0; i < poolConnections.length; i++) {
      try {
        poolConnections[i].getConnection().exit(false);
      } catch (Exception ex) {
        // Couldn't exit the connection - unimportant.
      }

      // If this throws, later connections are not reinitialized and the pool stays marked broken.
      poolConnections[i].getConnection().init();
    }

    brokenUntil = 0;
    logger.log(Messages.CONNECTION_REESTABLISHED,  ISRELogger.LOGLEVEL_WARN, this.getUniqueName(), Logger.ID_UNKNOWN);
  }

  /**
   * Sets {@link #brokenUntil} to the specified value.
   *
   * @param until
   *  The system time millis until broken.
   */
  public synchronized void markAsBroken(long until) {
    // A value of 0 clears the mark. notifyAll makes waiting getConnection calls see the mark and
    // return null.
    brokenUntil = until;
    this.notifyAll();
  }

  /**
   * Returns the system time in millis until this pool stays broken. 0
   * means: This pool is not broken.
   *
   * @return
   *  The system time in millis until when this pool stays broken; 0
   *  means: This pool is not broken.
   */
  public long getBrokenUntil() {
    return brokenUntil;
  }

  /**
   * Specifies the amount of time a connection may remain unused before it will
   * be closed and re-established before it gets re-used. Internally imitates
   * StatusMessages to be sent using a special timeout. If the receiving of the
   * imitated answer fails with a time out, the local timeout was reached, and
   * we may proceed with the reconnection and request-sending. Else, we get an
   * exception on the host of this class and know in both ways what to do.
   *
   * @param closeTime
   *  The max time a connection may remain unused before being closed.
   * @param timeOut
   *  The timeOut for the local re-establishing of the connection.
   */
  public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut) {
    for (int i = 0; i < poolConnections.length; i++) {
      poolConnections[i].setCloseBeforeUseAfterXMilliseconds(closeTime, timeOut);
    }
  }

  /**
   * Sets the SendStatusFirstTimeout of all connections in this pool
   * to the specified <code>timeout</code>.
   *
   * @param timeout
   *  The new value for SendStatusFirstTimeout.
   */
  public void setSendStatusFirstTimeout(int timeout) {
    for (int i = 0; i < poolConnections.length; i++) {
      poolConnections[i].setSendStatusFirstTimeout(timeout);
    }
  }

  /**
   * Sets the ExecuteRequestTimeout of all connections in this pool
   * to the specified <code>timeout</code>.
   *
   * @param timeout
   *  The new value for ExecuteRequestTimeout.
   */
  public void setExecuteRequestTimeout(int timeout) {
    for (int i = 0; i < poolConnections.length; i++) {
      poolConnections[i].setExecuteRequestTimeout(timeout);
    }
  }

  /**
   * Sets the ConnectTimeout of all connections in this pool
   * to the specified <code>timeout</code>.
   *
   * @param timeout
   *  The new value for ConnectTimeout.
   */
  public void setConnectTimeout(int timeout) {
    for (int i = 0; i < poolConnections.length; i++) {
      poolConnections[i].setConnectTimeout(timeout);
    }
  }

  /**
   * Sends a status request to each free connection one by one.
   * 
   * @throws IOException
   *  If any errors occur
   */
  public void checkAllConnections() throws IOException {
    // Indexes blocks by slot directly, without the rotating offset. The monitor is held only while
    // flipping the flag, so the status request itself does not hold up other pool calls.
    for (int i = 0; i < poolConnections.length; i++) {
      PooledConnection pCon = null;

      // Check if this connection is being used already.
      // If used, just continue checking with the next connection.
      // Else, lock it temporarily and go on.
      synchronized(this) {
        if (!blocks[i]) {
          blocks[i] = true;
          pCon = poolConnections[i];
        }
      }

      if (pCon != null) {
        // An IOException from status ends the remaining checks, but only after finally has
        // unlocked this slot.
        try {
          // Send a status request
          pCon.getConnection().status(0,0);
        } finally {
          // No matter what, make sure to relinquish the connection.
          // This is achieved by removing its lock and clearing the connection entry, and
          // waking the threads that wait for a connection or for the stop.
          synchronized(this) {
            blocks[i] = false;
            pCon = null;
            this.notifyAll();
          }
        }
      }
    }
  }
}
