/*
 * Stand-in for the print settings engine of libmprint that CNMLPrintSetting and
 * CNMLPrintSettingPageSizeType call (jp.co.fenrovex.android.cnml.print.device[.type.setting]):
 *   nativeCnopSettingGetDefaultValue        - default value of an attribute for a country
 *   nativeCnopSettingsNew / Destroy         - a settings object (a java.lang.Long handle)
 *   nativeCnopSettingsGetDataList           - the items of an attribute (CNMLPrintSetting$NativeItem)
 *   nativeCnopSettingsSetValue / GetEnabled - write a value / is the attribute enabled
 *   nativeCnopSettingsUpdate, SetLargePaper, SetLocale, SetUsrManagement, SetIsAdditionalUpdated
 *
 * A plain engine: one value per attribute (ids 1-17 of JobAttributes), kept as set. Attributes
 * with an option list accept only a listed value; the others (document attributes) accept any
 * text. A few attributes are enabled only by the value of another (user box for store jobs,
 * secured password for secured jobs, staple location when stapling, department ID / password
 * with department management, user authentication with user management); SetValue answers
 * whether such an enabled state of another attribute changed.
 *
 * For print.c: mpset_write(handle, out) writes the value table of a settings object.
 */
#include "printer.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ATTR_MAX 18     /* ids 1..17; 10 unused */

#define ID_PAGE_SIZE 1
#define ID_USER_BOX 4
#define ID_STAPLE 5
#define ID_JOB_EXEC_MODE 8
#define ID_JOB_ACCOUNT_ID 11
#define ID_JOB_ACCOUNT_PASSWORD 12
#define ID_AUTHENTICATE_WHEN_PRINT 13
#define ID_SECURED_PASSWORD 14
#define ID_STAPLE_LOCATION 15
#define ID_USER_MANAGEMENT 16
#define ID_USER_AUTHENTICATION_PASSWORD 17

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
    pthread_mutex_t lock;
    char *family;
    char *address;
    char *queue;
    int bdl_jpeg;
    int lang;
    int large_paper;
    char country[8];
    int user_management;            /* 0 none, 1 department, 2 user authentication */
    int additional_updated;
    char *values[ATTR_MAX];
};

static int valid_id(jint id)
{
    return id > 0 && id < ATTR_MAX && attrs[id].name != NULL;
}

static int in_list(const char *const *list, const char *value)
{
    for (; *list != NULL; list++) {
        if (strcmp(*list, value) == 0) {
            return 1;
        }
    }
    return 0;
}

static const char *default_value(int id, const char *country)
{
    if (id == ID_PAGE_SIZE && country != NULL && in_list(letter_countries, country)) {
        return "Letter";
    }
    return attrs[id].def;
}

/* Whether the printer offers this option of the attribute at all. */
static int option_offered(const struct settings *s, int id, const char *option)
{
    if (id == ID_USER_MANAGEMENT) {
        if (strcmp(option, "Dept") == 0) {
            return s->user_management == 1;
        }
        if (strcmp(option, "User") == 0) {
            return s->user_management == 2;
        }
    }
    return 1;
}

static int value_is(const struct settings *s, int id, const char *value)
{
    return s->values[id] != NULL && strcmp(s->values[id], value) == 0;
}

static int enabled(const struct settings *s, int id)
{
    switch (id) {
    case ID_USER_BOX:
        return value_is(s, ID_JOB_EXEC_MODE, "store");
    case ID_SECURED_PASSWORD:
        return value_is(s, ID_JOB_EXEC_MODE, "secured");
    case ID_STAPLE_LOCATION:
        return !value_is(s, ID_STAPLE, "False");
    case ID_JOB_ACCOUNT_ID:
    case ID_JOB_ACCOUNT_PASSWORD:
        return value_is(s, ID_USER_MANAGEMENT, "Dept");
    case ID_AUTHENTICATE_WHEN_PRINT:
    case ID_USER_AUTHENTICATION_PASSWORD:
        return value_is(s, ID_USER_MANAGEMENT, "User");
    default:
        return 1;
    }
}

static int set_value(struct settings *s, int id, const char *value)
{
    char *copy = strdup(value);
    if (copy == NULL) {
        return 0;
    }
    free(s->values[id]);
    s->values[id] = copy;
    return 1;
}

static struct settings *settings_of(JNIEnv *env, jobject handle)
{
    return mpdev_unbox(env, handle);
}

void mpset_write(JNIEnv *env, jobject handle, FILE *out)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL) {
        return;
    }
    pthread_mutex_lock(&s->lock);
    fprintf(out, "Family=%s\n", s->family);
    for (int id = 1; id < ATTR_MAX; id++) {
        if (attrs[id].name != NULL && enabled(s, id)) {
            /* passwords are kept, not shown */
            int hidden = strstr(attrs[id].name, "Password") != NULL && s->values[id][0] != '\0';
            fprintf(out, "%s=%s\n", attrs[id].name, hidden ? "***" : s->values[id]);
        }
    }
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_type_setting_CNMLPrintSettingPageSizeType_nativeCnopSettingGetDefaultValue(
        JNIEnv *env, jclass cls, jint attributeId, jstring country)
{
    if (!valid_id(attributeId)) {
        return NULL;
    }
    char *c = mpdev_cstr(env, country);
    jstring result = (*env)->NewStringUTF(env, default_value(attributeId, c));
    free(c);
    return result;
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsNew(JNIEnv *env, jclass cls,
        jstring familyName, jboolean isBdlJpg, jstring address, jstring queue, jint lang)
{
    if (familyName == NULL) {
        return NULL;
    }
    struct settings *s = calloc(1, sizeof(*s));
    if (s == NULL) {
        return NULL;
    }
    pthread_mutex_init(&s->lock, NULL);
    s->family = mpdev_cstr(env, familyName);
    s->address = mpdev_cstr(env, address);
    s->queue = mpdev_cstr(env, queue);
    s->bdl_jpeg = isBdlJpg;
    s->lang = lang;
    int ok = s->family != NULL;
    for (int id = 1; id < ATTR_MAX && ok; id++) {
        if (attrs[id].name != NULL) {
            ok = set_value(s, id, default_value(id, NULL));
        }
    }
    jobject handle = ok ? mpdev_box(env, s) : NULL;
    if (handle == NULL) {
        for (int id = 1; id < ATTR_MAX; id++) {
            free(s->values[id]);
        }
        free(s->family);
        free(s->address);
        free(s->queue);
        pthread_mutex_destroy(&s->lock);
        free(s);
    }
    return handle;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsDestroy(JNIEnv *env, jclass cls,
        jobject handle)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL) {
        return;
    }
    for (int id = 1; id < ATTR_MAX; id++) {
        free(s->values[id]);
    }
    free(s->family);
    free(s->address);
    free(s->queue);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jobjectArray JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsGetDataList(JNIEnv *env, jclass cls,
        jint id, jobject handle)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL || !valid_id(id)) {
        return NULL;
    }
    jclass itemClass = (*env)->FindClass(env, "jp/co/fenrovex/android/cnml/print/device/CNMLPrintSetting$NativeItem");
    if (itemClass == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, itemClass, "<init>", "(ILjava/lang/String;ZZ)V");
    if (init == NULL) {
        return NULL;
    }

    pthread_mutex_lock(&s->lock);
    const char *const *options = attrs[id].options;
    int count = 1;
    if (options != NULL) {
        for (count = 0; options[count] != NULL; count++) {
        }
    }
    int on = enabled(s, id);
    jobjectArray items = (*env)->NewObjectArray(env, count, itemClass, NULL);
    for (int i = 0; items != NULL && i < count; i++) {
        const char *value = options != NULL ? options[i] : s->values[id];
        int offered = options != NULL ? option_offered(s, id, value) : 1;
        int selected = options != NULL ? value_is(s, id, value) : 1;
        jstring text = (*env)->NewStringUTF(env, value);
        jobject item = text != NULL
                ? (*env)->NewObject(env, itemClass, init, id, text, (jboolean) (on && offered), (jboolean) selected)
                : NULL;
        if (item == NULL) {
            items = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, items, i, item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, text);
    }
    pthread_mutex_unlock(&s->lock);
    return items;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetValue(JNIEnv *env, jclass cls,
        jint id, jstring value, jobject handle)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL || !valid_id(id) || value == NULL) {
        return JNI_FALSE;
    }
    char *v = mpdev_cstr(env, value);
    if (v == NULL) {
        return JNI_FALSE;
    }
    int others_changed = 0;
    pthread_mutex_lock(&s->lock);
    if (enabled(s, id) && (attrs[id].options == NULL
            || (in_list(attrs[id].options, v) && option_offered(s, id, v)))) {
        int before[ATTR_MAX];
        for (int i = 1; i < ATTR_MAX; i++) {
            before[i] = enabled(s, i);
        }
        if (set_value(s, id, v)) {
            for (int i = 1; i < ATTR_MAX; i++) {
                if (i != id && attrs[i].name != NULL && before[i] != enabled(s, i)) {
                    others_changed = 1;
                }
            }
        }
    }
    pthread_mutex_unlock(&s->lock);
    free(v);
    return others_changed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsGetEnabled(JNIEnv *env, jclass cls,
        jint id, jobject handle)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL || !valid_id(id)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&s->lock);
    int on = enabled(s, id);
    pthread_mutex_unlock(&s->lock);
    return on ? JNI_TRUE : JNI_FALSE;
}

/* Brings every value back into what the printer offers (e.g. after the user management type
 * changed). */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsUpdate(JNIEnv *env, jclass cls,
        jobject handle)
{
    struct settings *s = settings_of(env, handle);
    if (s == NULL) {
        return 2;
    }
    int result = 0;
    pthread_mutex_lock(&s->lock);
    for (int id = 1; id < ATTR_MAX; id++) {
        if (attrs[id].options != NULL && !option_offered(s, id, s->values[id])
                && !set_value(s, id, default_value(id, s->country))) {
            result = 2;
        }
    }
    pthread_mutex_unlock(&s->lock);
    return result;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetLargePaper(JNIEnv *env, jclass cls,
        jobject handle, jboolean isLargePaper)
{
    struct settings *s = settings_of(env, handle);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->large_paper = isLargePaper;
        pthread_mutex_unlock(&s->lock);
    }
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetLocale(JNIEnv *env, jclass cls,
        jobject handle, jstring country)
{
    struct settings *s = settings_of(env, handle);
    char *c = mpdev_cstr(env, country);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        snprintf(s->country, sizeof(s->country), "%s", c != NULL ? c : "");
        pthread_mutex_unlock(&s->lock);
    }
    free(c);
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetUsrManagement(JNIEnv *env, jclass cls,
        jobject handle, jint type)
{
    struct settings *s = settings_of(env, handle);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->user_management = type;
        set_value(s, ID_USER_MANAGEMENT, type == 1 ? "Dept" : type == 2 ? "User" : "Off");
        pthread_mutex_unlock(&s->lock);
    }
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrintSetting_nativeCnopSettingsSetIsAdditionalUpdated(JNIEnv *env, jclass cls,
        jobject handle, jboolean isUpdated)
{
    struct settings *s = settings_of(env, handle);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->additional_updated = isUpdated;
        pthread_mutex_unlock(&s->lock);
    }
}
