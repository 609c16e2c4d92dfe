/*
 * Exercises each SESDAPI call through JUnit inside a temporary directory that JUnit creates for
 * each test, where card directories are made by creating an I/O file in them. The helpers card and
 * transmit set up a usable card so that each test stays short, and assertReason checks the reason
 * code carried by SDSCException. Connected handles are released in finally blocks so that a failed
 * assertion leaves no device connected.
 */
package com.lorvalia.sesdapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives each job through SESDAPI with the native stand-in from stubs/ loaded by the build.
 */
class SESDAPITest {

	private final SESDAPI api = new SESDAPI();

	@TempDir
	File dir;

	/**
	 * Makes a subdirectory and creates an I/O file in it, which turns it into a path that
	 * SDSCConnectDev and SDSCListDevs accept; the creation result is not checked.
	 */
	private String card(String name) {
		File card = new File(dir, name);
		card.mkdirs();
		api.SDSCCreateIoFile(card.getPath());
		return card.getPath();
	}

	/** Connects a new card, resets it, sends bCommand[off .. off+len-1] and returns the answer. */
	private byte[] transmit(byte[] bCommand, int off, int len, int mode) {
		// The ATR read by the reset is thrown away, and the answer is cut down to the length
		// returned by SDSCTransmitEx.
		int fd = api.SDSCConnectDev(card("c"));
		try {
			api.SDSCResetCard(fd, new byte[32]);
			byte[] out = new byte[256];
			return Arrays.copyOf(out, api.SDSCTransmitEx(fd, bCommand, off, len, mode, out));
		} finally {
			api.SDSCDisconnectDev(fd);
		}
	}

	private static void assertReason(int reason, Executable call) {
		assertEquals(reason, assertThrows(SDSCException.class, call).getReason());
	}

	@Test
	void setProductType() {
		api.SDSCSetProductType(SESDAPI.SDSC_PRODUCT_TYPE_AUTO_DETECT);
		assertReason(SESDAPI.SDSC_PARAM_ERROR, () -> api.SDSCSetProductType(3));
	}

	@Test
	void createIoFileAndProgress() {
		// Before any I/O file exists the progress reads 0, and after a successful creation it
		// reads 100.
		assertEquals(0, api.SDSCGetCreateIoFileProgress(dir.getPath()));
		assertEquals(0, api.SDSCCreateIoFile(dir.getPath()));
		assertEquals(100, api.SDSCGetCreateIoFileProgress(dir.getPath()));
		// Progress polled from another thread must not clear the error of a failing creation.
		Thread poller = new Thread(() -> {
			while (!Thread.interrupted()) {
				api.SDSCGetCreateIoFileProgress(dir.getPath());
			}
		});
		poller.start();
		try {
			// Many repetitions make it likely that a poll overlaps a failing creation, and every
			// one of them must still report SDSC_DEV_NOT_EXIST_ERROR.
			for (int i = 0; i < 20000; i++) {
				assertReason(SESDAPI.SDSC_DEV_NOT_EXIST_ERROR, () -> api.SDSCCreateIoFile(dir + "/none"));
			}
		} finally {
			poller.interrupt();
		}
	}

	@Test
	void initParamsLimitsListAndDestroyParamsDropsThem() {
		String a = card("a"), b = card("b");
		// Limiting the device paths to a hides b from the listing; teardown runs in finally so the
		// limit cannot leak into other tests.
		api.SDSCInitParams(SESDAPI.SDSC_DEVICE_PATH_NAME, new Vector<>(List.of(a)));
		try {
			assertEquals(List.of(a), api.SDSCListDevs(dir.getPath()));
		} finally {
			api.SDSCDestroyParams();
		}
		// After SDSCDestroyParams both cards are listed again; sets are compared because the
		// listing order is not fixed.
		assertEquals(Set.of(a, b), new HashSet<>(api.SDSCListDevs(dir.getPath())));
	}

	@Test
	void listDevsFindsTheDirectoryAndItsSubdirectoriesWithIoFile() {
		// A directory without an I/O file lists as empty; "empty" is then skipped, while dir
		// itself is listed once it has one.
		assertEquals(List.of(), api.SDSCListDevs(dir.getPath()));
		String sub = card("sub");
		new File(dir, "empty").mkdir();
		api.SDSCCreateIoFile(dir.getPath());
		assertEquals(Set.of(dir.getPath(), sub), new HashSet<>(api.SDSCListDevs(dir.getPath())));
	}

	@Test
	void connectAndDisconnect() {
		int fd = api.SDSCConnectDev(card("c"));
		assertTrue(fd >= 0 && fd < SESDAPI.SDSC_MAX_DEV_NUM);
		api.SDSCDisconnectDev(fd);
		// Disconnecting the same handle a second time counts as a parameter error.
		assertReason(SESDAPI.SDSC_PARAM_ERROR, () -> api.SDSCDisconnectDev(fd));
	}

	@Test
	void firmwareVersionDeviceInfoAndSCIOType() {
		String path = card("c");
		int fd = api.SDSCConnectDev(path);
		try {
			assertTrue(api.SDSCGetFirmwareVer(fd, new byte[SESDAPI.SDSC_FIRMWARE_VER_LEN]) > 0);
			byte[] info = new byte[SESDAPI.SDSC_DEVICE_INFO_LEN];
			int len = api.SDSCGetDeviceInfo(fd, info);
			assertTrue(new String(info, 0, len, StandardCharsets.UTF_8).contains(path));
			assertEquals(SESDAPI.SDSC_SCIO_7816, api.SDSCGetSCIOType(fd));
		} finally {
			api.SDSCDisconnectDev(fd);
		}
	}

	@Test
	void resetCardThenPPS() {
		int fd = api.SDSCConnectDev(card("c"));
		try {
			// PPS before a reset fails with a state error; after the reset the ATR begins with
			// 0x3B and the same PPS call succeeds.
			assertReason(SESDAPI.SDSC_DEV_STATE_ERROR, () -> api.SDSCPPS(fd, 1, new byte[0]));
			byte[] atr = new byte[32];
			assertTrue(api.SDSCResetCard(fd, atr) > 0);
			assertEquals(0x3B, atr[0]);
			api.SDSCPPS(fd, 1, new byte[0]);
		} finally {
			api.SDSCDisconnectDev(fd);
		}
	}

	@Test
	void transmitWithCustomTimeOut() {
		byte[] apdu = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
		// The mode ORs the custom-timeout flag with 1000, and the answer is the two data bytes 3F
		// 00 followed by 90 00.
		assertArrayEquals(new byte[] { 0x3F, 0x00, (byte) 0x90, 0x00 },
				transmit(apdu, 0, apdu.length, SESDAPI.SDSC_DEV_CUSTOM_FLAG_TIME_OUT | 1000));
	}

	@Test
	void sdkAndProtocolVersions() {
		assertFalse(api.SDSCGetSDKVersion().isEmpty());
		assertFalse(api.SDSCGetProtocolVersion().isEmpty());
	}

	@Test
	void failureCarriesTheLibraryCode() {
		assertReason(SESDAPI.SDSC_DEV_NOT_EXIST_ERROR, () -> api.SDSCConnectDev(dir.getPath()));
	}

	@Test
	void exceptionMessageAppendsANonzeroReasonInHex() {
		assertEquals("msg", new SDSCException("msg", 0).getMessage());
		SDSCException e = new SDSCException("msg", SESDAPI.SDSC_DEV_NO_SPACE_ERROR);
		// A nonzero reason is appended after ": " as lowercase hex without leading zeros and
		// followed by a newline, while reason 0 leaves the message unchanged; toString returns the
		// same text.
		assertEquals("msg: 0xf00002a\n", e.getMessage());
		assertEquals(e.getMessage(), e.toString());
	}

	@Test
	void emptyPathAndNegativeHandlesAreRefused() {
		byte[] buf = new byte[SESDAPI.SDSC_DEVICE_INFO_LEN];
		for (Executable call : List.<Executable>of(() -> api.SDSCConnectDev(""),
				() -> api.SDSCDisconnectDev(-1), () -> api.SDSCGetFirmwareVer(-1, buf),
				() -> api.SDSCGetDeviceInfo(-1, buf), () -> api.SDSCGetSCIOType(-1),
				() -> api.SDSCResetCard(-1, buf), () -> api.SDSCPPS(-1, 1, buf),
				() -> api.SDSCTransmitEx(-1, buf, 0, 4, SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT, buf))) {
			assertReason(SESDAPI.SDSC_PARAM_ERROR, call);
		}
	}

	@Test
	void transmitSendsOnlyTheGivenSlice() {
		byte[] buffer = { 9, 9, 0x00, (byte) 0xB0, 0x00, 0x00, 0x01, 0x41, 9, 9 };
		// Offset 2 and length 6 select 00 B0 00 00 01 41, so none of the 9 padding bytes on either
		// side is sent, and the answer is 41 90 00.
		assertArrayEquals(new byte[] { 0x41, (byte) 0x90, 0x00 },
				transmit(buffer, 2, 6, SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT));
	}
}
