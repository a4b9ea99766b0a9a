/*
 * The supervisor of one script (commands sh and sh_bg). It owns the script's pseudo-terminal
 * (or pipes), the app's ptm and gui connections and the script's smc socket, keeps a history
 * of the output, and keeps running (buffering) while the app is away.
 *
 * ptm, both ways framed: 2-byte header (channel << 4 | len >> 8, len & 0xff), len <= 4095.
 *   app -> daemon: ch0 keys, ch1 window size (BE32 rows, cols, xpixel, ypixel), ch2 (empty)
 *   replay the history, ch3 one byte UTF-8 mode.
 *   daemon -> app: ch0 output (never empty), ch1 BE32 return code (killed: INT_MIN) before
 *   closing, ch2 (empty) then the history as ch0.
 * gui: app -> daemon: framed ch0, first the environment block (BE32 n, n strings, then the
 *   program string; strings are BE32 length + bytes), then per request the reply as ch0 and an
 *   empty ch1 frame as its end. daemon -> app: one request line at a time, plain text.
 * Main talks to the supervisor over a socketpair: at start the supervisor writes BE32 shell pid
 * (<= 0 on failure); main sends 'R' with two descriptors (new ptm and gui connections after a
 * reattach); the supervisor writes 'D' once the return code went out and main answers 'Q'.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>

#include "smd.h"

#define HISTORY (256 * 1024)
#define PTM_HIGH (1024 * 1024)
#define ENV_TIMEOUT_MS 30000
#define MAX_CLIENTS 32

struct buf {
	unsigned char *d;
	size_t len, cap;
};

static void buf_add(struct buf *b, const void *p, size_t n)
{
	if (b->len + n > b->cap) {
		size_t c = b->cap ? b->cap : 4096;
		while (c < b->len + n)
			c *= 2;
		unsigned char *nd = realloc(b->d, c);
		if (!nd)
			exit(1);
		b->d = nd;
		b->cap = c;
	}
	memcpy(b->d + b->len, p, n);
	b->len += n;
}

static void buf_drop(struct buf *b, size_t n)
{
	if (n >= b->len) {
		b->len = 0;
		return;
	}
	memmove(b->d, b->d + n, b->len - n);
	b->len -= n;
}

static void frames_add(struct buf *b, int ch, const unsigned char *p, size_t n)
{
	while (n > 0) {
		size_t c = n > 4095 ? 4095 : n;
		unsigned char h[2] = { (unsigned char)(((ch & 0xf) << 4) | ((c >> 8) & 0xf)), (unsigned char)(c & 0xff) };
		buf_add(b, h, 2);
		buf_add(b, p, c);
		p += c;
		n -= c;
	}
}

/* a frame parser for the app -> daemon direction */
struct parser {
	unsigned char hdr[2];
	int hdrn, ch, rem;
	unsigned char small[16];
	int smalln;
};

struct client {
	int fd;
	char line[4096];
	size_t len;
	int ready; /* the request line is complete */
};

static int sigpipe_fds[2];
static int ctl, attach, master = -1, in_w = -1, out_r = -1, ptm_fd = -1, gui_fd = -1, envw = -1, outfile = -1;
static struct buf pout, gout, kbd, envbuf;
static struct parser pp, gp;
static unsigned char *hist;
static size_t hist_start, hist_len;
static pid_t child;
static int exited, out_done, retcode, code_queued, done_sent, got_q, env_done;
static struct client clients[MAX_CLIENTS];
static int nclients, smc_l = -1, cur_client = -1;
static char *outstanding; /* the request line sent to the app and not answered yet */
static char smc_path[PATH_MAX];

static void on_sigchld(int s)
{
	int e = errno;
	(void)s;
	if (write(sigpipe_fds[1], "c", 1) < 0) {
	}
	errno = e;
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void hist_add(const unsigned char *p, size_t n)
{
	while (n > 0) {
		size_t end = (hist_start + hist_len) % HISTORY;
		size_t c = HISTORY - end;
		if (c > n)
			c = n;
		memcpy(hist + end, p, c);
		hist_len += c;
		if (hist_len > HISTORY) {
			hist_start = (hist_start + hist_len - HISTORY) % HISTORY;
			hist_len = HISTORY;
		}
		p += c;
		n -= c;
	}
}

static void hist_replay(void)
{
	static const unsigned char mark[2] = { 0x20, 0x00 };
	buf_add(&pout, mark, 2);
	size_t first = HISTORY - hist_start;
	if (first > hist_len)
		first = hist_len;
	frames_add(&pout, 0, hist + hist_start, first);
	frames_add(&pout, 0, hist, hist_len - first);
}

static void close_ptm(void)
{
	if (ptm_fd >= 0)
		close(ptm_fd);
	ptm_fd = -1;
	pout.len = 0;
	memset(&pp, 0, sizeof(pp));
	if (!done_sent)
		code_queued = 0;
}

static void close_gui(void)
{
	if (gui_fd >= 0)
		close(gui_fd);
	gui_fd = -1;
	gout.len = 0;
	memset(&gp, 0, sizeof(gp));
}

static void drop_client(int i)
{
	int last = --nclients;
	close(clients[i].fd);
	if (cur_client == i)
		cur_client = -1;
	if (i != last) {
		clients[i] = clients[last];
		if (cur_client == last)
			cur_client = i;
	}
}

/* sends the next complete smc request when none is waiting for its answer */
static void next_request(void)
{
	if (outstanding)
		return;
	for (int i = 0; i < nclients; i++) {
		if (clients[i].ready) {
			clients[i].ready = 0;
			cur_client = i;
			outstanding = malloc(clients[i].len + 2);
			if (!outstanding)
				exit(1);
			memcpy(outstanding, clients[i].line, clients[i].len);
			outstanding[clients[i].len] = '\n';
			outstanding[clients[i].len + 1] = 0;
			if (gui_fd >= 0)
				buf_add(&gout, outstanding, clients[i].len + 1);
			return;
		}
	}
}

static void reply_end(void)
{
	free(outstanding);
	outstanding = NULL;
	if (cur_client >= 0)
		drop_client(cur_client);
	cur_client = -1;
	next_request();
}

static void reply_data(const unsigned char *p, size_t n)
{
	if (cur_client < 0)
		return; /* the asking smc has gone: the answer is dropped */
	if (write_full(clients[cur_client].fd, p, n) < 0)
		drop_client(cur_client);
}

/* the environment block is complete: hand it to the waiting shell */
static void env_try(void)
{
	unsigned char *p = envbuf.d, *e = envbuf.d + envbuf.len;
	if (e - p < 4)
		return;
	uint32_t n = get_be32(p);
	p += 4;
	for (uint32_t i = 0; i <= n; i++) {
		if (e - p < 4)
			return;
		uint32_t l = get_be32(p);
		if ((size_t)(e - p - 4) < l)
			return;
		p += 4 + l;
	}
	size_t used = p - envbuf.d;
	/* blob for the child: NAME=VALUE\0 ..., SM_GUI_SOCKET, \0 marks the program, program\0 */
	struct buf blob = { 0 };
	p = envbuf.d + 4;
	for (uint32_t i = 0; i <= n; i++) {
		uint32_t l = get_be32(p);
		if (i == n) {
			char gui[PATH_MAX + 16];
			int gl = snprintf(gui, sizeof(gui), "SM_GUI_SOCKET=%s", smc_path);
			buf_add(&blob, gui, gl + 1);
			buf_add(&blob, "", 1);
		}
		for (uint32_t k = 0; k < l; k++)
			if (!p[4 + k])
				p[4 + k] = ' ';
		buf_add(&blob, p + 4, l);
		buf_add(&blob, "", 1);
		p += 4 + l;
	}
	if (envw >= 0) {
		write_full(envw, blob.d, blob.len);
		close(envw);
		envw = -1;
	}
	free(blob.d);
	env_done = 1;
	size_t rest = envbuf.len - used;
	if (rest > 0)
		reply_data(envbuf.d + used, rest);
	free(envbuf.d);
	memset(&envbuf, 0, sizeof(envbuf));
}

static void ptm_frame(void)
{
	if (pp.ch == 1 && pp.smalln == 16 && master >= 0) {
		struct winsize ws;
		ws.ws_row = get_be32(pp.small);
		ws.ws_col = get_be32(pp.small + 4);
		ws.ws_xpixel = get_be32(pp.small + 8);
		ws.ws_ypixel = get_be32(pp.small + 12);
		ioctl(master, TIOCSWINSZ, &ws);
	} else if (pp.ch == 2) {
		hist_replay();
	} else if (pp.ch == 3 && pp.smalln >= 1 && master >= 0) {
		struct termios t;
		if (tcgetattr(master, &t) == 0) {
			if (pp.small[0])
				t.c_iflag |= IUTF8;
			else
				t.c_iflag &= ~IUTF8;
			tcsetattr(master, TCSANOW, &t);
		}
	}
}

static void gui_frame(void)
{
	if (gp.ch == 1 && env_done)
		reply_end();
}

/* feeds the bytes read from the app into a frame parser */
static void parse(struct parser *ps, const unsigned char *p, size_t n, int gui)
{
	for (size_t i = 0; i < n;) {
		if (ps->hdrn < 2) {
			ps->hdr[ps->hdrn++] = p[i++];
			if (ps->hdrn == 2) {
				ps->ch = ps->hdr[0] >> 4;
				ps->rem = ((ps->hdr[0] & 0xf) << 8) | ps->hdr[1];
				ps->smalln = 0;
				if (ps->rem == 0) {
					ps->hdrn = 0;
					if (gui)
						gui_frame();
					else
						ptm_frame();
				}
			}
			continue;
		}
		size_t c = n - i;
		if (c > (size_t)ps->rem)
			c = ps->rem;
		if (ps->ch == 0) {
			if (gui) {
				if (!env_done) {
					buf_add(&envbuf, p + i, c);
				} else
					reply_data(p + i, c);
			} else if (master >= 0 || in_w >= 0)
				buf_add(&kbd, p + i, c);
		} else {
			for (size_t k = 0; k < c; k++)
				if (ps->smalln < (int)sizeof(ps->small))
					ps->small[ps->smalln++] = p[i + k];
		}
		i += c;
		ps->rem -= c;
		if (ps->rem == 0) {
			ps->hdrn = 0;
			if (gui) {
				if (ps->ch == 0 && !env_done)
					env_try();
				else
					gui_frame();
			} else
				ptm_frame();
		}
	}
}

static void got_output(const unsigned char *p, size_t n)
{
	hist_add(p, n);
	if (outfile >= 0 && write_full(outfile, p, n) < 0) {
		close(outfile);
		outfile = -1;
	}
	if (ptm_fd >= 0)
		frames_add(&pout, 0, p, n);
}

static void report_and_exit(int ctlfd, int err)
{
	unsigned char b[4];
	put_be32(b, (uint32_t)(err > 0 ? -err : -1));
	write_full(ctlfd, b, 4);
	_exit(1);
}

/* the shell: waits for the environment block, then runs the program */
static void shell_child(int envr, const char *slave, int in_r, int out_w)
{
	setsid();
	if (slave) {
		int s = open(slave, O_RDWR);
		if (s < 0)
			_exit(126);
		ioctl(s, TIOCSCTTY, 0);
		dup2(s, 0);
		dup2(s, 1);
		dup2(s, 2);
		if (s > 2)
			close(s);
	} else {
		dup2(in_r, 0);
		dup2(out_w, 1);
		dup2(out_w, 2);
	}
	close_from(3, envr, -1);
	signal(SIGPIPE, SIG_DFL);
	signal(SIGHUP, SIG_DFL);
	signal(SIGCHLD, SIG_DFL);
	sigset_t all;
	sigemptyset(&all);
	sigprocmask(SIG_SETMASK, &all, NULL);

	struct buf b = { 0 };
	char tmp[4096];
	ssize_t r;
	while ((r = read(envr, tmp, sizeof(tmp))) != 0) {
		if (r < 0) {
			if (errno == EINTR)
				continue;
			break;
		}
		buf_add(&b, tmp, r);
	}
	close(envr);
	buf_add(&b, "", 1);
	/* entries up to the empty one, then the program */
	char *s = (char *)b.d, *end = (char *)b.d + b.len - 1, *prog = NULL;
	while (s < end) {
		if (!*s) {
			prog = s + 1;
			break;
		}
		char *eq = strchr(s, '=');
		if (eq) {
			*eq = 0;
			setenv(s, eq + 1, 1);
			*eq = '=';
		}
		s += strlen(s) + 1;
	}
	if (!prog || prog >= end || !*prog)
		_exit(127);
	if (!getenv("TERM"))
		setenv("TERM", "vt100", 1);
	/* the app names /data/data/<package>/bin; here smd's own directory holds smc */
	const char *path = getenv("PATH");
	if (smd_exe_dir[0]) {
		char *np;
		if (!path || !*path)
			np = str_dup(smd_exe_dir);
		else if (asprintf(&np, "%s:%s", path, smd_exe_dir) < 0)
			_exit(127);
		setenv("PATH", np, 1);
	}
	char *argv[64];
	int argc = 0;
	for (char *t = strtok(prog, " "); t && argc < 63; t = strtok(NULL, " "))
		argv[argc++] = t;
	argv[argc] = NULL;
	if (!argc)
		_exit(127);
	execvp(argv[0], argv);
	fprintf(stderr, "%s: %s\r\n", argv[0], strerror(errno));
	_exit(127);
}

static void take_fds(void)
{
	char c;
	struct iovec iov = { &c, 1 };
	union {
		struct cmsghdr h;
		char b[CMSG_SPACE(2 * sizeof(int))];
	} u;
	struct msghdr m = { 0 };
	m.msg_iov = &iov;
	m.msg_iovlen = 1;
	m.msg_control = u.b;
	m.msg_controllen = sizeof(u.b);
	ssize_t r;
	do
		r = recvmsg(ctl, &m, 0);
	while (r < 0 && errno == EINTR);
	if (r <= 0) {
		close(ctl);
		ctl = -1;
		return;
	}
	if (c == 'Q') {
		got_q = 1;
		return;
	}
	struct cmsghdr *h = CMSG_FIRSTHDR(&m);
	if (c != 'R' || !h || h->cmsg_type != SCM_RIGHTS || h->cmsg_len != CMSG_LEN(2 * sizeof(int)))
		return;
	int fds[2];
	memcpy(fds, CMSG_DATA(h), sizeof(fds));
	close_ptm();
	close_gui();
	ptm_fd = fds[0];
	gui_fd = fds[1];
	set_nonblock(ptm_fd, 1);
	set_nonblock(gui_fd, 1);
	set_cloexec(ptm_fd);
	set_cloexec(gui_fd);
	/* a request still waiting for its answer is asked again of the new app */
	if (outstanding)
		buf_add(&gout, outstanding, strlen(outstanding));
	if (done_sent)
		code_queued = 0;
	done_sent = 0;
}

static void finish_step(void)
{
	if (!(exited && out_done))
		return;
	if (ptm_fd >= 0 && !code_queued) {
		unsigned char f[6] = { 0x10, 0x04 };
		put_be32(f + 2, (uint32_t)retcode);
		buf_add(&pout, f, 6);
		code_queued = 1;
	}
	if (ptm_fd >= 0 && code_queued && pout.len == 0) {
		/* the code is out: close both connections, the app's reader ends on EOF */
		done_sent = 1;
		close_ptm();
		close_gui();
		for (int i = nclients - 1; i >= 0; i--)
			drop_client(i);
		if (ctl >= 0 && write_full(ctl, "D", 1) < 0) {
			close(ctl);
			ctl = -1;
		}
	}
}

/* once the shell is gone: 200 ms after its last output, 2 s after its exit at the most */
static long long drain_limit(long long exit_at, long long last_out)
{
	long long idle = (last_out > exit_at ? last_out : exit_at) + 200;
	long long hard = exit_at + 2000;
	return idle < hard ? idle : hard;
}

/* one poll round on the app's ptm or gui connection *fd: send what o holds, parse what comes */
static void pump(const int *fd, short rev, struct buf *o, struct parser *ps, int gui, void (*drop)(void))
{
	if (rev & POLLOUT) {
		ssize_t k = send(*fd, o->d, o->len, MSG_NOSIGNAL);
		if (k > 0)
			buf_drop(o, k);
		else if (k < 0 && errno != EAGAIN && errno != EINTR)
			drop();
	}
	if (*fd >= 0 && (rev & (POLLIN | POLLHUP | POLLERR))) {
		unsigned char tmp[4096];
		ssize_t k = read(*fd, tmp, sizeof(tmp));
		if (k > 0)
			parse(ps, tmp, k, gui);
		else if (k == 0 || (errno != EAGAIN && errno != EINTR))
			drop(); /* the app has gone: keep running and buffering */
	}
}

void supervisor_main(int ctlfd, int att, const char *sckptm, const char *sckgui, const char *out)
{
	ctl = ctlfd;
	attach = att;
	hist = malloc(HISTORY);
	if (!hist || pipe2(sigpipe_fds, O_CLOEXEC | O_NONBLOCK) < 0)
		report_and_exit(ctl, ENOMEM);
	signal(SIGCHLD, on_sigchld);
	signal(SIGPIPE, SIG_IGN);
	signal(SIGHUP, SIG_IGN);

	char *slave = NULL;
	int in_r = -1, out_w = -1;
	if (attach) {
		master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
		if (master < 0 || grantpt(master) < 0 || unlockpt(master) < 0 || !(slave = ptsname(master)))
			report_and_exit(ctl, errno);
		slave = str_dup(slave);
		struct winsize ws = { 24, 80, 0, 0 };
		ioctl(master, TIOCSWINSZ, &ws);
		out_r = master;
	} else {
		int a[2], b[2];
		if (pipe2(a, O_CLOEXEC) < 0 || pipe2(b, O_CLOEXEC) < 0)
			report_and_exit(ctl, errno);
		in_r = a[0];
		in_w = a[1];
		out_r = b[0];
		out_w = b[1];
	}
	if (out && *out)
		outfile = open(out, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0666);
	if ((ptm_fd = unix_connect(sckptm)) < 0 || (gui_fd = unix_connect(sckgui)) < 0)
		report_and_exit(ctl, errno);
	int envp[2];
	if (pipe2(envp, O_CLOEXEC) < 0)
		report_and_exit(ctl, errno);
	child = fork();
	if (child < 0)
		report_and_exit(ctl, errno);
	if (child == 0) {
		close(envp[1]);
		shell_child(envp[0], slave, in_r, out_w);
	}
	close(envp[0]);
	envw = envp[1];
	if (in_r >= 0)
		close(in_r);
	if (out_w >= 0)
		close(out_w);
	snprintf(smc_path, sizeof(smc_path), "%s/.socket_smc_%d", smd_dir, (int)child);
	smc_l = unix_listen(smc_path, 16);
	unsigned char b4[4];
	put_be32(b4, (uint32_t)child);
	write_full(ctl, b4, 4);

	set_nonblock(ptm_fd, 1);
	set_nonblock(gui_fd, 1);
	set_nonblock(out_r, 1);
	if (in_w >= 0)
		set_nonblock(in_w, 1);
	long long start = now_ms(), exit_at = 0, last_out = 0;

	for (;;) {
		finish_step();
		if (done_sent && ptm_fd < 0 && (got_q || ctl < 0))
			break;
		if (exited && out_done && ptm_fd < 0 && ctl < 0)
			break; /* nobody can take the code any more */

		struct pollfd f[16 + MAX_CLIENTS];
		int n = 0, i_sig, i_ctl = -1, i_out = -1, i_kbd = -1, i_p = -1, i_g = -1, i_l = -1, i_c0;
		f[i_sig = n++] = (struct pollfd){ sigpipe_fds[0], POLLIN, 0 };
		if (ctl >= 0)
			f[i_ctl = n++] = (struct pollfd){ ctl, POLLIN, 0 };
		if (out_r >= 0 && !out_done && (ptm_fd < 0 || pout.len < PTM_HIGH))
			f[i_out = n++] = (struct pollfd){ out_r, POLLIN, 0 };
		int kfd = master >= 0 ? master : in_w;
		if (kbd.len && kfd >= 0)
			f[i_kbd = n++] = (struct pollfd){ kfd, POLLOUT, 0 };
		if (ptm_fd >= 0)
			f[i_p = n++] = (struct pollfd){ ptm_fd, POLLIN | (pout.len ? POLLOUT : 0), 0 };
		if (gui_fd >= 0)
			f[i_g = n++] = (struct pollfd){ gui_fd, POLLIN | (gout.len ? POLLOUT : 0), 0 };
		if (smc_l >= 0 && nclients < MAX_CLIENTS)
			f[i_l = n++] = (struct pollfd){ smc_l, POLLIN, 0 };
		i_c0 = n;
		for (int i = 0; i < nclients; i++)
			f[n++] = (struct pollfd){ clients[i].fd, (clients[i].ready || i == cur_client) ? 0 : POLLIN, 0 };

		int timeout = -1;
		long long t = now_ms();
		if (envw >= 0)
			timeout = start + ENV_TIMEOUT_MS > t ? (int)(start + ENV_TIMEOUT_MS - t) : 0;
		if (exited && !out_done) {
			/* the shell is gone: drain what is left, but do not wait for background holders */
			long long lim = drain_limit(exit_at, last_out);
			int tt = lim > t ? (int)(lim - t) : 0;
			if (timeout < 0 || tt < timeout)
				timeout = tt;
		}
		int r = poll(f, n, timeout);
		if (r < 0 && errno != EINTR)
			break;
		t = now_ms();
		if (envw >= 0 && t - start >= ENV_TIMEOUT_MS) {
			close(envw); /* the shell ends without a program */
			envw = -1;
		}
		if (r < 0)
			continue;

		if (f[i_sig].revents) {
			char tmp[64];
			while (read(sigpipe_fds[0], tmp, sizeof(tmp)) > 0)
				;
			int st;
			if (!exited && waitpid(child, &st, WNOHANG) == child) {
				exited = 1;
				exit_at = t;
				retcode = WIFEXITED(st) ? WEXITSTATUS(st) : INT_MIN;
				if (envw >= 0) {
					close(envw);
					envw = -1;
				}
			}
			while (waitpid(-1, &st, WNOHANG) > 0)
				;
		}
		if (i_out >= 0 && f[i_out].revents) {
			unsigned char tmp[4096];
			ssize_t k = read(out_r, tmp, sizeof(tmp));
			if (k > 0) {
				got_output(tmp, k);
				last_out = t;
			} else if (k == 0 || (errno != EAGAIN && errno != EINTR)) {
				/* EOF, or EIO on the pty once no process holds the slave */
				if (out_r != master)
					close(out_r);
				out_r = -1;
			}
		}
		if (exited && !out_done) {
			if (out_r < 0 || t >= drain_limit(exit_at, last_out))
				out_done = 1;
		}
		if (i_kbd >= 0 && f[i_kbd].revents) {
			ssize_t k = write(kfd, kbd.d, kbd.len);
			if (k > 0)
				buf_drop(&kbd, k);
			else if (k < 0 && errno != EAGAIN && errno != EINTR) {
				kbd.len = 0;
				if (kfd == in_w) {
					close(in_w);
					in_w = -1;
				}
			}
		}
		if (i_p >= 0 && ptm_fd >= 0 && f[i_p].revents)
			pump(&ptm_fd, f[i_p].revents, &pout, &pp, 0, close_ptm);
		if (i_g >= 0 && gui_fd >= 0 && f[i_g].revents)
			pump(&gui_fd, f[i_g].revents, &gout, &gp, 1, close_gui);
		/* smc clients: read each one's request line */
		for (int i = nclients - 1; i >= 0; i--) {
			int fi = i_c0 + i;
			if (fi >= n || !f[fi].revents || f[fi].fd != clients[i].fd)
				continue;
			struct client *c = &clients[i];
			if (c->ready || i == cur_client) {
				/* waiting for its turn or its answer: only a hang-up matters */
				if (f[fi].revents & (POLLHUP | POLLERR))
					drop_client(i);
				continue;
			}
			ssize_t k = read(c->fd, c->line + c->len, sizeof(c->line) - 1 - c->len);
			if (k <= 0) {
				if (k < 0 && (errno == EAGAIN || errno == EINTR))
					continue;
				drop_client(i);
				continue;
			}
			c->len += k;
			char *nl = memchr(c->line, '\n', c->len);
			if (nl || c->len == sizeof(c->line) - 1) {
				c->len = nl ? (size_t)(nl - c->line) : c->len;
				c->ready = 1;
			}
		}
		if (i_l >= 0 && f[i_l].revents) {
			int c = accept4(smc_l, NULL, NULL, SOCK_CLOEXEC);
			if (c >= 0) {
				set_nonblock(c, 1);
				clients[nclients].fd = c;
				clients[nclients].len = 0;
				clients[nclients].ready = 0;
				nclients++;
			}
		}
		next_request();
		if (i_ctl >= 0 && ctl >= 0 && f[i_ctl].revents)
			take_fds();
	}
	if (smc_l >= 0) {
		close(smc_l);
		unlink(smc_path);
	}
	_exit(0);
}
