/*
 * libping: com.network.NetPing.Ping(filesDir, tag, ip). Sends one echo request to ip with the
 * system's ping, its report written to filesDir/tag.ping; 1 when ip answers, else 0. Only a
 * numeric IPv4 or IPv6 address is accepted.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <stdio.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_network_NetPing_Ping(JNIEnv *env, jobject self, jstring src_dir,
		jstring tag, jstring ip)
{
	unsigned char addr[16];
	char report[1024];
	const char *dir, *name, *host;
	int status = -1, fd;
	pid_t pid;
	if (src_dir == NULL || tag == NULL || ip == NULL)
		return 0;
	dir = (*env)->GetStringUTFChars(env, src_dir, NULL);
	name = (*env)->GetStringUTFChars(env, tag, NULL);
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	snprintf(report, sizeof(report), "%s/%s.ping", dir, name);
	if (inet_pton(AF_INET, host, addr) == 1 || inet_pton(AF_INET6, host, addr) == 1) {
		pid = fork();
		if (pid == 0) {
			fd = open(report, O_WRONLY | O_CREAT | O_TRUNC, 0644);
			if (fd < 0)
				fd = open("/dev/null", O_WRONLY);
			dup2(fd, 1);
			dup2(fd, 2);
			execlp("ping", "ping", "-c", "1", "-W", "1", host, (char *)NULL);
			_exit(127);
		}
		if (pid > 0)
			waitpid(pid, &status, 0);
	}
	(*env)->ReleaseStringUTFChars(env, src_dir, dir);
	(*env)->ReleaseStringUTFChars(env, tag, name);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	return (status >= 0 && WIFEXITED(status) && WEXITSTATUS(status) == 0) ? 1 : 0;
}
