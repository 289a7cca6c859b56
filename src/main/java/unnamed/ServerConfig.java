package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server connection settings, serialized as host, nick, port and then password.
 */
public final class ServerConfig {
	private String host;
	private String nick;
	
	private int port;
	
	private String password;
	
	public ServerConfig() {
		host = "";
		nick = "";
		port = 6667;
		
		password = "";
	}
	
	public ServerConfig(String serverHost, String serverNick, int serverPort, String serverPass) {
		host = serverHost;
		nick = serverNick;
		port = serverPort;
		
		password = serverPass;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final String getNick() {
		return nick;
	}
	
	public final int getPort() {
		return port;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public static ServerConfig fromBytes(byte[] data) throws IOException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			ServerConfig rv = new ServerConfig();
			
			// Reads in the same order toBytes writes. Short data throws EOFException, which
			// reaches the caller through rethrow.
			rv.host = dis.readUTF();
			rv.nick = dis.readUTF();
			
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
		
		// writeUTF throws on null strings and on strings whose encoding exceeds 65535 bytes.
		dos.writeUTF(this.host);
		dos.writeUTF(this.nick);
		
		dos.writeInt(this.port);
		
		dos.writeUTF(this.password);
		
		dos.close();
		
		return baos.toByteArray();
	}
	
	public final boolean isSameAs(ServerConfig isSame) {
		// The password is left out of the comparison.
		if (isSame != null && isSame.host.equals(this.host) && isSame.nick.equals(this.nick) && isSame.port == this.port) {
			return true;
		}
		
		return false;
	}
	
	// Passes checked exceptions on unchanged without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so any Throwable is thrown as is. The return type lets callers
		// write throw rethrow(t).
		throw (T) thrown;
	}
}
