/*
 * Parses hex APDUs from the command line, then takes one card directory through the SESDAPI calls
 * in order: product type, I/O file creation, device-path limit, listing, connect, queries, reset,
 * PPS, one transmission per APDU, disconnect and parameter teardown, printing each result. The
 * handle from SDSCConnectDev is used by every call until it is disconnected. An SDSCException or a
 * bad hex argument ends the run with status 1.
 */
import java.util.HexFormat;
import java.util.Vector;

import com.lorvalia.sesdapi.SDSCException;
import com.lorvalia.sesdapi.SESDAPI;

/**
 * Drives one card through SESDAPI's calls in the order they are meant to be used.
 * Usage: java -Djava.library.path=target -cp target/classes examples/SESDAPIExample.java
 *        <card directory> [APDU in hex ...]
 */
public class SESDAPIExample {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: SESDAPIExample <card directory> [APDU in hex ...]");
			System.exit(1);
		}
		HexFormat hex = HexFormat.of();
		try {
			// All APDUs are parsed before any library call, so a malformed hex argument makes
			// parseHex throw IllegalArgumentException before the card is touched.
			byte[][] apdus = new byte[args.length - 1][];
			for (int i = 1; i < args.length; i++) {
				apdus[i - 1] = hex.parseHex(args[i]);
			}
			String dir = args[0];
			SESDAPI api = new SESDAPI();
			api.SDSCSetProductType(SESDAPI.SDSC_PRODUCT_TYPE_AUTO_DETECT);
			System.out.println("SDSCSetProductType: auto-detect");
			System.out.println("SDSCCreateIoFile: " + api.SDSCCreateIoFile(dir));
			System.out.println("SDSCGetCreateIoFileProgress: " + api.SDSCGetCreateIoFileProgress(dir) + "%");
			Vector<String> paths = new Vector<String>();
			paths.add(dir);
			api.SDSCInitParams(SESDAPI.SDSC_DEVICE_PATH_NAME, paths);
			System.out.println("SDSCInitParams: " + paths);
			Vector<String> devs = api.SDSCListDevs(dir);
			System.out.println("SDSCListDevs: " + devs);
			// Only the first listed device is used.
			int fd = api.SDSCConnectDev(devs.get(0));
			System.out.println("SDSCConnectDev: " + fd);
			byte[] ver = new byte[SESDAPI.SDSC_FIRMWARE_VER_LEN];
			// The return value is the number of bytes written, so only that prefix of the buffer
			// is printed; the same holds for the device info and ATR below.
			int len = api.SDSCGetFirmwareVer(fd, ver);
			System.out.println("SDSCGetFirmwareVer: " + new String(ver, 0, len));
			byte[] info = new byte[SESDAPI.SDSC_DEVICE_INFO_LEN];
			len = api.SDSCGetDeviceInfo(fd, info);
			System.out.println("SDSCGetDeviceInfo: " + new String(info, 0, len));
			System.out.println("SDSCGetSCIOType: " + api.SDSCGetSCIOType(fd));
			byte[] atr = new byte[64];
			// The reset has to come before PPS and TransmitEx, because PPS on a card that is not
			// reset fails with SDSC_DEV_STATE_ERROR.
			len = api.SDSCResetCard(fd, atr);
			System.out.println("SDSCResetCard: " + hex.formatHex(atr, 0, len));
			System.out.println("SDSCPPS: " + api.SDSCPPS(fd, 1, new byte[0]));
			byte[] out = new byte[512];
			for (byte[] apdu : apdus) {
				// Each APDU is sent whole, from offset 0 for its full length, with the default
				// timeout, and the answer overwrites the shared out buffer.
				len = api.SDSCTransmitEx(fd, apdu, 0, apdu.length, SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT, out);
				System.out.println("SDSCTransmitEx: " + hex.formatHex(out, 0, len));
			}
			api.SDSCDisconnectDev(fd);
			System.out.println("SDSCDisconnectDev: " + fd);
			api.SDSCDestroyParams();
			System.out.println("SDSCDestroyParams: done");
			System.out.println("SDSCGetSDKVersion: " + api.SDSCGetSDKVersion());
			System.out.println("SDSCGetProtocolVersion: " + api.SDSCGetProtocolVersion());
		} catch (SDSCException | IllegalArgumentException e) {
			// A message with a nonzero reason ends in a newline after the hex code, so it is
			// trimmed before printing.
			System.err.println(e.getMessage().trim());
			System.exit(1);
		}
	}
}
