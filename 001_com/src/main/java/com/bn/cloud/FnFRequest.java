/*
 * Holds the parts of a BnCloudRequest needed to send it again (protocol, command, version,
 * message, timeout, priority) and turns them into bytes and back for storage. externalize writes
 * the fields with DataOutputStream in a fixed order and internalize reads that same order back, so
 * the two methods must change together. request() builds a new BnCloudRequest from the stored
 * fields each time it is called.
 */
package com.bn.cloud;

import com.bn.nook.cloud.iface.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class FnFRequest implements Serializable {
	
	/**
	 * All accessors read through this one holder, which is set once in the constructor.
	 */
	private RequestArgs mRequestArgs;

	public FnFRequest(BnCloudRequest request) {
		this(request.protocol(), request.command(), request.version(),
				request.message(), request.timeout(), request.priority());
	}

	public FnFRequest(BnCloudRequest.Protocol protocol, String command,
			String version, byte[] message, long timeout,
			BnCloudRequest.Priority priority) {
		mRequestArgs = new RequestArgs(protocol, command, version, message, timeout,
				priority);
	}

	public BnCloudRequest.Protocol protocol() {
		return mRequestArgs.protocol;
	}

	public String command() {
		return mRequestArgs.command;
	}

	public String version() {
		return mRequestArgs.version;
	}

	public byte[] message() {
		return mRequestArgs.message;
	}

	public long timeout() {
		return mRequestArgs.timeout;
	}

	public BnCloudRequest.Priority priority() {
		return mRequestArgs.priority;
	}

	public BnCloudRequest request() {
		return new BnCloudRequest(mRequestArgs.protocol, mRequestArgs.command,
				mRequestArgs.version, mRequestArgs.message, mRequestArgs.timeout,
				mRequestArgs.priority);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FnFRequest:\n");
		sb.append("\tProtocol: ").append(protocol()).append("\n");
		sb.append("\tCommand: ").append(command()).append("\n");
		sb.append("\tVersion: ").append(version()).append("\n");
		sb.append("\tTimeout: ").append(timeout()).append("\n");
		sb.append("\tPriority: ").append(priority()).append("\n");
		sb.append("\tMessage: ").append(message());
		return sb.toString();
	}
	
	/**
	 * Layout: protocol ordinal as int, command and version as writeUTF strings (each with a 2-byte
	 * length prefix), timeout as long, priority ordinal as int, then the message length as int
	 * followed by its bytes. Example: a 3-byte message adds 4 + 3 bytes at the end. Returns null
	 * if writing throws IOException.
	 */
	public static byte[] externalize(FnFRequest fnfRequest) {
		byte[] request_data = null;
		try {
			DataOutputStream dos = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(fnfRequest.protocol().ordinal());
			dos.writeUTF(fnfRequest.command());
			dos.writeUTF(fnfRequest.version());
			dos.writeLong(fnfRequest.timeout());
			dos.writeInt(fnfRequest.priority().ordinal());
			dos.writeInt(fnfRequest.message().length);
			dos.write(fnfRequest.message(), 0, fnfRequest.message().length);
			request_data = baos.toByteArray(); 
		} catch (IOException e) {
			Log.d("BnCloudRequest-FnF", "Exception in externalize", e);
		}
		return request_data;
	}
	
	/**
	 * Reads the fields in the order externalize wrote them; truncated data raises EOFException, an
	 * IOException, so null is returned.
	 */
	public static FnFRequest internalize(byte[] request_data) {
		FnFRequest fnfRequest = null;
		try {
			DataInputStream dis = null;
			ByteArrayInputStream bais = new ByteArrayInputStream(request_data);
			dis = new DataInputStream(bais);
			// Stored ordinals go through getProtocol and getPriority instead of indexing values(),
			// so an unmatched number becomes UNKNOWN rather than throwing.
			BnCloudRequest.Protocol protocol = getProtocol(dis.readInt());
			String command = dis.readUTF();
			String version = dis.readUTF();
			long timeout = dis.readLong();
			BnCloudRequest.Priority priority = getPriority(dis.readInt());
			int msgLen = dis.readInt();
			// The buffer is sized from the length stored just before the message bytes.
			byte[] message = new byte[msgLen];
			dis.read(message);			
			fnfRequest = new FnFRequest(protocol, command, version, message, timeout, priority);
		} catch (IOException e) {
			Log.d("BnCloudRequest-FnF", "Exception in internalize", e);
		}
		return fnfRequest;
	}
	
	/**
	 * Only GPB is matched; any other ordinal, including the one for UNKNOWN itself, maps to
	 * UNKNOWN.
	 */
	private static BnCloudRequest.Protocol getProtocol(int ordinal) {
		if (ordinal == BnCloudRequest.Protocol.GPB.ordinal()) {
			return BnCloudRequest.Protocol.GPB;
		}
		return BnCloudRequest.Protocol.UNKNOWN;
	}

	/**
	 * Example: an ordinal equal to neither DEFAULT's nor HIGH's yields UNKNOWN.
	 */
	private static BnCloudRequest.Priority getPriority(int ordinal) {
		if (ordinal == BnCloudRequest.Priority.DEFAULT.ordinal()) {
			return BnCloudRequest.Priority.DEFAULT;
		} else if (ordinal == BnCloudRequest.Priority.HIGH.ordinal()) {
			return BnCloudRequest.Priority.HIGH;
		}
		return BnCloudRequest.Priority.UNKNOWN;
	}
}
