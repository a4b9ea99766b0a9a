/*
 * smc COMMAND [ARG...]: a script's request to the app's GUI. The request line goes to the
 * script's smc socket ($SM_GUI_SOCKET, made by smd), which hands it to the app's gui channel;
 * the answer comes back on the same connection, which smd closes after it.
 *
 *   smc cp|mv|rm|mkdir|pick|playFile ARG...  -> "smc_<cmd> ARG..." (each ARG escaped: ESC ESC,
 *       ESC s for space, ESC n for LF, ESC t for TAB). The answer is "RES:<x>" lines (x on
 *       stdout), "ERROR:<x>" lines (x on stderr) and a last line with the exit code.
 *   smc showToastLong|showToastShort TEXT... -> the words joined by spaces; no answer printed.
 *   smc show...Dialog ARG...                -> ARGs holding spaces are quoted; the answer (y, n,
 *       the typed text, the chosen index...) is printed as it comes.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <fcntl.h>

struct buf {
	char *d;
	size_t len, cap;
};

static void add(struct buf *b, const char *p, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		size_t c = (b->len + n + 1) * 2;
		char *nd = realloc(b->d, c);
		if (!nd)
			exit(1);
		b->d = nd;
		b->cap = c;
	}
	memcpy(b->d + b->len, p, n);
	b->len += n;
	b->d[b->len] = 0;
}

static void adds(struct buf *b, const char *s)
{
	add(b, s, strlen(s));
}

static void add_escaped(struct buf *b, const char *s)
{
	for (; *s; s++) {
		switch (*s) {
		case 27:
			add(b, "\033\033", 2);
			break;
		case ' ':
			add(b, "\033s", 2);
			break;
		case '\n':
			add(b, "\033n", 2);
			break;
		case '\t':
			add(b, "\033t", 2);
			break;
		default:
			add(b, s, 1);
		}
	}
}

/* the request is one line: line feeds inside a dialog's text become spaces */
static void add_flat(struct buf *b, const char *s)
{
	for (; *s; s++)
		add(b, *s == '\n' || *s == '\r' ? " " : s, 1);
}

#include "../smd/sockaddr.c"

static int is_file_command(const char *c)
{
	static const char *names[] = { "cp", "mv", "rm", "mkdir", "pick", "playFile" };
	for (size_t i = 0; i < sizeof(names) / sizeof(names[0]); i++)
		if (!strcmp(c, names[i]))
			return 1;
	return 0;
}

int main(int argc, char **argv)
{
	if (argc < 2) {
		fprintf(stderr, "usage: smc COMMAND [ARG...]\n"
			"  smc cp|mv [-r|-a] URI... DESTURI, smc rm [-r] URI..., smc mkdir URI...\n"
			"  smc pick -f|-F|-d|-D|-A [DIR], smc playFile [-bg] FILE\n"
			"  smc showToastShort|showToastLong TEXT\n"
			"  smc showOkDialog|showYesNoDialog [TITLE] MESSAGE\n"
			"  smc showSpinnerDialog|showSpinnerMultiselectDialog [-s N]... TITLE ITEM...\n"
			"  smc showInputDialog|showInputPasswordDialog [-d DEFAULT] [TITLE] MESSAGE [HINT] [DEFAULT]\n");
		return 2;
	}
	const char *sock = getenv("SM_GUI_SOCKET");
	if (!sock || !*sock) {
		fprintf(stderr, "smc: SM_GUI_SOCKET is not set (run it from a script started by the app)\n");
		return 2;
	}
	const char *cmd = argv[1];
	int smc_mode = is_file_command(cmd) || !strncmp(cmd, "smc_", 4);
	int toast = !strcmp(cmd, "showToastLong") || !strcmp(cmd, "showToastShort");
	struct buf line = { 0 };
	if (smc_mode) {
		if (strncmp(cmd, "smc_", 4))
			adds(&line, "smc_");
		add_escaped(&line, cmd);
		for (int i = 2; i < argc; i++) {
			if (!*argv[i])
				continue;
			adds(&line, " ");
			add_escaped(&line, argv[i]);
		}
	} else {
		if (!toast && argc < 3) {
			fprintf(stderr, "smc: %s needs arguments\n", cmd);
			return 2;
		}
		add_flat(&line, cmd);
		adds(&line, " ");
		for (int i = 2; i < argc; i++) {
			if (i > 2)
				adds(&line, " ");
			if (!toast && (strchr(argv[i], ' ') || argv[i][0] == '"')) {
				adds(&line, "\"");
				add_flat(&line, argv[i]);
				adds(&line, "\"");
			} else
				add_flat(&line, argv[i]);
		}
	}
	adds(&line, "\n");

	int fd = unix_connect(sock);
	if (fd < 0) {
		fprintf(stderr, "smc: unable to connect to %s: %s\n", sock, strerror(errno));
		return 2;
	}
	for (size_t off = 0; off < line.len;) {
		ssize_t w = write(fd, line.d + off, line.len - off);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0) {
			fprintf(stderr, "smc: %s\n", strerror(errno));
			return 2;
		}
		off += w;
	}
	struct buf reply = { 0 };
	char tmp[4096];
	for (;;) {
		ssize_t r = read(fd, tmp, sizeof(tmp));
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			break;
		add(&reply, tmp, r);
	}
	close(fd);
	if (!smc_mode) {
		if (!toast && reply.len)
			fwrite(reply.d, 1, reply.len, stdout);
		return 0;
	}
	/* RES:/ERROR: lines, the last line is the code */
	int code = 1;
	char *s = reply.d;
	while (s && *s) {
		char *nl = strchr(s, '\n');
		if (nl)
			*nl = 0;
		if (!strncmp(s, "RES:", 4)) {
			printf("%s\n", s + 4);
		} else if (!strncmp(s, "ERROR:", 6)) {
			fprintf(stderr, "%s\n", s + 6);
		} else if (*s) {
			char *end;
			long v = strtol(s, &end, 10);
			code = (*end || v < 0 || v > 255) ? 1 : (int)v;
		}
		s = nl ? nl + 1 : NULL;
	}
	return code;
}
