/*
 * Wraps a port number that is checked to be in the range 1 to 65535 when built, so any instance
 * holds a port in that range; toString gives the bare number.
 */
package com.branonor.radius.core;

public class InetPort {
	
	private int inetPort;
	
	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535; 
	
	/**
	 * A non-numeric string fails in parseInt with NumberFormatException, which is itself an
	 * IllegalArgumentException, so callers catch one exception type.
	 */
	public InetPort(String stringPort) throws IllegalArgumentException  {
		final Integer intPort = Integer.parseInt(stringPort);
		validatePort(intPort);
		this.inetPort = intPort;
	}
	
    public InetPort(int inetPort) {
        validatePort(inetPort);
        this.inetPort = inetPort;
    }  
    
    private void validatePort(int port) throws IllegalArgumentException {
    	if (port < MIN_PORT || port > MAX_PORT) {
    		throw new IllegalArgumentException(port + " is not a valid port number.");
    	}
    }
    

	public int getInetPort() {
		return inetPort;
	}
	
	@Override
	public String toString() {
		return String.valueOf(inetPort);
	}
	
}
