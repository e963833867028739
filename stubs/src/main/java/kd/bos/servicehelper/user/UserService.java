// Stand-in for the host platform: the user service a filter builder is given to resolve user-dependent values.
package kd.bos.servicehelper.user;

public class UserService {
}
