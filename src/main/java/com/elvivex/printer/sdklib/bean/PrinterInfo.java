package com.elvivex.printer.sdklib.bean;

/**
 * Printer basic information
 */
public class PrinterInfo {
	/** Product ID */
	public int mProductId = 0;
	/** Manufacturer ID */
	public int mVendId = 0;
}
