/*
 * Keeps reusable SocketConnection objects for one server address, handing them out from an idle
 * list or creating new ones, and taking them back when released. getConnection moves a connection
 * into the active list, and freeConnection removes it from there and either keeps it idle or
 * closes it. close shuts the idle connections and marks the pool closed, after which getConnection
 * throws and any connection freed afterwards is closed. All three public methods synchronize on
 * the pool, so both lists change only under its lock.
 */
package com.lorrivel.ccx509.core.utils;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;

public class SocketConnectionPool {

    private final String serverUrl;

    private final SocketConnection.AddressInfo address;

    /**
     * Cap on idle connections kept for reuse; 0 means no cap.
     */
    private final int threshold;

    private final int timeout;

    private boolean closed;

    private LinkedList<SocketConnection> inactiveConnections = new LinkedList<SocketConnection>();

    private LinkedList<SocketConnection> activeConnections = new LinkedList<SocketConnection>();

    public SocketConnectionPool(int threshold, String url, int timeout) throws MalformedURLException {
        this.serverUrl = url;
        this.threshold = threshold;
        this.timeout = timeout;
        this.address = new SocketConnection.AddressInfo(serverUrl);
        closed = false;
    }

    public synchronized void freeConnection(SocketConnection connection) {
        if (activeConnections.contains(connection)) {
            activeConnections.remove(connection);
            int inactiveCount = inactiveConnections.size();
            // With threshold 2 and two idle connections already kept, the freed connection is
            // closed instead of being stored.
            if ((threshold == 0 || inactiveCount < threshold) && !closed) {
                inactiveConnections.push(connection);
            } else {
                connection.close();
            }
        } else {
            // A connection that is not in the active list is only closed and never added to the
            // idle list.
            connection.close();
        }
    }

    public synchronized SocketConnection getConnection() {
        if (closed) {
            DebugHelper.println("Attempt it acquire connection from closed pool. Server: " + serverUrl);
            throw new IllegalStateException("Спроба відкрити з'єднання від закритого пула з'єднань. Сервер: " + serverUrl);
        }
        SocketConnection connection;
        if (inactiveConnections.isEmpty()) {
            // The new connection is not opened here; SocketConnection opens its socket when its
            // streams are first requested.
            connection = new SocketConnection(address, timeout);
        } else {
            // push and pop both work at the head of the list, so the most recently freed
            // connection is reused first.
            connection = inactiveConnections.pop();
        }
        activeConnections.push(connection);
        return connection;
    }

    public synchronized void close() {
        if (!closed) {
            for (Iterator<SocketConnection> it = inactiveConnections.iterator(); it.hasNext(); ) {
                SocketConnection connection = it.next();
                connection.close();
                it.remove();
            }
            // Active connections stay open; because closed is now true, each one is closed when it
            // is freed.
            if (DebugHelper.debugging() && !activeConnections.isEmpty()) {
                DebugHelper.println("*Warning* - closing connection pool with " + activeConnections.size() + " active connections: " + serverUrl);
            }
            closed = true;
        }
    }
}
