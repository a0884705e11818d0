/*
 * Shows the MES work records of one station, or of the whole line when oprno is null, in a
 * read-only table. refreshData fetches through DataUtil.workRecords on a background thread and
 * then replaces the table rows on the Swing event thread, so the window stays responsive while MES
 * answers. Each call clears the table first; a failed query leaves it empty and writes a retry
 * message to the MesClient status bar.
 */
package com.lorvetro.ui;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作记录：一个工位（oprno为null时整条产线）在MES中的加工记录
 */
public class WorkRecordPanel extends JPanel {
    public static final Logger log = LoggerFactory.getLogger(WorkRecordPanel.class);
    /**
     * COLUMNS and KEYS are parallel: index j names both the header and the JSON key that fills
     * that column, so they must keep the same length and order.
     */
    private static final String[] COLUMNS = {"工件码", "工位", "结果", "物料", "操作人", "时间"};
    private static final String[] KEYS = {"sn", "oprno", "result", "materials", "user", "createTime"};

    private final String oprno;
    private final String lineSn;
    /**
     * Public so callers can read the rows; the override makes every cell read-only.
     */
    public final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public WorkRecordPanel(String oprno, String lineSn) {
        this.oprno = oprno;
        this.lineSn = lineSn;
        setLayout(new BorderLayout());
        JTable table = new JTable(model);
        table.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        table.setRowHeight(24);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    // 从MES查询并刷新表格
    public void refreshData() {
        // A new thread per call keeps the HTTP wait off the event thread; Swing models must only
        // be changed on that thread, hence invokeLater below.
        new Thread(() -> {
            JSONObject retObj = DataUtil.workRecords(oprno, lineSn);
            JSONArray data = retObj.getJSONArray("data");
            SwingUtilities.invokeLater(() -> {
                model.setRowCount(0);
                // data is null both when the request failed, since DataUtil then returns an empty
                // object, and when the reply has no data array.
                if (data == null) {
                    MesClient.setMenuStatus("工作记录查询失败，请重试", -1);
                    return;
                }
                for (int i = 0; i < data.size(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    Object[] values = new Object[KEYS.length];
                    for (int j = 0; j < KEYS.length; j++) {
                        // A key missing from a record gives null, shown as an empty cell.
                        values[j] = row.getString(KEYS[j]);
                    }
                    model.addRow(values);
                }
            });
        }).start();
    }
}
