package com.eg.agent.ux;

/**
 * One APM measure of exclude.props: the first argument of className.methodName, taken in
 * transactions whose URL matches url, as measure type 1 or 2, overwriting (primary slot) or not
 * (secondary slot).
 */
public class MeasureConfig {

	private final String measureId;
	private final String className;
	private final String methodName;
	private final int measureType;
	private final String url;
	private final boolean overwrite;

	MeasureConfig(String measureId, String className, String methodName, int measureType, String url,
			boolean overwrite) {
		this.measureId = measureId;
		this.className = className;
		this.methodName = methodName;
		this.measureType = measureType;
		this.url = url;
		this.overwrite = overwrite;
	}

	public int getMeasureType() {
		return measureType;
	}

	public String getUrl() {
		return url;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public Object getMeasureId() {
		return measureId;
	}

	String getClassName() {
		return className;
	}

	String getMethodName() {
		return methodName;
	}
}
