/*
 * Stand-in for the print settings engine of libmprint that CNMLPrintSetting and
 * CNMLPrintSettingPageSizeType call (jp.co.fenrovex.android.cnml.print.device[.type.setting]):
 *   nativeCnopSettingGetDefaultValue        - default value of an attribute for a country
 *   nativeCnopSettingsNew / Destroy         - a settings object (a java.lang.Long handle)
 *   nativeCnopSettingsGetDataList           - the items of an attribute (CNMLPrintSetting$NativeItem)
 *   nativeCnopSettingsSetValue / GetEnabled - keep a value / is the attribute enabled
 *   nativeCnopSettingsUpdate, SetLargePaper, SetLocale, SetUsrManagement, SetIsAdditionalUpdated
 *
 * A plain engine: a value table per attribute (ids 1-17 of JobAttributes) that keeps what is set.
 * Every attribute is enabled and none depends on another, so SetValue answers false ("no other
 * attribute changed") and the Update and Set* calls change nothing. An attribute with an option
 * list lists its options, the current one selected; the others list their value.
 *
 * For print.c: mpset_write(handle, out) writes the value table of a settings object.
 */
#include "printer.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ATTR_MAX 18     /* ids 1..17; 10 unused */

static const char *const page_sizes[] = {
    "A3", "A4", "A5", "A6", "B4", "B5", "Letter", "Legal", "11x17", "Postcard", "cardstock46",
    "5x7", NULL
};
static const char *const staples[] = { "False", "True", "Stapleless", NULL };
static const char *const color_modes[] = { "Auto", "color", "mono", NULL };
static const char *const input_slots[] = { "Auto", "Manual", "Cas1", "Cas2", "Cas3", "Cas4", NULL };
static const char *const exec_modes[] = { "print", "store", "secured", NULL };
static const char *const duplexes[] = { "None", "DuplexNoTumble", "DuplexTumble", NULL };
static const char *const true_false[] = { "True", "False", NULL };
static const char *const staple_locations[] = { "TopLeft", "TopRight", "BottomLeft", "BottomRight", NULL };
static const char *const managements[] = { "Off", "Dept", "User", NULL };

struct attr_def {
    const char *name;
    const char *const *options;     /* NULL: free text */
    const char *def;                /* default value */
};

static const struct attr_def attrs[ATTR_MAX] = {
    [1] = { "PageSize", page_sizes, "A4" },
    [2] = { "DocumentName", NULL, "" },
    [3] = { "Copies", NULL, "1" },
    [4] = { "UserBox", NULL, "0" },
    [5] = { "Staple", staples, "False" },
    [6] = { "ColorMode", color_modes, "Auto" },
    [7] = { "InputSlot", input_slots, "Auto" },
    [8] = { "JobExecMode", exec_modes, "print" },
    [9] = { "Duplex", duplexes, "None" },
    [11] = { "JobAccountID", NULL, "" },
    [12] = { "JobAccountPassword", NULL, "" },
    [13] = { "AuthenticateWhenPrint", true_false, "True" },
    [14] = { "SecuredPassword", NULL, "" },
    [15] = { "StapleLocation", staple_locations, "TopLeft" },
    [16] = { "UserManagement", managements, "Off" },
    [17] = { "UserAuthenticationPassword", NULL, "" },
};

/* Countries whose default paper is Letter. */
static const char *const letter_countries[] = {
    "US", "CA", "MX", "PH", "CL", "CO", "VE", "PR", "GT", "CR", "PA", "SV", "NI", "DO", NULL
};

struct settings {
    char *family;
    char *values[ATTR_MAX];
};

static int valid_id(jint id)
{
    return id > 0 && id < ATTR_MAX && attrs[id].name != NULL;
}

static void free_settings(struct settings *s)
{
    for (int id = 1; id < ATTR_MAX; id++) {
        free(s->values[id]);
    }
    free(s->family);
    free(s);
}

void mpset_write(JNIEnv *env, jobject handle, FILE *out)
{
    struct settings *s = mpdev_unbox(env, handle);
    if (s == NULL) {
        return;
    }
    fprintf(out, "Family=%s\n", s->family);
    for (int id = 1; id < ATTR_MAX; id++) {
        if (attrs[id].name != NULL) {
            fprintf(out, "%s=%s\n", attrs[id].name, s->values[id]);
        }
    }
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_type_setting_CNMLPrintSettingPageSizeType_nativeCnopSettingGetDefaultValue(
        JNIEnv *env, jclass cls, jint attributeId, jstring country)
{
    if (!valid_id(attributeId)) {
        return NULL;
    }
    const char *value = attrs[attributeId].def;
    char *c = mpdev_cstr(env, country);
    for (int i = 0; attributeId == 1 && c != NULL && letter_countries[i] != NULL; i++) {
        if (strcmp(c, letter_countries[i]) == 0) {
            value = "Letter";
        }
    }
    free(c);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsNew(JNIEnv *env, jclass cls,
        jstring familyName, jboolean isBdlJpg, jstring address, jstring queue, jint lang)
{
    struct settings *s = calloc(1, sizeof(*s));
    if (s == NULL) {
        return NULL;
    }
    s->family = mpdev_cstr(env, familyName);
    int ok = s->family != NULL;
    for (int id = 1; id < ATTR_MAX && ok; id++) {
        if (attrs[id].name != NULL) {
            ok = (s->values[id] = strdup(attrs[id].def)) != NULL;
        }
    }
    jobject handle = ok ? mpdev_box(env, s) : NULL;
    if (handle == NULL) {
        free_settings(s);
    }
    return handle;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsDestroy(JNIEnv *env, jclass cls,
        jobject handle)
{
    struct settings *s = mpdev_unbox(env, handle);
    if (s != NULL) {
        free_settings(s);
    }
}

JNIEXPORT jobjectArray JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsGetDataList(JNIEnv *env, jclass cls,
        jint id, jobject handle)
{
    struct settings *s = mpdev_unbox(env, handle);
    if (s == NULL || !valid_id(id)) {
        return NULL;
    }
    jclass itemClass = (*env)->FindClass(env, "jp/co/fenrovex/android/cnml/print/device/CNMLPrintSetting$NativeItem");
    jmethodID init = itemClass != NULL ? (*env)->GetMethodID(env, itemClass, "<init>", "(ILjava/lang/String;ZZ)V") : NULL;
    if (init == NULL) {
        return NULL;
    }
    const char *const *options = attrs[id].options;
    int count = 1;
    if (options != NULL) {
        for (count = 0; options[count] != NULL; count++) {
        }
    }
    jobjectArray items = (*env)->NewObjectArray(env, count, itemClass, NULL);
    for (int i = 0; items != NULL && i < count; i++) {
        const char *value = options != NULL ? options[i] : s->values[id];
        jstring text = (*env)->NewStringUTF(env, value);
        jobject item = text != NULL ? (*env)->NewObject(env, itemClass, init, id, text, JNI_TRUE,
                (jboolean) (strcmp(value, s->values[id]) == 0)) : NULL;
        if (item == NULL) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, items, i, item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, text);
    }
    return items;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetValue(JNIEnv *env, jclass cls,
        jint id, jstring value, jobject handle)
{
    struct settings *s = mpdev_unbox(env, handle);
    char *v = mpdev_cstr(env, value);
    if (s != NULL && valid_id(id) && v != NULL) {
        free(s->values[id]);
        s->values[id] = v;
    } else {
        free(v);
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsGetEnabled(JNIEnv *env, jclass cls,
        jint id, jobject handle)
{
    return mpdev_unbox(env, handle) != NULL && valid_id(id) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsUpdate(JNIEnv *env, jclass cls,
        jobject handle)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetLargePaper(JNIEnv *env, jclass cls,
        jobject handle, jboolean isLargePaper)
{
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetLocale(JNIEnv *env, jclass cls,
        jobject handle, jstring country)
{
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetUsrManagement(JNIEnv *env, jclass cls,
        jobject handle, jint type)
{
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetIsAdditionalUpdated(JNIEnv *env, jclass cls,
        jobject handle, jboolean isUpdated)
{
}
