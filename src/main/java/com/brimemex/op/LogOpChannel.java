/*
 * Channels whose records are written under URI_MAIN, named in file names.
 */
package com.brimemex.op;

public enum LogOpChannel {
	
	LOGIN, COST, RECHARGE, REGISTER, UPGRADE, ONLINE, AU, GOLD, LOGOUT;
	
}
