/*
 * Runs each service as a daemon accept loop with a new thread per connection, so queue, pending
 * and serve can run at once. The per-device queues and lastId are guarded by the server's own
 * lock. serve only peeks at a message when answering and removes it only on a matching ACK, so a
 * device that never acknowledges gets the same message on its next connection. The ACK is
 * decrypted with the key it carries itself. stop closes both sockets, which ends the accept loops.
 */
package ptns;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the push server (PTNS), on 127.0.0.1 at the ports of assets/pushagent.properties.
 * Lines end in '\n'; CRC is CRC32 of the text, LEN its length in characters; KEY is a DESede key
 * and ENC a DESede (ECB, PKCS5) ciphertext, both Base64.
 *
 * <ul>
 * <li>Token service, SSL, on ssl-server-port: the client sends "[deviceid]:=ID\r\n", the server
 * answers "LEN:CRC:KEY" with a fresh key, LEN and CRC taken over KEY, and closes.</li>
 * <li>Message service, TCP, on server-port: the client sends "LEN:CRC:KEY:ENC", ENC being its
 * device id under KEY, LEN and CRC over ENC. The server checks them, decrypts the id and answers
 * "LEN:CRC:KEY:ENC" with ENC the device's next queued message "TYPE{:}MSG{:}MSGID" under KEY, or
 * "0{:}N/A{:}0" when none is queued, LEN and CRC over "KEY:ENC". The client then sends
 * "ACK:LEN:CRC:KEY:ENC" with ENC its MSGID under KEY, and the server drops that message from the
 * queue. A request that fails a check closes the connection unanswered.</li>
 * </ul>
 * Messages are queued by queue(deviceId, type, msg). The SSL key and certificate come from the
 * PKCS12 keystore named by the setting ptns.keystore (password "changeit").
 */
public class PtnsServer {
	private final ServerSocket tokenSocket;
	private final ServerSocket messageSocket;
	private final Map<String, Deque<String[]>> queues = new HashMap<String, Deque<String[]>>();
	private int lastId = 0;

	public PtnsServer(int port, int sslPort) throws IOException, GeneralSecurityException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("ptns.keystore"));
		keyStore.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		tokenSocket = ssl.getServerSocketFactory().createServerSocket(sslPort, 50, local);
		messageSocket = new ServerSocket(port, 50, local);
		accept(tokenSocket, true);
		accept(messageSocket, false);
	}

	/**
	 * Queues a message for a device and gives its id.
	 */
	public synchronized String queue(String deviceId, String type, String msg) {
		String id = Integer.toString(++lastId);
		queue(deviceId).add(new String[] {type, msg, id});
		return id;
	}

	/**
	 * How many messages wait for a device.
	 */
	public synchronized int pending(String deviceId) {
		return queue(deviceId).size();
	}

	public void stop() throws IOException {
		tokenSocket.close();
		messageSocket.close();
	}

	private Deque<String[]> queue(String deviceId) {
		Deque<String[]> queue = queues.get(deviceId);
		if (queue == null) {
			queue = new ArrayDeque<String[]>();
			queues.put(deviceId, queue);
		}
		return queue;
	}

	private void accept(final ServerSocket server, final boolean token) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket, token);
							}
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "ptns-" + server.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket, boolean token) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream out = socket.getOutputStream();
			String request = in.readLine();
			if (token) {
				if (request != null && request.startsWith("[deviceid]:=")) {
					String key = Base64.getEncoder().encodeToString(KeyGenerator.getInstance("DESede").generateKey().getEncoded());
					out.write((key.length() + ":" + crc(key) + ":" + key + "\n").getBytes("UTF-8"));
				}
			} else {
				String[] parts = checked(request, 0);
				if (parts != null) {
					String deviceId = cipher(Cipher.DECRYPT_MODE, parts[2], parts[3]);
					String[] message;
					synchronized (this) {
						message = queue(deviceId).peek();
					}
					String plain = message == null ? "0{:}N/A{:}0" : message[0] + "{:}" + message[1] + "{:}" + message[2];
					String body = parts[2] + ":" + cipher(Cipher.ENCRYPT_MODE, parts[2], plain);
					out.write((body.length() + ":" + crc(body) + ":" + body + "\n").getBytes("UTF-8"));
					out.flush();
					String[] ack = checked(in.readLine(), 1);
					if (ack != null && "ACK".equals(ack[0])) {
						String id = cipher(Cipher.DECRYPT_MODE, ack[3], ack[4]);
						synchronized (this) {
							for (Iterator<String[]> it = queue(deviceId).iterator(); it.hasNext();) {
								if (it.next()[2].equals(id)) {
									it.remove();
								}
							}
						}
					}
				}
			}
			out.flush();
		} catch (Exception e) {
			System.err.println("ptns: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing
			}
		}
	}

	/**
	 * Splits "LEN:CRC:KEY:ENC" from index from on, or null when LEN or CRC do not fit ENC.
	 */
	private static String[] checked(String line, int from) {
		if (line == null) {
			return null;
		}
		String[] parts = line.split(":");
		if (parts.length != from + 4) {
			return null;
		}
		String encrypted = parts[from + 3];
		try {
			if (Integer.parseInt(parts[from]) != encrypted.length() || Long.parseLong(parts[from + 1]) != crc(encrypted)) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return parts;
	}

	private static long crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	private static String cipher(int mode, String key, String text) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "DESede"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
	}
}
