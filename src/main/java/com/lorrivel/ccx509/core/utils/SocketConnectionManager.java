package com.lorrivel.ccx509.core.utils;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Менеджер подключения к серверам по адресу.
 * Если подключение к такому адресу уже открыто, то оно возвращается, иначе создается
 * новое соединение.
 */
public class SocketConnectionManager {

    /**
     * Соединения
     */
    protected Hashtable<SocketConnection.AddressInfo, SocketConnection> connection_pool;
    /**
     * Таймаут для новых сокетных соединений
     */
    protected final int timeout;

    /**
     * Конструктор с заданием таймаута сокетных соединений
     */
    public SocketConnectionManager(int timeout) {
        // Keys are AddressInfo and are looked up by host and port, ignoring case, so different
        // spellings of one server share one entry.
        connection_pool = new Hashtable<SocketConnection.AddressInfo, SocketConnection>();
        this.timeout = timeout;
    }

    public SocketConnectionManager() {
        connection_pool = new Hashtable<SocketConnection.AddressInfo, SocketConnection>();
        this.timeout = 30000;
    }

    /**
     * Добавить в пул подключение к заданному адресу.
     * @param url Адрес сервера
     * @throws MalformedURLException
     */
    public void add(String url) throws MalformedURLException {
        // The created connection is not opened; only a pool entry is created.
        get_connection(url);
    }

    /**
     * Создать соединение или вернуть существующее по заданному адресу. Метод не открывает
     * и не закрывает соединение.
     */
    public synchronized SocketConnection get_connection(String url) throws MalformedURLException {
        // No default port is given, so url must contain an explicit port or MalformedURLException
        // is thrown.
        SocketConnection.AddressInfo address = new SocketConnection.AddressInfo(url);
        SocketConnection connection = connection_pool.get(address);
        if (null == connection) {
            connection = new SocketConnection(address, timeout);
            connection_pool.put(address, connection);
        }
        return connection;
    }

    /**
     * Закрыть все соединения.
     */
    public void close() {
        // close is not synchronized, unlike get_connection; Hashtable locks each call but not the
        // whole sequence of iterating and clearing.
        Enumeration<SocketConnection> en = connection_pool.elements();
        while (en.hasMoreElements()) {
            en.nextElement().close();
        }
        connection_pool.clear();
    }

    /**
     * Создать соединение, но не добавлять его во внутренний пул
     */
    public static SocketConnection newConnection(String url, int timeout) throws MalformedURLException {
        // The instance is not stored in the pool, so the manager's close() will not close it; the
        // caller owns it.
        SocketConnection.AddressInfo address = new SocketConnection.AddressInfo(url);
        SocketConnection connection = new SocketConnection(address, timeout);
        return connection;
    }
}
