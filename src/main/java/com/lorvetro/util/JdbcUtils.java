/*
 * Keeps a local SQLite store with two tables. cache_data is a key/value store of JSON that
 * getCache turns into CacheData. param_data is a queue of sampled machining parameters with a sync
 * flag: insertParamData writes rows with sync 0, getParams reads them oldest first, and
 * updateProdSync setting a nonzero flag takes a row off the queue. Every public method is static
 * synchronized, so all of them share one lazily opened connection and only one thread uses it at a
 * time. Errors are logged and never thrown to callers: reads give null or a possibly partial list,
 * and failed writes are lost.
 */
package com.lorvetro.util;

import com.alibaba.fastjson2.JSON;
import com.lorvetro.ui.CacheData;
import com.lorvetro.ui.ParamReq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地SQLite：工位缓存与生产参数。文件名取系统属性 mes.db，默认为工作目录下的 mes.db
 */
public class JdbcUtils {
    public static final Logger log = LoggerFactory.getLogger(JdbcUtils.class);
    /**
     * The single shared connection; touched only inside synchronized methods.
     */
    private static Connection conn;

    public static synchronized Connection getConn() throws SQLException {
        // Reopens after the connection is closed and runs the CREATE TABLE IF NOT EXISTS
        // statements on each open, so a new database file has its tables before the first query.
        if (conn == null || conn.isClosed()) {
            // The file path comes from the system property mes.db, read at each open, so setting
            // it before the first call chooses the file.
            conn = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("mes.db", "mes.db"));
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS cache_data (cache_key TEXT PRIMARY KEY, cache_value TEXT)");
                st.execute("CREATE TABLE IF NOT EXISTS param_data (id INTEGER PRIMARY KEY AUTOINCREMENT, oprno TEXT, line_sn TEXT, sn TEXT,"
                        + " params TEXT, create_time TEXT, sync INTEGER DEFAULT 0)");
            }
        }
        return conn;
    }

    // 读取缓存，没有时返回null
    public static synchronized CacheData getCache(String key) {
        try (PreparedStatement ps = getConn().prepareStatement("SELECT cache_value FROM cache_data WHERE cache_key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing key gives null; a stored value that does not parse as CacheData goes
                // to the catch and also gives null.
                return rs.next() ? JSON.parseObject(rs.getString(1), CacheData.class) : null;
            }
        } catch (Exception e) {
            log.error("读取缓存失败:" + key, e);
            return null;
        }
    }

    public static synchronized void setCache(String key, String json) {
        // INSERT OR REPLACE overwrites the previous value for the same key, so each key holds only
        // its latest JSON.
        try (PreparedStatement ps = getConn().prepareStatement("INSERT OR REPLACE INTO cache_data (cache_key, cache_value) VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, json);
            ps.executeUpdate();
        } catch (Exception e) {
            log.error("保存缓存失败:" + key, e);
        }
    }

    // 保存加工参数，sync=0 待上传
    public static synchronized void insertParamData(String oprno, String lineSn, String sn, String params) {
        try (PreparedStatement ps = getConn().prepareStatement(
                "INSERT INTO param_data (oprno, line_sn, sn, params, create_time, sync) VALUES (?, ?, ?, ?, ?, 0)")) {
            ps.setString(1, oprno);
            ps.setString(2, lineSn);
            ps.setString(3, sn);
            ps.setString(4, params);
            // The timestamp is taken here at insert, not when the data was sampled.
            ps.setString(5, DateLocalUtils.getCurrentTime());
            ps.executeUpdate();
        } catch (Exception e) {
            log.error("保存加工参数失败:" + oprno + " " + sn, e);
        }
    }

    // 未上传的加工参数
    public static synchronized List<ParamReq> getParams() {
        List<ParamReq> list = new ArrayList<>();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT id, oprno, line_sn, sn, params, create_time FROM param_data WHERE sync = 0 ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ParamReq req = new ParamReq();
                req.setId(rs.getInt("id"));
                req.setOprno(rs.getString("oprno"));
                req.setLineSn(rs.getString("line_sn"));
                req.setSn(rs.getString("sn"));
                req.setParams(rs.getString("params"));
                req.setCreateTime(rs.getString("create_time"));
                list.add(req);
            }
        } catch (Exception e) {
            // An error after some rows were read still returns those rows; an error before gives
            // an empty list, never null.
            log.error("读取加工参数失败", e);
        }
        return list;
    }

    public static synchronized void updateProdSync(Integer id, int sync) {
        try (PreparedStatement ps = getConn().prepareStatement("UPDATE param_data SET sync = ? WHERE id = ?")) {
            ps.setInt(1, sync);
            // A null id fails at unboxing inside the try and is logged like any SQL error.
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (Exception e) {
            log.error("更新加工参数同步状态失败:" + id, e);
        }
    }
}
