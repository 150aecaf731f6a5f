/*
 * Plain holder for one menu entry: a title, one or two string values, a type string and an image
 * resource id, each readable and replaceable through its getter and setter after construction.
 */
package com.galvonex.custservice;

public class BytesMenuList {

	private String title;
	private String value1;
	private String value2;
	private String type;
	private int imageId;

	/**
	 * The four-argument form stores its URL in value1 and never sets value2, so getValue2 returns
	 * null for entries built this way.
	 */
	public BytesMenuList(String Title, String URL, String Type, int ImageID) {

		setTitle(Title);
		setValue1(URL);
		setType(Type);
		setImage(ImageID);

	}
	public BytesMenuList(String Title, String value1,String value2, String Type, int ImageID) {

		setTitle(Title);
		setValue1(value1);
		setValue2(value2);
		setType(Type);
		setImage(ImageID);

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1= value1;
	}
	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2= value2;
	}
	public String getType() {
		return type;
	}

	public void setType(String Type) {
		this.type = Type;
	}

	public int getImage() {
		return imageId;
	}

	public void setImage(int ImageID) {
		this.imageId = ImageID;
	}
}
