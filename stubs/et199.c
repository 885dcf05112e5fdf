/*
 * Stand-in for the ET199 USB token's JNI driver (ET199_PKCS11_DLL): the native methods of
 * com.briraria.security.util.TokenUtils, over PKCS#11, working on a SoftHSM2 token that stands for
 * the ET199 device. token.sh beside it builds it and prepares the token.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define MODULE "/usr/lib/softhsm/libsofthsm2.so"
#define USER_PIN_ERROR "com/briraria/security/util/WrongUserPinException"
#define SO_PIN_ERROR "com/briraria/security/util/WrongSOPinException"
#define ACCESS_ERROR "com/briraria/security/util/TokenAccessException"
#define NO_LOGIN ((CK_USER_TYPE) -1)
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_briraria_security_util_TokenUtils_##name

static CK_FUNCTION_LIST_PTR p11;

/* Throws the exception for rv, pinError when a PIN was rejected, naming the call and rv; gives 0. */
static int fail(JNIEnv *env, const char *call, CK_RV rv, const char *pinError)
{
	char message[160];
	const char *error = ACCESS_ERROR;
	if (rv == CKR_TOKEN_NOT_PRESENT || rv == CKR_DEVICE_REMOVED)
		error = "com/briraria/security/util/TokenNotFoundException";
	else if (rv == CKR_PIN_INCORRECT || rv == CKR_PIN_LOCKED)
		error = pinError;
	snprintf(message, sizeof message, "%s: PKCS#11 return code 0x%lX", call, (unsigned long) rv);
	(*env)->ThrowNew(env, (*env)->FindClass(env, error), message);
	return 0;
}

/* A copy of the Java string ("" for null), to be freed. */
static char *text(JNIEnv *env, jstring s)
{
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
	char *copy = strdup(chars);
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* The first slot that has a token; 0 with the exception thrown when there is none. Loads and
 * initialises the module once per process and never finalises it: SunPKCS11 may share it. */
static int slot(JNIEnv *env, CK_SLOT_ID *id)
{
	static CK_C_INITIALIZE_ARGS args = {.flags = CKF_OS_LOCKING_OK};
	CK_SLOT_ID slots[16];
	CK_ULONG count = 16;
	CK_RV rv = CKR_OK;
	if (!p11) {
		void *module = dlopen(MODULE, RTLD_NOW);
		CK_C_GetFunctionList list = module ? (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList") : NULL;
		rv = list ? list(&p11) : CKR_GENERAL_ERROR;
		if (rv == CKR_OK && (rv = p11->C_Initialize(&args)) == CKR_CRYPTOKI_ALREADY_INITIALIZED)
			rv = CKR_OK;
		if (rv != CKR_OK)
			p11 = NULL;
	}
	if (rv == CKR_OK && (rv = p11->C_GetSlotList(CK_TRUE, slots, &count)) == CKR_OK && count == 0)
		rv = CKR_TOKEN_NOT_PRESENT;
	if (rv != CKR_OK)
		return fail(env, "C_GetSlotList", rv, ACCESS_ERROR);
	*id = slots[0];
	return 1;
}

/* A read-write session on the token, logged in as who with pin unless who is NO_LOGIN; 0 with the
 * exception thrown on failure. */
static CK_SESSION_HANDLE session(JNIEnv *env, CK_USER_TYPE who, jstring pin)
{
	CK_SLOT_ID id;
	CK_SESSION_HANDLE s;
	CK_RV rv;
	char *p;
	if (!slot(env, &id))
		return 0;
	if ((rv = p11->C_OpenSession(id, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s)) != CKR_OK)
		return fail(env, "C_OpenSession", rv, ACCESS_ERROR);
	if (who == NO_LOGIN)
		return s;
	p = text(env, pin);
	rv = p11->C_Login(s, who, (CK_UTF8CHAR_PTR) p, strlen(p));
	free(p);
	if (rv == CKR_OK)
		return s;
	p11->C_CloseSession(s);
	return fail(env, "C_Login", rv, who == CKU_SO ? SO_PIN_ERROR : USER_PIN_ERROR);
}

/* Logs out what session logged in and closes the session. */
static void done(CK_SESSION_HANDLE s)
{
	p11->C_Logout(s);
	p11->C_CloseSession(s);
}

/* Up to max objects of class type, and with label unless it is NULL. */
static CK_ULONG find(CK_SESSION_HANDLE s, CK_OBJECT_CLASS type, const char *label,
		CK_OBJECT_HANDLE *found, CK_ULONG max)
{
	CK_ATTRIBUTE match[] = {{CKA_CLASS, &type, sizeof type}, {CKA_LABEL, (void *) label, label ? strlen(label) : 0}};
	CK_ULONG count = 0;
	if (p11->C_FindObjectsInit(s, match, label ? 2 : 1) == CKR_OK) {
		p11->C_FindObjects(s, found, max, &count);
		p11->C_FindObjectsFinal(s);
	}
	return count;
}

/* The first object of class type (with label unless NULL); 0 with the exception thrown if none. */
static CK_OBJECT_HANDLE first(JNIEnv *env, CK_SESSION_HANDLE s, CK_OBJECT_CLASS type, const char *label)
{
	CK_OBJECT_HANDLE object;
	return find(s, type, label, &object, 1) ? object : (CK_OBJECT_HANDLE) fail(env, "C_FindObjects found none", CKR_OBJECT_HANDLE_INVALID, ACCESS_ERROR);
}

/* The object's CKA_VALUE; NULL with the exception thrown on failure. */
static jbyteArray value(JNIEnv *env, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE object)
{
	CK_ATTRIBUTE a = {CKA_VALUE, NULL, 0};
	jbyteArray bytes = NULL;
	CK_RV rv = p11->C_GetAttributeValue(s, object, &a, 1);
	if (rv == CKR_OK && (a.pValue = malloc(a.ulValueLen + 1))
			&& (rv = p11->C_GetAttributeValue(s, object, &a, 1)) == CKR_OK) {
		bytes = (*env)->NewByteArray(env, a.ulValueLen);
		(*env)->SetByteArrayRegion(env, bytes, 0, a.ulValueLen, a.pValue);
	}
	free(a.pValue);
	if (rv != CKR_OK)
		fail(env, "C_GetAttributeValue", rv, ACCESS_ERROR);
	return bytes;
}

/* Destroys the data objects labelled label, or all of them when label is NULL; gives how many. */
static CK_ULONG destroy(JNIEnv *env, CK_SESSION_HANDLE s, jstring label)
{
	CK_OBJECT_HANDLE found[256];
	char *l = label ? text(env, label) : NULL;
	CK_ULONG count = find(s, CKO_DATA, l, found, 256);
	for (CK_ULONG i = 0; i < count; i++)
		p11->C_DestroyObject(s, found[i]);
	free(l);
	return count;
}

/* C_SetPIN from oldPin to newPin, logged in as the SO for the SO PIN, not logged in for the user's. */
static void setPin(JNIEnv *env, jstring oldPin, jstring newPin, CK_USER_TYPE who)
{
	CK_SESSION_HANDLE s = session(env, who == CKU_SO ? CKU_SO : NO_LOGIN, oldPin);
	char *o, *n;
	CK_RV rv;
	if (!s)
		return;
	o = text(env, oldPin);
	n = text(env, newPin);
	rv = p11->C_SetPIN(s, (CK_UTF8CHAR_PTR) o, strlen(o), (CK_UTF8CHAR_PTR) n, strlen(n));
	free(o);
	free(n);
	done(s);
	if (rv != CKR_OK)
		fail(env, "C_SetPIN", rv, who == CKU_SO ? SO_PIN_ERROR : USER_PIN_ERROR);
}

/* Logged in as the SO, sets the user PIN with C_InitPIN. */
static void initPin(JNIEnv *env, jstring soPin, jstring userPin)
{
	CK_SESSION_HANDLE s = session(env, CKU_SO, soPin);
	char *p;
	CK_RV rv;
	if (!s)
		return;
	p = text(env, userPin);
	rv = p11->C_InitPIN(s, (CK_UTF8CHAR_PTR) p, strlen(p));
	free(p);
	done(s);
	if (rv != CKR_OK)
		fail(env, "C_InitPIN", rv, ACCESS_ERROR);
}

/* Decrypts (CKM_RSA_PKCS) or signs data with the token's private key, logged in as the user. */
static jbyteArray withPrivateKey(JNIEnv *env, jstring userPin, jbyteArray data, CK_MECHANISM_TYPE mechanism)
{
	CK_MECHANISM m = {mechanism, NULL, 0};
	CK_BYTE out[1024];
	CK_ULONG outLength = sizeof out;
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	CK_OBJECT_HANDLE key = s ? first(env, s, CKO_PRIVATE_KEY, NULL) : 0;
	int decrypting = mechanism == CKM_RSA_PKCS;
	jbyteArray result = NULL;
	if (key) {
		jsize length = (*env)->GetArrayLength(env, data);
		jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
		CK_RV rv = (decrypting ? p11->C_DecryptInit : p11->C_SignInit)(s, &m, key);
		if (rv == CKR_OK)
			rv = (decrypting ? p11->C_Decrypt : p11->C_Sign)(s, (CK_BYTE_PTR) in, length, out, &outLength);
		(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
		if (rv != CKR_OK)
			fail(env, decrypting ? "C_Decrypt" : "C_Sign", rv, ACCESS_ERROR);
		else {
			result = (*env)->NewByteArray(env, outLength);
			(*env)->SetByteArrayRegion(env, result, 0, outLength, (jbyte *) out);
		}
	}
	if (s)
		done(s);
	return result;
}

NATIVE(jboolean, isExist)(JNIEnv *env, jclass c)
{
	CK_SLOT_ID id;
	if (slot(env, &id))
		return JNI_TRUE;
	(*env)->ExceptionClear(env);
	return JNI_FALSE;
}

NATIVE(jboolean, verifyUserPin)(JNIEnv *env, jclass c, jstring userPin)
{
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	jthrowable refused;
	if (s) {
		done(s);
		return JNI_TRUE;
	}
	refused = (*env)->ExceptionOccurred(env);
	(*env)->ExceptionClear(env);
	if (!(*env)->IsInstanceOf(env, refused, (*env)->FindClass(env, USER_PIN_ERROR)))
		(*env)->Throw(env, refused);
	return JNI_FALSE;
}

NATIVE(void, changeUserPin)(JNIEnv *env, jclass c, jstring oldUserPin, jstring newUserPin)
{
	setPin(env, oldUserPin, newUserPin, CKU_USER);
}

NATIVE(void, setUserPin)(JNIEnv *env, jclass c, jstring soPin, jstring newUserPin)
{
	initPin(env, soPin, newUserPin);
}

NATIVE(void, setSOPin)(JNIEnv *env, jclass c, jstring oldSOPin, jstring newSOPin)
{
	setPin(env, oldSOPin, newSOPin, CKU_SO);
}

/* SoftHSM keeps no retry counter that locks the user PIN, so after the SO PIN is checked by its
 * login there is nothing more to clear. */
NATIVE(void, unlockUserPin)(JNIEnv *env, jclass c, jstring soPin)
{
	CK_SESSION_HANDLE s = session(env, CKU_SO, soPin);
	if (s)
		done(s);
}

NATIVE(jbyteArray, readDataObject)(JNIEnv *env, jclass c, jstring userPin, jstring label)
{
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	char *l = s ? text(env, label) : NULL;
	CK_OBJECT_HANDLE object = s ? first(env, s, CKO_DATA, l) : 0;
	jbyteArray bytes = object ? value(env, s, object) : NULL;
	free(l);
	if (s)
		done(s);
	return bytes;
}

/* Stores data as a private data object labelled label, in place of one that has that label. */
NATIVE(void, writeDataObject)(JNIEnv *env, jclass c, jstring userPin, jstring label, jbyteArray data)
{
	static CK_OBJECT_CLASS type = CKO_DATA;
	static CK_BBOOL yes = CK_TRUE;
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	CK_OBJECT_HANDLE object;
	char *l;
	jsize length;
	jbyte *bytes;
	CK_RV rv;
	if (!s)
		return;
	destroy(env, s, label);
	l = text(env, label);
	length = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	CK_ATTRIBUTE object_template[] = {{CKA_CLASS, &type, sizeof type}, {CKA_TOKEN, &yes, sizeof yes},
			{CKA_PRIVATE, &yes, sizeof yes}, {CKA_LABEL, l, strlen(l)}, {CKA_VALUE, bytes, length}};
	rv = p11->C_CreateObject(s, object_template, 5, &object);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	free(l);
	done(s);
	if (rv != CKR_OK)
		fail(env, "C_CreateObject", rv, ACCESS_ERROR);
}

NATIVE(void, deleteDataObject)(JNIEnv *env, jclass c, jstring userPin, jstring label)
{
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	if (!s)
		return;
	if (!destroy(env, s, label))
		fail(env, "C_FindObjects found none", CKR_OBJECT_HANDLE_INVALID, ACCESS_ERROR);
	done(s);
}

NATIVE(void, deleteAllDataObject)(JNIEnv *env, jclass c, jstring userPin)
{
	CK_SESSION_HANDLE s = session(env, CKU_USER, userPin);
	if (!s)
		return;
	destroy(env, s, NULL);
	done(s);
}

/* The DER bytes of the token's first certificate; no login. */
NATIVE(jbyteArray, getFirstCertificate)(JNIEnv *env, jclass c)
{
	CK_SESSION_HANDLE s = session(env, NO_LOGIN, NULL);
	CK_OBJECT_HANDLE certificate = s ? first(env, s, CKO_CERTIFICATE, NULL) : 0;
	jbyteArray bytes = certificate ? value(env, s, certificate) : NULL;
	if (s)
		p11->C_CloseSession(s);
	return bytes;
}

/* RSA PKCS#1 v1.5, as CertificateUtils.Encrypt encrypts. */
NATIVE(jbyteArray, decrypt)(JNIEnv *env, jclass c, jstring userPin, jbyteArray encryptedData)
{
	return withPrivateKey(env, userPin, encryptedData, CKM_RSA_PKCS);
}

/* SHA1withRSA, as CertificateUtils.verifySign checks. */
NATIVE(jbyteArray, sign)(JNIEnv *env, jclass c, jstring userPin, jbyteArray data)
{
	return withPrivateKey(env, userPin, data, CKM_SHA1_RSA_PKCS);
}

/* C_InitToken with soPin and label, then the user PIN set by C_InitPIN. SoftHSM has no PIN
 * strength, retry or PIN policy settings: strongPin, strongSo, maxUserPinRetry, maxSoPinRetry,
 * minPinLen and pinPolicy are taken and cannot be applied. */
NATIVE(jboolean, formatForPKI)(JNIEnv *env, jclass c, jstring soPin, jstring userPin, jstring label,
		jint strongPin, jint strongSo, jint maxUserPinRetry, jint maxSoPinRetry, jint minPinLen, jint pinPolicy)
{
	CK_SLOT_ID id;
	CK_UTF8CHAR padded[32];
	char *so, *l;
	CK_RV rv;
	if (!slot(env, &id))
		return JNI_FALSE;
	so = text(env, soPin);
	l = text(env, label);
	memset(padded, ' ', sizeof padded);
	memcpy(padded, l, strlen(l) < sizeof padded ? strlen(l) : sizeof padded);
	rv = p11->C_InitToken(id, (CK_UTF8CHAR_PTR) so, strlen(so), padded);
	free(so);
	free(l);
	if (rv != CKR_OK)
		return fail(env, "C_InitToken", rv, SO_PIN_ERROR);
	initPin(env, soPin, userPin);
	return !(*env)->ExceptionCheck(env);
}
