/*
 * Holds the immutable settings for one print request, which PrinterHandler.print copies onto the
 * print RPC.
 */
package com.fenvilix.torvoza.api.printing;

public class PrintingOptions {

	/**
	 * Order matters: PrinterHandler sends ordinal() + 3, so Portrait is sent as 3 and Landscape as
	 * 4.
	 */
	public enum Orientation {
		Portrait, Landscape
	}

	private final int copies;
	/**
	 * Passed through unchanged as the page range; no format is checked here.
	 */
	private final String pages;
	/**
	 * Must not be null when printing, since its ordinal is read.
	 */
	private final Orientation orientation;
	private final boolean grayscale;
	private final boolean fitToPage;
	private final String paperSize;

	public PrintingOptions(int copies, String pages, Orientation orientation, boolean grayscale,
			boolean fitToPage, String paperSize) {
		super();
		this.copies = copies;
		this.pages = pages;
		this.orientation = orientation;
		this.grayscale = grayscale;
		this.fitToPage = fitToPage;
		this.paperSize = paperSize;
	}

	public int getCopies() {
		return copies;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public String getPages() {
		return pages;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public boolean isFitToPage() {
		return fitToPage;
	}

	public boolean isGrayscale() {
		return grayscale;
	}

}
