/*
 * Stand-in for the game's engine (the C++ library "ix.ixengine.<ixVersionName>.<lib_name_suffix>"),
 * which is not part of this project. It implements the native methods of the Java shell: each call
 * prints one line "ixengine: <Class>.<method>(<args>)" to stderr, or appends it to the file that
 * the environment variable IXENGINE_LOG names, and returns a neutral value. Content is read from
 * the folder that IXENGINE_CONTENT names (default "content"). Its text boxes refuse typed input
 * that holds one of the characters IXENGINE_REFUSE names (default none).
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void append(JNIEnv *env, jobject sb, jobject s)
{
	jclass c = (*env)->FindClass(env, "java/lang/StringBuilder");
	jmethodID m = (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, m, s));
	(*env)->DeleteLocalRef(env, c);
}

static void appendc(JNIEnv *env, jobject sb, const char *s)
{
	jstring js = (*env)->NewStringUTF(env, s);
	append(env, sb, js);
	(*env)->DeleteLocalRef(env, js);
}

static jobject call(JNIEnv *env, jobject o, const char *cls, const char *name, const char *sig, ...)
{
	va_list ap;
	jclass c = (*env)->FindClass(env, cls);
	va_start(ap, sig);
	jobject r = (*env)->CallObjectMethodV(env, o, (*env)->GetMethodID(env, c, name, sig), ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

/* An argument as text: arrays like Arrays.toString, maps like Map.toString (array values as
 * above), anything else (null included) like String.valueOf. */
static jstring text(JNIEnv *env, jobject o)
{
	/* The arrays the Java side passes: int[] and object arrays. */
	static const char *arrays[][2] = {
		{ "[I", "([I)Ljava/lang/String;" },
		{ "[Ljava/lang/Object;", "([Ljava/lang/Object;)Ljava/lang/String;" },
	};
	jclass map = (*env)->FindClass(env, "java/util/Map");
	jboolean isMap = o != NULL && (*env)->IsInstanceOf(env, o, map);
	(*env)->DeleteLocalRef(env, map);
	if (o != NULL) {
		for (size_t i = 0; i < sizeof arrays / sizeof arrays[0]; i++) {
			jclass c = (*env)->FindClass(env, arrays[i][0]);
			jboolean is = (*env)->IsInstanceOf(env, o, c);
			(*env)->DeleteLocalRef(env, c);
			if (is) {
				jclass a = (*env)->FindClass(env, "java/util/Arrays");
				jstring r = (*env)->CallStaticObjectMethod(env, a, (*env)->GetStaticMethodID(env, a, "toString", arrays[i][1]), o);
				(*env)->DeleteLocalRef(env, a);
				return r;
			}
		}
	}
	if (isMap) {
		jclass sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
		jobject sb = (*env)->NewObject(env, sbc, (*env)->GetMethodID(env, sbc, "<init>", "()V"));
		jobject set = call(env, o, "java/util/Map", "entrySet", "()Ljava/util/Set;");
		jobject it = call(env, set, "java/util/Set", "iterator", "()Ljava/util/Iterator;");
		jclass itc = (*env)->FindClass(env, "java/util/Iterator");
		jmethodID hasNext = (*env)->GetMethodID(env, itc, "hasNext", "()Z");
		jmethodID next = (*env)->GetMethodID(env, itc, "next", "()Ljava/lang/Object;");
		appendc(env, sb, "{");
		for (int first = 1; (*env)->CallBooleanMethod(env, it, hasNext); first = 0) {
			jobject e = (*env)->CallObjectMethod(env, it, next);
			jobject k = call(env, e, "java/util/Map$Entry", "getKey", "()Ljava/lang/Object;");
			jobject v = call(env, e, "java/util/Map$Entry", "getValue", "()Ljava/lang/Object;");
			jstring ks = text(env, k), vs = text(env, v);
			if (!first)
				appendc(env, sb, ", ");
			append(env, sb, ks);
			appendc(env, sb, "=");
			append(env, sb, vs);
			(*env)->DeleteLocalRef(env, e);
			(*env)->DeleteLocalRef(env, k);
			(*env)->DeleteLocalRef(env, v);
			(*env)->DeleteLocalRef(env, ks);
			(*env)->DeleteLocalRef(env, vs);
		}
		appendc(env, sb, "}");
		return call(env, sb, "java/lang/Object", "toString", "()Ljava/lang/String;");
	}
	jclass s = (*env)->FindClass(env, "java/lang/String");
	jstring r = (*env)->CallStaticObjectMethod(env, s,
		(*env)->GetStaticMethodID(env, s, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), o);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

static jstring num(JNIEnv *env, long long v)
{
	char b[32];
	snprintf(b, sizeof b, "%lld", v);
	return (*env)->NewStringUTF(env, b);
}

static jstring flag(JNIEnv *env, jboolean v)
{
	return (*env)->NewStringUTF(env, v ? "true" : "false");
}

/* Prints "ixengine: <name>(<args>)"; the n arguments are Java objects (numbers already as strings). */
static void logCall(JNIEnv *env, const char *name, int n, ...)
{
	jclass sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
	jobject sb = (*env)->NewObject(env, sbc, (*env)->GetMethodID(env, sbc, "<init>", "()V"));
	va_list ap;
	appendc(env, sb, "ixengine: ");
	appendc(env, sb, name);
	appendc(env, sb, "(");
	va_start(ap, n);
	for (int i = 0; i < n; i++) {
		jstring s = text(env, va_arg(ap, jobject));
		if (i > 0)
			appendc(env, sb, ", ");
		append(env, sb, s);
		(*env)->DeleteLocalRef(env, s);
	}
	va_end(ap);
	appendc(env, sb, ")\n");
	jobject line = call(env, sb, "java/lang/Object", "toString", "()Ljava/lang/String;");
	jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = call(env, line, "java/lang/String", "getBytes", "(Ljava/lang/String;)[B", utf8);
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	const char *path = getenv("IXENGINE_LOG");
	int fd = path ? open(path, O_WRONLY | O_CREAT | O_APPEND, 0644) : 2;
	write(fd, b, (*env)->GetArrayLength(env, bytes));
	if (path)
		close(fd);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, utf8);
	(*env)->DeleteLocalRef(env, line);
	(*env)->DeleteLocalRef(env, sb);
	(*env)->DeleteLocalRef(env, sbc);
}

static void contentPath(JNIEnv *env, jstring path, char *out, size_t size)
{
	const char *folder = getenv("IXENGINE_CONTENT");
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(out, size, "%s/%s", folder ? folder : "content", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

/* JixApplication */
JNIEXPORT void JNICALL Java_com_mz_jix_JixApplication_nativeOnCreate(JNIEnv *env, jobject self)
{
	logCall(env, "JixApplication.nativeOnCreate", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_JixApplication_nativeOnTerminate(JNIEnv *env, jobject self)
{
	logCall(env, "JixApplication.nativeOnTerminate", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_JixApplication_nativeOnLowMemory(JNIEnv *env, jobject self)
{
	logCall(env, "JixApplication.nativeOnLowMemory", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_JixApplication_nativeOnTrimMemory(JNIEnv *env, jobject self, jint level)
{
	logCall(env, "JixApplication.nativeOnTrimMemory", 1, num(env, level));
}

/* Core */
JNIEXPORT void JNICALL Java_com_mz_jix_Core_nativeFireThermalEventCallbacks(JNIEnv *env, jclass cls, jint status)
{
	logCall(env, "Core.nativeFireThermalEventCallbacks", 1, num(env, status));
}

/* NativeThread */
JNIEXPORT void JNICALL Java_com_mz_jix_NativeThread_nativeThreadProc(JNIEnv *env, jclass cls, jlong proc, jlong data)
{
	logCall(env, "NativeThread.nativeThreadProc", 2, num(env, proc), num(env, data));
}

JNIEXPORT void JNICALL Java_com_mz_jix_NativeThread_nativeThreadTerminate(JNIEnv *env, jclass cls, jlong proc, jlong data)
{
	logCall(env, "NativeThread.nativeThreadTerminate", 2, num(env, proc), num(env, data));
}

/* KeyboardManager */
JNIEXPORT jboolean JNICALL Java_com_mz_jix_KeyboardManager_nativeAllowShowSuggestions(JNIEnv *env, jclass cls)
{
	logCall(env, "KeyboardManager.nativeAllowShowSuggestions", 0);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeFetchCustomEmojis(JNIEnv *env, jclass cls, jstring text, jobjectArray emojis)
{
	logCall(env, "KeyboardManager.nativeFetchCustomEmojis", 2, text, emojis);
}

JNIEXPORT jstring JNICALL Java_com_mz_jix_KeyboardManager_nativeGetLastWords(JNIEnv *env, jclass cls, jstring text, jint numWords)
{
	logCall(env, "KeyboardManager.nativeGetLastWords", 2, text, num(env, numWords));
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	int len = strlen(s), i = len, start = len, o = 0;
	for (int words = 0; words < numWords; words++) {
		while (i > 0 && isspace((unsigned char)s[i - 1]))
			i--;
		if (i == 0)
			break;
		while (i > 0 && !isspace((unsigned char)s[i - 1]))
			i--;
		start = i;
	}
	char *out = malloc(len - start + 1);
	for (int k = start; k < len; k++) {
		if (!isspace((unsigned char)s[k]))
			out[o++] = s[k];
		else if (o > 0 && out[o - 1] != ' ')
			out[o++] = ' ';
	}
	if (o > 0 && out[o - 1] == ' ')
		o--;
	out[o] = 0;
	jstring r = (*env)->NewStringUTF(env, out);
	free(out);
	(*env)->ReleaseStringUTFChars(env, text, s);
	return r;
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeLogEmojiWords(JNIEnv *env, jclass cls, jstring mappedWord, jstring emoji, jstring wordAfter, jstring resultText)
{
	logCall(env, "KeyboardManager.nativeLogEmojiWords", 4, mappedWord, emoji, wordAfter, resultText);
}

JNIEXPORT jint JNICALL Java_com_mz_jix_KeyboardManager_nativeNumberOfCustomEmojis(JNIEnv *env, jclass cls)
{
	logCall(env, "KeyboardManager.nativeNumberOfCustomEmojis", 0);
	return 3;
}

JNIEXPORT jint JNICALL Java_com_mz_jix_KeyboardManager_nativeNumberOfWordsToFetch(JNIEnv *env, jclass cls)
{
	logCall(env, "KeyboardManager.nativeNumberOfWordsToFetch", 0);
	return 2;
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeRefreshTextPosition(JNIEnv *env, jclass cls)
{
	logCall(env, "KeyboardManager.nativeRefreshTextPosition", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeSetKeyboardResult(JNIEnv *env, jclass cls, jstring input, jint action)
{
	logCall(env, "KeyboardManager.nativeSetKeyboardResult", 2, input, num(env, action));
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeShowEmojiPalette(JNIEnv *env, jclass cls, jboolean show)
{
	logCall(env, "KeyboardManager.nativeShowEmojiPalette", 1, flag(env, show));
}

JNIEXPORT void JNICALL Java_com_mz_jix_KeyboardManager_nativeTextDidChange(JNIEnv *env, jclass cls, jstring currentText, jint utf8Length)
{
	logCall(env, "KeyboardManager.nativeTextDidChange", 2, currentText, num(env, utf8Length));
}

JNIEXPORT jboolean JNICALL Java_com_mz_jix_KeyboardManager_nativeUpdateKeyboardResult(JNIEnv *env, jclass cls, jstring input, jstring currentText, jint dstart, jint dend)
{
	logCall(env, "KeyboardManager.nativeUpdateKeyboardResult", 4, input, currentText, num(env, dstart), num(env, dend));
	const char *refuse = getenv("IXENGINE_REFUSE");
	const char *typed = (*env)->GetStringUTFChars(env, input, NULL);
	jboolean accept = (refuse == NULL) || (strpbrk(typed, refuse) == NULL);
	(*env)->ReleaseStringUTFChars(env, input, typed);
	return accept;
}

/* PlatformText */
JNIEXPORT jbyteArray JNICALL Java_com_mz_jix_PlatformText_nativeLoadContent(JNIEnv *env, jclass cls, jstring path)
{
	char full[4096];
	logCall(env, "PlatformText.nativeLoadContent", 1, path);
	contentPath(env, path, full, sizeof full);
	FILE *f = fopen(full, "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	rewind(f);
	jbyte *data = malloc(size);
	fread(data, 1, size, f);
	fclose(f);
	jbyteArray r = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, r, 0, size, data);
	free(data);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_mz_jix_PlatformText_nativeIsContentAvailable(JNIEnv *env, jclass cls, jstring path)
{
	char full[4096];
	logCall(env, "PlatformText.nativeIsContentAvailable", 1, path);
	contentPath(env, path, full, sizeof full);
	return access(full, F_OK) == 0;
}

/* EventManager */
JNIEXPORT void JNICALL Java_com_mz_jix_EventManager_nativePostIxNote(JNIEnv *env, jclass cls, jstring note, jobject userData)
{
	logCall(env, "EventManager.nativePostIxNote", 2, note, userData);
}

/* ActivityDelegate */
JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnCreate(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnCreate", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeAppStart(JNIEnv *env, jclass cls, jobject launchOptions)
{
	logCall(env, "ActivityDelegate.nativeAppStart", 1, launchOptions);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnStart(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnStart", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnResume(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnResume", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnPause(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnPause", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnStop(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnStop", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnRestart(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnRestart", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeSurfaceOnCreated(JNIEnv *env, jclass cls, jobject surface)
{
	logCall(env, "ActivityDelegate.nativeSurfaceOnCreated", 1, surface);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeSurfaceOnChanged(JNIEnv *env, jclass cls, jobject surface, jint format, jint width, jint height)
{
	logCall(env, "ActivityDelegate.nativeSurfaceOnChanged", 4, surface, num(env, format), num(env, width), num(env, height));
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeSurfaceOnDestroyed(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeSurfaceOnDestroyed", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnActivityResult(JNIEnv *env, jclass cls, jint requestCode, jint resultCode, jobject data)
{
	logCall(env, "ActivityDelegate.nativeOnActivityResult", 3, num(env, requestCode), num(env, resultCode), data);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnBackPressed(JNIEnv *env, jclass cls)
{
	logCall(env, "ActivityDelegate.nativeOnBackPressed", 0);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeOnRequestPermissionsResult(JNIEnv *env, jclass cls, jint requestCode, jobjectArray permissions, jintArray grantResults)
{
	logCall(env, "ActivityDelegate.nativeOnRequestPermissionsResult", 3, num(env, requestCode), permissions, grantResults);
}

JNIEXPORT void JNICALL Java_com_mz_jix_ActivityDelegate_nativeCheckIntentForExtraData(JNIEnv *env, jclass cls, jstring arguments, jstring environment)
{
	logCall(env, "ActivityDelegate.nativeCheckIntentForExtraData", 2, arguments, environment);
}

/* web.WebView */
JNIEXPORT void JNICALL Java_com_mz_jix_web_WebView_nativeUpdateTexture(JNIEnv *env, jobject self, jintArray pixels, jint width, jint height)
{
	logCall(env, "WebView.nativeUpdateTexture", 3, pixels, num(env, width), num(env, height));
}
