package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

/**
 * Клас для установления соединения с сервером по протоколу TCP/IP.
 * Каждый экземпляр хранит текущее подключение.
 * Внимание! Экземпляр класса не является потокобезопасной, множественный
 * доступ к методам класса из разных потоков приведет к неопределенному поведению.
 */
public class SocketConnection {
	
	/**
	 * Контейнер адреса сервера для сокета
	 */
	public static class AddressInfo {
		final String host;
		final int port;
		public int retry_count;
		/**
		 * Хэш код для быстрой проверки эквивалентности.
		 * Равен сумме хэша имени хоста в нижнем регистре и номера порта.
		 */
		int hash;

		/**
		 * Конструктор. Разбирает заданный адрес и порт вида
		 * [<протокол(tcp|ocsp|tsa|tsp)>://]<адрес>[:порт] и создает экземпляр контейнера, из которого
		 * можно извлечь информацию через методы get_host() и get_port().
		 * @param url         Строка с адресом сервиса.
		 * @param default_port Порт по умолчанию. Если в адресе явно задан порт, то он будет
		 *                    использован, иначе будет подставлен номер порта по умолчанию.
		 *                    Если порт по умолчанию 0, то порт в url должен быть задан явно.
		 * @throws MalformedURLException - если формат url недопустим.
		 */
		public AddressInfo(String url, int default_port) throws MalformedURLException {
			// Only the part before the first "://" is checked as a scheme, in any letter case;
			// "tcp", "ocsp", "tsa" and "tsp" are accepted and all are handled the same way.
			int scheme_end_index = url.indexOf("://");
			if (scheme_end_index >= 0) {
				String scheme = url.substring(0, scheme_end_index);
				if (!scheme.equalsIgnoreCase("tcp") && !scheme.equalsIgnoreCase("ocsp") &&
					!scheme.equalsIgnoreCase("tsa") && !scheme.equalsIgnoreCase("tsp"))
					throw new MalformedURLException("Непідтримуваний протокол: '" + url + "'.");
				// Skip past "://" so host parsing starts after the scheme; without a scheme
				// parsing starts at index 0.
				scheme_end_index += 3;
			} else
				scheme_end_index = 0;

            // The first ':' after the scheme is taken as the port separator, so an unbracketed
            // IPv6 address is split at its first colon.
            int port_separator_index = url.indexOf(':', scheme_end_index);
            if (port_separator_index < 0) {
                // номер порта не указан, берем его по-умолчанию, а в неизменном остатке строки -
                // имя хоста
                if (0 == default_port)
                    throw new MalformedURLException("Не указан номер порта в адресе сервера: '" + url + "'.");
                // Without a port the rest is trimmed, but with a port the host is not trimmed and
                // the port text must be digits only; " 80" is not accepted.
                host = url.substring(scheme_end_index).trim();
                port = default_port;
            } else {
                host = url.substring(scheme_end_index, port_separator_index);
                // парсим номер порта, как может указано после ':'
                try {
                    String port_str = url.substring(port_separator_index + 1);
                    // A trailing ':' gives an empty string here, which parseInt rejects with
                    // NumberFormatException; negative numbers parse and fall through to the range
                    // check below.
                    port = Integer.parseInt(port_str);
                } catch (IndexOutOfBoundsException e) {
                    throw new MalformedURLException("Неверный формат номера порта в адресе: '" + url + "'.");
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("Неверный формат номера порта в адресе: '" + url + "'.");
                }
            }
            if (host.length() == 0)
                throw new MalformedURLException("Недопустимый адрес хоста: '"+url+"'.");
            // Negative ports pass this check, because only 0 and values above 65535 are refused.
            if (0 == port || port > 65535)
                throw new MalformedURLException("Недопустимый номер порта в адресе: '"+url+"'.");
            retry_count = 0;
            
            // Hash uses the lower-case host so it stays consistent with the case-insensitive
            // equals; for example "Host:80" and "host:80" get the same hash.
            hash = host.toLowerCase().hashCode() + port;
		}
		/**
		 * Сконструировать экземпляр AddressInfo без указания номера порта. Это означает, что порт нужно
		 * указывать обязательно в адресе url
		 * @param url Адресная строка
		 * @throws MalformedURLException  - если формат url недопустим
		 */
		public AddressInfo(String url) throws MalformedURLException {
			this(url, 0);
		}
		/**
		 * Получить адрес хоста
		 */
		public String get_host() { return host; }
		
		/**
		 * Получить номер порта
		 */
		public int get_port() { return port; }
		
		/**
		 * Получить строку с адресом - Хост[:Порт]
		 */
		public String get_address() {
			// The host is lower-cased here, so get_address and get_url_string return a normalized
			// form, not the input text.
			String address = host.toLowerCase();
			if (port > 0)
				address += ":" + Integer.toString(port);
			return address;
		}
		/**
		 * Получить адрес сервера в виде строки "tcp://<Адрес>[:Порт]"
		 * @return Строка с адресом сервера
		 */
		public String get_url_string() {
			return "tcp://" + this.get_address();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return get_url_string().equalsIgnoreCase((String)obj);
			} else if (!(obj instanceof AddressInfo))
				return false;
			AddressInfo right = (AddressInfo)obj;
			if (host.equalsIgnoreCase(right.host) && port == right.port)
				return true;
			return false;
		}
		
		@Override
		public int hashCode() {
			return hash;
		}
		
		@Override
		public String toString() {
			return get_url_string();
		}
	}
	
	/**
	 * Максимальное количество повторных соединений на адрес
	 */
	public static final int MAX_RETRY_COUNT_PER_HOST = 3;
	
	/**
	 * Список адресов серверов, к которым нужно подключаться
	 */
	final ArrayList<AddressInfo> address_list;
	
	/**
	 * Состояние текущего адреса в списке
	 */
	int current_address_index;
	
	/**
	 * Таймаут сокетного подключения.
	 * Задается в конструкторе в мс.
	 */
	int socket_timeout;

	/**
	 * Активный сокет для соединения с адресом. Если null, считается, что подключение не
	 * открыто.
	 */
	Socket socket;
	/**
	 * Поток ввода сокета.
	 */
	InputStream sock_is;
	/**
	 * Поток вывода сокета
	 */
	OutputStream sock_os;
	
	/**
	 * Хэш код для быстрых сравнений. Формируется суммированием хэшей всех адресов
	 */
	protected final int hash_code;
	
	/**
	 * Сконструировать соединение с заданным адресом и таймаутом
	 * (значения меньше 1000 считаются секундами, остальные - миллисекундами)
	 */
	public SocketConnection(AddressInfo address, int timeout) {
		// Both constructors use the same rule for timeout: a negative value keeps 30000 ms, 0..999
		// counts as seconds, and 1000 or more counts as milliseconds. For example, 30 becomes
		// 30000 and 1500 stays 1500. A value of 0 gives 0, which Socket treats as an infinite
		// timeout.
		address_list = new ArrayList<AddressInfo>();
		current_address_index = 0;
		socket_timeout = 30000;
		socket = null;
		sock_is = null;
		sock_os = null;
		if (timeout >= 0) {
			if (timeout < 1000)
				socket_timeout = timeout * 1000;
			else
				socket_timeout = timeout;
		}
		// The address is stored as given; it is not copied. Its retry_count field is public and
		// can be changed.
		address_list.add(address);
		hash_code = address.hashCode();
	}
	/**
	 * Констурктор с разбором строки с заданным адресом или списком адресов.
	 * Формат servers имеет формат [tcp://]Адрес[:Порт][;[tcp://]Адрес[:Порт][;...]]
	 *  Если не задан порт, то подставляется
	 * либо номер порта по умолчанию, либо 0, что значит, что номер порта указан в servers явно.
	 * Номер порта в servers, если он указан, переопределяет номер порта по умолчанию.
	 * @param servers Адреса серверов соединений
	 * @param default_port Порт по умолчанию
	 * @param allow_default_port Разрешить использование порта по умолчанию.
	 *                           Если этот параметр false, то номер порта всегда берется из servers.
	 * @param timeout Таймаут (если задан)
	 */
	public SocketConnection(String servers, int default_port, boolean allow_default_port, int timeout) {
		address_list = new ArrayList<AddressInfo>();
		current_address_index = 0;
		socket_timeout = 30000;
		socket = null;
		sock_is = null;
		sock_os = null;
		if (timeout >= 0) {
			if (timeout < 1000)
				socket_timeout = timeout * 1000;
			else
				socket_timeout = timeout;
		}
		// With default_port 0, every entry in servers must carry an explicit port, or AddressInfo
		// throws.
		if (!allow_default_port)
			default_port = 0;
		// An empty element, for example from "a:1;;b:2", gets an empty host and is reported as a
		// format error; split drops trailing empty elements, so a trailing ";" is ignored.
		String[] servers_split = servers.split(";");
		for (int i = 0; i < servers_split.length; i++) {
			try {
				String url = servers_split[i].trim();
				AddressInfo address = new AddressInfo(url, default_port);
				address_list.add(address);
			} catch (MalformedURLException e) {
				throw new CCX509RuntimeException("Неприпустимий формат адреси сервера: '"+servers_split[i]+"'.", e);
			}
		}
		// The hash is the sum of the entry hashes, so it does not depend on order. Lists with the
		// same addresses in a different order compare equal in equals.
		int hash_code = 0;
		for (AddressInfo address : address_list)
			hash_code += address.hashCode();
		this.hash_code = hash_code;
	}
	/**
	 * Закрыть текущее соединение, если при работе с сервером обнаружились проблемы.
	 * Всегда возвращает false, что значит, что ошибка неустранима и нужно завершить текущую операцию.
	 */
	public boolean retry() {
		// retry only closes the connection; it never moves on to another address, and callers must
		// stop when it returns false.
		close();
		return false;
	}
	/**
	 * Перейти к следующему адресу из списка. Если достингут конец списка, то происходит
	 * переход к началу списка.
	 * Внимание! Метод не связывает разрыв и подключение соединения, эти операции должны
	 * выполняться явно.
	 * @return Текущий адрес будет соответствовать следующей позиции в списке. Если достигнут конец
	 * списка, то адрес будет первым в списке.
	 */
	public AddressInfo get_next_address() {
		// The index wraps around to 0, so with a single address the same entry is returned each
		// time.
		current_address_index++;
		if (current_address_index >= address_list.size())
			current_address_index = 0;
		return get_address();
	}
	/**
	 * Получить адрес текущего сервера в списке
	 */
	public AddressInfo get_address() {
		return address_list.get(current_address_index);
	}
	/**
	 * Получить адрес первого сервера в списке
	 */
	public AddressInfo get_first_address() {
		return address_list.get(0);
	}
	/**
	 * Закрыть соединение. Если соединения нет, то метод не выполняет никаких действий
	 */
	public void close() {
		// закрыть сокет и сбросить все потоки
		try {
			if (socket != null && !socket.isClosed())
				socket.close();
		} catch (IOException e) {
			DebugHelper.println("SocketConnection.close() exception occured on socket close.");
			DebugHelper.println(e);
		} finally {
			sock_is = null;
			sock_os = null;
			socket = null;
		}
	}
	
	/**
	 * Подключиться к заданному текущему серверу
	 */
	public void connect() throws IOException {
		// Any previous socket is dropped before a new one is opened, so connect always starts a
		// new connection.
		close();
		AddressInfo address = get_address();
		if (DebugHelper.debugging())
			DebugHelper.trace("Connecting to "+address.get_host()+":"+address.get_port()+"...");
		// The socket is assigned before connecting; close() in the catch block resets it to null,
		// so after a failure connected() returns false again.
		socket = new Socket();
        try {
        	SocketAddress socketAddress = new InetSocketAddress(address.get_host(), address.get_port());
        	// socket_timeout is used both for the connect wait and, after connecting, for each
        	// blocking read.
        	socket.connect(socketAddress, socket_timeout);
        } catch (IllegalArgumentException | IOException e) {
        	if (DebugHelper.debugEnabled) {
			   DebugHelper.println("Server connection exception: " + e.getLocalizedMessage());
			   DebugHelper.println(e);
			}
			close();
			throw e;
		}
        socket.setSoTimeout(socket_timeout);
        socket.setKeepAlive(true);
		sock_is = socket.getInputStream();
		sock_os = socket.getOutputStream();
		DebugHelper.println("done.");
	}
	
	/**
	 * Вернет true в случае, если сокет текущего подключения открыт.
	 */
	public boolean connected() {
		// This only checks that a socket object exists; a connection the peer has closed still
		// counts as connected until close() is called.
		if (socket != null)
			return true;
		return false;
	}
	
	/**
	 * Если соединение в текущий момент не открыто,
	 * метод автоматически вызывает connect().
	 */
	public void ensure_connected() throws IOException {
		if (connected())
			return;
		connect();
	}
	
	/**
	 * Получить входящий поток текущего соединения
	 */
	public InputStream getInputStream() throws IOException {
		// The stream is opened lazily on first use; a connect failure is thrown from here to the
		// caller.
		ensure_connected();
		return sock_is;
	}
	
	/**
	 * Получить исходящий поток текущего соединения
	 */
	public OutputStream getOutputStream() throws IOException {
		ensure_connected();
		return sock_os;
	}
	
	/**
	 * Получить количество итераций для получения соединения с сервером.
	 * Значение получается умножением размера списка адресов на максимальное количество
	 * подключений к адресу (MAX_RETRY_COUNT_PER_HOST).
	 */
	public int get_max_retry_count() {
		return address_list.size() * MAX_RETRY_COUNT_PER_HOST;
	}
	
	@Override
	public boolean equals(Object obj) {
		// When the other object is a SocketConnection, hash_code and the addresses, in any order,
		// are compared. When it is an AddressInfo or a String, only the first address is compared,
		// and a String is compared with the lower-case "host:port" form, case-sensitively.
		if (obj instanceof SocketConnection && ((SocketConnection)obj).hash_code == hash_code
				&& address_list.containsAll(((SocketConnection)obj).address_list)
				&& ((SocketConnection)obj).address_list.containsAll(address_list))
			return true;
		else if (obj instanceof AddressInfo)
			return get_first_address().equals((AddressInfo)obj);
		else if (obj instanceof String)
			return get_first_address().get_address().equals((String)obj);
		else
			return false;
	}
	@Override
	public int hashCode() {
		return hash_code;
	}
}
