/*
 * An ApiResult response that gives a lock's ID, lock number and install status, all as plain
 * strings. It has read and write accessors with no checks, so status values are left to callers.
 */
package cn.lorbevio.locker.bean;

import cn.lorbevio.locker.api.http.ApiResult;

/**
 * desc: 锁安装状态
 */

public class LockInstallStatusBean extends ApiResult {
    private String id;           // 锁ID
    private String lock_no;      // 锁号
    private String status;       // 安装状态

    public String getId() {
        return id;
    }

    public String getLock_no() {
        return lock_no;
    }

    public String getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLock_no(String lock_no) {
        this.lock_no = lock_no;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
