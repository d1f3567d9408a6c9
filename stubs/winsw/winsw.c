/*
 * Stand-in for WinSW, the Windows service control manager and the BLine_Service.exe launcher,
 * which do not run on Linux. It is not the real wrapper: it does only what the project needs to
 * install, start, stop and remove its service here.
 *
 * As <dir>/<name>.exe COMMAND it reads <dir>/<name>.xml and keeps its state beside it:
 *   install    records the service as installed (<name>.installed)
 *   uninstall  removes that record
 *   start      runs <executable> (%BASE% = <dir>) in <workingdirectory> as its child, keeps its
 *              own PID in <name>.pid, passes SIGTERM on and exits with the child's exit code
 *   stop       sends SIGTERM to the running wrapper and waits until it has gone
 * As BLine_Service.exe it starts $JAVA_HOME/bin/java -jar blineserver.jar from beside itself.
 */
#include <errno.h>
#include <libgen.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

static pid_t child;

static void forward(int sig) {
    if (child > 0) {
        kill(child, sig);
    }
}

/* Runs argv as a child in workdir, passes SIGTERM on and returns its exit code. */
static int run(char *const argv[], const char *workdir) {
    signal(SIGTERM, forward);
    child = fork();
    if (child == 0) {
        if (workdir && chdir(workdir) != 0) {
            perror(workdir);
            _exit(1);
        }
        execvp(argv[0], argv);
        perror(argv[0]);
        _exit(127);
    }
    int status;
    while (waitpid(child, &status, 0) < 0) {
        if (errno != EINTR) {
            return 1;
        }
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

/* The text of the first <tag> element in xml, or NULL. */
static char *element(const char *xml, const char *tag) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *start = strstr(xml, open);
    const char *end = start ? strstr(start, close) : NULL;
    if (!end) {
        return NULL;
    }
    start += strlen(open);
    return strndup(start, end - start);
}

static char *read_file(const char *path) {
    FILE *file = fopen(path, "r");
    if (!file) {
        return NULL;
    }
    char *text = calloc(1, 1 << 20);
    fread(text, 1, (1 << 20) - 1, file);
    fclose(file);
    return text;
}

static pid_t running_pid(const char *pid_file) {
    FILE *file = fopen(pid_file, "r");
    int pid = 0;
    if (file) {
        if (fscanf(file, "%d", &pid) != 1) {
            pid = 0;
        }
        fclose(file);
    }
    return pid > 0 && kill(pid, 0) == 0 ? pid : 0;
}

int main(int argc, char **argv) {
    char self[PATH_MAX];
    ssize_t length = readlink("/proc/self/exe", self, sizeof self - 1);
    if (length < 0) {
        perror("/proc/self/exe");
        return 1;
    }
    self[length] = '\0';
    char *dir = strdup(dirname(strdup(self)));
    char *name = basename(strdup(self));

    if (strcmp(name, "BLine_Service.exe") == 0) {
        char java[PATH_MAX], jar[PATH_MAX];
        const char *java_home = getenv("JAVA_HOME");
        snprintf(java, sizeof java, "%s%s", java_home ? java_home : "", java_home ? "/bin/java" : "java");
        snprintf(jar, sizeof jar, "%s/blineserver.jar", dir);
        char *const command[] = {java, "-jar", jar, NULL};
        return run(command, NULL);
    }

    char *dot = strrchr(name, '.');
    if (dot && dot > name) {
        *dot = '\0';
    }
    char stem[PATH_MAX], xml_file[PATH_MAX + 8], marker[PATH_MAX + 16], pid_file[PATH_MAX + 8];
    snprintf(stem, sizeof stem, "%s/%s", dir, name);
    snprintf(xml_file, sizeof xml_file, "%s.xml", stem);
    snprintf(marker, sizeof marker, "%s.installed", stem);
    snprintf(pid_file, sizeof pid_file, "%s.pid", stem);
    const char *command = argc > 1 ? argv[1] : "";
    int installed = access(marker, F_OK) == 0;

    if (strcmp(command, "install") == 0) {
        char *xml = read_file(xml_file);
        char *id = xml ? element(xml, "id") : NULL;
        if (!id || !element(xml, "executable")) {
            fprintf(stderr, "%s cannot be read or lacks <id> or <executable>\n", xml_file);
            return 1;
        }
        if (installed) {
            fprintf(stderr, "Service '%s' is already installed\n", id);
            return 1;
        }
        FILE *file = fopen(marker, "w");
        if (!file) {
            perror(marker);
            return 1;
        }
        fclose(file);
        printf("Service '%s' was installed\n", id);
    } else if (strcmp(command, "uninstall") == 0) {
        if (!installed || unlink(marker) != 0) {
            fprintf(stderr, "Service '%s' is not installed\n", name);
            return 1;
        }
        printf("Service '%s' was uninstalled\n", name);
    } else if (strcmp(command, "start") == 0) {
        char *xml = read_file(xml_file);
        char *executable = xml ? element(xml, "executable") : NULL;
        if (!installed || !executable) {
            fprintf(stderr, "Service '%s' is not installed\n", name);
            return 1;
        }
        char path[PATH_MAX];
        char *base = strstr(executable, "%BASE%");
        if (base) {
            *base = '\0';
            snprintf(path, sizeof path, "%s%s%s", executable, dir, base + 6);
        } else {
            snprintf(path, sizeof path, "%s", executable);
        }
        FILE *file = fopen(pid_file, "w");
        if (file) {
            fprintf(file, "%d\n", getpid());
            fclose(file);
        }
        char *const service[] = {path, NULL};
        int code = run(service, element(xml, "workingdirectory"));
        unlink(pid_file);
        printf("Service '%s' exited with code %d\n", name, code);
        return code;
    } else if (strcmp(command, "stop") == 0) {
        pid_t pid = running_pid(pid_file);
        if (!pid) {
            fprintf(stderr, "Service '%s' is not running\n", name);
            return 1;
        }
        kill(pid, SIGTERM);
        while (kill(pid, 0) == 0) {
            usleep(100000);
        }
        printf("Service '%s' was stopped\n", name);
    } else {
        fprintf(stderr, "Usage: %s install|uninstall|start|stop\n", name);
        return 1;
    }
    return 0;
}
