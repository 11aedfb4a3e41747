package com.eg.standin;

/**
 * Stand-in for the monitoring agent, the separate server program that the BTM reports to. It is
 * not the real agent: it speaks the BTM's wire format in both modes and prints what it receives.
 * <pre>
 * push &lt;port&gt; [settingsFile]                  listen for the BTM's probe, data and heartbeats
 * poll &lt;host&gt; &lt;port&gt; &lt;seconds&gt; [settingsFile]  poll the BTM's BTM_Port every N seconds
 * </pre>
 */
public final class StandInAgent {

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("push")) {
			PushServer.run(Integer.parseInt(args[1]), StandInSettings.load(args.length > 2 ? args[2] : null));
		} else if (args.length >= 4 && args[0].equals("poll")) {
			PollingClient.run(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
					StandInSettings.load(args.length > 4 ? args[4] : null));
		} else {
			System.err.println("usage: push <port> [settingsFile] | poll <host> <port> <seconds> [settingsFile]");
			System.exit(2);
		}
	}
}
