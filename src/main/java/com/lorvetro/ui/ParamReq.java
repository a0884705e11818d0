/*
 * Mirrors one unsynced row that JdbcUtils.getParams reads from the local param_data table; its id
 * is the key JdbcUtils.updateProdSync takes to change that row's sync flag.
 */
package com.lorvetro.ui;

/**
 * 一条加工参数记录（param_data表），上传MES时序列化为JSON
 */
public class ParamReq {

    /**
     * Row id from the table's AUTOINCREMENT key; a freshly built object has null here until it is
     * set.
     */
    private Integer id;
    private String oprno;       // 工位
    private String lineSn;      // 产线
    private String sn;          // 工件码
    private String params;      // 采样数据JSON数组
    /**
     * Text written at insert time by DateLocalUtils.getCurrentTime, so string order matches time
     * order in the yyyy-MM-dd HH:mm:ss form.
     */
    private String createTime;  // 记录时间

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOprno() {
        return oprno;
    }

    public void setOprno(String oprno) {
        this.oprno = oprno;
    }

    public String getLineSn() {
        return lineSn;
    }

    public void setLineSn(String lineSn) {
        this.lineSn = lineSn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
