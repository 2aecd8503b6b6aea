/*
 * Stand-in for the native network client libRSIOSNet.so that MobileAPI loads.
 *
 * Every native method of com.dallatia.rxcam.MobileAPI is a thin forwarder here: it looks up the
 * Java class standin.NativeRecorder (stubs/java) and calls its static method of the same name
 * with the same Java arguments (the receiver `this` or the class is dropped), returning its
 * result. The recorder itself is simulated in Java.
 *
 * FindClass is called inside each native call, so it uses the class loader of MobileAPI (the
 * Robolectric sandbox loader); nothing is cached across calls. If the class or method is missing
 * the pending Java error (NoClassDefFoundError, NoSuchMethodError) is thrown to the caller, and
 * exceptions thrown by the Java side pass through unchanged.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libRSIOSNet.so stubs/native/rsiosnet.c
 */
#include <jni.h>

#define RECORDER_CLASS "standin/NativeRecorder"

/* Finds standin.NativeRecorder and its static method; returns 0 with a Java error pending. */
static int find(JNIEnv *env, const char *name, const char *sig, jclass *cls, jmethodID *mid)
{
	*cls = (*env)->FindClass(env, RECORDER_CLASS);
	if (*cls == NULL)
		return 0;
	*mid = (*env)->GetStaticMethodID(env, *cls, name, sig);
	if (*mid == NULL) {
		(*env)->DeleteLocalRef(env, *cls);
		return 0;
	}
	return 1;
}

/* An instance native (receiver is jobject) or static native (receiver is jclass) returning RT.
 * KIND is the JNI Call*Method family, FAIL the value returned when the lookup failed (a Java
 * error is then pending and is what the caller sees). */
#define FWD(RT, KIND, FAIL, NAME, SIG, RECV, PARAMS, ...)                                      \
	JNIEXPORT RT JNICALL Java_com_dallatia_rxcam_MobileAPI_##NAME(JNIEnv *env, RECV self PARAMS) \
	{                                                                                          \
		jclass cls;                                                                            \
		jmethodID mid;                                                                         \
		RT result = FAIL;                                                                      \
		(void)self;                                                                            \
		if (find(env, #NAME, SIG, &cls, &mid)) {                                               \
			result = (RT)(*env)->CallStatic##KIND##Method(env, cls, mid, ##__VA_ARGS__);       \
			(*env)->DeleteLocalRef(env, cls);                                                  \
		}                                                                                      \
		return result;                                                                         \
	}

#define FWD_VOID(NAME, SIG, RECV, PARAMS, ...)                                                 \
	JNIEXPORT void JNICALL Java_com_dallatia_rxcam_MobileAPI_##NAME(JNIEnv *env, RECV self PARAMS) \
	{                                                                                          \
		jclass cls;                                                                            \
		jmethodID mid;                                                                         \
		(void)self;                                                                            \
		if (find(env, #NAME, SIG, &cls, &mid)) {                                               \
			(*env)->CallStaticVoidMethod(env, cls, mid, ##__VA_ARGS__);                        \
			(*env)->DeleteLocalRef(env, cls);                                                  \
		}                                                                                      \
	}

/* Shorthands for the common shapes. */
#define INT(NAME, SIG, PARAMS, ...) FWD(jint, Int, -1, NAME, SIG, jobject, PARAMS, ##__VA_ARGS__)
#define LONG(NAME, SIG, PARAMS, ...) FWD(jlong, Long, 0, NAME, SIG, jobject, PARAMS, ##__VA_ARGS__)
#define OBJ(RT, NAME, SIG, PARAMS, ...) FWD(RT, Object, NULL, NAME, SIG, jobject, PARAMS, ##__VA_ARGS__)
#define VOID(NAME, SIG, PARAMS, ...) FWD_VOID(NAME, SIG, jobject, PARAMS, ##__VA_ARGS__)

#define P_I2 , jint a, jint b
#define P_I3 , jint a, jint b, jint c
#define P_I11 , jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k
#define A_I11 a, b, c, d, e, f, g, h, i, j, k

/* life cycle */
VOID(destroy, "()V", )
INT(init, "()I", )
FWD(jint, Int, 0, cpuSupportNeon, "()I", jclass, )

/* opengl renderer (draws nothing) */
VOID(render, "(II)V", P_I2, a, b)
VOID(setFocusedView, "(II)V", P_I2, a, b)
VOID(opengl2Init, "()V", )
VOID(snapshotCapture, "()V", )
VOID(releaseSnapshotCapture, "()V", )

/* login */
INT(initP2P, "(Ljava/lang/String;)I", , jstring uid, uid)
INT(login, "([Ljava/lang/String;II)I", , jobjectArray device, jint a, jint b, device, a, b)
INT(loginOut, "(I)I", , jint a, a)
INT(getDeviceProperty, "(ILcom/dallatia/rxcam/network/DeviceProperty;)I", , jint a, jobject p, a, p)
INT(isAdmin, "(I)I", , jint a, a)
INT(resetUserPassword, "(ILjava/lang/String;)I", , jint a, jstring pwd, a, pwd)
INT(getUserRight, "(ILcom/dallatia/rxcam/network/UserRightParam;)I", , jint a, jobject p, a, p)

/* param */
INT(getParam, "(IILcom/dallatia/rxcam/network/ChannelParam;)I", P_I2, jobject p, a, b, p)
INT(setParam, "(IILcom/dallatia/rxcam/network/ChannelParam;)I", P_I2, jobject p, a, b, p)
OBJ(jbyteArray, getChannelName, "(I)[B", , jint a, a)
INT(getChannelNum, "(I)I", , jint a, a)

/* ptz */
INT(ptzControl, "(IIIIII)I", P_I3, jint d, jint e, jint f, a, b, c, d, e, f)

/* live view */
INT(liveStart, "(II)I", P_I2, a, b)
INT(liveStop, "(II)I", P_I2, a, b)
INT(liveMute, "(III)I", P_I3, a, b, c)
INT(liveStartRecord, "(IILjava/lang/String;)I", P_I2, jstring path, a, b, path)
INT(liveStopRecord, "(II)I", P_I2, a, b)

/* remote play */
INT(playStart, "(IIIIIIIIIII)I", P_I11, A_I11)
INT(playPause, "(II)I", P_I2, a, b)
INT(playResume, "(II)I", P_I2, a, b)
INT(playStop, "(II)I", P_I2, a, b)
INT(playSeek, "(IIIIIIIIIII)I", P_I11, A_I11)
VOID(playMute, "(III)V", P_I3, a, b, c)
VOID(playFF, "(III)V", P_I3, a, b, c)
INT(playRecordStart, "(IILjava/lang/String;)I", P_I2, jstring path, a, b, path)
INT(playRecordStop, "(II)I", P_I2, a, b)
INT(searchMonth, "(III)I", P_I3, a, b, c)
INT(searchDay, "(IIIIII)I", P_I3, jint d, jint e, jint f, a, b, c, d, e, f)
OBJ(jobjectArray, searchDayDetail, "(II)[Lcom/dallatia/rxcam/network/SearchChannelObject;", P_I2, a, b)
LONG(getPlayTime, "(II)J", P_I2, a, b)
INT(snapshot, "(IILjava/lang/String;I)I", P_I2, jstring path, jint c, a, b, path, c)

/* local playback */
INT(localStart, "(Ljava/lang/String;)I", , jstring path, path)
INT(localStep, "()I", )
INT(localStop, "()I", )
INT(localPlayFF, "(I)I", , jint a, a)
INT(localPause, "()I", )
INT(localResume, "()I", )
INT(localSeek, "(J)I", , jlong t, t)
VOID(localPlayMute, "(I)V", , jint a, a)
LONG(getLocalTime, "()J", )
INT(getLocalRange, "([J)I", , jlongArray range, range)

/* signal mode */
VOID(setNativeMediaMode, "(I)V", , jint a, a)
