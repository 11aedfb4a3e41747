package com.eg.jtm.learning;

/** One learned rule: a field name and its value. */
public class LearnedEntry {

	private final String fieldName;
	private final String fieldValue;

	public LearnedEntry(String fieldName, String fieldValue) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}
}
