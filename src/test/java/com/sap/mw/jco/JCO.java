package com.sap.mw.jco;

/**
 * Stand-in of SAP JCo 2's JCO (not served): the names and method shapes the agent instruments
 * (JCO$Client, call type "SAP JCO"); execute does nothing.
 */
public class JCO {

	public static class Function {
		private final String name;

		public Function(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class ParameterList {
	}

	public static class Client {
		public void connect() {
		}

		public void execute(Function function) {
		}

		public void execute(String name, ParameterList input, ParameterList output) {
		}
	}
}
