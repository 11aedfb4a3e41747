package weblogic.rmi.internal;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Remote;

/** Test stand-in named like WebLogic's remote reference (not served): invoke is an EJB call. */
public class BasicRemoteRef {

	public static class Channel {
		public InetAddress getInetAddress() {
			return InetAddress.getLoopbackAddress();
		}

		public int getPublicPort() {
			return 7001;
		}

		public String getProtocolPrefix() {
			return "t3";
		}
	}

	public Object getChannel() {
		return new Channel();
	}

	public Object invoke(Remote stub, Object descriptor, Object[] args, Method method) {
		return "done";
	}
}
