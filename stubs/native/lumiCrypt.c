/*
 * Stand-in for the maker's liblumiCrypt, which is not served. ADVClient's initial payload is
 * empty, and its data is advertised as given: the real encoding is the maker's.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_cynerex_ADVClient_ADVClient_processADVInitData(JNIEnv *env, jobject self)
{
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_cynerex_ADVClient_ADVClient_processADVData(JNIEnv *env, jobject self, jbyteArray array)
{
    return array;
}
