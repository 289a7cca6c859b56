/*
 * Holds a user's nick, alternate nick, username and real name, with getters, and can build an
 * instance from bytes that hold four UTF strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class UserInfo {
	private String nick;
	
	private String altNick;
	private String username;
	
	private String realName;
	
	/**
	 * All fields start as empty strings, so the getters never return null on a blank instance.
	 */
	public UserInfo() {
		nick = "";
		
		altNick = "";
		username = "";
		
		realName = "";
	}
	
	public UserInfo(String userNick, String userAltNick, String userName, String userRealName) {
		nick = userNick;
		
		altNick = userAltNick;
		username = userName;
		
		realName = userRealName;
	}
	
	public final String getNick() {
		return nick;
	}
	
	public final String getAltNick() {
		return altNick;
	}

	public final String getUsername() {
		return username;
	}
	
	public final String getRealName() {
		return realName;
	}
	
	/**
	 * Starts from a blank instance and overwrites every field with a value read from the data.
	 */
	public static UserInfo fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		
		UserInfo rv = new UserInfo();
		
		// Reads four UTF strings in the order nick, alt. nick, username and real name. Short data
		// throws EOFException, and trailing bytes are ignored.
		rv.nick = dis.readUTF();
		
		rv.altNick = dis.readUTF();
		rv.username = dis.readUTF();
		
		rv.realName = dis.readUTF();
		
		dis.close();
		
		return rv;
	}
}
