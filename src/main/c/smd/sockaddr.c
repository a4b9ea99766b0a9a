/*
 * unix_addr: a unix socket address for any path. sun_path holds 107 bytes; a longer path (the
 * app's data dir can be deep) is reached through its directory's descriptor, as
 * /proc/self/fd/N/name. The caller closes *dirfd (>= 0) after bind or connect.
 * unix_connect and unix_listen make the sockets on such addresses.
 * Used by smd, and included by smc and libsm; plain C with no smd dependencies.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>

int unix_addr(struct sockaddr_un *a, const char *path, int *dirfd)
{
	memset(a, 0, sizeof(*a));
	a->sun_family = AF_UNIX;
	*dirfd = -1;
	if (strlen(path) < sizeof(a->sun_path)) {
		strcpy(a->sun_path, path);
		return 0;
	}
	const char *slash = strrchr(path, '/');
	if (!slash) {
		errno = ENAMETOOLONG;
		return -1;
	}
	char *dir = strndup(path, slash == path ? 1 : (size_t)(slash - path));
	if (!dir)
		return -1;
	*dirfd = open(dir, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
	free(dir);
	if (*dirfd < 0)
		return -1;
	if ((size_t)snprintf(a->sun_path, sizeof(a->sun_path), "/proc/self/fd/%d/%s", *dirfd, slash + 1) >= sizeof(a->sun_path)) {
		close(*dirfd);
		*dirfd = -1;
		errno = ENAMETOOLONG;
		return -1;
	}
	return 0;
}

int unix_connect(const char *path)
{
	struct sockaddr_un a;
	int dirfd;
	if (unix_addr(&a, path, &dirfd) < 0)
		return -1;
	int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd >= 0) {
		int r;
		do
			r = connect(fd, (struct sockaddr *)&a, sizeof(a));
		while (r < 0 && errno == EINTR);
		if (r < 0) {
			int e = errno;
			close(fd);
			fd = -1;
			errno = e;
		}
	}
	if (dirfd >= 0) {
		int e = errno;
		close(dirfd);
		errno = e;
	}
	return fd;
}

int unix_listen(const char *path, int backlog)
{
	struct sockaddr_un a;
	int dirfd;
	if (unix_addr(&a, path, &dirfd) < 0)
		return -1;
	unlink(path);
	int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd >= 0) {
		if (bind(fd, (struct sockaddr *)&a, sizeof(a)) < 0 || chmod(path, 0666) < 0 || listen(fd, backlog) < 0) {
			int e = errno;
			close(fd);
			unlink(path);
			fd = -1;
			errno = e;
		}
	}
	if (dirfd >= 0) {
		int e = errno;
		close(dirfd);
		errno = e;
	}
	return fd;
}
