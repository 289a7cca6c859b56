/*
 * Holds one server's name, host, port and password and turns them into bytes and back. toBytes and
 * fromBytes use the same field order, so bytes from toBytes can be read back by fromBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server connection settings, serialized as name, host, port and then password.
 */
public final class ServerConfig {
	private String name;
	private String host;
	
	private int port;
	
	private String password;
	
	public ServerConfig() {
		name = "";
		host = "";
		// A blank config starts with empty strings and port 6667.
		port = 6667;
		
		password = "";
	}
	
	public ServerConfig(String serverName, String serverHost, int serverPort, String serverPass) {
		name = serverName;
		host = serverHost;
		port = serverPort;
		
		password = serverPass;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final int getPort() {
		return port;
	}
	
	public final String getPassword() {
		return password;
	}
	
	/**
	 * Any failure while reading, such as EOFException from short data, is thrown on unchanged
	 * through rethrow.
	 */
	public static ServerConfig fromBytes(byte[] data) throws IOException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			ServerConfig rv = new ServerConfig();
			
			rv.name = dis.readUTF();
			rv.host = dis.readUTF();
			
			rv.port = dis.readInt();
			
			rv.password = dis.readUTF();
			
			dis.close();
			
			return rv;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// writeUTF throws NullPointerException on a null string, so every field must be set to
		// non-null first.
		dos.writeUTF(this.name);
		dos.writeUTF(this.host);
		
		dos.writeInt(this.port);
		
		dos.writeUTF(this.password);
		
		dos.close();
		
		return baos.toByteArray();
	}
	
	/**
	 * Compares name, host and port only, so two configs that differ only in their password match;
	 * a null argument gives false.
	 */
	public final boolean isSameAs(ServerConfig other) {
		if (other != null && other.name.equals(this.name) && other.host.equals(this.host) && other.port == this.port) {
			return true;
		}
		
		return false;
	}
	
	// Passes checked exceptions on unchanged without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
