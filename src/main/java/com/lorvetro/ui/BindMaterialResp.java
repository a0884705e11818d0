/*
 * Carries one material binding as six plain string fields, each filled through its own setter with
 * no checks or conversion, so values such as the remaining count stay text exactly as given.
 */
package com.lorvetro.ui;

/**
 * 物料绑定信息：扫码按钮从 MesClient.rowData 的所选行读取
 */
public class BindMaterialResp {

    private String materialTitle;  // 物料名称
    private String batchSn;        // 绑定批次
    private String lastTimes;      // 剩余次数
    private String craft;          // 工艺
    private String materialId;     // 物料ID
    private String type;           // 类型

    public void setMaterialTitle(String materialTitle) {
        this.materialTitle = materialTitle;
    }

    public void setBatchSn(String batchSn) {
        this.batchSn = batchSn;
    }

    public void setLastTimes(String lastTimes) {
        this.lastTimes = lastTimes;
    }

    public void setCraft(String craft) {
        this.craft = craft;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
