#include <jni.h>
JNIEXPORT jint JNICALL Java_com_solsator_proxywrapper_ProxyVpnService_startTun2proxy(JNIEnv *env, jclass c, jobject s, jstring u, jint fd, jboolean v, jchar mtu, jint d, jint l) { return 0; }
JNIEXPORT jint JNICALL Java_com_solsator_proxywrapper_ProxyVpnService_stopTun2proxy(JNIEnv *env, jclass c) { return 0; }
