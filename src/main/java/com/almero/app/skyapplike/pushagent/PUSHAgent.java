/*
 * Fetches push messages from a server in two steps. First, over TLS, it sends the device ID and
 * stores the key the server returns. Then, over a plain socket, it uses that key with DESede to
 * send the encrypted device ID, receive one message and acknowledge it. Device details are read
 * once in the constructor and used by both steps, and getMsg loads the key from AuthKeyStorage, so
 * getToken must have succeeded earlier. Each exchange is one newline-terminated line of
 * colon-separated fields, guarded by a length and a CRC32 value, and both methods report results
 * as integer codes instead of throwing.
 */
package com.almero.app.skyapplike.pushagent;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.almero.app.skyapplike.pushagent.conf.ConfigManager;
import com.almero.app.skyapplike.pushagent.util.Base64;
import com.almero.app.skyapplike.pushagent.util.Const;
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

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PUSHAgent {
/**
	- get an auth key from PTNSServer
	- get messages from PTNSServer with the auth key
	*/
	private Context context = null;
	/**
	 * Keys are deviceid, linenumber, ssn and subscriberid; the requests only ever read deviceid.
	 */
	private HashMap<String, String> hDevInfo = null;
	private String serverIp = null;
	private int serverPort = 0;
	private int sslServerPort = 0;
	/**
	 * Static, so it is shared by all instances and replaced each time a PUSHAgent is constructed.
	 */
	private static SSLContext sc = null;
	
	/**
	 * The server address and both ports come from ConfigManager keys, so those keys must hold
	 * usable values before construction.
	 */
	public PUSHAgent(Context ctx){
		ConfigManager appConfig = ConfigManager.getInstance(ctx);
		this.context = ctx;
		this.serverIp = appConfig.getString("server-ip");
		this.serverPort = appConfig.getInt("server-port");
		this.sslServerPort = appConfig.getInt("ssl-server-port");
		this.hDevInfo = getDeviceInfo();

		initSslContext();
	}

	private void initSslContext() {
		// Use the platform's default trust managers to validate certificate chains
		try {
			sc = SSLContext.getInstance("TLS");
			// Null key and trust managers select the platform defaults. If getInstance fails, sc
			// is left null or unchanged; if init fails, sc is left uninitialized. In either case
			// the failure surfaces in getToken as code -7 instead of here.
			sc.init(null, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only checks that a key is stored; the key itself is not validated.
	 */
	public boolean isAuthenticated(){
		String key = AuthKeyStorage.getKey(context);
		if(key != null)
		{ return true;}
		else return false;
	}
	
	
	public HashMap<String, String> getDeviceInfo()
	{
		HashMap<String, String> h = new HashMap<String, String>();
		TelephonyManager telManager = (TelephonyManager)
		context.getSystemService(Context.TELEPHONY_SERVICE);		
		h.put("deviceid", telManager.getDeviceId());
		h.put("linenumber", telManager.getLine1Number());
		h.put("ssn", telManager.getSimSerialNumber());
		
		h.put("subscriberid", telManager.getSubscriberId());
		
			
		Log.d("DeviceID: "+telManager.getDeviceId());

		
		return h;
	}

	/**
	 * Returns 0 when the key is saved, -1 on early end of stream, -2 for too few fields, -3 for a
	 * checksum mismatch, -5 for an unknown host, -6 for I/O errors and -7 for anything else.
	 */
	public int getToken(){
		
		Log.d("getting token...");

		int iRet = 0;

		SSLSocket socket = null;
		InputStream input = null;
		OutputStream output = null;

		try {
			/* Start of SSL handling */
			SSLSocketFactory sf = sc.getSocketFactory();
			socket = (SSLSocket) sf.createSocket(serverIp, sslServerPort);
			socket.startHandshake();
			// The handshake checks the certificate chain but not the host name, so the name is
			// checked explicitly against the session before any data is sent.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverIp, socket.getSession())) {
				throw new SSLPeerUnverifiedException("Host name mismatch: " + serverIp);
			}
			input = socket.getInputStream();
			output = socket.getOutputStream();
			/* End of SSL handling */

			// send request to PTNSServer
			String sendRequest = "[deviceid]:"+"="+hDevInfo.get("deviceid")+"\r\n";
			byte [] byteBuffer = sendRequest.getBytes();
			output.write(byteBuffer);


			// receive response from PTNSServer
	    	int bytesRcvd = 0;              // Bytes read in single recv()
	    	int totalBytesRcvd = 0;         // Total bytes read so far
	    	byte[] rcvBuffer = new byte[2048];

	    	// Reads until a chunk ends in a newline, the 2048-byte buffer is full, or the stream
	    	// ends.
	    	while (totalBytesRcvd < rcvBuffer.length) {
	    		bytesRcvd = input.read(rcvBuffer, totalBytesRcvd, rcvBuffer.length - totalBytesRcvd);
				if (bytesRcvd == -1) {
					iRet = -1;
					break;
				}
				else if(rcvBuffer[totalBytesRcvd + bytesRcvd - 1] == '\n')	{ break;	}
				
				totalBytesRcvd += bytesRcvd;
	    	}

			if(iRet >= 0){
				Log.d("rcvbuff:="+new String(rcvBuffer));

				// trim removes both the trailing newline and the zero-filled unused part of the
				// buffer, since NUL counts as whitespace.
				String rcvString = new String(rcvBuffer).trim();

				// Expected reply is "length:crc32:key".
				String keyString[] = rcvString.split(":");
	    		Log.d("keyString.length:="+keyString.length);
		    	if(keyString.length < 3){
		    		iRet = -2;
		    		Log.d("message format error need 4 params...");
				}

				if (iRet >= 0){
					CRC32 checksumR = new CRC32();
					// The CRC covers the first rlen characters of the key. For example,
					// "3:891568578:abc" passes, because the CRC32 of "abc" is 891568578.
					int rlen = Integer.parseInt(keyString[0]);
					String encrypted = keyString[2];

					for (int i=0; i<rlen; i++) {
						checksumR.update(encrypted.substring(i,i+1).getBytes());
					}

					long cs = Long.parseLong(keyString[1]);

			    	if(cs == checksumR.getValue()){
				    	// The stored value is the Base64 text that getMsg later decodes into the
				    	// DESede key.
				    	AuthKeyStorage.save(context, keyString[2]);
				    	Log.d("key saved");
					} else {
						iRet = -3;
						Log.d("*** bad checksum ***");
					}
				}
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
                if (input != null) { input.close(); }
                if (output != null) { output.close(); }
                if (socket != null) { socket.close(); }
			} catch (IOException ioex) {
				// ignore
			}
		}
		return iRet;
	}
	
	
	/**
	 * Return codes: 0 on success or when no device ID is available, -1 on early end of stream, -3
	 * for too few fields, -4 for a checksum mismatch, and -5, -6 or -7 for exceptions as in
	 * getToken.
	 */
	public int getMsg(){

		Log.d("getting message...");

		int iRet = 0;

		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			socket = new Socket(serverIp, serverPort);
			Log.d("Connected to PTNSServer!!!");
			input = socket.getInputStream();
			output = socket.getOutputStream();

			String savedKey = AuthKeyStorage.getKey(context);
			Log.d("saved key loaded");

			// Requires a key saved earlier by getToken.
			SecretKeySpec key = new SecretKeySpec(Base64.decode(savedKey), "DESede");

			// Every request line carries the key again in Base64, as its third field.
			String deskeyString = Base64.encode(key.getEncoded());

			// request registered messages to PTNSServer
			// send deviceId
			if(hDevInfo.get("deviceid") == null){
				Log.e("deviceid is null!!!");
			} else {

				CryptoUtil scipher = null;
				String encryptedDeviceId = "";

				scipher = new CryptoUtil(key, "DESede");
				encryptedDeviceId = scipher.encrypt(hDevInfo.get("deviceid"));

				//checksum
				String[] retInfo = makeCRC32CheckSum(encryptedDeviceId);

				// send deviceId to PTNSServer
				String sendDeviceId = retInfo[0]+":"+retInfo[1]+":"+deskeyString+":"+encryptedDeviceId;
				// Produces "length:crc32:key:encryptedId\n", with the length and CRC taken from
				// the encrypted ID.
				sendDeviceId += "\n";
				output.write(sendDeviceId.getBytes());
				Log.d("sent requeust to PTNSServer!!!");

				// receive one message from PTNSServer
		    	int bytesRcvd = 0;              // Bytes read in single recv()
		    	int totalBytesRcvd = 0;         // Total bytes read so far
		    	byte[] rcvBuffer = new byte[2048];

		    	while (totalBytesRcvd < rcvBuffer.length) {

		        	bytesRcvd = input.read(rcvBuffer, totalBytesRcvd, rcvBuffer.length - totalBytesRcvd);
					if (bytesRcvd == -1) {
						iRet = -1;
						break;
					} else if(rcvBuffer[totalBytesRcvd + bytesRcvd - 1] == '\n')	{
						totalBytesRcvd += bytesRcvd;
						iRet = 0;
						break;
					}
		        	totalBytesRcvd += bytesRcvd;
		    	}

				Log.d("msg received: ");
		    	if(iRet == 0){
					// Subtracting one drops the trailing newline; this is reached only when a
					// newline was actually read.
					String rcvString = new String(rcvBuffer, 0, totalBytesRcvd-1);
				    Log.d("\tmsg: "+rcvString);
					String[] keyString =  rcvString.split(":");

					if (keyString == null) {
						Log.d("Split error!!!");
						iRet = -2;
					}

			    	if(iRet >= 0){
				    	if(keyString.length < 4){
				    		Log.d("message format error need 4 params...");
				    		iRet = -3;
						} else {
				    	
				    	//checksum begin
				    	CRC32 checksumR = new CRC32();
				    	int rlen = Integer.parseInt(keyString[0]);
				    	// The checksum covers the third and fourth fields rejoined with ':', and
				    	// any fields after the fourth are ignored.
				    	String encrypted = keyString[2]+":"+keyString[3];
				    	for (int i=0; i<rlen; i++) {
				    		checksumR.update(encrypted.substring(i,i+1).getBytes());
				    	}
				    	
				    	long cs = Long.parseLong(keyString[1]);
				    	
			            if(cs != checksumR.getValue()){
			            	Log.d("*** bad checksum ***");
							iRet = -4;
			            }
			            
			            //checksum end
						}
			    	}
	
			    	if(iRet >= 0){
				    	scipher = new CryptoUtil(key, "DESede");
				    	// Only the fourth field is decrypted. The plaintext must contain at least
				    	// three "{:}"-separated parts, or the indexing below throws and the method
				    	// returns -7.
				    	String decrypted = scipher.decrypt(keyString[3]);
				
				    	Log.d("received msg: "+decrypted);
				    	
				    	sendMessage(decrypted);
				
				    	//checksum
						retInfo = decrypted.split("\\{:\\}");
						String encryptedMessage = new CryptoUtil(key, "DESede").encrypt(retInfo[2]);
						retInfo  = makeCRC32CheckSum(encryptedMessage);
	
						String ack = "ACK:"+retInfo[0]+":"+retInfo[1]+":"+deskeyString+":"+encryptedMessage;
				    	ack += "\n";
	
				    	//send ack to PTNSServer
				    	output.write(ack.getBytes());
	
						// Sleep for 1000 msecs
						try {
							// Keeps the connection open for one second after the ACK, before
							// finally closes it.
							Thread.sleep(1000, 0);
						} catch (InterruptedException breakException) {

							breakException.printStackTrace();
						}
			    	}
		    	}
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
				if (input != null) { input.close(); }
				if (output != null) { output.close(); }
				if (socket != null) { socket.close(); }
			} catch (IOException ioex) {
				// ignore
			}
		}
		return iRet;
	}
	
	/**
	 * Returns {length, crc32} as decimal strings; for example, "abc" gives {"3", "891568578"}.
	 * Feeding the characters one at a time yields the same CRC as hashing the whole string's
	 * bytes.
	 */
	private String[] makeCRC32CheckSum (String inStr) {
		  String[] retStr = {"",""};
		  CRC32 checksum = new CRC32();
		  String len = Integer.toString(inStr.length());
		  retStr[0] = len;
		  
	      for (int i=0; i<inStr.length(); i++) {
	    	  	String name = inStr.substring(i,i+1);
		        checksum.update(name.getBytes());
		    }
	      String cksum = Long.toString(checksum.getValue());
		  retStr[1] = cksum;
		  return retStr;
	}// makeCRC32CheckSum

	
	/**
	 * Splits "type{:}text" and broadcasts both parts with INTENT_ACTION_MSGRCV; a text of "N/A" is
	 * not broadcast.
	 */
	private void sendMessage(String msg){

		String[] message = msg.split("\\{:\\}");
		String type = message[0];
		String svc_msg = message[1];

		if(!svc_msg.equals("N/A")){

			Log.d("msg broadcasting: " + svc_msg);

			Intent intent = new Intent();
			intent.setAction(Const.INTENT_ACTION_MSGRCV);
			intent.putExtra("type", type);
			intent.putExtra("msg", svc_msg);
			context.sendBroadcast(intent);
		} else {
			Log.d("ignore msg broadcasting: " + svc_msg);
		}
	}
	
	/**
	 * Performs the same broadcast as sendMessage but without the "N/A" check.
	 */
	class MsgBroadCaster implements Runnable {
		private String msg = null;
		public MsgBroadCaster(String str){
			this.msg = str;
		}
		
		public void run() {
			String[] message = msg.split("\\{:\\}");
			String type = message[0];
			String svc_msg = message[1];
			
			Intent intent = new Intent();
			intent.setAction(Const.INTENT_ACTION_MSGRCV);
			intent.putExtra("type", type);
			intent.putExtra("msg", svc_msg);
			context.sendBroadcast(intent);
		}// run
	} 

}
