/*
 * Stand-in for the P1PBVM client library (libP1PBVM.so), which jDALSession loads with
 * System.loadLibrary("P1PBVM"). The jDAL calls themselves are answered in Java by
 * com.brimevan.jdbc.jDALNative (stubs/com/brimevan/jdbc); this library holds the one thing Java
 * cannot do safely: set the value of the java.lang.Integer output parameters. A write to
 * Integer.value from Java goes stale once the JIT compiles the caller; SetIntField does not.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_brimevan_jdbc_jDALNative_setInteger(JNIEnv *env, jclass cls, jobject box, jint value)
{
	static jfieldID field = NULL;

	if (box == NULL)
		return;
	if (field == NULL)
		field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, box), "value", "I");
	if (field != NULL)
		(*env)->SetIntField(env, box, field, value);
}
