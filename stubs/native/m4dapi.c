/* Stand-in for the native engine: libm4dapi, the engine's API side. startApi hands the command to
 * the service's launchPlayer; the watchdog's HTTP API server is not rebuilt: its calls are logged. */
#include <jni.h>

static void log_info(JNIEnv *env, const char *func, const char *msg) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/util/LogUtil");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "info", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, "M4DApi"),
			(*env)->NewStringUTF(env, func), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DApiService_initNative(JNIEnv *env, jobject thiz) {
	log_info(env, "initNative", "API component initialized");
}

JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_M4DApiService_startApi(JNIEnv *env, jobject thiz, jstring command) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "launchPlayer", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, thiz, m, command ? command : (*env)->NewStringUTF(env, ""));
	return 0;
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DWatchdogService_startM4DHTTPApi(JNIEnv *env, jobject thiz) {
	log_info(env, "startM4DHTTPApi", "HTTP API server started");
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DWatchdogService_stopM4DHTTPApi(JNIEnv *env, jobject thiz) {
	log_info(env, "stopM4DHTTPApi", "HTTP API server stopped");
}
