package cn.lorbevio.locker.config;

/**
 * The user's right on a lock: owner (auth_type 20), manager (may authorise others), or normal member.
 */
public enum LockAuthType {
    OWENR,
    MANAGER,
    NORMAL
}
