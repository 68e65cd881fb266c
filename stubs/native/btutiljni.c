/*
 * Stand-in for the RLP utilities JNI library (libbtutiljni), native code that can't be had.
 * com.dorrolia.util.internal.Native loads it before the RLP engine and hands its delay loader the
 * library directory. The stand-in engine (btrlpjni.c) loads no libraries of its own, so there is
 * nothing to delay-load.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_dorrolia_util_internal_Native_initializeDelayLoader(JNIEnv *env, jclass cls, jstring binDir)
{
}
