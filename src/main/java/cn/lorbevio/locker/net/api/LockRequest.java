/*
 * Collects the lock management endpoints: adding, listing, viewing, editing, transferring,
 * resetting and deleting locks, plus voice configuration, push and unlock history, favourites, and
 * power and open-history uploads. Each method writes its arguments as form fields onto the
 * caller's DefaultHttpRequest and finishes with post. Only addLock transforms an argument first,
 * Base64-encoding the key bytes. Several edits share lock/edit.do and are told apart by op_type,
 * so callers that pass opType must match it to the field being sent.
 */
package cn.lorbevio.locker.net.api;

import android.util.Base64;

import cn.lorbevio.locker.bean.result.BindLockResult;
import cn.lorbevio.locker.bean.result.DeviceLock;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.bean.result.LockerVoiceConfigResult;
import cn.lorbevio.locker.bean.result.NotificationResult;
import cn.lorbevio.locker.bean.result.UnLockHistoryResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class LockRequest {
    /**
     * 添加门锁
     */
    public static void addLock(String lockNo, short hardwareVersion, short softwareVersion, int type, byte[] data, DefaultHttpRequest<BindLockResult> request) {
        // NO_WRAP keeps the Base64 text on one line, so the key travels as a single form value
        // without embedded line breaks.
        String encodeData = Base64.encodeToString(data, Base64.NO_WRAP);
        // The lock number is sent twice, as lock_no and as remark_name, so a newly added lock
        // starts with its number as its display name; the short version fields and the int type
        // are passed without converting them to strings first.
        request.addParam("lock_no", lockNo)
                .addParam("remark_name", lockNo)
                .addParam("hardware_version", hardwareVersion)
                .addParam("software_version", softwareVersion)
                .addParam("type", type)
                .addParam("lock_key", encodeData)
                .post("lock/add.do");
    }


    /**********************************************
     * 门锁版本信息及语音配置接口
     **********************************************/

    /**
     * 门锁参数值修改
     */
    public static void setLockVoiceConfig(String lockId, String paramsConf, DefaultHttpRequest<Object> request) {
        // params_conf is passed through as one preformatted string;
        // LockSettingRequest.setLockVoiceConfig posts this same endpoint, but here the request is
        // typed to Object.
        request
                .addParam("lock_id", lockId)
                .addParam("params_conf", paramsConf)
                .post("lock/lock_voice_config_edit.do");
    }

    /**
     * 获取门锁安装状态
     * lock_nos 锁编号，多个以英文逗号(,)隔开
     */
    public static void getLockInstallStatus(String lockNos, DefaultHttpRequest<LockInstallStatusBean> request) {
        // Several lock numbers go in one string separated by commas; for example, "A1,B2" asks
        // about two locks in one call.
        request
                .addParam("lock_nos", lockNos)
                .post("lock/qry_status.do");
    }


    /**********************************************
     * 门锁基本设置接口
     **********************************************/
    //删除门锁
    public static void deleteLock(String lockId, String opType, String clearRecord, DefaultHttpRequest<Object> request) {
        // op_type and clear_record are forwarded unchecked, exactly as the caller supplies them.
        request.addParam("lock_id", lockId).addParam("op_type", opType).addParam("clear_record", clearRecord).post("lock/delete.do");
    }

    /**
     * 门锁列表
     */
    public static void getLockList(final String curPage, final String pageSize, String keyword, DefaultHttpRequest<DeviceLock> request) {
        // Paging values arrive as strings, so callers format the page number and page size
        // themselves before the call.
        request.addParam("current_page", curPage)
                .addParam("page_size", pageSize)
                .addParam("keyword", keyword)
                .post("lock/list.do");
    }

    /**
     * 门锁详情
     *
     * @param lockId 门锁id
     */
    public static void getLockDetail(String lockId, DefaultHttpRequest<LockDetailInfoResult> request) {
        request
                .addParam("lock_id", lockId)
                .post("lock/view.do");
    }


    /*******************************
     * 门锁推送消息相关
     *************************************/
    /**
     * 门锁推送信息列表
     *
     * @param searchTimeEnd   end
     * @param searchTimeStart start
     */
    public static void getPushMsgList(String lockId, String searchTimeStart, String searchTimeEnd, String currentPage, String pageSize, DefaultHttpRequest<NotificationResult> request) {
        // Uses the same paging and time-window fields as getUnlockHistory, posted to the push
        // message list instead.
        request.addParam("lock_id", lockId)
                .addParam("search_time_start", searchTimeStart)
                .addParam("search_time_end", searchTimeEnd)
                .addParam("current_page", currentPage)
                .addParam("page_size", pageSize)
                .post("lock/push_msg_list.do");
    }

    /**
     * 获取开门记录列表
     *
     * @param lockId          lockID
     * @param searchTimeStart ：起始搜索时间
     * @param searchTimeEnd   ：结束搜索时间
     * @param currentPage     : 当前多少页
     * @param pageSize        ：每页多少条
     */
    public static void getUnlockHistory(String lockId, String searchTimeStart, String searchTimeEnd, String currentPage, String pageSize, DefaultHttpRequest<UnLockHistoryResult> request) {
        request.addParam("lock_id", lockId)
                .addParam("search_time_start", searchTimeStart)
                .addParam("search_time_end", searchTimeEnd)
                .addParam("current_page", currentPage)
                .addParam("page_size", pageSize)
                .post("lock/open_lock_his_list.do");
    }

    /*******************************************
     * 门锁语音配置
     * *************************************/
    public static void getLockVoiceConfig(String lockId, DefaultHttpRequest<LockerVoiceConfigResult> request) {
        // Reads the full voice config list for one lock; LockSettingRequest.getLockVoiceConfigList
        // posts to this same endpoint with a different result type.
        request.addParam("lock_id", lockId).post("lock/lock_voice_config_list.do");
    }

    public static void exitLock(String lockId, DefaultHttpRequest<Object> request) {
        request
                .addParam("lock_id", lockId)
                .post("lock/exit_lock.do");
    }

    /**
     * 恢复出厂设置
     */
    public static void resetLock(String lockId, String authKey, DefaultHttpRequest request) {
        // The authKey argument is sent under lock_key, the same field name addLock uses for its
        // Base64 key, but it is not encoded here.
        request.addParam("lock_id", lockId)
                .addParam("lock_key", authKey)
                .post("lock/reset.do");
    }

    /**************************************************
     * 门锁收藏设置接口
     **************************************************************/
    public static void setFavLock(String lockId, String opType, DefaultHttpRequest<Object> request) {
        request.addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .post("lock/fav_lock_set.do");
    }


    /**************************************************
     * 门锁编辑接口
     **************************************************************/
    //编辑地址
    public static void editLockAddress(String lockId, String opType, String regionCode, String address, DefaultHttpRequest request) {
        // Address, remark-name and software-version edits all post lock/edit.do and differ only by
        // op_type and the field they carry; only the software-version edit fixes its own op_type,
        // while the other two take it from the caller.
        request.addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("region_code", regionCode)
                .addParam("address", address)
                .post("lock/edit.do");
    }

    //编辑锁的备注名
    public static void editLockRemarkName(String lockId, String opType, String remarkName, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("remark_name", remarkName)
                .post("lock/edit.do");
    }

    //编辑锁的软件版本号
    public static void editLockSoftwareVersion(String lockId, String softwareVersion, DefaultHttpRequest request) {
        // The fixed op type 2 marks this edit; the version travels as a string.
        request.addParam("lock_id", lockId)
                .addParam("op_type", "2")
                .addParam("software_version", softwareVersion)
                .post("lock/edit.do");
    }

    /**************************************************
     * 门锁转让接口
     **************************************************************/
    //转让锁给另一个人
    public static void transferLock(String lockId, String mobile, DefaultHttpRequest request) {
        // The new owner is named by mobile number only.
        request.addParam("lock_id", lockId).addParam("mobile", mobile).post("lock/transfer.do");
    }

    /**************************************************
     * 上传电量
     * **************************************************************/
    public static void uploadPowerHistory(String lockId, int power, DefaultHttpRequest<Object> request) {
        // power is an int passed straight to addParam; only the lock id accompanies it.
        request
                .addParam("lock_id", lockId)
                .addParam("power", power)
                .post("lock/power_his_upload.do");
    }


    /**
     * 上传开门记录
     */

    public static void uploadOpenHistory(String openHis, DefaultHttpRequest<Object> request) {
        // Takes the whole history as one preformatted string and sends no lock id alongside it.
        request.addParam("open_his", openHis).post("lock/open_lock_his_upload.do");
    }
}
