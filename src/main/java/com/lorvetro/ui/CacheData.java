/*
 * Holds mutable per-scan state as a plain bean with one getter and setter per field and no logic
 * or validation. Callers that share an instance read back whatever value was set last.
 */
package com.lorvetro.ui;

public class CacheData {

    private Integer tjFlag = 0;           // 体积抽检
    private String msg = "";               // 体积抽检返回信息
    private Integer error = 0;            // 体积抽检是否出错
    private String lastSn = "";            // 体积抽检放上一个SN
    /**
     * Starts null, unlike the Integer and String fields above that default to 0 or "". Unboxing
     * getTjStatus() before any set throws NullPointerException.
     */
    private Integer tjStatus;         // 体积抽检的状态标识0:可扫拼板1：可出品
    private String sn = "";                // SN
    /**
     * Also starts null rather than "".
     */
    private String feedingSn;         // 上料防呆SN

    public Integer getTjFlag() {
        return tjFlag;
    }

    public void setTjFlag(Integer tjFlag) {
        this.tjFlag = tjFlag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public String getLastSn() {
        return lastSn;
    }

    public void setLastSn(String lastSn) {
        this.lastSn = lastSn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public Integer getTjStatus() {
        return tjStatus;
    }

    public void setTjStatus(Integer tjStatus) {
        this.tjStatus = tjStatus;
    }

    public String getFeedingSn() {
        return feedingSn;
    }

    public void setFeedingSn(String feedingSn) {
        this.feedingSn = feedingSn;
    }
}
