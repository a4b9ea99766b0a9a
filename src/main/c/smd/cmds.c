/*
 * File commands, served on the control connection and by background workers. Each one writes
 * its output lines with out_line and returns the status (0, an errno, or SM_FILE_ERROR).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <limits.h>
#include <pwd.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysmacros.h>
#include <sys/types.h>
#include <sys/wait.h>

#include "smd.h"

/* Splits argv into option letters (tokens starting with '-') and operands. */
struct opts {
	char letters[64];
	int n;
	char **ops;
};

static void parse_opts(int argc, char **argv, struct opts *o)
{
	int nl = 0, dashdash = 0;
	o->n = 0;
	o->ops = calloc(argc + 1, sizeof(char *));
	if (!o->ops)
		exit(1);
	for (int i = 1; i < argc; i++) {
		if (!dashdash && !strcmp(argv[i], "--")) {
			dashdash = 1;
		} else if (!dashdash && argv[i][0] == '-' && argv[i][1]) {
			for (const char *c = argv[i] + 1; *c && nl < (int)sizeof(o->letters) - 1; c++)
				o->letters[nl++] = *c;
		} else
			o->ops[o->n++] = argv[i];
	}
	o->letters[nl] = 0;
}

static int has(const struct opts *o, char c)
{
	return strchr(o->letters, c) != NULL;
}

static char *join(const char *dir, const char *name)
{
	char *r;
	size_t l = strlen(dir);
	if (asprintf(&r, "%s%s%s", dir, (l && dir[l - 1] == '/') ? "" : "/", name) < 0)
		exit(1);
	return r;
}

static const char *base_name(const char *p)
{
	size_t l = strlen(p);
	while (l > 1 && p[l - 1] == '/')
		l--;
	const char *s = p + l;
	while (s > p && s[-1] != '/')
		s--;
	return s;
}

/* base name without trailing slashes, malloc'ed */
static char *base_dup(const char *p)
{
	const char *b = base_name(p);
	size_t l = strlen(b);
	while (l > 1 && b[l - 1] == '/')
		l--;
	return strndup(b, l);
}

/* DST, or DST/basename(SRC) when DST is an existing directory (cp, mv, ln semantics) */
static char *target_path(const char *src, const char *dst)
{
	struct stat st;
	if (stat(dst, &st) == 0 && S_ISDIR(st.st_mode)) {
		char *b = base_dup(src);
		char *r = join(dst, b);
		free(b);
		return r;
	}
	return str_dup(dst);
}

/* ---------------- du ---------------- */

/* inodes met: hard links count once, and a directory reached again (-L loops) is skipped */
struct inode_seen {
	dev_t dev;
	ino_t ino;
	int used;
};
static struct inode_seen *seen;
static size_t nseen, capseen;

static size_t seen_slot(struct inode_seen *t, size_t cap, dev_t dev, ino_t ino)
{
	size_t h = ((size_t)ino * 2654435761u ^ (size_t)dev) & (cap - 1);
	while (t[h].used && !(t[h].dev == dev && t[h].ino == ino))
		h = (h + 1) & (cap - 1);
	return h;
}

static int already_seen(const struct stat *st)
{
	if (st->st_nlink < 2 && !S_ISDIR(st->st_mode))
		return 0;
	if ((nseen + 1) * 2 > capseen) {
		size_t nc = capseen ? capseen * 2 : 1024;
		struct inode_seen *nt = calloc(nc, sizeof(*nt));
		if (!nt)
			exit(1);
		for (size_t i = 0; i < capseen; i++)
			if (seen[i].used)
				nt[seen_slot(nt, nc, seen[i].dev, seen[i].ino)] = seen[i];
		free(seen);
		seen = nt;
		capseen = nc;
	}
	size_t h = seen_slot(seen, capseen, st->st_dev, st->st_ino);
	if (seen[h].used)
		return 1;
	seen[h].used = 1;
	seen[h].dev = st->st_dev;
	seen[h].ino = st->st_ino;
	nseen++;
	return 0;
}

/* returns KiB used by path (and below); prints entries as GNU du does */
static long long du_walk(const char *path, int deref, int all, int summary, int top, int *err)
{
	struct stat st;
	if ((deref ? stat(path, &st) : lstat(path, &st)) < 0) {
		*err = errno;
		return 0;
	}
	if (already_seen(&st))
		return 0;
	long long kib = ((long long)st.st_blocks * 512 + 1023) / 1024;
	if (S_ISDIR(st.st_mode)) {
		DIR *d = opendir(path);
		if (!d)
			*err = errno;
		else {
			struct dirent *e;
			while ((e = readdir(d)) != NULL) {
				if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
					continue;
				char *p = join(path, e->d_name);
				kib += du_walk(p, deref, all, summary, 0, err);
				free(p);
			}
			closedir(d);
		}
		if (!summary || top)
			out_line("%lld\t%s", kib, path);
	} else if (top || (all && !summary)) {
		out_line("%lld\t%s", kib, path);
	}
	return kib;
}

static int cmd_du(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = 0;
	free(seen);
	seen = NULL;
	nseen = capseen = 0;
	if (!o.n)
		o.ops[o.n++] = ".";
	for (int i = 0; i < o.n; i++)
		du_walk(o.ops[i], has(&o, 'L'), has(&o, 'a'), has(&o, 's'), 1, &err);
	free(o.ops);
	return err;
}

/* ---------------- small ones ---------------- */

static int cmd_realpath(int argc, char **argv)
{
	int err = 0;
	for (int i = 1; i < argc; i++) {
		char *r = realpath(argv[i], NULL);
		if (!r) {
			err = errno;
			continue;
		}
		out_line("%s", r);
		free(r);
	}
	return argc < 2 ? EINVAL : err;
}

/* df PATH...: "<size>\t<used>\t<available>\t<path>" in bytes */
static int cmd_df(int argc, char **argv)
{
	int err = 0;
	for (int i = 1; i < argc; i++) {
		struct statvfs s;
		if (statvfs(argv[i], &s) < 0) {
			err = errno;
			continue;
		}
		unsigned long long fr = s.f_frsize ? s.f_frsize : s.f_bsize;
		out_line("%llu\t%llu\t%llu\t%s", (unsigned long long)s.f_blocks * fr,
			(unsigned long long)(s.f_blocks - s.f_bfree) * fr, (unsigned long long)s.f_bavail * fr, argv[i]);
	}
	return err;
}

/* ln -s[f] TARGET LINK */
static int cmd_ln(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int r = 0;
	if (o.n != 2) {
		r = EINVAL;
		goto end;
	}
	char *lp = target_path(o.ops[0], o.ops[1]);
	if (has(&o, 'f')) {
		struct stat st;
		if (lstat(lp, &st) == 0 && !S_ISDIR(st.st_mode))
			unlink(lp);
	}
	if ((has(&o, 's') ? symlink(o.ops[0], lp) : link(o.ops[0], lp)) < 0)
		r = errno;
	free(lp);
end:
	free(o.ops);
	return r;
}

static int parse_owner(const char *spec, uid_t *uid, gid_t *gid)
{
	char *s = str_dup(spec), *colon = strchr(s, ':');
	if (!colon)
		colon = strchr(s, '.');
	*uid = (uid_t)-1;
	*gid = (gid_t)-1;
	int r = 0;
	if (colon)
		*colon = 0;
	if (*s) {
		char *end;
		long v = strtol(s, &end, 10);
		if (!*end)
			*uid = v;
		else {
			struct passwd *pw = getpwnam(s);
			if (!pw)
				r = EINVAL;
			else
				*uid = pw->pw_uid;
		}
	}
	if (colon && colon[1] && !r) {
		char *end;
		long v = strtol(colon + 1, &end, 10);
		if (!*end)
			*gid = v;
		else {
			struct group *g = getgrnam(colon + 1);
			if (!g)
				r = EINVAL;
			else
				*gid = g->gr_gid;
		}
	}
	free(s);
	return r;
}

static int chown_tree(const char *path, uid_t u, gid_t g, int top)
{
	int err = 0;
	if ((top ? chown(path, u, g) : lchown(path, u, g)) < 0)
		err = errno;
	struct stat st;
	if (lstat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
		DIR *d = opendir(path);
		if (!d)
			return errno;
		struct dirent *e;
		while ((e = readdir(d)) != NULL) {
			if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
				continue;
			char *p = join(path, e->d_name);
			int r = chown_tree(p, u, g, 0);
			if (r)
				err = r;
			free(p);
		}
		closedir(d);
	}
	return err;
}

/* chown [-R] SPEC PATH... (SPEC uid, :gid, uid:gid; numbers or names) */
static int cmd_chown(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = 0;
	uid_t u;
	gid_t g;
	if (o.n < 2)
		err = EINVAL;
	else if ((err = parse_owner(o.ops[0], &u, &g)) == 0) {
		for (int i = 1; i < o.n; i++) {
			int r = has(&o, 'R') ? chown_tree(o.ops[i], u, g, 1) : (chown(o.ops[i], u, g) < 0 ? errno : 0);
			if (r)
				err = r;
		}
	}
	free(o.ops);
	return err;
}

/* chmod MODE PATH... (MODE octal) */
static int cmd_chmod(int argc, char **argv)
{
	if (argc < 3)
		return EINVAL;
	char *end;
	long mode = strtol(argv[1], &end, 8);
	if (*end || mode < 0 || mode > 07777)
		return EINVAL;
	int err = 0;
	for (int i = 2; i < argc; i++)
		if (chmod(argv[i], mode) < 0)
			err = errno;
	return err;
}

static int mkdir_p(const char *path)
{
	char *p = str_dup(path);
	int err = 0;
	for (char *s = p + 1; ; s++) {
		if (*s == '/' || !*s) {
			char c = *s;
			*s = 0;
			if (mkdir(p, 0777) < 0 && errno != EEXIST)
				err = errno;
			else
				err = 0;
			*s = c;
			if (!c)
				break;
		}
	}
	struct stat st;
	if (!err) {
		if (stat(path, &st) < 0)
			err = errno;
		else if (!S_ISDIR(st.st_mode))
			err = ENOTDIR;
	}
	free(p);
	return err;
}

/* mkdir [-p] PATH... */
static int cmd_mkdir(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = o.n ? 0 : EINVAL;
	for (int i = 0; i < o.n; i++) {
		int r = has(&o, 'p') ? mkdir_p(o.ops[i]) : (mkdir(o.ops[i], 0777) < 0 ? errno : 0);
		if (r)
			err = r;
	}
	free(o.ops);
	return err;
}

/* system PROG ARG...: runs PROG (no shell), its output as lines, status = its exit code */
static int cmd_system(int argc, char **argv)
{
	if (argc < 2)
		return EINVAL;
	int p[2];
	if (pipe2(p, O_CLOEXEC) < 0)
		return errno;
	pid_t pid = fork();
	if (pid < 0) {
		int e = errno;
		close(p[0]);
		close(p[1]);
		return e;
	}
	if (pid == 0) {
		int nul = open("/dev/null", O_RDONLY);
		dup2(nul, 0);
		dup2(p[1], 1);
		dup2(p[1], 2);
		signal(SIGPIPE, SIG_DFL);
		execvp(argv[1], argv + 1);
		fprintf(stderr, "%s: %s\n", argv[1], strerror(errno));
		_exit(127);
	}
	close(p[1]);
	char buf[4096];
	char *line = NULL;
	size_t ll = 0;
	ssize_t n;
	while ((n = read(p[0], buf, sizeof(buf))) != 0) {
		if (n < 0) {
			if (errno == EINTR)
				continue;
			break;
		}
		for (ssize_t i = 0; i < n; i++) {
			if (buf[i] == '\n') {
				/* a data line must not look like a status line */
				out_line("%s%.*s", ll && line[0] == '*' ? " " : "", (int)ll, line ? line : "");
				ll = 0;
			} else {
				line = realloc(line, ll + 1);
				if (!line)
					exit(1);
				line[ll++] = buf[i];
			}
		}
	}
	if (ll)
		out_line("%s%.*s", line[0] == '*' ? " " : "", (int)ll, line);
	free(line);
	close(p[0]);
	int st;
	while (waitpid(pid, &st, 0) < 0 && errno == EINTR)
		;
	return WIFEXITED(st) ? WEXITSTATUS(st) : 128 + WTERMSIG(st);
}

/* ---------------- rm, cp, mv ---------------- */

static int rm_tree(const char *path, int recursive, int force)
{
	struct stat st;
	if (lstat(path, &st) < 0)
		return (force && errno == ENOENT) ? 0 : errno;
	if (!S_ISDIR(st.st_mode))
		return unlink(path) < 0 ? errno : 0;
	if (!recursive)
		return EISDIR;
	int err = 0;
	DIR *d = opendir(path);
	if (d) {
		struct dirent *e;
		while ((e = readdir(d)) != NULL) {
			if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
				continue;
			char *p = join(path, e->d_name);
			int r = rm_tree(p, 1, force);
			if (r)
				err = r;
			free(p);
		}
		closedir(d);
	}
	if (rmdir(path) < 0 && !err)
		err = errno;
	return err;
}

/* rm [-r] [-f] PATH... */
static int cmd_rm(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = o.n ? 0 : EINVAL;
	for (int i = 0; i < o.n; i++) {
		int r = rm_tree(o.ops[i], has(&o, 'r') || has(&o, 'R'), has(&o, 'f'));
		if (r)
			err = r;
	}
	free(o.ops);
	return err;
}

static int copy_fd(int in, int out)
{
	static char buf[65536];
	ssize_t n;
	while ((n = read(in, buf, sizeof(buf))) != 0) {
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return errno;
		}
		if (write_full(out, buf, n) < 0)
			return errno ? errno : EIO;
	}
	return 0;
}

static void keep_attrs(const char *dst, const struct stat *st, int is_link)
{
	if (lchown(dst, st->st_uid, st->st_gid) < 0) {
		/* as a plain user the owner cannot be kept: like cp -a, go on */
	}
	if (!is_link)
		chmod(dst, st->st_mode & 07777);
	struct timespec ts[2] = { st->st_atim, st->st_mtim };
	utimensat(AT_FDCWD, dst, ts, AT_SYMLINK_NOFOLLOW);
}

/* cp -a semantics: recursive, no dereference, keeps mode, owner and times when preserve */
static int copy_tree(const char *src, const char *dst, int preserve, int force, int recursive)
{
	struct stat st, dt;
	if ((preserve ? lstat(src, &st) : stat(src, &st)) < 0)
		return errno;
	int dexists = lstat(dst, &dt) == 0;
	if (dexists && dt.st_dev == st.st_dev && dt.st_ino == st.st_ino)
		return EINVAL; /* same file */
	if (S_ISDIR(st.st_mode)) {
		if (!recursive)
			return EISDIR;
		if (dexists && !S_ISDIR(dt.st_mode))
			return ENOTDIR;
		if (!dexists && mkdir(dst, (st.st_mode & 07777) | S_IRWXU) < 0)
			return errno;
		int err = 0;
		DIR *d = opendir(src);
		if (!d)
			return errno;
		struct dirent *e;
		while ((e = readdir(d)) != NULL) {
			if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
				continue;
			char *s = join(src, e->d_name), *t = join(dst, e->d_name);
			int r = copy_tree(s, t, preserve, force, recursive);
			if (r)
				err = r;
			free(s);
			free(t);
		}
		closedir(d);
		if (preserve)
			keep_attrs(dst, &st, 0);
		else if (!dexists)
			chmod(dst, st.st_mode & 07777);
		return err;
	}
	if (dexists && S_ISDIR(dt.st_mode))
		return EISDIR;
	if (S_ISLNK(st.st_mode)) {
		char target[PATH_MAX];
		ssize_t l = readlink(src, target, sizeof(target) - 1);
		if (l < 0)
			return errno;
		target[l] = 0;
		if (dexists)
			unlink(dst);
		if (symlink(target, dst) < 0)
			return errno;
		keep_attrs(dst, &st, 1);
		return 0;
	}
	if (!S_ISREG(st.st_mode)) {
		if (dexists)
			unlink(dst);
		if (mknod(dst, st.st_mode, st.st_rdev) < 0)
			return errno;
		if (preserve)
			keep_attrs(dst, &st, 0);
		return 0;
	}
	int in = open(src, O_RDONLY | O_CLOEXEC);
	if (in < 0)
		return errno;
	int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, st.st_mode & 0777);
	if (out < 0 && (force || (dexists && S_ISLNK(dt.st_mode)))) {
		unlink(dst);
		out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, st.st_mode & 0777);
	}
	if (out < 0) {
		int e = errno;
		close(in);
		return e;
	}
	int err = copy_fd(in, out);
	close(in);
	if (close(out) < 0 && !err)
		err = errno;
	if (!err) {
		if (preserve)
			keep_attrs(dst, &st, 0);
		else if (!dexists)
			chmod(dst, st.st_mode & 0777);
	}
	return err;
}

/* a directory copied to a place below itself would never end */
static int inside_itself(const char *src, const char *dst)
{
	struct stat st;
	if (lstat(src, &st) < 0 || !S_ISDIR(st.st_mode))
		return 0;
	char *rs = realpath(src, NULL);
	char parent[PATH_MAX];
	dir_of(dst, parent);
	char *rd = realpath(parent, NULL);
	int r = 0;
	if (rs && rd) {
		size_t l = strlen(rs);
		r = !strcmp(rs, "/") || (!strncmp(rd, rs, l) && (rd[l] == 0 || rd[l] == '/'));
	}
	free(rs);
	free(rd);
	return r;
}

/* cp [-a|-r|-R|-p|-f|-d] SRC... DST */
static int cmd_cp(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = 0;
	int preserve = has(&o, 'a') || has(&o, 'p');
	int recursive = has(&o, 'a') || has(&o, 'r') || has(&o, 'R');
	if (o.n < 2)
		err = EINVAL;
	else {
		struct stat st;
		int dstdir = stat(o.ops[o.n - 1], &st) == 0 && S_ISDIR(st.st_mode);
		if (o.n > 2 && !dstdir)
			err = ENOTDIR;
		for (int i = 0; !err && i < o.n - 1; i++) {
			char *t = target_path(o.ops[i], o.ops[o.n - 1]);
			int r = inside_itself(o.ops[i], t) ? EINVAL : copy_tree(o.ops[i], t, preserve, has(&o, 'f'), recursive);
			if (r)
				err = r;
			free(t);
		}
	}
	free(o.ops);
	return err;
}

/* mv SRC... DST: rename, across file systems copy and remove */
static int cmd_mv(int argc, char **argv)
{
	struct opts o;
	parse_opts(argc, argv, &o);
	int err = o.n < 2 ? EINVAL : 0;
	for (int i = 0; !err && i < o.n - 1; i++) {
		char *t = target_path(o.ops[i], o.ops[o.n - 1]);
		if (rename(o.ops[i], t) < 0) {
			err = errno;
			if (err == EXDEV) {
				struct stat st;
				if (lstat(t, &st) == 0 && S_ISDIR(st.st_mode)) {
					err = EEXIST;
				} else {
					err = copy_tree(o.ops[i], t, 1, 1, 1);
					if (!err)
						err = rm_tree(o.ops[i], 1, 0);
				}
			}
		}
		free(t);
	}
	free(o.ops);
	return err;
}

/* cat SRC > DST, keeping DST's inode, owner and mode when it exists */
static int cat_into(const char *src, const char *dst)
{
	int in = open(src, O_RDONLY | O_CLOEXEC);
	if (in < 0)
		return errno;
	int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
	if (out < 0) {
		int e = errno;
		close(in);
		return e;
	}
	int err = copy_fd(in, out);
	close(in);
	if (close(out) < 0 && !err)
		err = errno;
	return err;
}

/* dc SRC DST: cat SRC > DST */
static int cmd_dc(int argc, char **argv)
{
	if (argc != 3)
		return EINVAL;
	return cat_into(argv[1], argv[2]);
}

/* mkfifo PATH -m MODE (the operand may come first) */
static int cmd_mkfifo(int argc, char **argv)
{
	long mode = 0666;
	const char *path = NULL;
	for (int i = 1; i < argc; i++) {
		if (!strcmp(argv[i], "-m") && i + 1 < argc) {
			char *end;
			mode = strtol(argv[++i], &end, 8);
			if (*end)
				return EINVAL;
		} else if (!path)
			path = argv[i];
	}
	if (!path)
		return EINVAL;
	if (mkfifo(path, mode) < 0)
		return errno;
	/* exactly MODE: the umask must not apply, the app opens a fifo the root daemon made */
	if (chmod(path, mode) < 0)
		return errno;
	return 0;
}

/* getenv NAME: the value split at LF, one empty line when unset */
static int cmd_getenv(int argc, char **argv)
{
	if (argc != 2)
		return EINVAL;
	const char *v = getenv(argv[1]);
	if (!v)
		v = "";
	const char *s = v;
	for (;;) {
		const char *nl = strchr(s, '\n');
		if (!nl) {
			out_line("%s", s);
			break;
		}
		out_line("%.*s", (int)(nl - s), s);
		s = nl + 1;
	}
	return 0;
}

/* is FILE FIFO: the file's bytes into the fifo the app reads */
static int cmd_is(int argc, char **argv)
{
	if (argc != 3)
		return EINVAL;
	int in = open(argv[1], O_RDONLY | O_CLOEXEC);
	int err = in < 0 ? errno : 0;
	int out = open(argv[2], O_WRONLY | O_CLOEXEC);
	if (out < 0) {
		if (in >= 0)
			close(in);
		return errno;
	}
	if (in >= 0) {
		int r = copy_fd(in, out);
		/* EPIPE: the app closed its end, that ends the copy */
		if (r != EPIPE)
			err = r;
		close(in);
	}
	close(out);
	return err;
}

/* os FILE FIFO: what the app writes into the fifo goes to the file */
static int cmd_os(int argc, char **argv)
{
	if (argc != 3)
		return EINVAL;
	return cat_into(argv[2], argv[1]);
}

int run_file_command(int argc, char **argv, int *handled)
{
	static const struct {
		const char *name;
		int (*fn)(int, char **);
	} table[] = {
		{ "ls", cmd_ls }, { "du", cmd_du }, { "realpath", cmd_realpath }, { "df", cmd_df },
		{ "ln", cmd_ln }, { "chown", cmd_chown }, { "chmod", cmd_chmod }, { "mkdir", cmd_mkdir },
		{ "system", cmd_system }, { "cp", cmd_cp }, { "mv", cmd_mv }, { "rm", cmd_rm },
		{ "dc", cmd_dc }, { "mkfifo", cmd_mkfifo }, { "getenv", cmd_getenv }, { "is", cmd_is },
		{ "os", cmd_os },
	};
	for (size_t i = 0; i < sizeof(table) / sizeof(table[0]); i++) {
		if (!strcmp(argv[0], table[i].name)) {
			*handled = 1;
			return table[i].fn(argc, argv);
		}
	}
	*handled = 0;
	return SM_FILE_ERROR;
}
