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

/* STRIP removes the parentheses around a group: STRIP (, jint a) gives , jint a. */
#define STRIP(...) __VA_ARGS__

/* One forwarder. RT is the JNI return type, KIND the JNI Call*Method family, FAIL the value
 * returned when the lookup failed (a Java error is then pending and is what the caller sees),
 * RECV jobject for instance natives or jclass for static ones. PARAMS and ARGS are parenthesized
 * groups, each entry preceded by a comma, e.g. (, jint a, jstring p) and (, a, p); () for none. */
#define FWD(RT, KIND, FAIL, NAME, SIG, RECV, PARAMS, ARGS)                                     \
	JNIEXPORT RT JNICALL Java_com_dallatia_rxcam_MobileAPI_##NAME(JNIEnv *env, RECV self STRIP PARAMS) \
	{                                                                                          \
		jclass cls;                                                                            \
		jmethodID mid;                                                                         \
		RT result = FAIL;                                                                      \
		(void)self;                                                                            \
		if (find(env, #NAME, SIG, &cls, &mid)) {                                               \
			result = (RT)(*env)->CallStatic##KIND##Method(env, cls, mid STRIP ARGS);           \
			(*env)->DeleteLocalRef(env, cls);                                                  \
		}                                                                                      \
		return result;                                                                         \
	}

#define FWD_VOID(NAME, SIG, PARAMS, ARGS)                                                      \
	JNIEXPORT void JNICALL Java_com_dallatia_rxcam_MobileAPI_##NAME(JNIEnv *env, jobject self STRIP PARAMS) \
	{                                                                                          \
		jclass cls;                                                                            \
		jmethodID mid;                                                                         \
		(void)self;                                                                            \
		if (find(env, #NAME, SIG, &cls, &mid)) {                                               \
			(*env)->CallStaticVoidMethod(env, cls, mid STRIP ARGS);                            \
			(*env)->DeleteLocalRef(env, cls);                                                  \
		}                                                                                      \
	}

/* Shorthands for instance natives. */
#define INT(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, -1, NAME, SIG, jobject, PARAMS, ARGS)
#define LONG(NAME, SIG, PARAMS, ARGS) FWD(jlong, Long, 0, NAME, SIG, jobject, PARAMS, ARGS)
#define OBJ(RT, NAME, SIG, PARAMS, ARGS) FWD(RT, Object, NULL, NAME, SIG, jobject, PARAMS, ARGS)
#define VOID(NAME, SIG, PARAMS, ARGS) FWD_VOID(NAME, SIG, PARAMS, ARGS)

/* Common parameter groups. */
#define P_I (, jint a)
#define A_I (, a)
#define P_II (, jint a, jint b)
#define A_II (, a, b)
#define P_III (, jint a, jint b, jint c)
#define A_III (, a, b, c)
#define P_I6 (, jint a, jint b, jint c, jint d, jint e, jint f)
#define A_I6 (, a, b, c, d, e, f)
#define P_I11 (, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k)
#define A_I11 (, a, b, c, d, e, f, g, h, i, j, k)

/* life cycle */
VOID(destroy, "()V", (), ())
INT(init, "()I", (), ())
FWD(jint, Int, 0, cpuSupportNeon, "()I", jclass, (), ()) /* the one static native */

/* opengl renderer (draws nothing) */
VOID(render, "(II)V", P_II, A_II)
VOID(setFocusedView, "(II)V", P_II, A_II)
VOID(opengl2Init, "()V", (), ())
VOID(snapshotCapture, "()V", (), ())
VOID(releaseSnapshotCapture, "()V", (), ())

/* login */
INT(initP2P, "(Ljava/lang/String;)I", (, jstring uid), (, uid))
INT(login, "([Ljava/lang/String;II)I", (, jobjectArray device, jint a, jint b), (, device, a, b))
INT(loginOut, "(I)I", P_I, A_I)
INT(getDeviceProperty, "(ILcom/dallatia/rxcam/network/DeviceProperty;)I", (, jint a, jobject p), (, a, p))
INT(isAdmin, "(I)I", P_I, A_I)
INT(resetUserPassword, "(ILjava/lang/String;)I", (, jint a, jstring pwd), (, a, pwd))
INT(getUserRight, "(ILcom/dallatia/rxcam/network/UserRightParam;)I", (, jint a, jobject p), (, a, p))

/* param */
INT(getParam, "(IILcom/dallatia/rxcam/network/ChannelParam;)I", (, jint a, jint b, jobject p), (, a, b, p))
INT(setParam, "(IILcom/dallatia/rxcam/network/ChannelParam;)I", (, jint a, jint b, jobject p), (, a, b, p))
OBJ(jbyteArray, getChannelName, "(I)[B", P_I, A_I)
INT(getChannelNum, "(I)I", P_I, A_I)

/* ptz */
INT(ptzControl, "(IIIIII)I", P_I6, A_I6)

/* live view */
INT(liveStart, "(II)I", P_II, A_II)
INT(liveStop, "(II)I", P_II, A_II)
INT(liveMute, "(III)I", P_III, A_III)
INT(liveStartRecord, "(IILjava/lang/String;)I", (, jint a, jint b, jstring path), (, a, b, path))
INT(liveStopRecord, "(II)I", P_II, A_II)

/* remote play */
INT(playStart, "(IIIIIIIIIII)I", P_I11, A_I11)
INT(playPause, "(II)I", P_II, A_II)
INT(playResume, "(II)I", P_II, A_II)
INT(playStop, "(II)I", P_II, A_II)
INT(playSeek, "(IIIIIIIIIII)I", P_I11, A_I11)
VOID(playMute, "(III)V", P_III, A_III)
VOID(playFF, "(III)V", P_III, A_III)
INT(playRecordStart, "(IILjava/lang/String;)I", (, jint a, jint b, jstring path), (, a, b, path))
INT(playRecordStop, "(II)I", P_II, A_II)
INT(searchMonth, "(III)I", P_III, A_III)
INT(searchDay, "(IIIIII)I", P_I6, A_I6)
OBJ(jobjectArray, searchDayDetail, "(II)[Lcom/dallatia/rxcam/network/SearchChannelObject;", P_II, A_II)
LONG(getPlayTime, "(II)J", P_II, A_II)
INT(snapshot, "(IILjava/lang/String;I)I", (, jint a, jint b, jstring path, jint c), (, a, b, path, c))

/* local playback */
INT(localStart, "(Ljava/lang/String;)I", (, jstring path), (, path))
INT(localStep, "()I", (), ())
INT(localStop, "()I", (), ())
INT(localPlayFF, "(I)I", P_I, A_I)
INT(localPause, "()I", (), ())
INT(localResume, "()I", (), ())
INT(localSeek, "(J)I", (, jlong t), (, t))
VOID(localPlayMute, "(I)V", P_I, A_I)
LONG(getLocalTime, "()J", (), ())
INT(getLocalRange, "([J)I", (, jlongArray range), (, range))

/* signal mode */
VOID(setNativeMediaMode, "(I)V", P_I, A_I)
