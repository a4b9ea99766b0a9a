/*
 * smd LAUNCHSOCKET REATTACHSOCKET
 *
 * Launch (SMDaemon$SMDaemonBase.start): listens on REATTACHSOCKET, connects to the app's
 * LAUNCHSOCKET, forks, and the parent prints one line ("+<pid>", or "-<reason>" on failure).
 * The child serves the inherited connection as the control connection.
 *
 * Control connection: requests are BE32 argc, then argc strings (BE32 length + bytes), the
 * command first. Every request is answered with zero or more lines and a last line "*<status>".
 *
 * Reattach (a new app process): on REATTACHSOCKET the app writes one string, the path of its
 * listener; the daemon writes BE32 N, then per script connects twice to that path (ptm, then
 * gui) and writes BE32 pid, BE64 session, string launcher and one byte (1 = pty). Then that
 * connection is the control connection.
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
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>

#include "smd.h"

char smd_dir[PATH_MAX];
char smd_exe_dir[PATH_MAX];
static char reattach_path[PATH_MAX];
static int listen_fd = -1, ctl_fd = -1;
static int sig_fds[2];

struct script {
	pid_t shell, sup;
	long long session;
	char *launcher;
	int attach;
	int fd; /* socketpair to the supervisor */
	struct script *next;
};
static struct script *scripts;

struct bgjob {
	pid_t pid;
	struct bgjob *next;
};
static struct bgjob *bgjobs;

static void on_sigchld(int s)
{
	int e = errno;
	(void)s;
	if (write(sig_fds[1], "c", 1) < 0) {
	}
	errno = e;
}

static void remove_script(struct script *s)
{
	for (struct script **pp = &scripts; *pp; pp = &(*pp)->next) {
		if (*pp == s) {
			*pp = s->next;
			break;
		}
	}
	if (s->fd >= 0)
		close(s->fd);
	free(s->launcher);
	free(s);
}

static int remove_bgjob(pid_t pid)
{
	for (struct bgjob **pp = &bgjobs; *pp; pp = &(*pp)->next) {
		if ((*pp)->pid == pid) {
			struct bgjob *j = *pp;
			*pp = j->next;
			free(j);
			return 1;
		}
	}
	return 0;
}

static void reap(void)
{
	int st;
	pid_t p;
	while ((p = waitpid(-1, &st, WNOHANG)) > 0) {
		if (remove_bgjob(p))
			continue;
		for (struct script *s = scripts; s; s = s->next) {
			if (s->sup == p) {
				remove_script(s);
				break;
			}
		}
	}
}

/* a new process (bg worker or supervisor) keeps none of main's descriptors */
static void child_reset(void)
{
	signal(SIGCHLD, SIG_DFL);
	close(sig_fds[0]);
	close(sig_fds[1]);
	if (listen_fd >= 0)
		close(listen_fd);
	if (ctl_fd >= 0)
		close(ctl_fd);
	for (struct script *s = scripts; s; s = s->next)
		close(s->fd);
}

/* bg SOCKPATH: a worker that takes one request on its own connection */
static int cmd_bg(int argc, char **argv)
{
	if (argc != 2)
		return -1;
	pid_t pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		child_reset();
		setpgid(0, 0);
		int fd = unix_connect(argv[1]);
		if (fd < 0)
			_exit(1);
		int rargc;
		char **rargv;
		if (read_request(fd, &rargc, &rargv) != 0)
			_exit(1);
		int handled;
		out_begin(fd);
		int st = run_file_command(rargc, rargv, &handled);
		out_status(st);
		_exit(0);
	}
	setpgid(pid, pid);
	struct bgjob *j = calloc(1, sizeof(*j));
	if (!j)
		exit(1);
	j->pid = pid;
	j->next = bgjobs;
	bgjobs = j;
	return pid;
}

static int cmd_killbg(void)
{
	while (bgjobs) {
		pid_t p = bgjobs->pid;
		kill(-p, SIGKILL);
		kill(p, SIGKILL);
		while (waitpid(p, NULL, 0) < 0 && errno == EINTR)
			;
		remove_bgjob(p);
	}
	return 0;
}

/* sh|sh_bg SCKPTM SCKGUI SESSION LAUNCHER [OUTFILE]: status = the shell's pid */
static int cmd_sh(int argc, char **argv, int attach)
{
	if (argc < 5)
		return -1;
	int sv[2];
	if (socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, sv) < 0)
		return -1;
	pid_t sup = fork();
	if (sup < 0) {
		close(sv[0]);
		close(sv[1]);
		return -1;
	}
	if (sup == 0) {
		child_reset();
		close(sv[0]);
		supervisor_main(sv[1], attach, argv[1], argv[2], argc > 5 ? argv[5] : NULL);
		_exit(0);
	}
	close(sv[1]);
	unsigned char b[4];
	int pid = -1;
	if (read_full(sv[0], b, 4) == 0)
		pid = (int)get_be32(b);
	if (pid <= 0) {
		close(sv[0]);
		kill(sup, SIGKILL);
		while (waitpid(sup, NULL, 0) < 0 && errno == EINTR)
			;
		return pid < 0 ? pid : -1;
	}
	struct script *s = calloc(1, sizeof(*s));
	if (!s)
		exit(1);
	s->shell = pid;
	s->sup = sup;
	s->session = strtoll(argv[3], NULL, 10);
	s->launcher = str_dup(argv[4]);
	s->attach = attach;
	s->fd = sv[0];
	s->next = NULL;
	/* kept in start order: reattach hands them over in that order */
	struct script **pp = &scripts;
	while (*pp)
		pp = &(*pp)->next;
	*pp = s;
	return pid;
}

static struct script *find_script(pid_t shell)
{
	for (struct script *s = scripts; s; s = s->next)
		if (s->shell == shell)
			return s;
	return NULL;
}

static void serve_request(int fd, int argc, char **argv)
{
	const char *c = argv[0];
	int st;
	reap();
	out_begin(fd);
	if (!strcmp(c, "getpid")) {
		out_line("%d", (int)getpid());
		st = 0;
	} else if (!strcmp(c, "version")) {
		st = SMD_VERSION;
	} else if (!strcmp(c, "deattach") || !strcmp(c, "reattach")) {
		st = 0;
	} else if (!strcmp(c, "killpid")) {
		if (argc != 3) {
			st = EINVAL;
		} else {
			int sig = atoi(argv[1]);
			pid_t pid = atoi(argv[2]);
			if (pid <= 0) {
				st = EINVAL;
			} else if (pid == getpid()) {
				out_status(0);
				unlink(reattach_path);
				exit(0);
			} else {
				st = kill(pid, sig) < 0 ? errno : 0;
				/* a script's shell leads its own group: the group goes too */
				if (find_script(pid) && kill(-pid, sig) == 0)
					st = 0;
			}
		}
	} else if (!strcmp(c, "killbg")) {
		st = cmd_killbg();
	} else if (!strcmp(c, "getbgjobs")) {
		for (struct bgjob *j = bgjobs; j; j = j->next)
			out_line("%d\tbg", (int)j->pid);
		st = 0;
	} else if (!strcmp(c, "bg")) {
		st = cmd_bg(argc, argv);
	} else if (!strcmp(c, "sh") || !strcmp(c, "sh_bg")) {
		st = cmd_sh(argc, argv, !strcmp(c, "sh"));
	} else {
		int handled;
		st = run_file_command(argc, argv, &handled);
	}
	out_status(st);
}

static int send_fds(int sock, int a, int b)
{
	char c = 'R';
	struct iovec iov = { &c, 1 };
	union {
		struct cmsghdr h;
		char buf[CMSG_SPACE(2 * sizeof(int))];
	} u;
	memset(&u, 0, sizeof(u));
	struct msghdr m = { 0 };
	m.msg_iov = &iov;
	m.msg_iovlen = 1;
	m.msg_control = u.buf;
	m.msg_controllen = sizeof(u.buf);
	struct cmsghdr *h = CMSG_FIRSTHDR(&m);
	h->cmsg_level = SOL_SOCKET;
	h->cmsg_type = SCM_RIGHTS;
	h->cmsg_len = CMSG_LEN(2 * sizeof(int));
	int fds[2] = { a, b };
	memcpy(CMSG_DATA(h), fds, sizeof(fds));
	ssize_t r;
	do
		r = sendmsg(sock, &m, MSG_NOSIGNAL);
	while (r < 0 && errno == EINTR);
	return r == 1 ? 0 : -1;
}

static void handle_reattach(int c)
{
	unsigned char b[8];
	if (read_full(c, b, 4) < 0) {
		close(c);
		return;
	}
	uint32_t len = get_be32(b);
	if (len == 0 || len >= PATH_MAX) {
		close(c);
		return;
	}
	char path[PATH_MAX];
	if (read_full(c, path, len) < 0) {
		close(c);
		return;
	}
	path[len] = 0;
	reap();
	uint32_t n = 0;
	for (struct script *s = scripts; s; s = s->next)
		n++;
	put_be32(b, n);
	if (write_full(c, b, 4) < 0) {
		close(c);
		return;
	}
	for (struct script *s = scripts; s; s = s->next) {
		int p = unix_connect(path);
		int g = unix_connect(path);
		if (p >= 0 && g >= 0)
			send_fds(s->fd, p, g);
		if (p >= 0)
			close(p);
		if (g >= 0)
			close(g);
		struct buf_rec {
			unsigned char pid[4], session[8], len[4];
		} rec;
		put_be32(rec.pid, (uint32_t)s->shell);
		put_be64(rec.session, (uint64_t)s->session);
		size_t ll = strlen(s->launcher);
		put_be32(rec.len, (uint32_t)ll);
		unsigned char flag = s->attach ? 1 : 0;
		if (write_full(c, &rec, sizeof(rec)) < 0 || write_full(c, s->launcher, ll) < 0 || write_full(c, &flag, 1) < 0) {
			close(c);
			return;
		}
	}
	/* this connection replaces any previous control connection */
	if (ctl_fd >= 0)
		close(ctl_fd);
	ctl_fd = c;
}

static void script_message(struct script *s)
{
	char c;
	ssize_t r = read(s->fd, &c, 1);
	if (r < 0 && errno == EINTR)
		return;
	if (r == 1 && c == 'D') {
		/* the supervisor delivered the return code: it may go */
		if (write(s->fd, "Q", 1) < 0) {
		}
		remove_script(s);
	} else if (r <= 0) {
		remove_script(s);
	}
}

static void serve(void)
{
	for (;;) {
		reap();
		if (ctl_fd < 0 && !scripts && !bgjobs) {
			unlink(reattach_path);
			exit(0);
		}
		int ns = 0;
		for (struct script *s = scripts; s; s = s->next)
			ns++;
		struct pollfd *f = calloc(3 + ns, sizeof(*f));
		struct script **sv = calloc(ns + 1, sizeof(*sv));
		if (!f || !sv)
			exit(1);
		int n = 0;
		f[n++] = (struct pollfd){ sig_fds[0], POLLIN, 0 };
		f[n++] = (struct pollfd){ listen_fd, POLLIN, 0 };
		int ictl = -1;
		if (ctl_fd >= 0) {
			ictl = n;
			f[n++] = (struct pollfd){ ctl_fd, POLLIN, 0 };
		}
		int is0 = n, k = 0;
		for (struct script *s = scripts; s; s = s->next) {
			sv[k++] = s;
			f[n++] = (struct pollfd){ s->fd, POLLIN, 0 };
		}
		int r = poll(f, n, -1);
		if (r < 0) {
			free(f);
			free(sv);
			if (errno == EINTR)
				continue;
			exit(1);
		}
		if (f[0].revents) {
			char tmp[64];
			while (read(sig_fds[0], tmp, sizeof(tmp)) > 0)
				;
		}
		for (int i = 0; i < k; i++) {
			if (f[is0 + i].revents) {
				/* the table may have changed: check the entry is still there */
				for (struct script *s = scripts; s; s = s->next) {
					if (s == sv[i]) {
						script_message(s);
						break;
					}
				}
			}
		}
		if (f[1].revents) {
			int c = accept4(listen_fd, NULL, NULL, SOCK_CLOEXEC);
			if (c >= 0)
				handle_reattach(c);
		}
		if (ictl >= 0 && f[ictl].revents && ctl_fd == f[ictl].fd) {
			int argc;
			char **argv;
			int rr = read_request(ctl_fd, &argc, &argv);
			if (rr != 0) {
				/* the app has gone: scripts and workers keep the daemon alive */
				close(ctl_fd);
				ctl_fd = -1;
			} else {
				serve_request(ctl_fd, argc, argv);
				free_request(argc, argv);
			}
		}
		free(f);
		free(sv);
	}
}

int main(int argc, char **argv)
{
	if (argc < 3) {
		printf("-usage: smd LAUNCHSOCKET REATTACHSOCKET\n");
		return 1;
	}
	signal(SIGPIPE, SIG_IGN);
	snprintf(reattach_path, sizeof(reattach_path), "%s", argv[2]);
	dir_of(argv[2], smd_dir);
	char exe[PATH_MAX];
	ssize_t l = readlink("/proc/self/exe", exe, sizeof(exe) - 1);
	if (l > 0) {
		exe[l] = 0;
		dir_of(exe, smd_exe_dir);
	}
	listen_fd = unix_listen(argv[2], 16);
	if (listen_fd < 0) {
		printf("-listen: %s\n", strerror(errno));
		return 1;
	}
	ctl_fd = unix_connect(argv[1]);
	if (ctl_fd < 0) {
		printf("-connect: %s\n", strerror(errno));
		unlink(argv[2]);
		return 1;
	}
	if (pipe2(sig_fds, O_CLOEXEC | O_NONBLOCK) < 0) {
		printf("-pipe: %s\n", strerror(errno));
		return 1;
	}
	fflush(stdout);
	pid_t pid = fork();
	if (pid < 0) {
		printf("-fork: %s\n", strerror(errno));
		return 1;
	}
	if (pid > 0) {
		printf("+%d\n", (int)pid);
		fflush(stdout);
		_exit(0);
	}
	setsid();
	if (chdir("/") < 0) {
	}
	int nul = open("/dev/null", O_RDWR);
	if (nul >= 0) {
		dup2(nul, 0);
		dup2(nul, 1);
		dup2(nul, 2);
		if (nul > 2)
			close(nul);
	}
	signal(SIGHUP, SIG_IGN);
	struct sigaction sa;
	memset(&sa, 0, sizeof(sa));
	sa.sa_handler = on_sigchld;
	sa.sa_flags = SA_RESTART | SA_NOCLDSTOP;
	sigaction(SIGCHLD, &sa, NULL);
	serve();
	return 0;
}
