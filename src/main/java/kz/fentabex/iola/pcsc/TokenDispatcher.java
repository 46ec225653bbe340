/*
 * Keeps one connected token object per name in a map held by the single enum instance.
 * instantiateToken turns an integer type code into one of five token classes and replaces any
 * object already stored under that name. getToken looks a name up, and removeToken disconnects a
 * token and forgets it. getToken fails for a name until instantiateToken has stored it.
 */
package kz.fentabex.iola.pcsc;

import java.util.HashMap;
import java.util.Map;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.tokens.AKToken;
import kz.fentabex.iola.pcsc.tokens.EToken72K;
import kz.fentabex.iola.pcsc.tokens.JaCarta;
import kz.fentabex.iola.pcsc.tokens.KZIDCard;
import kz.fentabex.iola.pcsc.tokens.Kaztoken;
import kz.fentabex.iola.pcsc.tokens.KorganS;

public enum TokenDispatcher {
	INSTANCE;
	public final int JACARTA        = 12;
	public final int KAZTOKEN       = 15;
	public final int KZIDCARD       = 14;
	public final int KORGANS        = 13;
	public final int ETOKEN72K      = 4; 
	
	private static final String CN = TokenDispatcher.class.getSimpleName();
	private Map<String, AKToken> tokenMap = new HashMap<String, AKToken>();
	public AKToken instantiateToken(int tType, String tName, String pin) throws IOLACardException{
		// Any token already held under this name is disconnected and dropped, so each call
		// creates a new connection.
		AKToken token = tokenMap.get(tName);
		if (token != null) {
		  removeToken(token);
		  token =  null; 
                }
		
		if(token == null) {
			// A type code outside the five constants creates nothing: the old token is already
			// removed, so the call returns null and leaves the name unmapped. Each put comes after
			// its constructor, so a constructor that throws leaves no entry.
			if (tType == KAZTOKEN) {
				token = new Kaztoken(tName, pin);
				tokenMap.put(tName, token);
			} else if (tType == KZIDCARD) {
                                token = new KZIDCard(tName, pin);
				tokenMap.put(tName, token);
                        } else if (tType == KORGANS) {
                                token = new KorganS(tName, pin);
				tokenMap.put(tName, token);
			} else if (tType == ETOKEN72K) {
				token = new EToken72K(tName, pin);
				tokenMap.put(tName, token);
			} else if (tType == JACARTA) {
				token = new JaCarta(tName, pin);
				tokenMap.put(tName, token);
			} 
		}
		return token;
	}
	public AKToken getToken(String tName) throws IOLACardException {
		AKToken token = tokenMap.get(tName);
		// An unknown name is reported with code CARDEXCEPTION and the message "<name> is not
		// available".
		if (token == null) throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN,
                                               "getToken", tName + " is not available", null);
		return token;
	}
	public void removeToken(String tName)
	{
		AKToken token = tokenMap.get(tName);
		removeToken(token);
	}
        public void removeToken(AKToken token)
        {
                // A null token is ignored, which is what removeToken(String) passes for an unknown
                // name.
                if(token != null)
                {
                        token.disconnect();
                        tokenMap.remove(token.getTName());
                }
        }

}
