package com.lorvalia.sesdapi;

import java.util.Vector;

/**
 * API调用接口类，提供对设备操作的接口。
 * <p>
 * SESDAPI API 是 JNI 接口，出错时抛出运行时异常 SDSCException
 * <p>
 * 文档中每个接口都对发生错误原因进行了说明，但没有枚举所有可能发生的错误。
 */
public class SESDAPI {

	// 库中捕获到的错误代码
	private int errno;

	// 未知SCIO类型
	public static final int SDSC_SCIO_UNKNOWN = 0;

	// 7816-3接触式接口
	public static final int SDSC_SCIO_7816 = 1;

	// SPI通讯接口版本V1.0
	public static final int SDSC_SCIO_SPI_V1 = 2;

	// SPI通讯接口版本V2.0
	public static final int SDSC_SCIO_SPI_V2 = 3;

	// SPI通讯接口版本V3.0
	public static final int SDSC_SCIO_SPI_V3 = 4;

	/**
	 * 设置产品种类
	 */
	// 自动检测
	public static final int SDSC_PRODUCT_TYPE_AUTO_DETECT = 0;

	// 国信SD卡
	public static final int SDSC_PRODUCT_TYPE_NS = 1;

	// 银联MicroSD卡
	public static final int SDSC_PRODUCT_TYPE_CUP = 2;

	/**
	 * 设置设备超时策略
	 */
	// 默认超时时间
	public static final int SDSC_DEV_DEFAULT_TIME_OUT = 0;

	// 大超时时间
	public static final int SDSC_DEV_MAX_TIME_OUT = 1;
	/**
	 * 当第三个参数为0x80000000时又是另外的不同超时时间，ulTimeOutMode为超时毫秒数
	 */
	public static final int SDSC_DEV_CUSTOM_FLAG_TIME_OUT = 0x80000000;

	/**
	 * 最大可支持的设备数量
	 */
	public static final int SDSC_MAX_DEV_NUM = 4;

	/**
	 * 设备名称最大长度
	 */
	public static final int SDSC_MAX_DEV_NAME_LEN = 128;

	/**
	 * 固件版本最大长度
	 */
	public static final int SDSC_FIRMWARE_VER_LEN = 8;

	/**
	 * 设备信息最大长度
	 */
	public static final int SDSC_DEVICE_INFO_LEN = 128;

	/**
	 * 最大版本字符串长度
	 */
	public static final int SDSC_MAX_VERSION_LEN = 16;

	/**
	 * 参数定义
	 */
	// 设备路径
	public static final int SDSC_DEVICE_PATH_NAME = 0x01;

	/**
	 * 错误代码定义
	 */
	// API内部错误
	public static final int SDSC_ERROR_BASE = 0x0F000000;

	// 参数错误
	public static final int SDSC_PARAM_ERROR = (SDSC_ERROR_BASE + 0x0001);

	// 未知错误
	public static final int SDSC_UNKNOWN_ERROR = (SDSC_ERROR_BASE + 0x0002);

	// 申请动态内存失败
	public static final int SDSC_NO_MEMORY_ERROR = (SDSC_ERROR_BASE + 0x0003);

	// 缓冲区过小
	public static final int SDSC_BUFFER_SMALL_ERROR = (SDSC_ERROR_BASE + 0x0004);

	// 驱动操作错误
	public static final int SDSC_DEV_OP_ERROR = (SDSC_ERROR_BASE + 0x0005);

	// 设备没有准备好
	public static final int SDSC_DEV_NOT_READY_ERROR = (SDSC_ERROR_BASE + 0x0006);

	// 设备文件头错误
	public static final int SDSC_DEV_HEADER_ERROR = (SDSC_ERROR_BASE + 0x0007);

	// 设备执行时错误
	public static final int SDSC_DEV_RUN_TIME_ERROR = (SDSC_ERROR_BASE + 0x0008);

	// 设备返回错误数据
	public static final int SDSC_DATA_ERROR = (SDSC_ERROR_BASE + 0x0009);

	// 设备返回的数据长度错误
	public static final int SDSC_DATA_LEN_ERROR = (SDSC_ERROR_BASE + 0x000A);

	// 设备不支持的功能
	public static final int SDSC_NOT_SUPPORT_FUN_ERROR = (SDSC_ERROR_BASE + 0x000B);

	// 设备状态错误
	public static final int SDSC_DEV_STATE_ERROR = (SDSC_ERROR_BASE + 0x000C);

	// 设备处于写保护状态
	public static final int SDSC_DEV_WRITE_PROTECT_ERROR = (SDSC_ERROR_BASE + 0x000D);

	// 设备不存在
	public static final int SDSC_DEV_NOT_EXIST_ERROR = (SDSC_ERROR_BASE + 0x000E);

	// 设备返回格式错误
	public static final int SDSC_DEV_RESPONSE_FORMAT_ERROR = (SDSC_ERROR_BASE + 0x000F);

	// 设备超时未结束
	public static final int SDSC_DEV_TIMEOUT_ERROR = (SDSC_ERROR_BASE + 0x0010);

	// 设备占用
	public static final int SDSC_DEV_OCCUPIED_ERROR = (SDSC_ERROR_BASE + 0x0011);

	// IO文件名称格式错误
	public static final int SDSC_IO_FILE_NAME_FORMAT_ERROR = (SDSC_ERROR_BASE + 0x0012);

	// 超时看门狗的模式格式错误
	public static final int SDSC_TIME_OUT_MODE_FORMAT_ERROR = (SDSC_ERROR_BASE + 0x0013);

	// IO文件不是连续的
	public static final int SDSC_IO_FILE_FRAGMENTED_ERROR = (SDSC_ERROR_BASE + 0x0014);

	// IO文件是不完整的
	public static final int SDSC_IO_FILE_INCOMPLETE_ERROR = (SDSC_ERROR_BASE + 0x0015);

	// 设备不允许执行该操作
	public static final int SDSC_DEV_RIGHT_ERROR = (SDSC_ERROR_BASE + 0x0025); // 权限不正确

	// 设备空间不足
	public static final int SDSC_DEV_NO_SPACE_ERROR = (SDSC_ERROR_BASE + 0x002a); // 空间不足

	// 设备没有找到文件
	public static final int SDSC_DEV_NO_FILE_ERROR = (SDSC_ERROR_BASE + 0x002c); // 没有该文件

	// 设备通信错误
	public static final int SDSC_DEV_COMMUNICATION_ERROR = 0x0FF00000;

	// 系统调用返回错误的基准
	public static final int SDSC_SYSTEM_CALL_ERROR_BASE = 0x0FE00000;

	/**
	 * 加载库
	 */
	static {
		// Runs once when the class is first initialized. The name is mapped per platform, e.g.
		// libSESDAPI.so on Linux or Android. If the library is missing, UnsatisfiedLinkError is
		// thrown before any instance can be created.
		System.loadLibrary("SESDAPI");
	}

	/**
	 * 设置产品种类，用来兼容银联SD卡，必须是第一个被调用的函数
	 *
	 * @param ulProductType
	 *            产品种类
	 */
	private native void JNISDSCSetProductType(int ulProductType);

	/**
	 * 创建IO文件
	 *
	 * @param strIoFileDirectory
	 *            IO文件所在目录
	 * @return 创建文件大小
	 */
	private native int JNISDSCCreateIoFile(String strIoFileDirectory);

	/**
	 * 获取IO创建的进度，该函数被非阻塞调用
	 *
	 * @param strIoFileDirectory
	 *            IO文件所在目录
	 * @return 创建的进度(%)
	 */
	private native short JNISDSCGetCreateIoFileProgress(String strIoFileDirectory);

	/**
	 * 设备初始化，如果要使用多个参数，可以将其合并，参数之间以分号（;）分开，参数的顺序没有影响，
	 * 直接放到字符串里就可以了。根据参数所影响的设备，组合成为存储所有设备信息的数据格式，缓存起来，能够快速查询。
	 *
	 * @param ulParamID
	 *            参数类型
	 * @param strParams
	 *            参数内容
	 * @return 设置数量
	 */
	private native int JNISDSCInitParams(int ulParamID, String strParams);

	/**
	 * 释放设备初始化的内存，必须调用SDSCDestroyParams释放内存，否则会有内存泄漏问题
	 */
	private native int JNISDSCDestroyParams();

	/**
	 * 枚举所有的设备，返回所有遍历出来的设备的字符串
	 *
	 * @param strIoFilePath
	 *            IO目录路径
	 * @return 设备字符串
	 */
	private native String JNISDSCListDevs(String strIoFilePath);

	/**
	 * 用文件名称匹配模式打开匹配到的设备，可以同时打开多个设备
	 *
	 * @param strIoFilePath
	 *            设备IO文件路径
	 * @return 设备句柄
	 */
	private native int JNISDSCConnectDev(String strIoFilePath);

	/**
	 * 关闭设备，同SDSCConnectDev一一对应，连接一次就需要断开一次
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 */
	private native int JNISDSCDisconnectDev(int ulDeviceID);

	/**
	 * 获取固件版本信息，重复调用会直接返回第一次调用时获取的固件版本号，最大8个字节
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 * @param bFirmwareVer
	 *            存储固件版本的缓冲
	 * @param ulVerLen
	 *            存储固件版本的缓冲大小
	 */
	private native int JNISDSCGetFirmwareVer(int ulDeviceID, byte[] bFirmwareVer, int ulVerLen);

	/**
	 * 获取设备信息，信息最大128个字节
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 * @param bDeviceInfo
	 *            存储设备信息的缓冲
	 * @param ulInfoLen
	 *            bDeviceInfo的长度，必须要大于等于128Bytes
	 */
	private native int JNISDSCGetDeviceInfo(int ulDeviceID, byte[] bDeviceInfo, int ulInfoLen);

	/**
	 * 对于7816接口的产品，该函数执行的就是上电复位操作，对于针对SPI通讯的产品来讲，将返回复位后返回的复位数据
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 * @param bAtr
	 *            返回的复位数据
	 * @param ulAtrLen
	 *            复位数据缓冲的长度
	 */
	private native int JNISDSCResetCard(int ulDeviceID, byte[] bAtr, int ulAtrLen);

	/**
	 * 对于7816接口的产品，该函数执行的就是上电情况PPS操作，对于针对SPI通讯的产品来讲，将忽略所有参数什么也不做
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 * @param ulRate
	 *            PPS速度，有效值为1-9之间的值
	 * @param bPPS
	 *            PPS数据，此数据将替换掉默认的PPS数据
	 * @param ulPPSLen
	 *            PPS数据长度，如果是0的话，就用默认的数据，否则就使用用bPPS的数据
	 */
	private native int JNISDSCPPS(int ulDeviceID, int ulRate, byte[] bPPS, int ulPPSLen);

	/**
	 * 发送APDU命令，并且能够设置超时策略
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 * @param bCommand
	 *            命令缓冲
	 * @param ulCommand
	 *            命令长度
	 * @param ulTimeOutMode
	 *            超时策略
	 * @param bOutData
	 *            返回数据
	 * @param ulOutDataLen
	 *            返回数据缓冲大小
	 */
	private native int JNISDSCTransmitEx(int ulDeviceID, byte[] bCommand, int ulCommand, int ulTimeOutMode,
			byte[] bOutData, int ulOutDataLen);

	/**
	 * 获取API库的版本号，重复调用会直接返回第一次调用时获取的版本号
	 */
	private native String JNISDSCGetSDKVersion();

	/**
	 * 获取协议版本号，重复调用会直接返回第一次调用时获取的版本号
	 */
	private native String JNISDSCGetProtocolVersion();

	/**
	 * 获取设备使用的SCIO类型，有两种可能性：7816，SPI，如果是SPI还要区分版本号，适用于一些SCIO产品兼容多种设备SPI的产品
	 *
	 * @param ulDeviceID
	 *            设备句柄
	 */
	private native int JNISDSCGetSCIOType(int ulDeviceID);

	/**
	 * 设置产品种类，用来兼容银联SD卡，
	 * <p>
	 * 必须是第一个被调用的函数
	 *
	 * @param ulProductType
	 *            产品种类
	 * @exception SDSCException
	 */
	public void SDSCSetProductType(int ulProductType) {
		JNISDSCSetProductType(ulProductType);
		// Every wrapper reads errno right after its native call and treats any nonzero value as
		// failure. That value becomes the exception's reason, so the caller sees the library code
		// unchanged, e.g. SDSC_DEV_TIMEOUT_ERROR is 0x0F000010.
		if (errno != 0) {
			throw (new SDSCException("SDSCSetProductType error", errno));
		}
	}

	/**
	 * 创建IO文件
	 *
	 * @param strIoFileDirectory
	 *            IO文件所在目录
	 * @return 设备空间不足时返回本地接口的返回值，否则返回0
	 * @exception SDSCException
	 */
	public final int SDSCCreateIoFile(String strIoFileDirectory) {
		int space = JNISDSCCreateIoFile(strIoFileDirectory);
		// Running out of space is not thrown. The native return value is handed back instead. Any
		// other success returns 0 and discards the native result.
		if (errno == SDSC_DEV_NO_SPACE_ERROR) {
			return space;
		}
		if (errno != 0) {
			throw (new SDSCException("SDSCCreateIoFile error", errno));
		}
		return 0;
	}

	/**
	 * 获取IO创建的进度
	 *
	 * @param strIoFileDirectory
	 *            IO文件所在目录
	 * @return 创建的进度(%)
	 * @exception SDSCException
	 */
	public final short SDSCGetCreateIoFileProgress(String strIoFileDirectory) {
		// Polled from another thread while SDSCCreateIoFile runs on this instance, so it takes no
		// lock and reports into its own object's errno, leaving the creation's errno alone.
		SESDAPI poll = new SESDAPI();
		short progress = poll.JNISDSCGetCreateIoFileProgress(strIoFileDirectory);
		if (poll.errno != 0) {
			throw (new SDSCException("SDSCCreateIoFile error", poll.errno));
		}
		return progress;
	}

	/**
	 * 设备初始化，如果要使用多个参数，可以将其合并，参数之间以分号（;）分开，参数的顺序没有影响，
	 * 直接放到字符串里就可以了。根据参数所影响的设备，组合成为存储所有设备信息的数据格式，缓存起来，能够快速查询。
	 *
	 * @param ulParamID
	 *            参数类型
	 * @param vParams
	 *            参数内容，拼接时以分号分隔
	 * @exception SDSCException
	 */
	public final void SDSCInitParams(int ulParamID, Vector<String> vParams) {
		// lock is static, so calls through every SESDAPI instance run one at a time, while errno
		// belongs to each instance.
		synchronized (lock) {
			String strParams = new String();
			for (int i = 0; i < vParams.size(); i++) {
				// Each entry gets a trailing ';' and one more ';' closes the list, e.g. {"a","b"}
				// becomes "a;b;;" and an empty vector becomes ";".
				strParams += vParams.get(i) + ";";
			}
			strParams += ";";

			JNISDSCInitParams(ulParamID, strParams);
			if (errno != 0) {
				throw (new SDSCException("SDSCInitParams error", errno));
			}
		}
	}

	/**
	 * SDSCInitParams的反向接口，主要是释放SDSCInitParams调用中申请的内存空间，并去除SDSCInitParams调用中设置的参数
	 *
	 * @exception SDSCException
	 */
	public final void SDSCDestroyParams() {
		synchronized (lock) {
			JNISDSCDestroyParams();
			if (errno != 0) {
				throw (new SDSCException("SDSCDestroyParams error", errno));
			}
		}
	}

	/**
	 * 枚举所有的设备，如果使用了外设初始化参数，则只遍历ulParamID所指定的设备类型
	 * <p>
	 * 本地接口返回格式：<strDeviceName>;<strDeviceName>;
	 *
	 * @param strIoFilePath
	 *            IO目录路径
	 * @return 设备名称列表
	 * @exception SDSCException
	 */
	public final Vector<String> SDSCListDevs(String strIoFilePath) {
		synchronized (lock) {
			Vector<String> vDevs = new Vector<String>();
			String strDevs = JNISDSCListDevs(strIoFilePath);
			int index_start, index_end;
			index_start = 0;
			index_end = 0;
			// errno is checked before strDevs is touched, so a failed call never reaches the
			// parsing below.
			if (errno != 0) {
				throw (new SDSCException("SDSCListDevs error", errno));
			}
			// Only ';'-terminated names are kept and empty segments are skipped, e.g.
			// "dev0;;dev1;" gives [dev0, dev1], while "dev0;dev1" gives only [dev0]. An empty
			// string gives an empty vector.
			if (strDevs.length() != 0) {
				index_end = strDevs.indexOf(';');
				while (index_end != -1) {
					// strDevs 每轮都截去已处理部分，当前设备名从下标0开始
					String strDeviceName = strDevs.substring(0, index_end);
					if (strDeviceName.length() != 0) {
						vDevs.add(strDeviceName);
					}
					index_start = index_end + 1;
					strDevs = strDevs.substring(index_start);
					index_end = strDevs.indexOf(';');
				}
			}

			return vDevs;
		}
	}

	/**
	 * 用文件名称匹配模式打开匹配到的设备，可以同时打开多个设备
	 *
	 * @param strIoFilePath
	 *            设备IO文件路径
	 * @return 设备句柄
	 * @exception SDSCException
	 */
	public final int SDSCConnectDev(String strIoFilePath) {
		synchronized (lock) {
			int fd;
			// An empty path is rejected with SDSC_PARAM_ERROR without calling into the native
			// library.
			if (strIoFilePath.length() == 0) {
				throw (new SDSCException("SDSCConnectDev error", SDSC_PARAM_ERROR));
			}
			fd = JNISDSCConnectDev(strIoFilePath);
			if (errno != 0) {
				throw (new SDSCException("SDSCConnectDev error", errno));
			}
			return fd;
		}
	}

	/**
	 * 关闭设备，同SDSCConnectDev一一对应，连接一次就需要断开一次
	 *
	 * @param fd
	 *            设备句柄
	 * @exception SDSCException
	 */
	public final void SDSCDisconnectDev(int fd) {
		synchronized (lock) {
			// Negative handles are rejected locally with SDSC_PARAM_ERROR. Zero passes this check.
			if (fd < 0) {
				throw (new SDSCException("SDSCDisconnectDev error", SDSC_PARAM_ERROR));
			}

			JNISDSCDisconnectDev(fd);
			if (errno != 0) {
				throw (new SDSCException("SDSCDisconnectDev error", errno));
			}
		}
	}

	/**
	 * 获取固件版本信息，重复调用会直接返回第一次调用时获取的固件版本号，最大8个字节
	 *
	 * @param fd
	 *            设备句柄
	 * @param bFirmwareVer
	 *            存储固件版本的缓冲
	 * @return 本地接口的返回值
	 * @exception SDSCException
	 */
	public final int SDSCGetFirmwareVer(int fd, byte[] bFirmwareVer) {
		synchronized (lock) {
			int intResult;
			if (fd < 0) {
				throw (new SDSCException("SDSCGetFirmwareVer error", SDSC_PARAM_ERROR));
			}
			// The whole array length is passed as the buffer size, so the caller sizes the result
			// buffer, e.g. SDSC_FIRMWARE_VER_LEN (8) bytes for the firmware version.
			intResult = JNISDSCGetFirmwareVer(fd, bFirmwareVer, bFirmwareVer.length);
			if (errno != 0) {
				throw (new SDSCException("SDSCGetFirmwareVer error", errno));
			}
			return intResult;
		}
	}

	/**
	 * 获取设备信息，信息最大128个字节
	 *
	 * @param fd
	 *            设备句柄
	 * @param bDeviceInfo
	 *            存储设备信息的缓冲
	 * @return 本地接口的返回值
	 * @exception SDSCException
	 */
	public final int SDSCGetDeviceInfo(int fd, byte[] bDeviceInfo) {
		synchronized (lock) {
			int intResult;

			if (fd < 0) {
				throw (new SDSCException("SDSCGetDeviceInfo error", SDSC_PARAM_ERROR));
			}
			// The whole array length is passed as the buffer size. The native call documents that
			// it must be at least SDSC_DEVICE_INFO_LEN (128) bytes.
			intResult = JNISDSCGetDeviceInfo(fd, bDeviceInfo, bDeviceInfo.length);
			if (errno != 0) {
				throw (new SDSCException("SDSCGetDeviceInfo error", errno));
			}
			return intResult;
		}
	}

	/**
	 * 对于7816接口的产品，该函数执行的就是上电复位操作，对于针对SPI通讯的产品来讲，将返回复位后返回的复位数据
	 *
	 * @param fd
	 *            设备句柄
	 * @param bAtr
	 *            返回的复位数据
	 * @return 本地接口的返回值
	 * @exception SDSCException
	 */
	public final int SDSCResetCard(int fd, byte[] bAtr) {
		synchronized (lock) {
			int intResult;

			if (fd < 0) {
				throw (new SDSCException("SDSCResetCard error", SDSC_PARAM_ERROR));
			}
			// The caller's array length is the ATR buffer size passed to the native call.
			intResult = JNISDSCResetCard(fd, bAtr, bAtr.length);
			if (errno != 0) {
				throw (new SDSCException("SDSCResetCard error", errno));
			}
			return intResult;
		}
	}

	/**
	 * 对于7816接口的产品，该函数执行的就是上电情况PPS操作，对于针对SPI通讯的产品来讲，将忽略所有参数什么也不做
	 *
	 * @param fd
	 *            设备句柄
	 * @param ulRate
	 *            PPS速度，有效值为1-9之间的值
	 * @param bPPS
	 *            PPS数据，此数据将替换掉默认的PPS数据
	 * @return 本地接口的返回值
	 * @exception SDSCException
	 */
	public final int SDSCPPS(int fd, int ulRate, byte[] bPPS) {
		synchronized (lock) {
			int intResult;
			if (fd < 0) {
				throw (new SDSCException("SDSCPPS error", SDSC_PARAM_ERROR));
			}
			// bPPS.length is passed as ulPPSLen, so an empty array passes a length of 0.
			intResult = JNISDSCPPS(fd, ulRate, bPPS, bPPS.length);
			if (errno != 0) {
				throw (new SDSCException("SDSCPPS error", errno));
			}
			return intResult;
		}
	}

	/**
	 * 发送APDU命令，并且能够设置超时策略
	 *
	 * @param fd
	 *            设备句柄
	 * @param bCommand
	 *            命令缓冲
	 * @param off
	 *            命令数组起始取值下标
	 * @param intCommandLen
	 *            命令长度
	 * @param intTimeOutMode
	 *            超时策略
	 * @param bOutData
	 *            返回数据
	 * @return 本地接口的返回值
	 * @exception SDSCException
	 */
	public final int SDSCTransmitEx(int fd, byte[] bCommand, int off, int intCommandLen, int intTimeOutMode,
			byte[] bOutData) {
		synchronized (lock) {
			int intResult;
			// The copy buffer is allocated before the handle check, so a negative intCommandLen
			// throws NegativeArraySizeException even when fd is also invalid.
			byte[] bTempCommand = new byte[intCommandLen];

			if (fd < 0) {
				throw (new SDSCException("SDSCTransmitEx error", SDSC_PARAM_ERROR));
			}
			// The slice is copied so that the native call sees the command starting at index 0,
			// e.g. off 5 and length 4 send bCommand[5..8]. A range past the end of bCommand throws
			// IndexOutOfBoundsException before anything is sent.
			System.arraycopy(bCommand, off, bTempCommand, 0, intCommandLen);
			// intTimeOutMode is passed unchanged. SDSC_DEV_CUSTOM_FLAG_TIME_OUT (0x80000000) is
			// Integer.MIN_VALUE, a negative int in Java. The full length of bOutData is given as
			// the response capacity.
			intResult = JNISDSCTransmitEx(fd, bTempCommand, intCommandLen, intTimeOutMode, bOutData, bOutData.length);
			if (errno != 0) {
				throw (new SDSCException("SDSCTransmitEx error", errno));
			}
			return intResult;
		}
	}

	/**
	 * 获取API库的版本号，重复调用会直接返回第一次调用时获取的版本号
	 *
	 * @return API库的版本号
	 * @exception SDSCException
	 */
	public final String SDSCGetSDKVersion() {
		synchronized (lock) {
			String strVer;
			strVer = JNISDSCGetSDKVersion();
			if (errno != 0) {
				throw (new SDSCException("SDSCGetSDKVersion error", errno));
			}
			return strVer;
		}
	}

	/**
	 * 获取协议版本号，重复调用会直接返回第一次调用时获取的版本号
	 *
	 * @return 协议版本号
	 * @exception SDSCException
	 */
	public final String SDSCGetProtocolVersion() {
		synchronized (lock) {
			String strVer;
			strVer = JNISDSCGetProtocolVersion();
			if (errno != 0) {
				throw (new SDSCException("JNISDSCGetProtocolVersion error", errno));
			}
			return strVer;
		}
	}

	/**
	 * 获取设备使用的SCIO类型，有两种可能性：7816，SPI，如果是SPI还要区分版本号，适用于一些SCIO产品兼容多种设备SPI的产品
	 *
	 * @param fd
	 *            设备句柄
	 * @return 设备使用的SCIO类型，如：SDSC_SCIO_SPI_V1
	 * @exception SDSCException
	 */
	public final int SDSCGetSCIOType(int fd) {
		synchronized (lock) {
			int intSCIOType;
			if (fd < 0) {
				throw (new SDSCException("SDSCGetSCIOType error", SDSC_PARAM_ERROR));
			}
			intSCIOType = JNISDSCGetSCIOType(fd);
			if (errno != 0) {
				throw (new SDSCException("SDSCGetSCIOType error", errno));
			}
			return intSCIOType;
		}
	}

	/**
	 * 所有实例共享的锁，用于串行化JNI调用
	 */
	private static Object lock = new Object();
}
