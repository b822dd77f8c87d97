/*
 * Stand-in for the remote host over TCP/IP (not part of the library): given to a TCPIPService that
 * listens on a loopback port, it answers each request package with the same package upper-cased.
 */
package remotehost;

import com.obmerex.comm.tcpip.PackageProcessor;
import com.obmerex.comm.tcpip.TCPIPService;

import java.net.Socket;

public class UpperCasePackageProcessor implements PackageProcessor {

	public byte[] processNewPackage(byte[] pkg, TCPIPService service, Socket host) {
		return new String(pkg).toUpperCase().getBytes();
	}

	public boolean isRequestPackage(byte[] pkg) {
		return true;
	}
}
