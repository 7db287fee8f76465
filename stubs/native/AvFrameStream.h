/*
 * Shared part of the stream-receiver stand-ins (CvrDataSource, CvrTestEnv, LocalTcpSrv, LocalUdp):
 * receives the AV stream on loopback or from the AV stream server (stubs/java/standin/AvStreamServer)
 * and keeps its frames in arrival order. TCP framing: a 4-byte big-endian length, then the frame;
 * UDP: one datagram a frame. Included by each of those .c files; each library has one stream.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define AVS_MAX_FRAME (16 * 1024 * 1024)

struct avs_frame {
    struct avs_frame *next;
    int len;
    unsigned char data[];
};

static pthread_mutex_t avs_lock = PTHREAD_MUTEX_INITIALIZER;
static struct avs_frame *avs_head, *avs_tail;
static int avs_count;
static int avs_fd = -1;          /* connected socket (TCP client) or UDP socket */
static int avs_listen_fd = -1;   /* TCP listening socket */
static int avs_udp;
static volatile int avs_running;
static volatile int avs_connected;
static pthread_t avs_thread;
static int avs_has_thread;

/* Called with each received frame before it is queued (the including file may look into it). */
static void avs_on_frame(const unsigned char *data, int len);

static void avs_push(const unsigned char *data, int len)
{
    struct avs_frame *f = malloc(sizeof(*f) + len);
    if (!f)
        return;
    f->next = NULL;
    f->len = len;
    memcpy(f->data, data, len);
    avs_on_frame(data, len);
    pthread_mutex_lock(&avs_lock);
    if (avs_tail)
        avs_tail->next = f;
    else
        avs_head = f;
    avs_tail = f;
    avs_count++;
    pthread_mutex_unlock(&avs_lock);
}

/* Waits until fd is readable or the stream is closed; 1 when readable. */
static int avs_wait(int fd)
{
    struct pollfd p = { fd, POLLIN, 0 };
    while (avs_running) {
        int r = poll(&p, 1, 100);
        if (r > 0)
            return 1;
        if (r < 0)
            return 0;
    }
    return 0;
}

static int avs_read_full(int fd, unsigned char *buf, int len)
{
    int got = 0;
    while (got < len) {
        if (!avs_wait(fd))
            return -1;
        ssize_t n = recv(fd, buf + got, len - got, 0);
        if (n <= 0)
            return -1;
        got += (int)n;
    }
    return 0;
}

/* Reads length-framed frames from a TCP peer until it closes or the stream is closed. */
static void avs_read_tcp(int fd)
{
    unsigned char hdr[4];
    unsigned char *buf = NULL;
    int cap = 0;
    while (avs_read_full(fd, hdr, 4) == 0) {
        int len = (int)(((unsigned)hdr[0] << 24) | (hdr[1] << 16) | (hdr[2] << 8) | hdr[3]);
        if (len < 0 || len > AVS_MAX_FRAME)
            break;
        if (len > cap) {
            unsigned char *nb = realloc(buf, len);
            if (!nb)
                break;
            buf = nb;
            cap = len;
        }
        if (avs_read_full(fd, buf, len) != 0)
            break;
        avs_push(buf, len);
    }
    free(buf);
}

static void *avs_main(void *arg)
{
    (void)arg;
    if (avs_udp) {
        unsigned char *buf = malloc(65536);
        while (buf && avs_wait(avs_fd)) {
            ssize_t n = recv(avs_fd, buf, 65536, 0);
            if (n > 0)
                avs_push(buf, (int)n);
        }
        free(buf);
    } else if (avs_listen_fd >= 0) {
        /* Serves one sender at a time, then waits for the next. */
        while (avs_wait(avs_listen_fd)) {
            int fd = accept(avs_listen_fd, NULL, NULL);
            if (fd < 0)
                continue;
            avs_connected = 1;
            avs_read_tcp(fd);
            avs_connected = 0;
            close(fd);
        }
    } else {
        avs_read_tcp(avs_fd);
    }
    avs_connected = 0;
    return NULL;
}

static int avs_start_thread(void)
{
    avs_running = 1;
    if (pthread_create(&avs_thread, NULL, avs_main, NULL) != 0) {
        avs_running = 0;
        return -1;
    }
    avs_has_thread = 1;
    return 0;
}

/* Stops the receiver, closes the sockets and drops the frames not taken. */
static void avs_close(void)
{
    avs_running = 0;
    if (avs_has_thread) {
        pthread_join(avs_thread, NULL);
        avs_has_thread = 0;
    }
    if (avs_fd >= 0)
        close(avs_fd);
    if (avs_listen_fd >= 0)
        close(avs_listen_fd);
    avs_fd = avs_listen_fd = -1;
    avs_connected = 0;
    pthread_mutex_lock(&avs_lock);
    while (avs_head) {
        struct avs_frame *f = avs_head;
        avs_head = f->next;
        free(f);
    }
    avs_tail = NULL;
    avs_count = 0;
    pthread_mutex_unlock(&avs_lock);
}

/* Connects over TCP to host:port and starts receiving; 0 on success. */
__attribute__((unused)) static int avs_connect(const char *host, int port)
{
    struct addrinfo hints, *res;
    char service[16];
    avs_close();
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        if (fd >= 0)
            close(fd);
        freeaddrinfo(res);
        return -1;
    }
    freeaddrinfo(res);
    avs_fd = fd;
    avs_connected = 1;
    return avs_start_thread();
}

/* Listens on loopback: TCP (udp 0) for one length-framed sender at a time, or UDP; 0 on success. */
__attribute__((unused)) static int avs_listen(int port, int udp)
{
    struct sockaddr_in a;
    int one = 1;
    avs_close();
    int fd = socket(AF_INET, udp ? SOCK_DGRAM : SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    if (!udp)
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    memset(&a, 0, sizeof(a));
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&a, sizeof(a)) != 0 || (!udp && listen(fd, 1) != 0)) {
        close(fd);
        return -1;
    }
    avs_udp = udp;
    if (udp)
        avs_fd = fd;
    else
        avs_listen_fd = fd;
    return avs_start_thread();
}

/* Moves the oldest frame into buf (cut to the buffer's size); returns the bytes copied, 0 when none waits. */
static int avs_take(JNIEnv *env, jbyteArray buf)
{
    pthread_mutex_lock(&avs_lock);
    struct avs_frame *f = avs_head;
    if (f) {
        avs_head = f->next;
        if (!avs_head)
            avs_tail = NULL;
        avs_count--;
    }
    pthread_mutex_unlock(&avs_lock);
    if (!f)
        return 0;
    jsize cap = (*env)->GetArrayLength(env, buf);
    int len = f->len < cap ? f->len : cap;
    (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)f->data);
    free(f);
    return len;
}

/* The int[2] {frame size, frame info size} that the sources' NativeGetVideoFrame return. */
static jintArray avs_video_frame(JNIEnv *env, jbyteArray buf)
{
    jint size[2] = { avs_take(env, buf), 0 };
    jintArray ret = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, ret, 0, 2, size);
    return ret;
}
