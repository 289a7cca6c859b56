package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * User identity fields, read from bytes here but never written by this class.
 */
public final class UserInfo {
	private String nick;
	
	private String user;
	private String realName;
	
	private String password;
	
	public UserInfo() {
		nick = "";
		
		user = "";
		realName = "";
		
		password = "";
	}
	
	public UserInfo(String serverNick, String serverUser, String serverRealName, String serverPass) {
		nick = serverNick;
		
		user = serverUser;
		realName = serverRealName;
		
		password = serverPass;
	}
	
	public final String getNick() {
		return nick;
	}
	
	public final String getUser() {
		return user;
	}

	public final String getRealName() {
		return realName;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public static UserInfo fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		
		UserInfo rv = new UserInfo();
		
		// Reads four UTF strings in the order nick, user, real name and password. Short data
		// throws EOFException, and trailing bytes are ignored.
		rv.nick = dis.readUTF();
		
		rv.user = dis.readUTF();
		rv.realName = dis.readUTF();
		
		rv.password = dis.readUTF();
		
		dis.close();
		
		return rv;
	}
}
