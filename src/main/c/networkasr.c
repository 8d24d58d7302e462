/*
 * libnetworkasr: the engine behind com.ixsatec.network.NetworkASR. It keeps one session's state
 * between the calls the Java side makes, buffers voice in both directions and speaks TCP to the
 * dispatcher (DIF) and the recognition server (ASRF).
 *
 * Every message is an 8-byte header, the message id and the body length (both 32-bit, big
 * endian), then the body:
 *   CA_SVCRTE_REQ   client -> DIF   "key=value" lines: device, model, network, contents, service,
 *                                   resource, lat, lon
 *   CA_SVCRTE_RSP   DIF -> client   "key=value" lines: asrf_host, asrf_port, voice_format,
 *                                   sampling_rate, compress, epd, quality, response, url
 *   CA_SVCEND_RPT   client -> DIF   empty: the session is over
 *   CA_MEDIA_STREAM_REQ client -> ASRF  one kind byte, then: 'T' the grammar names, one a line
 *                                   (EUC-KR); 'V' voice frames; 'E' end of voice, "service=N";
 *                                   'S' the text to synthesise (EUC-KR)
 *   CA_CONTINUE_RPT ASRF -> client  empty: the names were taken, send the voice
 *   CA_MEDIA_STREAM_RPT ASRF -> client  n-best flag byte, info flag byte, result text (KSC5601)
 *   CA_INFO_RPT     ASRF -> client  info data (XML)
 *   0xb015 (45077)  ASRF -> client  synthesised voice: a last-body flag byte, then voice frames
 * Voice frames are each a 16-bit big-endian length and that many bytes (a Speex frame, or PCM).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CA_SVCRTE_REQ 0x0000b010
#define CA_SVCRTE_RSP 0x1000b010
#define CA_SVCEND_RPT 0x2000b011
#define CA_INFO_RPT 0x2000b012
#define CA_CONTINUE_RPT 0x2000b014
#define CA_MEDIA_STREAM_REQ 0x0000b015
#define CA_MEDIA_STREAM_RSP 0x1000b015
#define CA_MEDIA_STREAM_RPT 0x2000b015
#define TTS_VOICE_BODY 45077

#define LINK_CLOSED 6       /* DIF header: the server closed the link */
#define LINK_TIMEOUT (-11)  /* DIF header: nothing came within READ_TIMEOUT_MS */
#define READ_TIMEOUT_MS 30000
#define WAIT_MS 50          /* how long the voice calls wait for data before going on */

typedef struct { unsigned char *data; int len, cap; } buffer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static struct {
	char device[128], model[128], lat[32], lon[32], host[256];
	int network, contents, service, resource, port;
	int dif_fd, asrf_fd, dif_body, asrf_body;
	char asrf_host[256], url[512];
	int asrf_port, voice_format, sampling_rate, compress, epd, quality, response;
	int nbest_flag, info_flag;
	buffer names, tts_text, voice_out, voice_in, result, info;
	int names_count, record_complete, voice_in_complete;
} s = { .dif_fd = -1, .asrf_fd = -1 };

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ixsatec_network_NetworkASR_##name

/* ---- buffers ---- */

static void buffer_add(buffer *b, const void *data, int len)
{
	if (b->len + len > b->cap) {
		int cap = b->cap ? b->cap : 1024;
		while (cap < b->len + len)
			cap *= 2;
		b->data = realloc(b->data, cap);
		b->cap = cap;
	}
	memcpy(b->data + b->len, data, len);
	b->len += len;
}

static void buffer_frame(buffer *b, const void *data, int len)
{
	unsigned char size[2] = { (unsigned char)(len >> 8), (unsigned char)len };
	buffer_add(b, size, 2);
	buffer_add(b, data, len);
}

/* Removes the first n bytes. */
static void buffer_drop(buffer *b, int n)
{
	memmove(b->data, b->data + n, b->len - n);
	b->len -= n;
}

static jbyteArray buffer_array(JNIEnv *env, buffer *b)
{
	jbyteArray array;
	pthread_mutex_lock(&lock);
	array = b->len > 0 ? (*env)->NewByteArray(env, b->len) : NULL;
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, b->len, (jbyte *)b->data);
	pthread_mutex_unlock(&lock);
	return array;
}

/* ---- links ---- */

static int link_connect(const char *host, int port)
{
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *ai;
	char service[16];
	int fd = -1;
	snprintf(service, sizeof(service), "%d", port);
	if (host[0] == 0 || port <= 0 || getaddrinfo(host, service, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

/* Shuts the link down, which wakes a thread blocked reading it, and closes it. */
static int link_close(int *fd)
{
	int old;
	pthread_mutex_lock(&lock);
	old = *fd;
	*fd = -1;
	pthread_mutex_unlock(&lock);
	if (old < 0)
		return 0;
	shutdown(old, SHUT_RDWR);
	close(old);
	return 1;
}

/* Replaces the link in *fd by a new connection: 1 when connected, else 0. */
static int link_open(int *fd, const char *host, int port)
{
	int opened;
	link_close(fd);
	opened = link_connect(host, port);
	pthread_mutex_lock(&lock);
	*fd = opened;
	pthread_mutex_unlock(&lock);
	return opened >= 0 ? 1 : 0;
}

static int send_all(int fd, const void *data, int len)
{
	const unsigned char *p = data;
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n <= 0)
			return 0;
		p += n;
		len -= n;
	}
	return 1;
}

static int send_message(int fd, int id, int kind, const void *body, int len)
{
	unsigned char head[9];
	int total = len + (kind ? 1 : 0);
	uint32_t v = htonl((uint32_t)id);
	memcpy(head, &v, 4);
	v = htonl((uint32_t)total);
	memcpy(head + 4, &v, 4);
	head[8] = (unsigned char)kind;
	if (fd < 0 || !send_all(fd, head, kind ? 9 : 8))
		return 0;
	return len == 0 || send_all(fd, body, len);
}

/* Reads len bytes: 1 when read, 0 when the peer closed, -1 on error, -2 on time-out. */
static int read_all(int fd, void *data, int len)
{
	unsigned char *p = data;
	struct pollfd pfd = { .fd = fd, .events = POLLIN };
	while (len > 0) {
		int ready = poll(&pfd, 1, READ_TIMEOUT_MS);
		if (ready < 0 && errno == EINTR)
			continue;
		if (ready == 0)
			return -2;
		ssize_t n = ready < 0 ? -1 : recv(fd, p, len, 0);
		if (n <= 0)
			return n == 0 ? 0 : -1;
		p += n;
		len -= n;
	}
	return 1;
}

/* Reads a header; returns read_all's code, with the id and body length on success. */
static int read_header(int fd, int *id, int *body)
{
	uint32_t head[2];
	int r = fd < 0 ? -1 : read_all(fd, head, 8);
	if (r == 1) {
		*id = (int)ntohl(head[0]);
		*body = (int)ntohl(head[1]);
	}
	return r;
}

/* Reads the pending body of a link into b (replacing it); 1 on success. */
static int read_body(int fd, int len, buffer *b)
{
	unsigned char *data = malloc(len > 0 ? len : 1);
	int ok = fd >= 0 && len >= 0 && (len == 0 || read_all(fd, data, len) == 1);
	pthread_mutex_lock(&lock);
	b->len = 0;
	if (ok)
		buffer_add(b, data, len);
	pthread_mutex_unlock(&lock);
	free(data);
	return ok;
}

/* Reads a header that must carry id, and skips its body; 1 when it did. */
static int expect_message(int id)
{
	int got, body;
	buffer skip = { 0 };
	int ok = read_header(s.asrf_fd, &got, &body) == 1 && got == id && read_body(s.asrf_fd, body, &skip);
	free(skip.data);
	return ok;
}

/* ---- session state ---- */

static void reset_request(void)
{
	pthread_mutex_lock(&lock);
	s.names.len = s.tts_text.len = s.voice_out.len = s.voice_in.len = 0;
	s.result.len = s.info.len = 0;
	s.names_count = s.record_complete = s.voice_in_complete = 0;
	s.nbest_flag = s.info_flag = 0;
	s.dif_body = s.asrf_body = 0;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

static void wait_changed(void)
{
	struct timeval now;
	struct timespec until;
	gettimeofday(&now, NULL);
	long usec = now.tv_usec + WAIT_MS * 1000L;
	until.tv_sec = now.tv_sec + usec / 1000000;
	until.tv_nsec = (usec % 1000000) * 1000;
	pthread_cond_timedwait(&changed, &lock, &until);
}

static void copy_string(JNIEnv *env, jstring value, char *to, size_t size)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	snprintf(to, size, "%s", chars ? chars : "");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

static int field(const char *text, const char *key, char *out, size_t size)
{
	size_t klen = strlen(key);
	const char *p = text;
	while (p && *p) {
		if (strncmp(p, key, klen) == 0 && p[klen] == '=') {
			const char *end = strchr(p + klen + 1, '\n');
			size_t n = end ? (size_t)(end - p - klen - 1) : strlen(p + klen + 1);
			snprintf(out, size, "%.*s", (int)n, p + klen + 1);
			return 1;
		}
		p = strchr(p, '\n');
		p = p ? p + 1 : NULL;
	}
	return 0;
}

static int int_field(const char *text, const char *key)
{
	char value[32];
	return field(text, key, value, sizeof(value)) ? atoi(value) : 0;
}

NATIVE(void, Create)(JNIEnv *env, jobject self)
{
	link_close(&s.dif_fd);
	link_close(&s.asrf_fd);
	reset_request();
}

NATIVE(void, Destroy)(JNIEnv *env, jobject self)
{
	buffer *all[] = { &s.names, &s.tts_text, &s.voice_out, &s.voice_in, &s.result, &s.info };
	size_t i;
	link_close(&s.dif_fd);
	link_close(&s.asrf_fd);
	reset_request();
	pthread_mutex_lock(&lock);
	for (i = 0; i < sizeof(all) / sizeof(all[0]); i++) {
		free(all[i]->data);
		memset(all[i], 0, sizeof(buffer));
	}
	pthread_mutex_unlock(&lock);
}

NATIVE(void, Initialize)(JNIEnv *env, jobject self)
{
	reset_request();
}

NATIVE(void, SetInfomation)(JNIEnv *env, jobject self, jstring device, jstring model, jint network,
		jint contents, jint service, jint resource, jstring lat, jstring lon, jstring host, jint port)
{
	copy_string(env, device, s.device, sizeof(s.device));
	copy_string(env, model, s.model, sizeof(s.model));
	copy_string(env, lat, s.lat, sizeof(s.lat));
	copy_string(env, lon, s.lon, sizeof(s.lon));
	copy_string(env, host, s.host, sizeof(s.host));
	s.network = network;
	s.contents = contents;
	s.service = service;
	s.resource = resource;
	s.port = port;
}

NATIVE(jstring, nslookup)(JNIEnv *env, jobject self, jstring url)
{
	char host[256], text[INET6_ADDRSTRLEN] = "";
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res;
	copy_string(env, url, host, sizeof(host));
	if (host[0] == 0 || getaddrinfo(host, NULL, &hints, &res) != 0)
		return NULL;
	if (res->ai_family == AF_INET)
		inet_ntop(AF_INET, &((struct sockaddr_in *)res->ai_addr)->sin_addr, text, sizeof(text));
	else
		inet_ntop(AF_INET6, &((struct sockaddr_in6 *)res->ai_addr)->sin6_addr, text, sizeof(text));
	freeaddrinfo(res);
	return (*env)->NewStringUTF(env, text);
}

NATIVE(jint, AddNameByte)(JNIEnv *env, jobject self, jbyteArray name)
{
	jsize len = name ? (*env)->GetArrayLength(env, name) : 0;
	jbyte *bytes = name ? (*env)->GetByteArrayElements(env, name, NULL) : NULL;
	pthread_mutex_lock(&lock);
	if (bytes) {
		buffer_add(&s.names, bytes, len);
		buffer_add(&s.names, "\n", 1);
		s.names_count++;
	}
	int count = s.names_count;
	pthread_mutex_unlock(&lock);
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, name, bytes, JNI_ABORT);
	return count;
}

NATIVE(jint, TTSInputDataByte)(JNIEnv *env, jobject self, jbyteArray text)
{
	jsize len = text ? (*env)->GetArrayLength(env, text) : 0;
	jbyte *bytes = text ? (*env)->GetByteArrayElements(env, text, NULL) : NULL;
	pthread_mutex_lock(&lock);
	s.tts_text.len = 0;
	if (bytes)
		buffer_add(&s.tts_text, bytes, len);
	pthread_mutex_unlock(&lock);
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
	return len;
}

/* ---- DIF ---- */

NATIVE(jint, ConnectDIF)(JNIEnv *env, jobject self)
{
	return link_open(&s.dif_fd, s.host, s.port);
}

NATIVE(jint, CloseDIF)(JNIEnv *env, jobject self)
{
	return link_close(&s.dif_fd);
}

NATIVE(jint, SendRequestToDIF)(JNIEnv *env, jobject self)
{
	char body[1024];
	int len = snprintf(body, sizeof(body),
			"device=%s\nmodel=%s\nnetwork=%d\ncontents=%d\nservice=%d\nresource=%d\nlat=%s\nlon=%s\n",
			s.device, s.model, s.network, s.contents, s.service, s.resource, s.lat, s.lon);
	return send_message(s.dif_fd, CA_SVCRTE_REQ, 0, body, len) ? len : 0;
}

NATIVE(jint, RecvNetworkHeaderToDIF)(JNIEnv *env, jobject self)
{
	int fd = s.dif_fd, id = 0, body = 0;
	int r = read_header(fd, &id, &body);
	if (r == 1) {
		s.dif_body = body;
		return id;
	}
	if (r == -2)
		return LINK_TIMEOUT;
	/* an end of link that this side made is no news */
	return (r == 0 && fd == s.dif_fd) ? LINK_CLOSED : 0;
}

NATIVE(jint, RecvResponseBodyFromDIF)(JNIEnv *env, jobject self)
{
	buffer body = { 0 };
	int ok = read_body(s.dif_fd, s.dif_body, &body);
	if (ok) {
		buffer_add(&body, "", 1);
		const char *text = (const char *)body.data;
		ok = field(text, "asrf_host", s.asrf_host, sizeof(s.asrf_host));
		s.asrf_port = int_field(text, "asrf_port");
		s.voice_format = int_field(text, "voice_format");
		s.sampling_rate = int_field(text, "sampling_rate");
		s.compress = int_field(text, "compress");
		s.epd = int_field(text, "epd");
		s.quality = int_field(text, "quality");
		s.response = int_field(text, "response");
		s.url[0] = 0;
		field(text, "url", s.url, sizeof(s.url));
		ok = ok && s.asrf_port > 0;
	}
	free(body.data);
	return ok ? 1 : 0;
}

NATIVE(jint, SessionComplete)(JNIEnv *env, jobject self)
{
	if (s.dif_fd >= 0)
		send_message(s.dif_fd, CA_SVCEND_RPT, 0, NULL, 0);
	return 1;
}

/* ---- ASRF ---- */

NATIVE(jint, ConnectASRF)(JNIEnv *env, jobject self)
{
	return link_open(&s.asrf_fd, s.asrf_host, s.asrf_port);
}

NATIVE(jint, CloseASRF)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	s.voice_in_complete = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return link_close(&s.asrf_fd);
}

/* Sends what b holds as a kind message; take empties b of what was sent. */
static int send_buffer(int kind, buffer *b, int take)
{
	pthread_mutex_lock(&lock);
	buffer copy = { 0 };
	if (b->len > 0)
		buffer_add(&copy, b->data, b->len);
	if (take)
		b->len = 0;
	pthread_mutex_unlock(&lock);
	int ok = send_message(s.asrf_fd, CA_MEDIA_STREAM_REQ, kind, copy.data, copy.len);
	free(copy.data);
	return ok;
}

NATIVE(jint, SendStreamTextDataASRF)(JNIEnv *env, jobject self, jint response_use)
{
	return send_buffer('T', &s.names, 0);
}

NATIVE(jint, SendStreamTTSTextDataASRF)(JNIEnv *env, jobject self, jint response_use)
{
	return send_buffer('S', &s.tts_text, 0);
}

NATIVE(jint, RcvStreamVoiceOrTextDataContinueFromASRF)(JNIEnv *env, jobject self)
{
	return expect_message(CA_CONTINUE_RPT);
}

NATIVE(jint, RcvStreamVoiceOrTextDataResponseFromASRF)(JNIEnv *env, jobject self)
{
	return expect_message(CA_MEDIA_STREAM_RSP);
}

NATIVE(void, PutBuffer)(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	jbyte frame[1280];
	if (data == NULL || size <= 0 || size > (jint)sizeof(frame)
			|| size > (*env)->GetArrayLength(env, data))
		return;
	(*env)->GetByteArrayRegion(env, data, 0, size, frame);
	pthread_mutex_lock(&lock);
	buffer_frame(&s.voice_out, frame, size);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

NATIVE(void, RecordComplete)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	s.record_complete = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

/* Sends the voice buffered so far: 2 once recording is complete and all is sent, 0 on failure,
 * 1 to be called again. */
NATIVE(jint, SendStreamVoiceDataASRF)(JNIEnv *env, jobject self, jint response_use)
{
	char end[32];
	pthread_mutex_lock(&lock);
	if (s.voice_out.len == 0 && !s.record_complete && s.asrf_fd >= 0)
		wait_changed();
	int complete = s.record_complete, pending = s.voice_out.len;
	pthread_mutex_unlock(&lock);
	if (s.asrf_fd < 0)
		return 0;
	if (pending > 0)
		return send_buffer('V', &s.voice_out, 1);
	if (!complete)
		return 1;
	int len = snprintf(end, sizeof(end), "service=%d\n", s.service);
	return send_message(s.asrf_fd, CA_MEDIA_STREAM_REQ, 'E', end, len) ? 2 : 0;
}

NATIVE(jint, RecvNetworkHeaderToASRF)(JNIEnv *env, jobject self)
{
	int id = 0, body = 0;
	if (read_header(s.asrf_fd, &id, &body) != 1)
		return 0;
	s.asrf_body = body;
	return id;
}

NATIVE(jint, RecvAsrResultBodyFromASRF)(JNIEnv *env, jobject self)
{
	buffer body = { 0 };
	int ok = read_body(s.asrf_fd, s.asrf_body, &body) && body.len >= 2;
	if (ok) {
		pthread_mutex_lock(&lock);
		s.nbest_flag = body.data[0];
		s.info_flag = body.data[1];
		s.result.len = 0;
		buffer_add(&s.result, body.data + 2, body.len - 2);
		pthread_mutex_unlock(&lock);
	}
	free(body.data);
	return ok ? 1 : 0;
}

NATIVE(jint, RecvInfoDataBodyFromASRF)(JNIEnv *env, jobject self)
{
	if (!read_body(s.asrf_fd, s.asrf_body, &s.info))
		return 0;
	s.info_flag = 1;
	return 2;
}

/* Takes one body of synthesised voice into the play buffer: 2 for the last, 1 for more, 0 on
 * failure. */
NATIVE(jint, RecvStreamVoiceDataBodyFromASRF)(JNIEnv *env, jobject self, jint response_use)
{
	buffer body = { 0 };
	int ok = read_body(s.asrf_fd, s.asrf_body, &body) && body.len >= 1;
	int last = ok && body.data[0] != 0;
	pthread_mutex_lock(&lock);
	if (ok && body.len > 1)
		buffer_add(&s.voice_in, body.data + 1, body.len - 1);
	if (!ok || last)
		s.voice_in_complete = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	free(body.data);
	return ok ? (last ? 2 : 1) : 0;
}

/* Hands the player one voice frame: 1 with a frame, 2 with the last one, 3 when none has come
 * yet, 0 when the voice has ended. */
NATIVE(jint, GetBuffer)(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	jbyte frame[1280] = { 0 };
	int ret;
	pthread_mutex_lock(&lock);
	if (s.voice_in.len < 2 && !s.voice_in_complete)
		wait_changed();
	if (s.voice_in.len >= 2) {
		int len = (s.voice_in.data[0] << 8) | s.voice_in.data[1];
		int n = len < size ? len : size;
		if (n > (int)sizeof(frame))
			n = sizeof(frame);
		memcpy(frame, s.voice_in.data + 2, n);
		buffer_drop(&s.voice_in, 2 + len);
		ret = (s.voice_in.len == 0 && s.voice_in_complete) ? 2 : 1;
		pthread_mutex_unlock(&lock);
		(*env)->SetByteArrayRegion(env, data, 0, size < (jint)sizeof(frame) ? size : (jint)sizeof(frame), frame);
		return ret;
	}
	ret = s.voice_in_complete ? 0 : 3;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* ---- what the answers said ---- */

NATIVE(jbyteArray, ResultString)(JNIEnv *env, jobject self) { return buffer_array(env, &s.result); }
NATIVE(jbyteArray, getInfoDataString)(JNIEnv *env, jobject self) { return buffer_array(env, &s.info); }
NATIVE(jstring, getUrlString)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, s.url); }
NATIVE(jint, getInfoDataFlag)(JNIEnv *env, jobject self) { return s.info_flag; }
NATIVE(jint, getEpdFlag)(JNIEnv *env, jobject self) { return s.epd; }
NATIVE(jint, getNBestFlag)(JNIEnv *env, jobject self) { return s.nbest_flag; }
NATIVE(jint, getResponseFlag)(JNIEnv *env, jobject self) { return s.response; }
NATIVE(jint, getVoiceFormat)(JNIEnv *env, jobject self) { return s.voice_format; }
NATIVE(jint, getSamplingRate)(JNIEnv *env, jobject self) { return s.sampling_rate; }
NATIVE(jint, getCompressMoethod)(JNIEnv *env, jobject self) { return s.compress; }
NATIVE(jint, getCodecQualityLevel)(JNIEnv *env, jobject self) { return s.quality; }
NATIVE(jstring, getVersionInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "1.0.6"); }
NATIVE(jstring, stringFromJNI)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "networkasr 1.0.6"); }
