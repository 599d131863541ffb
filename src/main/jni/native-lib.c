/*
 * native-lib: ACApplication.StringADMobCode() returns the seven "::"-separated ad ids in the order
 * ACApplication reads them: publisher, app, banner, banner rectangle, interstitial, native, app open.
 * The app's own ids are not part of this source; Google's published sample ids for test ads stand in.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_solvitra_bluetoothdevice_bluetoothdevice_kk_ACApplication_StringADMobCode(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env,
            "pub-3940256099942544"
            "::ca-app-pub-3940256099942544~3347511713"
            "::ca-app-pub-3940256099942544/9214589741"
            "::ca-app-pub-3940256099942544/6300978111"
            "::ca-app-pub-3940256099942544/1033173712"
            "::ca-app-pub-3940256099942544/2247696110"
            "::ca-app-pub-3940256099942544/9257395921");
}
