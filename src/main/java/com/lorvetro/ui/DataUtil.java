/*
 * Wraps each MES HTTP endpoint in a static method that passes its arguments as name/value pairs to
 * one shared request helper. The helper builds the URL from MesClient.mes_server_ip, port 8980 and
 * MesClient.sessionid, so both must be set before any call. It sends a GET, or a JSON POST when a
 * body is given, and parses the reply with fastjson2. Callers read fields such as result or data
 * from the returned object, which is never null.
 */
package com.lorvetro.ui;

import com.alibaba.fastjson2.JSONObject;
import com.lorvetro.util.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MES接口：返回服务器应答；请求失败时返回不含 result 的空对象
 */
public class DataUtil {
    public static final Logger log = LoggerFactory.getLogger(DataUtil.class);

    // 生成工单，data为新SN
    public static JSONObject createOrder(String oprno, String materialNo, String user) {
        return request("/js/a/mes/mesProdOrder/createOrder", null, "oprno", oprno, "materialNo", materialNo, "user", user);
    }

    // 上料质量校验
    public static JSONObject checkQuality(String sn, String oprno, String user) {
        return request("/js/a/mes/mesProdRecord/checkQuality", null, "sn", sn, "oprno", oprno, "user", user);
    }

    public static JSONObject sendQuality(String sn, String oprno, String result, String user) {
        // Passes an empty materials string, so the materials parameter is still sent, only with no
        // value.
        return sendQuality(sn, oprno, result, user, "");
    }

    // 上传加工结果，materials为物料信息
    public static JSONObject sendQuality(String sn, String oprno, String result, String user, String materials) {
        // The line number is read from MesClient.mes_line_sn at call time rather than taken as an
        // argument.
        return request("/js/a/mes/mesProdRecord/sendQuality", null, "sn", sn, "oprno", oprno, "result", result, "user", user,
                "materials", materials, "lineSn", MesClient.mes_line_sn);
    }

    // 设备报警
    public static JSONObject deviceAlarm(String oprno, String sn, String content, String user) {
        return request("/js/a/mes/mesDeviceAlarm/deviceAlarm", null, "oprno", oprno, "sn", sn, "content", content, "user", user);
    }

    // 保存中转车号、层数与SN的关系
    public static JSONObject saveSn(String oprno, String sn, int transferSn, int transferFloor, String user) {
        return request("/js/a/mes/mesTransfer/saveSn", null, "oprno", oprno, "sn", sn, "transferSn", String.valueOf(transferSn),
                "transferFloor", String.valueOf(transferFloor), "user", user);
    }

    // 按中转车号、层数查询SN，data为SN
    public static JSONObject getSn(String oprno, int transferSn, int transferFloor, String user) {
        return request("/js/a/mes/mesTransfer/getSn", null, "oprno", oprno, "transferSn", String.valueOf(transferSn),
                "transferFloor", String.valueOf(transferFloor), "user", user);
    }

    // 上传加工参数（JSON数组）
    public static JSONObject upParams(String json) {
        // The JSON array goes in the POST body; only the ajax flag and the session id travel in
        // the query string.
        return request("/js/a/mes/mesProdParam/upParams", json);
    }

    // 工作记录，oprno为null时查询整条产线
    public static JSONObject workRecords(String oprno, String lineSn) {
        return request("/js/a/mes/mesProdRecord/listData", null, "oprno", oprno, "lineSn", lineSn);
    }

    /**
     * Takes params as alternating names and values. For example, workRecords(null, "XT") passes
     * "oprno", null, "lineSn", "XT" and yields ...listData?__ajax=json&__sid=<session>&lineSn=XT.
     */
    private static JSONObject request(String path, String body, String... params) {
        StringBuilder url = new StringBuilder("http://" + MesClient.mes_server_ip + ":8980" + path + "?__ajax=json&__sid=" + MesClient.sessionid);
        for (int i = 0; i < params.length; i += 2) {
            // A null value drops the whole pair, which is how workRecords asks for the whole line
            // when oprno is null; other values are URL-encoded as UTF-8 so Chinese text and
            // symbols survive.
            if (params[i + 1] != null) {
                url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
        }
        // A null body selects GET; any body, even an empty one, selects a JSON POST.
        String ret = body == null ? HttpUtils.sendRequest(url.toString()) : HttpUtils.sendPost(url.toString(), body);
        log.info(path + " -> " + ret);
        try {
            JSONObject retObj = JSONObject.parseObject(ret);
            // On a failed request HttpUtils hands back the text false, which is not a JSON object;
            // whether parsing then returns null or throws, the caller gets an empty object with no
            // result or data key.
            return retObj == null ? new JSONObject() : retObj;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
