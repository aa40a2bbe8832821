/*
 * Talks to a push server in two steps. getToken opens a TLS connection, sends the device id and
 * receives a checksummed Base64 Triple DES key, which it keeps in the key field. getMsg then opens
 * a plain socket, sends the id encrypted under that key, receives one encrypted message, hands it
 * to the parent service for display and sends an encrypted acknowledgement. getToken must succeed
 * before getMsg, since getMsg reads key; with key still null getMsg returns -7. Both methods
 * exchange newline-terminated, colon-separated lines whose payload is guarded by a length and a
 * CRC32 value, and both return 0 on success or a negative code for the failed step.
 */
package com.almero.app.skyapplike.pushagent;

import com.almero.app.skyapplike.pushagent.conf.ConfigManager;
import com.almero.app.skyapplike.pushagent.util.Base64;
import com.almero.app.skyapplike.pushagent.util.CryptoUtil;
import com.almero.app.skyapplike.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.zip.CRC32;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PTNSNClient {
	
	/**
	 * Shared by every instance; each constructor call replaces it, and getToken takes its socket
	 * factory from whatever context is current.
	 */
	static SSLContext sc = null;
	int gCnt = 0;
    String token = "";
    BootSvc parent = null;
    HashMap<String, String> hDevInfo = null;
    SecretKey key = null;
    private String serverIp = null;
    private int serverPort = 0;
    private int sslServerPort = 0;
    
    /**
     * Reads the server address and both ports from the configuration, takes the device info map
     * from the service, then prepares the TLS context; no connection is opened here.
     */
    public PTNSNClient(BootSvc service){
    	ConfigManager appConfig = ConfigManager.getInstance(service);
    	serverIp = appConfig.getString("server-ip");
    	serverPort = appConfig.getInt("server-port");
    	sslServerPort = appConfig.getInt("ssl-server-port");
    	
		parent = service;
		hDevInfo = parent.getDeviceInfo();
		
		initSslContext();
    }
    
    private void initSslContext() {

        // Use the platform's default trust managers to validate certificate chains
        try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
        } catch (Exception e) {
                // The error is only printed, and sc may be left null or uninitialized, in which
                // case getToken fails inside its try block and returns -7.
                e.printStackTrace();
        }
	}

	/**
	 * Returns 0 and sets key on success; -1 if the server closes before a newline, -2 for fewer
	 * than three fields, -3 for a checksum mismatch, and -5, -6 or -7 for unknown host, I/O or any
	 * other failure such as a non-numeric length.
	 */
	public int getToken(){
    	int iRet = 0;
    	SSLSocket socket = null;

		InputStream in = null;
    	OutputStream out = null;
    	
    	try {
    		SSLSocketFactory factory = sc.getSocketFactory();
    		socket = (SSLSocket) factory.createSocket(serverIp, sslServerPort);
    		socket.startHandshake();
    		// SSLSocket checks the certificate chain during the handshake but not the host name,
    		// so the session is matched against serverIp here; without this check a valid
    		// certificate issued for another host would be accepted.
    		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverIp, socket.getSession())) {
    			throw new SSLPeerUnverifiedException("Host name mismatch: " + serverIp);
    		}

    		in = socket.getInputStream();
    		out = socket.getOutputStream();
    		
    		// Send the request to the server
    		String requestStr = "[deviceid]:=" + hDevInfo.get("deviceid") + "\r\n";
    		byte[] byteBuffer = requestStr.getBytes();
    		out.write(byteBuffer);
    		
    		// Receive the server's reply up to the newline
    		int totalBytesRcvd = 0;
    		int bytesRcvd = 0;
    		
    		byte[] rcvBuffer = new byte[2048];
    		
    		// Reads until the last byte of a chunk is a newline or the 2048-byte buffer is full; a
    		// newline in the middle of a chunk does not end the loop.
    		while (totalBytesRcvd < rcvBuffer.length) {
    			bytesRcvd = in.read(rcvBuffer, totalBytesRcvd, rcvBuffer.length - totalBytesRcvd);
    			// Check for end of stream
    			if (bytesRcvd == -1) {
    				iRet = -1;
    				break;
    			}
    			if (rcvBuffer[totalBytesRcvd + bytesRcvd - 1] == '\n') {
    				iRet = 0;
    				break;
    			}
    			totalBytesRcvd += bytesRcvd;
    		}
    		
    		if (iRet < 0)
    			return iRet;
    		
    		Log.i("rcvbuff.length:=" + new String(rcvBuffer).trim().length());
    		
    		// trim drops both the CRLF and the unused zero bytes of the buffer, since it strips
    		// every leading and trailing character at or below a space.
    		String rcvString = new String(rcvBuffer).trim();
    		
    		// Expected reply is length:crc:base64Key; fields after the third are ignored.
    		String[] keyString = rcvString.split(":");
    		Log.i("keyString.length:="+keyString.length);
    		if(keyString.length < 3){
    			iRet = -2;
    			Log.e("message format error need 4 params...");
    		}
    		
    		if(iRet < 0) return iRet;
    		CRC32 checksumR = new CRC32();
    		
    		int i, rlen;
			
    		rlen = Integer.parseInt(keyString[0]);
    		
			String encrypted=keyString[2];
    		// Checksums the first rlen characters of the key one at a time; CRC32 updates chain,
    		// so this equals one update over their concatenated bytes. An rlen longer than the
    		// field throws and yields -7.
    		for (i = 0; i < rlen; i++) {
    			String name = encrypted.substring(i, i+1);
    			checksumR.update(name.getBytes());
    		}
    		
    		long cs = Long.parseLong(keyString[1]);
    		if(cs != checksumR.getValue()){
    			iRet = -3;
    			Log.e("*** bad checksum ***");
    		}
    		
    		if(iRet < 0) return iRet;
    		
    		// The decoded bytes become the Triple DES key that getMsg uses to encrypt and decrypt
    		// and sends back as Base64.
    		key = new SecretKeySpec(Base64.decode(keyString[2]), "DESede");
    		System.out.println("key:="+key);
    		
		} catch (UnknownHostException e) {
			e.printStackTrace();
			iRet = -5;
		} catch (IOException e) {
			e.printStackTrace();
			iRet = -6;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = -7;
		} finally {
			// Closes streams, then the socket; close errors are ignored so the code set in the try
			// block is what gets returned.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			};
		}
    		
    	return iRet;
	}
	
	/**
	 * Builds the length and CRC32 fields for a payload: for "abc" it returns {"3", decimal CRC32
	 * of the bytes of a, b, c}. Callers put these before the payload so the receiver can check it
	 * as getToken and getMsg do.
	 */
	private String[] makeCRC32CheckSum(String inStr){
	    	String retStr[] = {"", ""};
	    	CRC32 checksum = new CRC32();
    		int i, len;
			
    		String name;
			len = inStr.length();
			String tmp = Integer.toString(len);
			
			retStr[0] = tmp;
    		for (i = 0; i < inStr.length(); i++) {
    			name = inStr.substring(i, i+1);
    			checksum.update(name.getBytes());
    		}
    		
    		String cksum = Long.toString(checksum.getValue());
    		
    		retStr[1] = cksum;
    		
    		return retStr;
	}
	
    /**
     * Needs key from a successful getToken. Returns 0 after sending the ACK; -1 if the stream ends
     * first, -3 for fewer than four fields, -4 for a checksum mismatch, and -5, -6 or -7 as in
     * getToken.
     */
    public int getMsg() {
    	int iRet = 0;
    	Socket socket = null;

    	InputStream in = null;
    	OutputStream out = null;
    	int bytesRcvd = 0;

    	try {
    		socket = new Socket(serverIp, serverPort);
    		Log.i("Connected to PTNSServer!!!");
    		in = socket.getInputStream();
    		out = socket.getOutputStream();
    		
    		String deskeyString = Base64.encode(key.getEncoded());
    		CryptoUtil cu = new CryptoUtil(key, "DESede");
    		String encryptedDeviceId = cu.encrypt(hDevInfo.get("deviceid"));

    		String [] info = makeCRC32CheckSum(encryptedDeviceId);
    		// Request line is length:crc:base64Key:encryptedId, where length and crc cover only
    		// encryptedId.
    		String requestStr = info[0] + ":" + info[1] + ":" + deskeyString + ":" + encryptedDeviceId + "\n";
    		
    		byte[] byteBuffer = requestStr.getBytes();
    		out.write(byteBuffer);  // Send the encrypted request to the server
    		
    		System.out.println("sent requeust to PTNSServer!!!");
    		
    		// Receive the server's reply up to the newline
    		int totalBytesRcvd = 0;
    		
    		byte[] rcvBuffer = new byte[2048];
    		
    		while (totalBytesRcvd < rcvBuffer.length) {
    			bytesRcvd = in.read(rcvBuffer, totalBytesRcvd, rcvBuffer.length - totalBytesRcvd);
    			// Check for end of stream
    			if (bytesRcvd == -1) {
    				iRet = -1;
    				break;
    			}
    			if (rcvBuffer[totalBytesRcvd + bytesRcvd - 1] == '\n') {
    				totalBytesRcvd += bytesRcvd;
    				iRet = 0;
    				break;
    			}
    			totalBytesRcvd += bytesRcvd;
    		}
    		
    		if(iRet < 0) return iRet;
    		
    		// Subtracting one drops the newline, which was counted into totalBytesRcvd when the
    		// loop ended.
    		String rcvString = new String(rcvBuffer, 0, totalBytesRcvd - 1);
    		
    		String[] keyString = rcvString.split(":");
    		if(keyString == null){
    			System.out.println("spit error !!!");
    			iRet = -2;
    		}
    		
    		if(iRet < 0) return iRet;
    		
    		if(keyString.length < 4){
    			Log.e("message format error need 4 params...");
    			iRet = -3;
    		}
    		
    		if(iRet < 0) return iRet;
    		
    		CRC32 checksumR = new CRC32();
    		int i, rlen;
    		
    		rlen = Integer.parseInt(keyString[0]);
			// The checksum covers fields 2 and 3 rejoined with the colon that split removed, so
			// rlen counts that colon too; fields "ab" and "xyz" give "ab:xyz" with rlen 6.
			String encrypted=keyString[2] + ":" + keyString[3];
			
    		for (i = 0; i < rlen; i++) {
    			String name = encrypted.substring(i, i+1);
    			checksumR.update(name.getBytes());
    		}
    		
    		long cs = Long.parseLong(keyString[1]);
    		if(cs != checksumR.getValue()){
    			Log.e("*** bad checksum ***");
    			iRet = -4;
    		}
    		
    		if(iRet < 0) return iRet;
    		
    		cu = new CryptoUtil(key, "DESede");
    		// Only field 3 is decrypted; field 2 takes part only in the checksum.
    		String decrypted = cu.decrypt(keyString[3]);
    		System.out.println(decrypted);
    		
    		parent.displayMessage(decrypted);
    		
    		// Decrypted text is split on the literal "{:}"; the third part is encrypted and echoed
    		// in the ACK, and fewer than three parts throws and yields -7.
    		String[] retInfo = decrypted.split("\\{:\\}");
    		
    		cu = new CryptoUtil(key, "DESede");
    		encryptedDeviceId = cu.encrypt(retInfo[2]);
    		
    		info = makeCRC32CheckSum(encryptedDeviceId);
    		// ACK line has the same layout as the request, with an ACK prefix.
    		requestStr = "ACK" + ":" + info[0] + ":" + info[1] + ":" + deskeyString + ":" + encryptedDeviceId + "\n";
    		
    		byteBuffer = requestStr.getBytes();
    		out.write(byteBuffer);  // Send the acknowledgement to the server
    		// Keeps the connection open for one second after the ACK before the finally block
    		// closes it.
    		try {
				Thread.sleep(1000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    		iRet = -5;
    	} catch (IOException e) {
    		e.printStackTrace();
    		iRet = -6;
    	} catch (Exception e) {
    		e.printStackTrace();
    		iRet = -7;
    	} finally {
    		try {
    			if (in != null) {
    				in.close();
    			}
    			if (out != null) {
    				out.close();
    			}
    			if (socket != null) {
    				socket.close();
    			}
    		} catch (IOException e) {
    		};
    	}
    	return iRet;
    } 
    
}
