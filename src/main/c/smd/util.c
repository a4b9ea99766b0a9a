/* I/O helpers and the reply writer shared by the daemon's processes. */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#include "smd.h"

int read_full(int fd, void *buf, size_t len)
{
	char *p = buf;
	while (len > 0) {
		ssize_t r = read(fd, p, len);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		p += r;
		len -= r;
	}
	return 0;
}

int write_full(int fd, const void *buf, size_t len)
{
	const char *p = buf;
	while (len > 0) {
		ssize_t r = write(fd, p, len);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0 && errno == EAGAIN) {
			/* a non-blocking descriptor: wait until it drains */
			fd_set w;
			FD_ZERO(&w);
			FD_SET(fd, &w);
			select(fd + 1, NULL, &w, NULL, NULL);
			continue;
		}
		if (r <= 0)
			return -1;
		p += r;
		len -= r;
	}
	return 0;
}

void put_be32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

uint32_t get_be32(const unsigned char *p)
{
	return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

void put_be64(unsigned char *p, uint64_t v)
{
	put_be32(p, (uint32_t)(v >> 32));
	put_be32(p + 4, (uint32_t)v);
}

char *str_dup(const char *s)
{
	char *r = strdup(s ? s : "");
	if (!r)
		exit(1);
	return r;
}

void set_nonblock(int fd, int on)
{
	int fl = fcntl(fd, F_GETFL);
	if (fl >= 0)
		fcntl(fd, F_SETFL, on ? (fl | O_NONBLOCK) : (fl & ~O_NONBLOCK));
}

void set_cloexec(int fd)
{
	fcntl(fd, F_SETFD, FD_CLOEXEC);
}

/* Closes every descriptor from lowfd up, except keep1 and keep2. */
void close_from(int lowfd, int keep1, int keep2)
{
	long max = sysconf(_SC_OPEN_MAX);
	if (max < 0 || max > 65536)
		max = 65536;
	for (int fd = lowfd; fd < max; fd++)
		if (fd != keep1 && fd != keep2)
			close(fd);
}

/* One request: BE32 argc (the command counts), then argc strings of BE32 length + bytes. */
int read_request(int fd, int *pargc, char ***pargv)
{
	unsigned char b[4];
	ssize_t r;
	do
		r = read(fd, b, 1);
	while (r < 0 && errno == EINTR);
	if (r == 0)
		return 1;
	if (r < 0 || read_full(fd, b + 1, 3) < 0)
		return -1;
	uint32_t argc = get_be32(b);
	if (argc < 1 || argc > MAX_ARGS)
		return -1;
	char **argv = calloc(argc + 1, sizeof(char *));
	if (!argv)
		return -1;
	for (uint32_t i = 0; i < argc; i++) {
		if (read_full(fd, b, 4) < 0)
			goto fail;
		uint32_t len = get_be32(b);
		if (len > MAX_ARG_LEN)
			goto fail;
		argv[i] = malloc(len + 1);
		if (!argv[i] || read_full(fd, argv[i], len) < 0)
			goto fail;
		argv[i][len] = 0;
	}
	*pargc = argc;
	*pargv = argv;
	return 0;
fail:
	free_request(argc, argv);
	return -1;
}

void free_request(int argc, char **argv)
{
	for (int i = 0; i < argc; i++)
		free(argv[i]);
	free(argv);
}

/* the folder holding path (PATH_MAX bytes): "/" for the root, "." for a bare name */
void dir_of(const char *path, char *out)
{
	snprintf(out, PATH_MAX, "%s", path);
	char *s = strrchr(out, '/');
	if (s == out)
		out[1] = 0;
	else if (s)
		*s = 0;
	else
		strcpy(out, ".");
}

/* Reply writer: lines are gathered and sent with the status line. */
static int out_fd = -1;
static char *out_buf;
static size_t out_len, out_cap;

void out_begin(int fd)
{
	out_fd = fd;
	out_len = 0;
}

void out_raw(const char *data, size_t len)
{
	if (out_len + len + 1 > out_cap) {
		size_t n = (out_len + len + 1) * 2;
		char *nb = realloc(out_buf, n);
		if (!nb)
			return;
		out_buf = nb;
		out_cap = n;
	}
	memcpy(out_buf + out_len, data, len);
	out_len += len;
	/* large outputs (du -a, big listings) go out as they grow */
	if (out_len > 65536 && out_fd >= 0) {
		write_full(out_fd, out_buf, out_len);
		out_len = 0;
	}
}

void out_line(const char *fmt, ...)
{
	char small[1024];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(small, sizeof(small), fmt, ap);
	va_end(ap);
	if (n < 0)
		return;
	if ((size_t)n < sizeof(small)) {
		out_raw(small, n);
	} else {
		char *big = malloc(n + 1);
		if (!big)
			return;
		va_start(ap, fmt);
		vsnprintf(big, n + 1, fmt, ap);
		va_end(ap);
		out_raw(big, n);
		free(big);
	}
	out_raw("\n", 1);
}

void out_status(int status)
{
	char st[32];
	int n = snprintf(st, sizeof(st), "*%d\n", status);
	out_raw(st, n);
	if (out_fd >= 0)
		write_full(out_fd, out_buf, out_len);
	out_len = 0;
}
