/*
 * Settings that LogOp.init(LogConfig) copies into LogOp's static fields: an off switch, the game
 * and server keys placed in log file names, the main and secondary output directories, and the
 * minute bucket width. Values are not checked here; LogOp rejects blank keys.
 */
package com.brimemex.op;

public class LogConfig {
	
	private boolean closeLog;
	private String keyGame;
	private String keyServer;
	private String uriMain;
	/**
	 * When null or empty, LogOp uses uriMain instead.
	 */
	private String uriConfig;
	/**
	 * Copied to LogOp.MIN_RANGE as the file time-bucket width in minutes.
	 */
	private int logRegion;

    public boolean isCloseLog() {
        return closeLog;
    }

    public void setCloseLog(boolean closeLog) {
        this.closeLog = closeLog;
    }

    public String getKeyGame() {
        return keyGame;
    }

    public void setKeyGame(String keyGame) {
        this.keyGame = keyGame;
    }

    public String getKeyServer() {
        return keyServer;
    }

    public void setKeyServer(String keyServer) {
        this.keyServer = keyServer;
    }

    public String getUriMain() {
        return uriMain;
    }

    public void setUriMain(String uriMain) {
        this.uriMain = uriMain;
    }

    public String getUriConfig() {
        return uriConfig;
    }

    public void setUriConfig(String uriConfig) {
        this.uriConfig = uriConfig;
    }

    public int getLogRegion() {
        return logRegion;
    }

    public void setLogRegion(int logRegion) {
        this.logRegion = logRegion;
    }

}
