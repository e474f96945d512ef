/*
 * Holds one piece of UART text with its direction and its scale index; the constructor sets each
 * field once and the getters only read them.
 */
package com.welbemex.blescales.le.connect.app;

public class UartDataChunk {

	private String mData;
	private int mMode;
	private int mScaleNumber;

	/**
	 * Direction codes for mode: 0 for sent, 1 for received.
	 */
	static final int TRANSFERMODE_TX = 0;
	static final int TRANSFERMODE_RX = 1;

	public UartDataChunk(int mode, int waagennummer, String daten) {
		this.mMode = mode;
		this.mData = daten;
		this.mScaleNumber = waagennummer;

	}

	public int getMode() {
		return this.mMode;
	}

	public String getData() {
		return this.mData;
	}

	public int getScaleNummer() {
		return this.mScaleNumber;

	}

}
