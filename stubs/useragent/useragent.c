/*
 * Stand-in for the native SIP/media engine that the client reaches through JNI
 * (com.twilio.client.impl.useragent.* and com.twilio.client.impl.session.*).
 *
 * It implements only the natives the client calls. There is no media: conference
 * port connections and transmit levels are only recorded. Each call is one plain TCP
 * connection to the host:port of its request URI (";transport=" is ignored), over
 * which it speaks a small subset of SIP: INVITE, ACK, BYE, CANCEL and INFO
 * (application/dtmf-relay). Every action is printed as one line to stderr, or
 * appended to the file named by the USERAGENT_LOG environment variable.
 *
 * Callbacks reach UserAgentConfig.Callbacks from a native thread per call that is
 * attached to the JVM; classes and method ids are cached in JNI_OnLoad because
 * FindClass on such a thread does not see the application's class loader.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define PKG "com/twilio/client/impl/"
#define MAX_CALLS 4096
#define MAX_ACCOUNTS 64
#define MAX_HEADERS 64

/* Status codes of the engine's SessionException */
#define ST_EINVAL 70004
#define ST_ENOTFOUND 70006
#define ST_EINVALIDOP 70013
#define ST_EEXISTS 70015
#define ST_EINVALIDURI 171039
#define ST_FROM_OS(e) (120000 + (e))

enum { S_NULL, S_CALLING, S_INCOMING, S_EARLY, S_CONNECTING, S_CONFIRMED, S_DISCONNECTED };
static const char *state_names[] = { "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED" };

static JavaVM *jvm;
static jclass c_call, c_info, c_media_status, c_invite_state, c_session_ex, c_message, c_status_line,
    c_rx_data, c_tsx_event, c_event_type, c_unknown_event, c_transport, c_transport_type, c_transport_state,
    c_state_info, c_account, c_codec, c_conf_port, c_hash_map, c_callbacks;
static jmethodID m_session_ex, m_message, m_status_line, m_rx_data, m_tsx_event, m_unknown_event, m_transport,
    m_state_info, m_codec, m_conf_port, m_hash_map, m_put, m_on_transport, m_on_call, m_on_media, m_keyset,
    m_to_array, m_get, m_ordinal, m_name;
static jfieldID f_call_id, f_info_call_id, f_info_media, f_info_state, f_info_last, f_transport_id,
    f_transport_type, f_account_id, f_account_default, f_port_slot, f_headers, f_callbacks, f_thread_name,
    f_thread_ptr, f_console_level, f_account_cfg_id, f_transport_port, f_no_vad, f_quality, f_ec_tail,
    f_rec_latency, f_play_latency;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER, log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;

typedef struct {
    int id;
    jobject jcall, callbacks, transport; /* global refs */
    int sock;
    int transport_refs;
    char host[256], uri[512], from[512], to[512], via[80], contact[128];
    char call_id[64], from_tag[32], to_tag[128], branch[64];
    int cseq;
    volatile int state;
    int media_active, last_status, ending;
    float tx_level;
    char *custom_headers;
    char rbuf[16384];
    int rlen;
} call_t;

static call_t *calls[MAX_CALLS];
static int last_call_id;
static char *accounts[MAX_ACCOUNTS];
static int last_account_id = -1;
static jobject callbacks;
static int inited;
static float sound_tx_level = 1.0f;
static long worker_threads;

static struct {
    const char *id;
    int priority;
} codecs[] = {
    { "speex/16000/1", 128 }, { "speex/8000/1", 128 }, { "speex/32000/1", 128 }, { "iLBC/8000/1", 128 },
    { "GSM/8000/1", 128 }, { "PCMU/8000/1", 128 }, { "PCMA/8000/1", 128 }, { "G722/16000/1", 128 },
};

static void ua_log(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&log_lock);
    if (!log_file) {
        const char *path = getenv("USERAGENT_LOG");
        log_file = path ? fopen(path, "a") : NULL;
        if (!log_file) log_file = stderr;
    }
    fputs("[useragent] ", log_file);
    va_start(ap, fmt);
    vfprintf(log_file, fmt, ap);
    va_end(ap);
    fputc('\n', log_file);
    fflush(log_file);
    pthread_mutex_unlock(&log_lock);
}

static void throw_session(JNIEnv *env, int status, const char *msg) {
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    jobject ex = (*env)->NewObject(env, c_session_ex, m_session_ex, status, jmsg);
    if (ex) (*env)->Throw(env, ex);
}

static jobject enum_value(JNIEnv *env, jclass cls, const char *sig, const char *name) {
    jfieldID f = (*env)->GetStaticFieldID(env, cls, name, sig);
    return (*env)->GetStaticObjectField(env, cls, f);
}

static char *jstr(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (!s) return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* ---------- growing strings ---------- */

typedef struct {
    char *p;
    size_t n, cap;
} buf_t;

static void bprintf(buf_t *b, const char *fmt, ...) {
    va_list ap;
    int need;
    va_start(ap, fmt);
    need = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->n + need + 1 > b->cap) {
        b->cap = (b->n + need + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, need + 1, fmt, ap);
    va_end(ap);
    b->n += need;
}

/* ---------- SIP URIs ---------- */

static int host_char(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '.';
}

static int user_char(char ch) {
    return host_char(ch) || strchr("_!~*'()&=+$,;?/%", ch) != NULL;
}

/* Parses sip:[user@]host[:port][;params]; returns 0 on success. */
static int parse_uri(const char *uri, char *host, size_t host_len, int *port) {
    const char *p, *at, *h, *end;
    size_t n;
    if (strncasecmp(uri, "sip:", 4) == 0) p = uri + 4;
    else if (strncasecmp(uri, "sips:", 5) == 0) p = uri + 5;
    else return -1;
    at = strchr(p, '@');
    if (at) {
        if (at == p) return -1;
        for (const char *u = p; u < at; u++)
            if (!user_char(*u) && *u != ':') return -1;
        p = at + 1;
    }
    h = p;
    while (host_char(*p)) p++;
    n = p - h;
    if (n == 0 || n >= host_len || h[0] == '.' || h[0] == '-') return -1;
    memcpy(host, h, n);
    host[n] = 0;
    *port = 5060;
    if (*p == ':') {
        long v = strtol(p + 1, (char **)&end, 10);
        if (end == p + 1 || v < 1 || v > 65535) return -1;
        *port = (int)v;
        p = end;
    }
    while (*p == ';') {
        p++;
        if (!host_char(*p)) return -1;
        while (*p && *p != ';') {
            if (!host_char(*p) && *p != '=' && *p != '_' && *p != '%') return -1;
            p++;
        }
    }
    return *p ? -1 : 0;
}

/* ---------- SIP messages ---------- */

typedef struct {
    int is_request, code;
    char method[16], reason[128];
    int n;
    char *names[MAX_HEADERS], *values[MAX_HEADERS];
    char head[8192];
} msg_t;

static const char *header(msg_t *m, const char *name) {
    for (int i = m->n - 1; i >= 0; i--)
        if (strcasecmp(m->names[i], name) == 0) return m->values[i];
    return NULL;
}

/* Receives more into the call's buffer; returns 0, or -1 when it is full or the connection ends. */
static int fill(call_t *c) {
    if (c->rlen >= (int)sizeof(c->rbuf) - 1) return -1;
    ssize_t r = recv(c->sock, c->rbuf + c->rlen, sizeof(c->rbuf) - 1 - c->rlen, 0);
    if (r <= 0) return -1;
    c->rlen += r;
    return 0;
}

/* Reads one message (headers and Content-Length body); returns 0, or -1 when the connection ends. */
static int read_msg(call_t *c, msg_t *m) {
    char *end;
    size_t head_len;
    long body;
    char *line, *save = NULL;
    for (;;) {
        c->rbuf[c->rlen] = 0;
        end = strstr(c->rbuf, "\r\n\r\n");
        if (end) break;
        if (fill(c) != 0) return -1;
    }
    head_len = end - c->rbuf;
    if (head_len >= sizeof(m->head)) return -1;
    memcpy(m->head, c->rbuf, head_len);
    m->head[head_len] = 0;
    memset(m->method, 0, sizeof(m->method));
    m->reason[0] = 0;
    m->n = 0;
    line = strtok_r(m->head, "\r\n", &save);
    if (!line) return -1;
    if (strncmp(line, "SIP/2.0 ", 8) == 0) {
        m->is_request = 0;
        m->code = atoi(line + 8);
        if (strlen(line) > 12) snprintf(m->reason, sizeof(m->reason), "%s", line + 12);
    } else {
        m->is_request = 1;
        m->code = 0;
        sscanf(line, "%15s", m->method);
    }
    while ((line = strtok_r(NULL, "\r\n", &save)) && m->n < MAX_HEADERS) {
        char *colon = strchr(line, ':');
        if (!colon) continue;
        *colon = 0;
        m->names[m->n] = line;
        for (colon++; *colon == ' '; colon++) ;
        m->values[m->n++] = colon;
    }
    body = header(m, "Content-Length") ? atol(header(m, "Content-Length")) : 0;
    /* the body is not used; drop it from the buffer */
    while ((long)(c->rlen - head_len - 4) < body)
        if (fill(c) != 0) return -1;
    c->rlen -= head_len + 4 + body;
    memmove(c->rbuf, c->rbuf + head_len + 4 + body, c->rlen);
    return 0;
}

static int send_all(call_t *c, buf_t *b) {
    size_t off = 0;
    while (off < b->n) {
        ssize_t w = send(c->sock, b->p + off, b->n - off, MSG_NOSIGNAL);
        if (w <= 0) break;
        off += w;
    }
    free(b->p);
    return off == b->n ? 0 : -1;
}

/* Sends a request in the call's dialog; the caller holds the lock. */
static int send_request(call_t *c, const char *method, int cseq, const char *branch, const char *extra, const char *body) {
    buf_t b = { 0 };
    char to_tag[160] = "";
    if (c->to_tag[0] && strcmp(method, "CANCEL") != 0) snprintf(to_tag, sizeof(to_tag), ";tag=%s", c->to_tag);
    bprintf(&b, "%s %s SIP/2.0\r\nVia: SIP/2.0/TCP %s;branch=%s\r\nMax-Forwards: 70\r\n", method, c->uri, c->via, branch);
    bprintf(&b, "From: <%s>;tag=%s\r\nTo: <%s>%s\r\nCall-ID: %s\r\nCSeq: %d %s\r\n", c->from, c->from_tag, c->to, to_tag,
            c->call_id, cseq, method);
    if (strcmp(method, "INVITE") == 0) bprintf(&b, "Contact: <%s>\r\n", c->contact);
    if (extra) bprintf(&b, "%s", extra);
    bprintf(&b, "Content-Length: %d\r\n\r\n%s", body ? (int)strlen(body) : 0, body ? body : "");
    ua_log("call %d %s sent", c->id, method);
    return send_all(c, &b);
}

static void new_branch(char *out, size_t n) {
    snprintf(out, n, "z9hG4bK%08x%04x", (unsigned)rand(), (unsigned)rand() & 0xffff);
}

/* ---------- callbacks ---------- */

static jobject message_object(JNIEnv *env, msg_t *m) {
    jobject map = (*env)->NewObject(env, c_hash_map, m_hash_map), status = NULL;
    for (int i = 0; i < m->n; i++) {
        jstring k = (*env)->NewStringUTF(env, m->names[i]), v = (*env)->NewStringUTF(env, m->values[i]);
        jobject old = (*env)->CallObjectMethod(env, map, m_put, k, v);
        (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    if (!m->is_request)
        status = (*env)->NewObject(env, c_status_line, m_status_line, m->code, (*env)->NewStringUTF(env, m->reason));
    return (*env)->NewObject(env, c_message, m_message, map, status);
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Moves the call to a state and reports it, with the received message that caused it if any. */
static void report(JNIEnv *env, call_t *c, int state, msg_t *rx) {
    jobject event;
    (*env)->PushLocalFrame(env, 32);
    c->state = state;
    ua_log("call %d state %s", c->id, state_names[state]);
    if (rx) {
        jobject data = (*env)->NewObject(env, c_rx_data, m_rx_data, message_object(env, rx));
        jobject type = enum_value(env, c_event_type, "L" PKG "session/Event$Type;", "RX_MSG");
        event = (*env)->NewObject(env, c_tsx_event, m_tsx_event, type, data);
    } else {
        event = (*env)->NewObject(env, c_unknown_event, m_unknown_event);
    }
    (*env)->CallVoidMethod(env, c->callbacks, m_on_call, c->jcall, event);
    check(env);
    (*env)->PopLocalFrame(env, NULL);
}

static void report_transport(JNIEnv *env, call_t *c, const char *state) {
    (*env)->PushLocalFrame(env, 8);
    jobject info = (*env)->NewObject(env, c_state_info, m_state_info);
    jobject st = enum_value(env, c_transport_state, "L" PKG "session/Transport$State;", state);
    ua_log("transport %d %s", c->id, state);
    (*env)->CallVoidMethod(env, c->callbacks, m_on_transport, c->transport, st, info);
    check(env);
    (*env)->PopLocalFrame(env, NULL);
}

static void *call_thread(void *arg) {
    call_t *c = arg;
    JNIEnv *env;
    msg_t *m = malloc(sizeof(msg_t));
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    report_transport(env, c, "CONNECTED");
    report(env, c, S_CALLING, NULL);
    while (read_msg(c, m) == 0) {
        const char *cseq = header(m, "CSeq");
        const char *method = cseq ? strchr(cseq, ' ') : NULL;
        method = method ? method + 1 : "";
        if (m->is_request) {
            /* answer the server's request with 200, copying its dialog headers */
            buf_t b = { 0 };
            bprintf(&b, "SIP/2.0 200 OK\r\nVia: %s\r\nFrom: %s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %s\r\nContent-Length: 0\r\n\r\n",
                    header(m, "Via") ? header(m, "Via") : "", header(m, "From") ? header(m, "From") : "",
                    header(m, "To") ? header(m, "To") : "", c->call_id, cseq ? cseq : "");
            ua_log("call %d %s received", c->id, m->method);
            pthread_mutex_lock(&lock);
            send_all(c, &b);
            pthread_mutex_unlock(&lock);
            if (strcmp(m->method, "BYE") == 0) {
                report(env, c, S_DISCONNECTED, m);
                break;
            }
            continue;
        }
        ua_log("call %d %d %s received for %s", c->id, m->code, m->reason, method);
        if (strcmp(method, "INVITE") == 0) {
            const char *to = header(m, "To"), *tag = to ? strstr(to, "tag=") : NULL;
            if (m->code < 200) {
                if (m->code >= 180 && c->state < S_EARLY) report(env, c, S_EARLY, m);
                continue;
            }
            if (c->state >= S_CONNECTING) continue; /* a retransmitted final answer */
            pthread_mutex_lock(&lock);
            c->last_status = m->code;
            if (tag) snprintf(c->to_tag, sizeof(c->to_tag), "%.*s", (int)strcspn(tag + 4, ";"), tag + 4);
            char branch[64];
            new_branch(branch, sizeof(branch));
            send_request(c, "ACK", 1, branch, NULL, NULL);
            if (m->code < 300 && c->ending) {
                /* answered after our CANCEL: end it with a BYE */
                new_branch(branch, sizeof(branch));
                send_request(c, "BYE", ++c->cseq, branch, NULL, NULL);
                pthread_mutex_unlock(&lock);
                continue;
            }
            pthread_mutex_unlock(&lock);
            if (m->code >= 300) {
                report(env, c, S_DISCONNECTED, m);
                break;
            }
            report(env, c, S_CONNECTING, m);
            report(env, c, S_CONFIRMED, NULL);
            c->media_active = 1;
            ua_log("call %d media ACTIVE", c->id);
            (*env)->CallVoidMethod(env, c->callbacks, m_on_media, c->jcall);
            check(env);
        } else if ((strcmp(method, "BYE") == 0 || strcmp(method, "CANCEL") == 0) && m->code >= 200) {
            report(env, c, S_DISCONNECTED, m);
            break;
        }
    }
    if (c->state != S_DISCONNECTED) {
        ua_log("call %d connection dropped", c->id);
        report(env, c, S_DISCONNECTED, NULL);
    }
    pthread_mutex_lock(&lock);
    close(c->sock);
    c->sock = -1;
    pthread_mutex_unlock(&lock);
    report_transport(env, c, "DISCONNECTED");
    (*env)->DeleteGlobalRef(env, c->jcall);
    (*env)->DeleteGlobalRef(env, c->callbacks);
    c->jcall = c->callbacks = NULL;
    free(m);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static call_t *call_of(JNIEnv *env, jobject jcall) {
    int id = (*env)->GetIntField(env, jcall, f_call_id);
    return id > 0 && id < MAX_CALLS ? calls[id] : NULL;
}

/* ---------- JNI_OnLoad ---------- */

static jclass cls(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass c;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    srand((unsigned)time(NULL) ^ (unsigned)getpid());
    c_call = cls(env, PKG "useragent/Call");
    c_info = cls(env, PKG "useragent/Call$Info");
    c_media_status = cls(env, PKG "useragent/Call$MediaStatus");
    c_invite_state = cls(env, PKG "session/InviteState");
    c_session_ex = cls(env, PKG "session/SessionException");
    c_message = cls(env, PKG "session/Message");
    c_status_line = cls(env, PKG "session/Message$StatusLine");
    c_rx_data = cls(env, PKG "session/events/RxMessageEvent$RxData");
    c_tsx_event = cls(env, PKG "session/events/TsxStateEvent");
    c_event_type = cls(env, PKG "session/Event$Type");
    c_unknown_event = cls(env, PKG "session/events/UnknownEvent");
    c_transport = cls(env, PKG "session/Transport");
    c_transport_type = cls(env, PKG "session/Transport$Type");
    c_transport_state = cls(env, PKG "session/Transport$State");
    c_state_info = cls(env, PKG "session/Transport$StateInfo");
    c_account = cls(env, PKG "session/Account");
    c_codec = cls(env, PKG "useragent/Codec");
    c_conf_port = cls(env, PKG "useragent/ConfPort");
    c_hash_map = cls(env, "java/util/HashMap");
    c_callbacks = cls(env, PKG "useragent/config/UserAgentConfig$Callbacks");

    m_session_ex = (*env)->GetMethodID(env, c_session_ex, "<init>", "(ILjava/lang/String;)V");
    m_message = (*env)->GetMethodID(env, c_message, "<init>", "(Ljava/util/Map;L" PKG "session/Message$StatusLine;)V");
    m_status_line = (*env)->GetMethodID(env, c_status_line, "<init>", "(ILjava/lang/String;)V");
    m_rx_data = (*env)->GetMethodID(env, c_rx_data, "<init>", "(L" PKG "session/Message;)V");
    m_tsx_event = (*env)->GetMethodID(env, c_tsx_event, "<init>", "(L" PKG "session/Event$Type;Ljava/lang/Object;)V");
    m_unknown_event = (*env)->GetMethodID(env, c_unknown_event, "<init>", "()V");
    m_transport = (*env)->GetMethodID(env, c_transport, "<init>", "()V");
    m_state_info = (*env)->GetMethodID(env, c_state_info, "<init>", "()V");
    m_codec = (*env)->GetMethodID(env, c_codec, "<init>", "(Ljava/lang/String;I)V");
    m_conf_port = (*env)->GetMethodID(env, c_conf_port, "<init>", "(I)V");
    m_hash_map = (*env)->GetMethodID(env, c_hash_map, "<init>", "()V");
    m_put = (*env)->GetMethodID(env, c_hash_map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    m_on_transport = (*env)->GetMethodID(env, c_callbacks, "onTransportState",
            "(L" PKG "session/Transport;L" PKG "session/Transport$State;L" PKG "session/Transport$StateInfo;)V");
    m_on_call = (*env)->GetMethodID(env, c_callbacks, "onCallState", "(L" PKG "useragent/Call;L" PKG "session/Event;)V");
    m_on_media = (*env)->GetMethodID(env, c_callbacks, "onCallMediaState", "(L" PKG "useragent/Call;)V");
    c = (*env)->FindClass(env, "java/util/Map");
    m_keyset = (*env)->GetMethodID(env, c, "keySet", "()Ljava/util/Set;");
    m_get = (*env)->GetMethodID(env, c, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    c = (*env)->FindClass(env, "java/util/Set");
    m_to_array = (*env)->GetMethodID(env, c, "toArray", "()[Ljava/lang/Object;");
    c = (*env)->FindClass(env, "java/lang/Enum");
    m_ordinal = (*env)->GetMethodID(env, c, "ordinal", "()I");
    m_name = (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;");

    f_call_id = (*env)->GetFieldID(env, c_call, "callId", "I");
    f_info_call_id = (*env)->GetFieldID(env, c_info, "callId", "Ljava/lang/String;");
    f_info_media = (*env)->GetFieldID(env, c_info, "mediaStatus", "L" PKG "useragent/Call$MediaStatus;");
    f_info_state = (*env)->GetFieldID(env, c_info, "state", "L" PKG "session/InviteState;");
    f_info_last = (*env)->GetFieldID(env, c_info, "lastStatus", "I");
    f_transport_id = (*env)->GetFieldID(env, c_transport, "transportId", "I");
    f_transport_type = (*env)->GetFieldID(env, c_transport, "type", "L" PKG "session/Transport$Type;");
    f_account_id = (*env)->GetFieldID(env, c_account, "accountId", "I");
    f_account_default = (*env)->GetFieldID(env, c_account, "isDefault", "Z");
    f_port_slot = (*env)->GetFieldID(env, c_conf_port, "slot", "I");
    c = (*env)->FindClass(env, PKG "useragent/MessageData");
    f_headers = (*env)->GetFieldID(env, c, "headers", "Ljava/util/Map;");
    c = (*env)->FindClass(env, PKG "useragent/config/UserAgentConfig");
    f_callbacks = (*env)->GetFieldID(env, c, "callbacks", "L" PKG "useragent/config/UserAgentConfig$Callbacks;");
    c = (*env)->FindClass(env, PKG "session/NativeWorkerThread");
    f_thread_name = (*env)->GetFieldID(env, c, "threadName", "Ljava/lang/String;");
    f_thread_ptr = (*env)->GetFieldID(env, c, "threadDescPtr", "J");
    c = (*env)->FindClass(env, PKG "useragent/config/LoggingConfig");
    f_console_level = (*env)->GetFieldID(env, c, "consoleLevel", "I");
    c = (*env)->FindClass(env, PKG "useragent/config/AccountConfig");
    f_account_cfg_id = (*env)->GetFieldID(env, c, "id", "Ljava/lang/String;");
    c = (*env)->FindClass(env, PKG "useragent/config/TransportConfig");
    f_transport_port = (*env)->GetFieldID(env, c, "port", "I");
    c = (*env)->FindClass(env, PKG "useragent/config/MediaConfig");
    f_no_vad = (*env)->GetFieldID(env, c, "noVad", "Z");
    f_quality = (*env)->GetFieldID(env, c, "quality", "I");
    f_ec_tail = (*env)->GetFieldID(env, c, "ecTailMs", "I");
    f_rec_latency = (*env)->GetFieldID(env, c, "soundRecordLatencyMs", "I");
    f_play_latency = (*env)->GetFieldID(env, c, "soundPlaybackLatencyMs", "I");
    return JNI_VERSION_1_6;
}

/* ---------- UserAgent ---------- */

#define UA(name) Java_com_twilio_client_impl_useragent_UserAgent_##name

JNIEXPORT void JNICALL UA(init)(JNIEnv *env, jobject self, jobject cfg, jobject log_cfg, jobject media_cfg) {
    if (inited) {
        throw_session(env, ST_EEXISTS, "User agent already initialized");
        return;
    }
    callbacks = (*env)->NewGlobalRef(env, (*env)->GetObjectField(env, cfg, f_callbacks));
    for (size_t i = 0; i < sizeof(codecs) / sizeof(codecs[0]); i++) codecs[i].priority = 128;
    inited = 1;
    ua_log("init: console level %d, media noVad=%d quality=%d ecTail=%dms latency rec=%dms play=%dms",
           (*env)->GetIntField(env, log_cfg, f_console_level), (*env)->GetBooleanField(env, media_cfg, f_no_vad),
           (*env)->GetIntField(env, media_cfg, f_quality), (*env)->GetIntField(env, media_cfg, f_ec_tail),
           (*env)->GetIntField(env, media_cfg, f_rec_latency), (*env)->GetIntField(env, media_cfg, f_play_latency));
}

JNIEXPORT void JNICALL UA(createTransport)(JNIEnv *env, jobject self, jobject type, jobject cfg) {
    char *name = jstr(env, (*env)->CallObjectMethod(env, type, m_name));
    ua_log("SIP transport %s created (calls connect over plain TCP)", name);
    free(name);
}

JNIEXPORT void JNICALL UA(createMediaTransports)(JNIEnv *env, jobject self, jobject cfg) {
    ua_log("media transports on port %d", (*env)->GetIntField(env, cfg, f_transport_port));
}

JNIEXPORT void JNICALL UA(start)(JNIEnv *env, jobject self) {
    ua_log("started");
}

JNIEXPORT jboolean JNICALL UA(canResolveSrvRecords)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL UA(addAccount)(JNIEnv *env, jobject self, jobject cfg, jboolean set_default) {
    jobject account;
    char *id = jstr(env, (*env)->GetObjectField(env, cfg, f_account_cfg_id));
    int n;
    pthread_mutex_lock(&lock);
    n = ++last_account_id % MAX_ACCOUNTS;
    free(accounts[n]);
    accounts[n] = id;
    pthread_mutex_unlock(&lock);
    account = (*env)->AllocObject(env, c_account);
    (*env)->SetIntField(env, account, f_account_id, n);
    (*env)->SetBooleanField(env, account, f_account_default, set_default);
    ua_log("account %d added: %s%s", n, id, set_default ? " (default)" : "");
    return account;
}

JNIEXPORT void JNICALL UA(deleteAccount)(JNIEnv *env, jobject self, jobject account) {
    int n = (*env)->GetIntField(env, account, f_account_id);
    if (n < 0 || n >= MAX_ACCOUNTS || !accounts[n]) {
        throw_session(env, ST_EINVAL, "No such account");
        return;
    }
    ua_log("account %d deleted", n);
    pthread_mutex_lock(&lock);
    free(accounts[n]);
    accounts[n] = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL UA(updateNameservers)(JNIEnv *env, jobject self) {
    ua_log("nameservers updated");
}

JNIEXPORT void JNICALL UA(destroy)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 1; i <= last_call_id && i < MAX_CALLS; i++)
        if (calls[i] && calls[i]->sock >= 0) shutdown(calls[i]->sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    if (callbacks) (*env)->DeleteGlobalRef(env, callbacks);
    callbacks = NULL;
    inited = 0;
    ua_log("destroyed");
}

/* ---------- Codec ---------- */

JNIEXPORT void JNICALL Java_com_twilio_client_impl_useragent_Codec_setPriorityByPrefix(JNIEnv *env, jclass self,
        jstring jprefix, jobject priority) {
    char *prefix = jstr(env, jprefix);
    int found = 0, level = (*env)->CallIntMethod(env, priority, m_ordinal) == 0 ? 0 : 128;
    for (size_t i = 0; i < sizeof(codecs) / sizeof(codecs[0]); i++) {
        if (strncmp(codecs[i].id, prefix, strlen(prefix)) == 0) {
            codecs[i].priority = level;
            found = 1;
            ua_log("codec %s priority %d", codecs[i].id, level);
        }
    }
    if (!found) throw_session(env, ST_ENOTFOUND, "Codec not found");
    free(prefix);
}

JNIEXPORT jobjectArray JNICALL Java_com_twilio_client_impl_useragent_Codec_find(JNIEnv *env, jclass self, jstring jprefix) {
    char *prefix = jstr(env, jprefix);
    size_t n = 0, count = sizeof(codecs) / sizeof(codecs[0]);
    jobjectArray out;
    for (size_t i = 0; i < count; i++)
        if (strncmp(codecs[i].id, prefix, strlen(prefix)) == 0) n++;
    out = (*env)->NewObjectArray(env, n, c_codec, NULL);
    n = 0;
    for (size_t i = 0; i < count; i++) {
        if (strncmp(codecs[i].id, prefix, strlen(prefix)) == 0) {
            jobject codec = (*env)->NewObject(env, c_codec, m_codec, (*env)->NewStringUTF(env, codecs[i].id), codecs[i].priority);
            (*env)->SetObjectArrayElement(env, out, n++, codec);
        }
    }
    free(prefix);
    return out;
}

/* ---------- ConfPort ---------- */

JNIEXPORT jobject JNICALL Java_com_twilio_client_impl_useragent_ConfPort_getSoundDevice(JNIEnv *env, jclass self) {
    return inited ? (*env)->NewObject(env, c_conf_port, m_conf_port, 0) : NULL;
}

static int valid_slot(JNIEnv *env, int slot) {
    if (slot == 0 || (slot > 0 && slot < MAX_CALLS && calls[slot] && calls[slot]->state != S_DISCONNECTED)) return 1;
    throw_session(env, ST_EINVAL, "No such conference port");
    return 0;
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_useragent_ConfPort_connect(JNIEnv *env, jobject self, jobject sink) {
    int from = (*env)->GetIntField(env, self, f_port_slot), to = (*env)->GetIntField(env, sink, f_port_slot);
    if (valid_slot(env, from) && valid_slot(env, to)) ua_log("conf port %d connected to port %d", from, to);
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_useragent_ConfPort_adjustTxLevel(JNIEnv *env, jobject self, jfloat level) {
    int slot = (*env)->GetIntField(env, self, f_port_slot);
    if (!valid_slot(env, slot)) return;
    if (slot == 0) sound_tx_level = level;
    else calls[slot]->tx_level = level;
    ua_log("conf port %d tx level %.2f", slot, level);
}

/* ---------- Call ---------- */

#define CALL(name) Java_com_twilio_client_impl_useragent_Call_##name

JNIEXPORT void JNICALL CALL(makeCall)(JNIEnv *env, jobject self, jobject account, jstring juri, jobject data) {
    char *uri = jstr(env, juri), port_str[16], local[INET6_ADDRSTRLEN];
    struct addrinfo hints = { 0 }, *res = NULL, *ai;
    struct sockaddr_storage ss;
    socklen_t ss_len = sizeof(ss);
    int port, sock = -1, err = 0, id;
    buf_t extra = { 0 };
    call_t *c = calloc(1, sizeof(call_t));
    pthread_t thread;

    if (!inited) {
        throw_session(env, ST_EINVALIDOP, "User agent not initialized");
        goto fail;
    }
    if (!uri || parse_uri(uri, c->host, sizeof(c->host), &port) != 0) {
        throw_session(env, ST_EINVALIDURI, "Invalid URI");
        goto fail;
    }
    snprintf(port_str, sizeof(port_str), "%d", port);
    hints.ai_socktype = SOCK_STREAM;
    if ((err = getaddrinfo(c->host, port_str, &hints, &res)) != 0) {
        throw_session(env, ST_FROM_OS(EHOSTUNREACH), gai_strerror(err));
        goto fail;
    }
    for (ai = res; ai; ai = ai->ai_next) {
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock >= 0 && connect(sock, ai->ai_addr, ai->ai_addrlen) == 0) break;
        err = errno;
        if (sock >= 0) close(sock);
        sock = -1;
    }
    freeaddrinfo(res);
    if (sock < 0) {
        ua_log("connect to %s:%d failed: %s", c->host, port, strerror(err));
        throw_session(env, ST_FROM_OS(err), strerror(err));
        goto fail;
    }
    getsockname(sock, (struct sockaddr *)&ss, &ss_len);
    if (ss.ss_family == AF_INET6) {
        inet_ntop(AF_INET6, &((struct sockaddr_in6 *)&ss)->sin6_addr, local, sizeof(local));
        snprintf(c->via, sizeof(c->via), "[%s]:%d", local, ntohs(((struct sockaddr_in6 *)&ss)->sin6_port));
    } else {
        inet_ntop(AF_INET, &((struct sockaddr_in *)&ss)->sin_addr, local, sizeof(local));
        snprintf(c->via, sizeof(c->via), "%s:%d", local, ntohs(((struct sockaddr_in *)&ss)->sin_port));
    }

    pthread_mutex_lock(&lock);
    id = ++last_call_id;
    pthread_mutex_unlock(&lock);
    if (id >= MAX_CALLS) {
        close(sock);
        throw_session(env, ST_EINVALIDOP, "Too many calls");
        goto fail;
    }
    c->id = id;
    c->sock = sock;
    c->tx_level = 1.0f;
    c->cseq = 1;
    snprintf(c->uri, sizeof(c->uri), "%s", uri);
    int n = (*env)->GetIntField(env, account, f_account_id);
    snprintf(c->from, sizeof(c->from), "%s", n >= 0 && n < MAX_ACCOUNTS && accounts[n] ? accounts[n] : "sip:twilio@localhost");
    snprintf(c->to, sizeof(c->to), "%.*s", (int)strcspn(uri, ";"), uri);
    snprintf(c->contact, sizeof(c->contact), "sip:twilio@%s;transport=tcp", c->via);
    snprintf(c->call_id, sizeof(c->call_id), "%08x%08x-%d@localhost", (unsigned)rand(), (unsigned)rand(), id);
    snprintf(c->from_tag, sizeof(c->from_tag), "%08x", (unsigned)rand());
    new_branch(c->branch, sizeof(c->branch));

    /* the custom headers of the MessageData */
    jobject headers = data ? (*env)->GetObjectField(env, data, f_headers) : NULL;
    if (headers) {
        jobjectArray keys = (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, headers, m_keyset), m_to_array);
        for (jsize i = 0; i < (*env)->GetArrayLength(env, keys); i++) {
            jobject k = (*env)->GetObjectArrayElement(env, keys, i);
            char *name = jstr(env, k), *value = jstr(env, (*env)->CallObjectMethod(env, headers, m_get, k));
            if (value) bprintf(&extra, "%s: %s\r\n", name, value);
            free(name);
            free(value);
        }
    }

    c->jcall = (*env)->NewGlobalRef(env, self);
    c->callbacks = (*env)->NewGlobalRef(env, callbacks);
    jobject transport = (*env)->NewObject(env, c_transport, m_transport);
    (*env)->SetIntField(env, transport, f_transport_id, id);
    (*env)->SetObjectField(env, transport, f_transport_type,
            enum_value(env, c_transport_type, "L" PKG "session/Transport$Type;", "TCP"));
    c->transport = (*env)->NewGlobalRef(env, transport);
    (*env)->SetIntField(env, self, f_call_id, id);
    ua_log("call %d to %s over %s:%d", id, uri, c->host, port);
    pthread_mutex_lock(&lock);
    calls[id] = c;
    send_request(c, "INVITE", 1, c->branch, extra.p, NULL);
    pthread_mutex_unlock(&lock);
    free(extra.p);
    free(uri);
    pthread_create(&thread, NULL, call_thread, c);
    pthread_detach(thread);
    return;
fail:
    free(uri);
    free(c);
}

JNIEXPORT jobject JNICALL CALL(getCallInfo)(JNIEnv *env, jobject self) {
    call_t *c = call_of(env, self);
    jobject info;
    if (!c) {
        throw_session(env, ST_EINVAL, "No such call");
        return NULL;
    }
    info = (*env)->AllocObject(env, c_info);
    (*env)->SetObjectField(env, info, f_info_call_id, (*env)->NewStringUTF(env, c->call_id));
    (*env)->SetObjectField(env, info, f_info_state,
            enum_value(env, c_invite_state, "L" PKG "session/InviteState;", state_names[c->state]));
    (*env)->SetObjectField(env, info, f_info_media, enum_value(env, c_media_status, "L" PKG "useragent/Call$MediaStatus;",
            c->media_active && c->state == S_CONFIRMED ? "ACTIVE" : "NONE"));
    (*env)->SetIntField(env, info, f_info_last, c->last_status);
    return info;
}

JNIEXPORT jobject JNICALL CALL(getConfPort)(JNIEnv *env, jobject self) {
    call_t *c = call_of(env, self);
    if (!c) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "No such call");
        return NULL;
    }
    return (*env)->NewObject(env, c_conf_port, m_conf_port, c->id);
}

JNIEXPORT void JNICALL CALL(dialDTMF)(JNIEnv *env, jobject self, jstring jdigits) {
    call_t *c = call_of(env, self);
    char *digits = jstr(env, jdigits), body[64], branch[64];
    if (!c || c->state != S_CONFIRMED || c->ending) {
        throw_session(env, ST_EINVALIDOP, "Call is not confirmed");
    } else {
        for (char *d = digits; d && *d; d++) {
            snprintf(body, sizeof(body), "Signal=%c\r\nDuration=160\r\n", *d);
            ua_log("call %d DTMF %c", c->id, *d);
            new_branch(branch, sizeof(branch));
            pthread_mutex_lock(&lock);
            send_request(c, "INFO", ++c->cseq, branch, "Content-Type: application/dtmf-relay\r\n", body);
            pthread_mutex_unlock(&lock);
        }
    }
    free(digits);
}

JNIEXPORT void JNICALL CALL(hangup)(JNIEnv *env, jobject self, jint code, jstring status, jobject data) {
    call_t *c = call_of(env, self);
    char branch[64];
    if (!c) {
        throw_session(env, ST_EINVAL, "No such call");
        return;
    }
    pthread_mutex_lock(&lock);
    if (c->ending || c->state == S_DISCONNECTED || c->sock < 0) {
        pthread_mutex_unlock(&lock);
        ua_log("call %d hangup ignored: already ending", c->id);
        return;
    }
    c->ending = 1;
    if (c->state >= S_CONNECTING) {
        new_branch(branch, sizeof(branch));
        send_request(c, "BYE", ++c->cseq, branch, NULL, NULL);
    } else {
        send_request(c, "CANCEL", 1, c->branch, NULL, NULL);
    }
    pthread_mutex_unlock(&lock);
}

/* ---------- Transport, NativeWorkerThread, Utils ---------- */

static void transport_ref(JNIEnv *env, jobject self, int delta) {
    int id = (*env)->GetIntField(env, self, f_transport_id), refs = 0;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_CALLS && calls[id]) refs = calls[id]->transport_refs += delta;
    pthread_mutex_unlock(&lock);
    ua_log("transport %d references %d", id, refs);
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_session_Transport_addRef(JNIEnv *env, jobject self) {
    transport_ref(env, self, 1);
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_session_Transport_decRef(JNIEnv *env, jobject self) {
    transport_ref(env, self, -1);
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_session_NativeWorkerThread_initializeNative(JNIEnv *env, jobject self) {
    char *name = jstr(env, (*env)->GetObjectField(env, self, f_thread_name));
    long n;
    pthread_mutex_lock(&lock);
    n = ++worker_threads;
    pthread_mutex_unlock(&lock);
    (*env)->SetLongField(env, self, f_thread_ptr, n);
    ua_log("worker thread %ld registered: %s", n, name);
    free(name);
}

JNIEXPORT void JNICALL Java_com_twilio_client_impl_session_NativeWorkerThread_finalizeNative(JNIEnv *env, jobject self) {
    jlong n = (*env)->GetLongField(env, self, f_thread_ptr);
    if (n == 0) return;
    (*env)->SetLongField(env, self, f_thread_ptr, 0);
    ua_log("worker thread %ld unregistered", (long)n);
}

JNIEXPORT jboolean JNICALL Java_com_twilio_client_impl_useragent_Utils_verifyUrl(JNIEnv *env, jclass self, jstring jurl) {
    char *url = jstr(env, jurl), host[256];
    int port, ok = url && parse_uri(url, host, sizeof(host), &port) == 0;
    ua_log("URI %s is %s", url, ok ? "valid" : "invalid");
    free(url);
    return ok ? JNI_TRUE : JNI_FALSE;
}
