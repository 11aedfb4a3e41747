package com.eg.agent.matcher;
// TODO(skeleton): placeholder, replaced by issue 7

public class MethodMatcher {

	public MethodMatcher(String className, String methodName, String desc) {
	}

	public boolean matches() {
		return false;
	}
}
