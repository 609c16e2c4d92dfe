/*
 * Stand-in for the card maker's native library libSESDAPI and for the secure SD card it drives;
 * neither exists on these machines. A card is a directory that holds the IO file IO_FILE_NAME.
 * The card has a fixed ATR and answers each APDU with the command's data (the bytes after its
 * five-byte header) followed by 90 00. Every call ends by setting the calling SESDAPI object's
 * errno field: 0 on success, else one of the SDSC_* codes of SESDAPI.java.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

#define SDSC_PARAM_ERROR                0x0F000001
#define SDSC_BUFFER_SMALL_ERROR         0x0F000004
#define SDSC_DEV_STATE_ERROR            0x0F00000C
#define SDSC_DEV_NOT_EXIST_ERROR        0x0F00000E
#define SDSC_DEV_OCCUPIED_ERROR         0x0F000011
#define SDSC_TIME_OUT_MODE_FORMAT_ERROR 0x0F000013
#define SDSC_DEV_NO_SPACE_ERROR         0x0F00002A
#define SDSC_SYSTEM_CALL_ERROR_BASE     0x0FE00000

#define SDSC_SCIO_7816                1
#define SDSC_PRODUCT_TYPE_CUP         2
#define SDSC_DEV_DEFAULT_TIME_OUT     0
#define SDSC_DEV_MAX_TIME_OUT         1
#define SDSC_DEV_CUSTOM_FLAG_TIME_OUT 0x80000000u
#define SDSC_MAX_DEV_NUM              4
#define SDSC_FIRMWARE_VER_LEN         8
#define SDSC_DEVICE_INFO_LEN          128
#define SDSC_DEVICE_PATH_NAME         0x01

#define IO_FILE_NAME "SESDIO.BIN"
#define IO_FILE_SIZE (1024 * 1024)

static const char firmware_ver[] = "1.0.0";
static const jbyte atr[] = { 0x3B, 0x02, 0x53, 0x44 };

static int product_type;
/* Paths kept by InitParams: param_count pointers into param_buf. */
static char *param_buf;
static char **params;
static int param_count;
/* Connected cards, indexed by handle; a free handle has no path. */
static struct
{
	char *path;
	int reset;
} devs[SDSC_MAX_DEV_NUM];

static void set_errno(JNIEnv *env, jobject self, int code)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "errno", "I"), code);
}

static int is_dir(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void io_file(char *file, const char *dir)
{
	snprintf(file, PATH_MAX, "%s/%s", dir, IO_FILE_NAME);
}

static int has_io_file(const char *dir)
{
	char file[PATH_MAX];
	struct stat st;
	io_file(file, dir);
	return stat(file, &st) == 0 && S_ISREG(st.st_mode);
}

static int connected(jint handle)
{
	return handle >= 0 && handle < SDSC_MAX_DEV_NUM && devs[handle].path != NULL;
}

static void forget_params(void)
{
	free(param_buf);
	free(params);
	param_buf = NULL;
	params = NULL;
	param_count = 0;
}

static char *add_name(char *list, const char *name)
{
	list = realloc(list, strlen(list) + strlen(name) + 2);
	strcat(strcat(list, name), ";");
	return list;
}

JNIEXPORT void JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCSetProductType(JNIEnv *env, jobject self,
		jint type)
{
	int ok = type >= 0 && type <= SDSC_PRODUCT_TYPE_CUP;
	if (ok)
		product_type = type;
	set_errno(env, self, ok ? 0 : SDSC_PARAM_ERROR);
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCCreateIoFile(JNIEnv *env, jobject self,
		jstring jdir)
{
	static const char block[4096];
	const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
	char file[PATH_MAX];
	struct statvfs vfs;
	int code = 0;
	jint result = IO_FILE_SIZE;
	if (!is_dir(dir)) {
		code = SDSC_DEV_NOT_EXIST_ERROR;
		result = 0;
	} else if (statvfs(dir, &vfs) == 0 && (unsigned long long) vfs.f_bavail * vfs.f_frsize < IO_FILE_SIZE) {
		code = SDSC_DEV_NO_SPACE_ERROR;
		result = (jint) (vfs.f_bavail * vfs.f_frsize);
	} else {
		FILE *f;
		long written = 0;
		io_file(file, dir);
		f = fopen(file, "wb");
		while (f != NULL && written < IO_FILE_SIZE && fwrite(block, sizeof block, 1, f) == 1)
			written += sizeof block;
		if (f == NULL || fclose(f) != 0 || written < IO_FILE_SIZE)
			code = SDSC_SYSTEM_CALL_ERROR_BASE + errno;
	}
	(*env)->ReleaseStringUTFChars(env, jdir, dir);
	set_errno(env, self, code);
	return result;
}

JNIEXPORT jshort JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetCreateIoFileProgress(JNIEnv *env,
		jobject self, jstring jdir)
{
	const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
	char file[PATH_MAX];
	struct stat st;
	jshort progress = 0;
	int code = is_dir(dir) ? 0 : SDSC_DEV_NOT_EXIST_ERROR;
	io_file(file, dir);
	if (code == 0 && stat(file, &st) == 0)
		progress = (jshort) (st.st_size * 100 / IO_FILE_SIZE);
	(*env)->ReleaseStringUTFChars(env, jdir, dir);
	set_errno(env, self, code);
	return progress;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCInitParams(JNIEnv *env, jobject self,
		jint id, jstring jparams)
{
	const char *text;
	char *save, *path;
	if (id != SDSC_DEVICE_PATH_NAME) {
		set_errno(env, self, SDSC_PARAM_ERROR);
		return 0;
	}
	forget_params();
	text = (*env)->GetStringUTFChars(env, jparams, NULL);
	param_buf = strdup(text);
	(*env)->ReleaseStringUTFChars(env, jparams, text);
	for (path = strtok_r(param_buf, ";", &save); path != NULL; path = strtok_r(NULL, ";", &save)) {
		params = realloc(params, (param_count + 1) * sizeof *params);
		params[param_count++] = path;
	}
	set_errno(env, self, 0);
	return param_count;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCDestroyParams(JNIEnv *env, jobject self)
{
	forget_params();
	set_errno(env, self, 0);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCListDevs(JNIEnv *env, jobject self,
		jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char *list = calloc(1, 1);
	jstring result;
	int code = is_dir(path) ? 0 : SDSC_DEV_NOT_EXIST_ERROR;
	if (code == 0 && param_count > 0) {
		for (int i = 0; i < param_count; i++)
			if (has_io_file(params[i]))
				list = add_name(list, params[i]);
	} else if (code == 0) {
		char sub[PATH_MAX];
		struct dirent *entry;
		DIR *dir = opendir(path);
		if (has_io_file(path))
			list = add_name(list, path);
		while (dir != NULL && (entry = readdir(dir)) != NULL) {
			if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
				continue;
			snprintf(sub, sizeof sub, "%s/%s", path, entry->d_name);
			if (has_io_file(sub))
				list = add_name(list, sub);
		}
		if (dir != NULL)
			closedir(dir);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	result = (*env)->NewStringUTF(env, list);
	free(list);
	set_errno(env, self, code);
	return result;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCConnectDev(JNIEnv *env, jobject self,
		jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int code = 0;
	jint handle = 0;
	if (!has_io_file(path)) {
		code = SDSC_DEV_NOT_EXIST_ERROR;
	} else {
		while (handle < SDSC_MAX_DEV_NUM && devs[handle].path != NULL)
			handle++;
		if (handle == SDSC_MAX_DEV_NUM) {
			code = SDSC_DEV_OCCUPIED_ERROR;
		} else {
			devs[handle].path = strdup(path);
			devs[handle].reset = 0;
		}
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	set_errno(env, self, code);
	return code == 0 ? handle : -1;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCDisconnectDev(JNIEnv *env, jobject self,
		jint handle)
{
	if (!connected(handle)) {
		set_errno(env, self, SDSC_PARAM_ERROR);
		return 0;
	}
	free(devs[handle].path);
	devs[handle].path = NULL;
	set_errno(env, self, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetFirmwareVer(JNIEnv *env, jobject self,
		jint handle, jbyteArray buf, jint len)
{
	jint n = sizeof firmware_ver - 1;
	int code = !connected(handle) ? SDSC_PARAM_ERROR : len < SDSC_FIRMWARE_VER_LEN ? SDSC_BUFFER_SMALL_ERROR : 0;
	if (code == 0)
		(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *) firmware_ver);
	set_errno(env, self, code);
	return code == 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetDeviceInfo(JNIEnv *env, jobject self,
		jint handle, jbyteArray buf, jint len)
{
	char info[SDSC_DEVICE_INFO_LEN];
	jint n = 0;
	int code = !connected(handle) ? SDSC_PARAM_ERROR : len < SDSC_DEVICE_INFO_LEN ? SDSC_BUFFER_SMALL_ERROR : 0;
	if (code == 0) {
		snprintf(info, sizeof info, "stub card, product type %d, at %s", product_type, devs[handle].path);
		n = (jint) strlen(info);
		(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *) info);
	}
	set_errno(env, self, code);
	return n;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetSCIOType(JNIEnv *env, jobject self,
		jint handle)
{
	int ok = connected(handle);
	set_errno(env, self, ok ? 0 : SDSC_PARAM_ERROR);
	return ok ? SDSC_SCIO_7816 : 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCResetCard(JNIEnv *env, jobject self,
		jint handle, jbyteArray buf, jint len)
{
	jint n = sizeof atr;
	int code = !connected(handle) ? SDSC_PARAM_ERROR : len < n ? SDSC_BUFFER_SMALL_ERROR : 0;
	if (code == 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, n, atr);
		devs[handle].reset = 1;
	}
	set_errno(env, self, code);
	return code == 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCPPS(JNIEnv *env, jobject self,
		jint handle, jint rate, jbyteArray pps, jint len)
{
	int code = !connected(handle) || rate < 1 || rate > 9 ? SDSC_PARAM_ERROR
			: !devs[handle].reset ? SDSC_DEV_STATE_ERROR : 0;
	set_errno(env, self, code);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCTransmitEx(JNIEnv *env, jobject self,
		jint handle, jbyteArray cmd, jint cmdLen, jint mode, jbyteArray out, jint outLen)
{
	jint data = cmdLen > 5 ? cmdLen - 5 : 0;
	int code;
	if (!connected(handle))
		code = SDSC_PARAM_ERROR;
	else if (mode != SDSC_DEV_DEFAULT_TIME_OUT && mode != SDSC_DEV_MAX_TIME_OUT
			&& !(mode & SDSC_DEV_CUSTOM_FLAG_TIME_OUT))
		code = SDSC_TIME_OUT_MODE_FORMAT_ERROR;
	else if (!devs[handle].reset)
		code = SDSC_DEV_STATE_ERROR;
	else if (cmdLen < 4)
		code = SDSC_PARAM_ERROR;
	else if (data + 2 > outLen)
		code = SDSC_BUFFER_SMALL_ERROR;
	else
		code = 0;
	if (code == 0) {
		jbyte *answer = malloc(data + 2);
		if (data > 0)
			(*env)->GetByteArrayRegion(env, cmd, 5, data, answer);
		answer[data] = (jbyte) 0x90;
		answer[data + 1] = 0x00;
		(*env)->SetByteArrayRegion(env, out, 0, data + 2, answer);
		free(answer);
	}
	set_errno(env, self, code);
	return code == 0 ? data + 2 : 0;
}

JNIEXPORT jstring JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetSDKVersion(JNIEnv *env, jobject self)
{
	set_errno(env, self, 0);
	return (*env)->NewStringUTF(env, "1.0.0-stub");
}

JNIEXPORT jstring JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetProtocolVersion(JNIEnv *env,
		jobject self)
{
	set_errno(env, self, 0);
	return (*env)->NewStringUTF(env, "1.0");
}
