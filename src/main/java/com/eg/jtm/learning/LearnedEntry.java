package com.eg.jtm.learning;
// TODO(skeleton): placeholder, replaced by issue 3

public class LearnedEntry {

	public String getFieldName() {
		return null;
	}

	public String getFieldValue() {
		return null;
	}
}
