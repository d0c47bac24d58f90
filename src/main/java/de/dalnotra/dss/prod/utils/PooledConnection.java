package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;

/**
 * Pairs one ServiceProtocol with its fixed slot in Pool's arrays. Pool uses connectionID as the
 * index into its busy flags when a connection is released.
 */
public class PooledConnection {

  private ServiceProtocol connection;

  /**
   * The current ID of this Object; this is the index of this instance in the
   * array managed by Pool.
   */
  private int connectionID;

  /**
   * Index of the corresponding Pool this PooledConnection belongs to.
   */
  private int poolID;

  /**
   * Constructor - creates a new object using the given parameters.
   *
   * @param con
   *  The connection.
   *
   * @param id
   *  The index of this connection within its pool.
   */
  public PooledConnection(ServiceProtocol con, int id) {
    connection = con;
    // Never changes after construction. It equals the value that Pool.reserveConnection returns
    // for this slot.
    connectionID = id;
  }

  /**
   * Returns the <code>ServiceProtocol</code> located in this POJO.
   *
   * @return
   *  The stored <code>ServiceProtocol</code>.
   */
  public ServiceProtocol getConnection() {
    return connection;
  }

  /**
   * Returns the PooledConnection-ID <b>before</b> any modifications are made due
   * to the pool's connection offset!
   *
   * @return
   *  This objects ConnectionID
   */
  public int getConnectionID() {
    return connectionID;
  }

  /**
   * Return the Connection's Pool ID.
   * 
   * @return poolID
   */
  public int getPoolID() {
    // This stays 0 until setPoolID is called. Pool itself never sets it.
    return poolID;
  }

  /**
   * Set the Pool ID of this connection.
   *
   * @param poolID
   *  The ID of this connections Pool.
   */
  public void setPoolID(int poolID) {
    this.poolID = poolID;
  }

  /**
   * Specifies the amount of time a connection may remain unused
   * before it will be closed and re-established before it gets re-used.
   * Internally imitates StatusMessages to be sent using a special timeout.
   * If the receiving of the imitated answer fails with a time out,
   * the local timeout was reached, and we may proceed with the reconnection
   * and request-sending. Else, we get an Exception on the host of this class
   * and know in both ways what to do.
   *
   * @param closeTime
   *  The max time a connection may remain unused before being closed.
   *
   * @param timeOut
   *  The timeOut for the local re-establishing of the connection.
   **/
  public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut) {
    // All setters here forward straight to the wrapped connection and keep no value of their own.
    this.getConnection().setCloseBeforeUseAfterXMilliseconds(closeTime, timeOut);
  }

  /**
   * Sets the SendStatusFirstTimeout to the specified
   * <code>timeout</code>.
   *
   * @param timeout
   *  The new value for SendStatusFirstTimeout.
   */
  public void setSendStatusFirstTimeout(int timeout) {
    this.getConnection().setSendStatusFirstTimeout(timeout);
  }

  /**
   * Sets the ConnectTimeout to the specified
   * <code>timeout</code>.
   *
   * @param timeout
   *  The new value for ConnectTimeout.
   */
  public void setConnectTimeout(int timeout) {
    this.getConnection().setConnectTimeout(timeout);
  }

  /**
   * Sets the ExecuteRequestTimeout to the specified
   * <code>timeout</code>.
   *
   * @param timeout
   *  The new value for ExecuteRequestTimeout.
   */
  public void setExecuteRequestTimeout(int timeout) {
    this.getConnection().setExecuteRequestTimeout(timeout);
  }

}
