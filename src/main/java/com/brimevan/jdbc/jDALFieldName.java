package com.brimevan.jdbc;

/**
 * Holds the field name, scale and datatype datbase type
 */

class jDALFieldName {
	int type;
	int scale = -1;
	String name;

	jDALFieldName(int type, String name) {
		this.type = type;
		this.name = name;
	}
	jDALFieldName(int type, int scale, String name) {
		this.type = type;
		this.scale = scale;
		this.name = name;
	}
}
