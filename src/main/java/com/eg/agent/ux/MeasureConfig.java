package com.eg.agent.ux;
// TODO(skeleton): placeholder, replaced by issue 3

public class MeasureConfig {

	public int getMeasureType() {
		return -1;
	}

	public String getUrl() {
		return null;
	}

	public boolean isOverwrite() {
		return false;
	}

	public Object getMeasureId() {
		return null;
	}
}
