/*
 * smd: the app's daemon. It connects back to the app's unix socket, serves file commands on that
 * control connection, runs scripts in pseudo-terminals (one supervisor process per script) and
 * one-request background workers.
 */
#ifndef SMD_H
#define SMD_H

#include <stdint.h>
#include <sys/types.h>

#define SMD_VERSION 3
#define SM_FILE_ERROR 20000
#define MAX_ARGS 4096
#define MAX_ARG_LEN (1 << 20)

/* sockaddr.c */
struct sockaddr_un;
int unix_addr(struct sockaddr_un *a, const char *path, int *dirfd);
int unix_connect(const char *path);                    /* fd (cloexec) or -1 */
int unix_listen(const char *path, int backlog);        /* fd (cloexec) or -1, chmod 0666 */

/* util.c */
int read_full(int fd, void *buf, size_t len);          /* 0 ok, -1 error or EOF */
int write_full(int fd, const void *buf, size_t len);   /* 0 ok, -1 error */
void put_be32(unsigned char *p, uint32_t v);
uint32_t get_be32(const unsigned char *p);
void put_be64(unsigned char *p, uint64_t v);
void dir_of(const char *path, char *out);            /* out holds PATH_MAX bytes */
int read_request(int fd, int *argc, char ***argv);     /* 0 ok, 1 EOF, -1 error */
void free_request(int argc, char **argv);
void set_nonblock(int fd, int on);
void set_cloexec(int fd);
void close_from(int lowfd, int keep1, int keep2);
char *str_dup(const char *s);

/* reply output: lines, then "*status" */
void out_begin(int fd);
void out_line(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
void out_raw(const char *data, size_t len);
void out_status(int status);

/* cmds.c: the commands every connection knows (control and bg worker) */
int run_file_command(int argc, char **argv, int *handled);

/* ls.c */
int cmd_ls(int argc, char **argv);
int ls_line(const char *path, const char *name, int sniff, char **out);

/* main.c */
extern char smd_dir[];      /* the app's data dir (where sockets live) */
extern char smd_exe_dir[];  /* where smd itself lies (added to the scripts' PATH) */

/* script.c: runs in the supervisor process, never returns */
void supervisor_main(int ctlfd, int attach, const char *sckptm, const char *sckgui, const char *outfile);

#endif
