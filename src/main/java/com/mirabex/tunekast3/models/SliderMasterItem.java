/*
 * Holds the display data for one slider cell: a main image, four text lines each with its own
 * colour and alpha, a bar image, an action image with an action type and URL, a cell type and a
 * cell checksum. Every field is a String with a plain getter and setter, so sizes, colours and
 * alphas pass through unparsed and unchecked. Instances live in a SliderMaster list, whose equals
 * looks at its own itemsMD5 rather than at these objects. No equals or hashCode is declared, so
 * two items with identical fields are still unequal under Object.equals.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class SliderMasterItem implements Serializable {
	/**
	 * Part of the serialized form: changing it, or renaming or removing fields, breaks reading of
	 * instances written before the change.
	 */
	private static final long serialVersionUID = 1011365127446659944L;
	private String sliderCellId;
	/**
	 * Main image with its checksum and size; width and height stay strings, so a caller needing
	 * numbers must parse them and handle null or non-numeric text.
	 */
	private String cellImg;
	private String cellImgMd5;
	private String cellImgWidth;
	private String cellImgHeight;
	/**
	 * Four numbered text lines, each followed by its colour and alpha; any of them may stay null,
	 * and toString prints null for unset ones.
	 */
	private String line1;
	private String line1Color;
	private String line1Alpha;
	private String line2;
	private String line2Color;
	private String line2Alpha;
	private String line3;
	private String line3Color;
	private String line3Alpha;
	private String line4;
	private String line4Color;
	private String line4Alpha;
	/**
	 * Bar image group, following the same checksum, width and height pattern as the main image.
	 */
	private String cellBarImg;
	private String cellBarImgMd5;
	private String cellBarImgWidth;
	private String cellBarImgHeight;
	/**
	 * Action image group; its height field and accessors are spelled cellAtnImgHeigh, and any code
	 * or serialized data that refers to it must use that spelling.
	 */
	private String cellAtnImg;
	private String cellAtnImgMd5;
	private String cellAtnImgWidth;
	private String cellAtnImgHeigh;
	/**
	 * Action type and URL are stored side by side, with nothing here checking that a URL is
	 * present for a given type.
	 */
	private String cellAtnType;
	private String cellAtnUrl;
	private String cellType;
	/**
	 * Stored as given; nothing in this class computes this value or the image checksums, or checks
	 * them against the other fields.
	 */
	private String cellMd5;

	public String getSliderCellId() {
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId) {
		this.sliderCellId = sliderCellId;
	}

	public String getCellImg() {
		return cellImg;
	}

	public void setCellImg(String cellImg) {
		this.cellImg = cellImg;
	}

	public String getCellImgMd5() {
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5) {
		this.cellImgMd5 = cellImgMd5;
	}

	public String getCellImgWidth() {
		return cellImgWidth;
	}

	public void setCellImgWidth(String cellImgWidth) {
		this.cellImgWidth = cellImgWidth;
	}

	public String getCellImgHeight() {
		return cellImgHeight;
	}

	public void setCellImgHeight(String cellImgHeight) {
		this.cellImgHeight = cellImgHeight;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine1Color() {
		return line1Color;
	}

	public void setLine1Color(String line1Color) {
		this.line1Color = line1Color;
	}

	public String getLine1Alpha() {
		return line1Alpha;
	}

	public void setLine1Alpha(String line1Alpha) {
		this.line1Alpha = line1Alpha;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine2Color() {
		return line2Color;
	}

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public String getLine2Alpha() {
		return line2Alpha;
	}

	public void setLine2Alpha(String line2Alpha) {
		this.line2Alpha = line2Alpha;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine3Color() {
		return line3Color;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public String getLine3Alpha() {
		return line3Alpha;
	}

	public void setLine3Alpha(String line3Alpha) {
		this.line3Alpha = line3Alpha;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine4Color() {
		return line4Color;
	}

	public void setLine4Color(String line4Color) {
		this.line4Color = line4Color;
	}

	public String getLine4Alpha() {
		return line4Alpha;
	}

	public void setLine4Alpha(String line4Alpha) {
		this.line4Alpha = line4Alpha;
	}

	public String getCellBarImg() {
		return cellBarImg;
	}

	public void setCellBarImg(String cellBarImg) {
		this.cellBarImg = cellBarImg;
	}

	public String getCellBarImgMd5() {
		return cellBarImgMd5;
	}

	public void setCellBarImgMd5(String cellBarImgMd5) {
		this.cellBarImgMd5 = cellBarImgMd5;
	}

	public String getCellBarImgWidth() {
		return cellBarImgWidth;
	}

	public void setCellBarImgWidth(String cellBarImgWidth) {
		this.cellBarImgWidth = cellBarImgWidth;
	}

	public String getCellBarImgHeight() {
		return cellBarImgHeight;
	}

	public void setCellBarImgHeight(String cellBarImgHeight) {
		this.cellBarImgHeight = cellBarImgHeight;
	}

	public String getCellAtnImg() {
		return cellAtnImg;
	}

	public void setCellAtnImg(String cellAtnImg) {
		this.cellAtnImg = cellAtnImg;
	}

	public String getCellAtnImgMd5() {
		return cellAtnImgMd5;
	}

	public void setCellAtnImgMd5(String cellAtnImgMd5) {
		this.cellAtnImgMd5 = cellAtnImgMd5;
	}

	public String getCellAtnImgWidth() {
		return cellAtnImgWidth;
	}

	public void setCellAtnImgWidth(String cellAtnImgWidth) {
		this.cellAtnImgWidth = cellAtnImgWidth;
	}

	public String getCellAtnImgHeigh() {
		return cellAtnImgHeigh;
	}

	public void setCellAtnImgHeigh(String cellAtnImgHeigh) {
		this.cellAtnImgHeigh = cellAtnImgHeigh;
	}

	public String getCellAtnType() {
		return cellAtnType;
	}

	public void setCellAtnType(String cellAtnType) {
		this.cellAtnType = cellAtnType;
	}

	public String getCellAtnUrl() {
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public String getCellMd5() {
		return cellMd5;
	}

	public void setCellMd5(String cellMd5) {
		this.cellMd5 = cellMd5;
	}

	/**
	 * Lists every field in declaration order; SliderMaster.toString embeds this output once per
	 * item, so a long item list gives a long log line.
	 */
	@Override
	public String toString() {
		return "SliderMasterItem [sliderCellId=" + sliderCellId + ", cellImg="
				+ cellImg + ", cellImgMd5=" + cellImgMd5 + ", cellImgWidth="
				+ cellImgWidth + ", cellImgHeight=" + cellImgHeight
				+ ", line1=" + line1 + ", line1Color=" + line1Color
				+ ", line1Alpha=" + line1Alpha + ", line2=" + line2
				+ ", line2Color=" + line2Color + ", line2Alpha=" + line2Alpha
				+ ", line3=" + line3 + ", line3Color=" + line3Color
				+ ", line3Alpha=" + line3Alpha + ", line4=" + line4
				+ ", line4Color=" + line4Color + ", line4Alpha=" + line4Alpha
				+ ", cellBarImg=" + cellBarImg + ", cellBarImgMd5="
				+ cellBarImgMd5 + ", cellBarImgWidth=" + cellBarImgWidth
				+ ", cellBarImgHeight=" + cellBarImgHeight + ", cellAtnImg="
				+ cellAtnImg + ", cellAtnImgMd5=" + cellAtnImgMd5
				+ ", cellAtnImgWidth=" + cellAtnImgWidth + ", cellAtnImgHeigh="
				+ cellAtnImgHeigh + ", cellAtnType=" + cellAtnType
				+ ", cellAtnUrl=" + cellAtnUrl + ", cellType=" + cellType
				+ ", cellMd5=" + cellMd5 + "]";
	}

}
