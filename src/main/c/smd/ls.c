/*
 * ls in the one format the app parses (FilerootFile.parseLSout): TAB separated fields,
 *   regular, dir, fifo, socket: PERMS USER GROUP SIZE DATE MIME NAME
 *   char and block devices:     PERMS USER GROUP MAJOR MINOR DATE MIME NAME
 *   symbolic links:             PERMS USER GROUP DATE MIME NAME TARGET
 * DATE is "yyyy-MM-dd HH:mm&<mtime in ms>". NAME and TARGET escape ESC, TAB and LF with ESC.
 * Listings carry the mime "UND" (the app sniffs those rows later through ls -l -d).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

#include "smd.h"

static void perms_str(mode_t m, char *p)
{
	p[0] = S_ISDIR(m) ? 'd' : S_ISLNK(m) ? 'l' : S_ISCHR(m) ? 'c' : S_ISBLK(m) ? 'b' :
		S_ISFIFO(m) ? 'p' : S_ISSOCK(m) ? 's' : '-';
	p[1] = m & S_IRUSR ? 'r' : '-';
	p[2] = m & S_IWUSR ? 'w' : '-';
	p[3] = m & S_ISUID ? (m & S_IXUSR ? 's' : 'S') : (m & S_IXUSR ? 'x' : '-');
	p[4] = m & S_IRGRP ? 'r' : '-';
	p[5] = m & S_IWGRP ? 'w' : '-';
	p[6] = m & S_ISGID ? (m & S_IXGRP ? 's' : 'S') : (m & S_IXGRP ? 'x' : '-');
	p[7] = m & S_IROTH ? 'r' : '-';
	p[8] = m & S_IWOTH ? 'w' : '-';
	p[9] = m & S_ISVTX ? (m & S_IXOTH ? 't' : 'T') : (m & S_IXOTH ? 'x' : '-');
	p[10] = 0;
}

/* small caches: a listing asks for the same few owners again and again */
#define NCACHE 16
static struct { unsigned id; char name[64]; int used; } ucache[NCACHE], gcache[NCACHE];
static int unext, gnext;

static const char *id_name(unsigned id, int group)
{
	typeof(ucache[0]) *c = group ? gcache : ucache;
	int *next = group ? &gnext : &unext;
	for (int i = 0; i < NCACHE; i++)
		if (c[i].used && c[i].id == id)
			return c[i].name;
	const char *n = NULL;
	if (group) {
		struct group *g = getgrgid(id);
		if (g)
			n = g->gr_name;
	} else {
		struct passwd *pw = getpwuid(id);
		if (pw)
			n = pw->pw_name;
	}
	int slot = (*next)++ % NCACHE;
	c[slot].used = 1;
	c[slot].id = id;
	if (n && *n && strlen(n) < sizeof(c[slot].name))
		strcpy(c[slot].name, n);
	else
		snprintf(c[slot].name, sizeof(c[slot].name), "%u", id);
	return c[slot].name;
}

static char *escape(const char *s)
{
	size_t n = strlen(s);
	char *r = malloc(n * 2 + 1), *p = r;
	if (!r)
		exit(1);
	for (; *s; s++) {
		if (*s == 27) {
			*p++ = 27;
			*p++ = 27;
		} else if (*s == '\t') {
			*p++ = 27;
			*p++ = 't';
		} else if (*s == '\n') {
			*p++ = 27;
			*p++ = 'n';
		} else
			*p++ = *s;
	}
	*p = 0;
	return r;
}

static unsigned le32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned)p[3] << 24);
}

/* The file's kind from its first bytes, in the names MimeType knows. */
static const char *sniff(const char *path, const struct stat *st)
{
	if (S_ISDIR(st->st_mode))
		return "application/x-directory";
	if (!S_ISREG(st->st_mode) || st->st_size == 0)
		return "UNK";
	int fd = open(path, O_RDONLY | O_NONBLOCK | O_NOFOLLOW | O_CLOEXEC);
	if (fd < 0)
		return "UNK";
	unsigned char b[512];
	memset(b, 0, sizeof(b));
	ssize_t n = 0, r;
	while (n < (ssize_t)sizeof(b) && (r = read(fd, b + n, sizeof(b) - n)) > 0)
		n += r;
	close(fd);
	if (n >= 4 && !memcmp(b, "\177ELF", 4))
		return "application/x-executable";
	if (n >= 2 && b[0] == '#' && b[1] == '!')
		return "text/script";
	if (n >= 4 && !memcmp(b, "PK\3\4", 4))
		return "application/zip";
	if (n >= 2 && b[0] == 0x1f && b[1] == 0x8b)
		return "SMWPRcompressed/gzip";
	if (n >= 3 && !memcmp(b, "BZh", 3))
		return "SMWPRcompressed/bzip2";
	if (n >= 262 && !memcmp(b + 257, "ustar", 5))
		return "SMWPRcompressed/tar";
	if (n >= 6 && !memcmp(b, "Rar!\032\007", 6))
		return "SMWPRcompressed/rar";
	if (n >= 11 && le32(b) <= 5 && le32(b + 4) == 1 && b[8] == 0xff && b[9] == 0xff && b[10] == 0)
		return "application/x-yaffs2-flashimage";
	if (n >= 8 && !memcmp(b, "\211PNG\r\n\032\n", 8))
		return "image/png";
	if (n >= 3 && b[0] == 0xff && b[1] == 0xd8 && b[2] == 0xff)
		return "image/jpeg";
	if (n >= 6 && (!memcmp(b, "GIF87a", 6) || !memcmp(b, "GIF89a", 6)))
		return "image/gif";
	if (n >= 14 && b[0] == 'B' && b[1] == 'M' && le32(b + 2) == (unsigned)st->st_size)
		return "image/bmp";
	if (n >= 3 && !memcmp(b, "ID3", 3))
		return "audio/mpeg";
	if (n >= 4 && !memcmp(b, "fLaC", 4))
		return "audio/flac";
	if (n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4))
		return "audio/x-wav";
	if (n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "AVI ", 4))
		return "video/x-msvideo";
	if (n >= 4 && !memcmp(b, "OggS", 4))
		return "application/ogg";
	if (n >= 12 && !memcmp(b + 4, "ftyp", 4))
		return (!memcmp(b + 8, "M4A", 3) || !memcmp(b + 8, "M4B", 3)) ? "audio/mp4" :
			!memcmp(b + 8, "3gp", 3) ? "video/3gpp" : "video/mp4";
	if (n >= 4 && b[0] == 0x1a && b[1] == 0x45 && b[2] == 0xdf && b[3] == 0xa3)
		return "video/x-matroska";
	if (n >= 2 && b[0] == 0xff && (b[1] & 0xe0) == 0xe0 && (b[1] & 0x06) != 0)
		return "audio/mpeg";
	return "UNK";
}

/*
 * One line for path (lstat), showing name. sniff: guess the mime from the content, else "UND".
 * Returns 0 and a malloc'ed line, or an errno.
 */
int ls_line(const char *path, const char *name, int sniff_mime, char **out)
{
	struct stat st;
	if (lstat(path, &st) < 0)
		return errno;
	char perms[11], date[64];
	perms_str(st.st_mode, perms);
	struct tm tm;
	time_t t = st.st_mtim.tv_sec;
	localtime_r(&t, &tm);
	size_t dl = strftime(date, sizeof(date), "%Y-%m-%d %H:%M", &tm);
	snprintf(date + dl, sizeof(date) - dl, "&%lld",
		(long long)st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000);
	char *ename = escape(name);
	const char *user = id_name(st.st_uid, 0);
	char group[64];
	snprintf(group, sizeof(group), "%s", id_name(st.st_gid, 1));
	const char *mime = S_ISLNK(st.st_mode) || S_ISCHR(st.st_mode) || S_ISBLK(st.st_mode) ? "UNK" :
		sniff_mime ? sniff(path, &st) : "UND";
	int r;
	if (S_ISLNK(st.st_mode)) {
		char target[4096];
		ssize_t tl = readlink(path, target, sizeof(target) - 1);
		target[tl < 0 ? 0 : tl] = 0;
		char *etarget = escape(target);
		r = asprintf(out, "%s\t%s\t%s\t%s\t%s\t%s\t%s", perms, user, group, date, mime, ename, etarget);
		free(etarget);
	} else if (S_ISCHR(st.st_mode) || S_ISBLK(st.st_mode)) {
		r = asprintf(out, "%s\t%s\t%s\t%u\t%u\t%s\t%s\t%s", perms, user, group,
			major(st.st_rdev), minor(st.st_rdev), date, mime, ename);
	} else {
		r = asprintf(out, "%s\t%s\t%s\t%lld\t%s\t%s\t%s", perms, user, group,
			(long long)st.st_size, date, mime, ename);
	}
	free(ename);
	return r < 0 ? ENOMEM : 0;
}

/* NAME as the app expects for an operand: the text after its last '/', empty for "/" */
static const char *base_of(const char *path)
{
	const char *s = strrchr(path, '/');
	return s ? s + 1 : path;
}

static int list_dir(const char *dir, int all)
{
	DIR *d = opendir(dir);
	if (!d)
		return errno;
	struct dirent *e;
	size_t dl = strlen(dir);
	int sep = dl > 0 && dir[dl - 1] != '/';
	while ((e = readdir(d)) != NULL) {
		if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
			continue;
		if (!all && e->d_name[0] == '.')
			continue;
		char *path;
		if (asprintf(&path, "%s%s%s", dir, sep ? "/" : "", e->d_name) < 0)
			continue;
		char *line;
		if (ls_line(path, e->d_name, 0, &line) == 0) {
			out_line("%s", line);
			free(line);
		}
		free(path);
	}
	closedir(d);
	return 0;
}

/* ls [-l] [-a] [-d] PATH...: options may be combined (-la). */
int cmd_ls(int argc, char **argv)
{
	int all = 0, dirself = 0, status = 0, operands = 0;
	for (int i = 1; i < argc; i++) {
		if (argv[i][0] == '-' && argv[i][1]) {
			for (const char *o = argv[i] + 1; *o; o++) {
				if (*o == 'a')
					all = 1;
				else if (*o == 'd')
					dirself = 1;
			}
		}
	}
	for (int i = 1; i < argc; i++) {
		if (argv[i][0] == '-' && argv[i][1])
			continue;
		operands++;
		const char *p = argv[i];
		struct stat st;
		if (lstat(p, &st) < 0) {
			status = errno;
			continue;
		}
		if (!dirself && S_ISDIR(st.st_mode)) {
			int r = list_dir(p, all);
			if (r)
				status = r;
		} else {
			char *line;
			int r = ls_line(p, base_of(p), 1, &line);
			if (r) {
				status = r;
				continue;
			}
			out_line("%s", line);
			free(line);
		}
	}
	if (!operands)
		status = list_dir(".", all);
	return status;
}
