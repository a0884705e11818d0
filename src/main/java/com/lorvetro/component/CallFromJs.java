/*
 * Lets page scripts call into Java: callFromJs logs its argument and returns it prefixed with
 * MesClient.sessionid and ":java:".
 */
package com.lorvetro.component;

import com.lorvetro.ui.MesClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallFromJs {
    public static final Logger log= LoggerFactory.getLogger(CallFromJs.class);
    /**
     * js调这个java方法的名称
     */
    public String callFromJs(String info) {
        log.info("ss:"+info);
        return MesClient.sessionid+":java:"+info;
    }
}
