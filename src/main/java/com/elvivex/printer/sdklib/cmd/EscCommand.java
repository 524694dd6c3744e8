package com.elvivex.printer.sdklib.cmd;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds ESC/POS commands for a receipt printer into one byte vector.
 */
public class EscCommand {
	public enum FONT {
		FONTA, FONTB
	}

	public enum ENABLE {
		OFF, ON
	}

	private Vector<Byte> mCommand = new Vector<Byte>();

	/** ESC @ */
	public void addInitializePrinter() {
		addBytes(new byte[] { 0x1B, 0x40 });
	}

	/** ESC ! n */
	public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
			ENABLE underline) {
		int mode = 0;
		if (font == FONT.FONTB) {
			mode |= 0x01;
		}
		if (emphasized == ENABLE.ON) {
			mode |= 0x08;
		}
		if (doubleHeight == ENABLE.ON) {
			mode |= 0x10;
		}
		if (doubleWidth == ENABLE.ON) {
			mode |= 0x20;
		}
		if (underline == ENABLE.ON) {
			mode |= 0x80;
		}
		addBytes(new byte[] { 0x1B, 0x21, (byte) mode });
	}

	/** The printer takes text in GBK, the Chinese code page. */
	public void addText(String text) {
		addBytes(text.getBytes(Charset.forName("GBK")));
	}

	/** LF */
	public void addPrintAndLineFeed() {
		addBytes(new byte[] { 0x0A });
	}

	public Vector<Byte> getCommand() {
		return mCommand;
	}

	private void addBytes(byte[] bytes) {
		for (byte b : bytes) {
			mCommand.add(b);
		}
	}
}
