/*
 * Stand-in for the names utilities JNI library (libbtnamesutiljni), native code that can't be had.
 * com.dorrolia.names.internal.Native loads it before any other library of the toolkit and hands
 * its delay loader the library directory. The stand-in address library (btjpojni.c) loads no
 * libraries of its own, so there is nothing to delay-load.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_dorrolia_names_internal_Native_initializeDelayLoader(JNIEnv *env, jclass cls, jstring binDir)
{
}
