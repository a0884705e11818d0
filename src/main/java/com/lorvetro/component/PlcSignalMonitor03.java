/*
 * Builds a Swing button that opens a non-modal dialog showing three boolean bits of byte 6 in a
 * configured data block of an S7 PLC, each as a coloured ON, OFF or ERR cell. Each click creates a
 * fresh monitor, whose showSignalDialog lays out a title, a four-column grid and a refresh button,
 * then reads the PLC once before showing the dialog. The three status label fields are shared
 * between the grid builder and the update methods, so updates only have a visible effect after the
 * grid is built. Reads run on the calling thread, and label changes are queued to the event
 * thread.
 */
package com.lorvetro.component;

import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PLC信号实时监控窗口 - 03工位
 * 
 * DB块第6字节的三个信号（BooleanValue 类型）
 */
public class PlcSignalMonitor03 {
    private static final Logger log = LoggerFactory.getLogger(PlcSignalMonitor03.class);
    
    /**
     * May be null; updateSignalDisplay then shows ERR in every cell instead of reading.
     */
    private S7PLC s7PLC;
    /**
     * Used as an address prefix, e.g. "DB2" gives "DB2.6.0" for byte 6, bit 0.
     */
    private String plcDb;
    private String stationName;
    private JFrame parentFrame;
    
    // 信号标签引用
    private JLabel signal_faceA;
    private JLabel signal_faceB;
    private JLabel signal_feedback;
    
    /**
     * 构造函数
     * 
     * @param s7PLC PLC连接
     * @param plcDb PLC数据库号（如 DB2）
     * @param stationName 工位名称
     * @param parentFrame 父窗口
     */
    public PlcSignalMonitor03(S7PLC s7PLC, String plcDb, String stationName, JFrame parentFrame) {
        this.s7PLC = s7PLC;
        this.plcDb = plcDb;
        this.stationName = stationName;
        this.parentFrame = parentFrame;
    }
    
    /**
     * 创建"PLC信号"按钮
     */
    public JButton createSignalButton() {
        JButton signalBtn = new JButton("PLC信号");
        signalBtn.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        signalBtn.setForeground(new Color(0, 102, 204));
        signalBtn.setToolTipText("点击查看PLC信号详情");
        
        // Each click builds a new dialog with a monitor of its own for its labels.
        signalBtn.addActionListener(e -> new PlcSignalMonitor03(s7PLC, plcDb, stationName, parentFrame).showSignalDialog());
        
        return signalBtn;
    }
    
    /**
     * 显示信号监控对话框
     */
    public void showSignalDialog() {
        // The false flag makes the dialog non-modal, so the parent frame stays usable and several
        // dialogs, each with its own monitor, can be open together.
        JDialog dialog = new JDialog(parentFrame, stationName + " - PLC信号监控(03)", false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(550, 260);
        dialog.setLocationRelativeTo(parentFrame);
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 标题
        JLabel title = new JLabel("PLC信号实时监控");
        title.setFont(new Font("微软雅黑", Font.BOLD, 16));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(title);
        panel.add(Box.createVerticalStrut(10));
        
        // 工位和PLC信息
        JLabel stationInfo = new JLabel("工位: " + stationName + " | DB块: " + plcDb);
        stationInfo.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        stationInfo.setForeground(Color.GRAY);
        stationInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(stationInfo);
        panel.add(Box.createVerticalStrut(15));
        
        // 信号详情面板
        JPanel signalPanel = createSignalDetailPanel();
        panel.add(signalPanel);
        panel.add(Box.createVerticalStrut(15));
        
        // 刷新按钮
        JButton refreshBtn = new JButton("刷新信号");
        refreshBtn.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        refreshBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        refreshBtn.addActionListener(e -> updateSignalDisplay());
        panel.add(refreshBtn);
        
        dialog.add(panel);
        
        // 初始加载信号值
        updateSignalDisplay();
        
        dialog.setVisible(true);
    }
    
    /**
     * 创建信号详情面板
     */
    private JPanel createSignalDetailPanel() {
        // DB块第6字节的三个信号地址
        String[][] signals = {
            {"25A 面到位信号", plcDb + ".6.0", "PLC→MES"},
            {"25B 面到位信号", plcDb + ".6.1", "PLC→MES"},
            {"25转动反馈信号", plcDb + ".6.2", "PLC→MES"}
        };
        
        // Grid of signals.length + 1 rows by 4 columns: a header row plus three signal rows, 4 x 4
        // here. Cells fill row by row, so each row must add exactly four components.
        JPanel panel = new JPanel(new GridLayout(signals.length + 1, 4, 5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(stationName + " 信号状态"));
        
        // 表头
        panel.add(createHeaderLabel("信号名称"));
        panel.add(createHeaderLabel("地址"));
        panel.add(createHeaderLabel("方向"));
        panel.add(createHeaderLabel("状态"));
        
        // 信号行
        signal_faceA = createStatusLabel();
        signal_faceB = createStatusLabel();
        signal_feedback = createStatusLabel();
        
        // Index i pairs each label with row i of signals, so the two arrays must keep the same
        // order.
        JLabel[] statusLabels = {signal_faceA, signal_faceB, signal_feedback};
        for (int i = 0; i < signals.length; i++) {
            panel.add(new JLabel(signals[i][0], SwingConstants.CENTER));
            panel.add(new JLabel(signals[i][1], SwingConstants.CENTER));
            panel.add(new JLabel(signals[i][2], SwingConstants.CENTER));
            panel.add(statusLabels[i]);
        }
        
        return panel;
    }
    
    /**
     * 创建表头标签
     */
    private JLabel createHeaderLabel(String text) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setFont(new Font("微软雅黑", Font.BOLD, 12));
        return label;
    }
    
    /**
     * 创建状态标签
     */
    private JLabel createStatusLabel() {
        // "--" on light grey marks a cell not yet read; the first update replaces it.
        JLabel label = new JLabel("--", SwingConstants.CENTER);
        label.setOpaque(true);
        label.setBackground(Color.LIGHT_GRAY);
        label.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        return label;
    }
    
    /**
     * 更新信号显示（读取PLC信号值）
     */
    private void updateSignalDisplay() {
        try {
            // 检查PLC连接
            if (s7PLC == null) {
                log.warn("[{}] PLC连接为空，无法读取信号", stationName);
                // Runs directly on the calling thread, unlike the catch branch, which queues the
                // same call through invokeLater.
                showConnectionError();
                return;
            }
            
            // 读取三个信号
            boolean faceA = s7PLC.readBoolean(plcDb + ".6.0");
            boolean faceB = s7PLC.readBoolean(plcDb + ".6.1");
            boolean feedback = s7PLC.readBoolean(plcDb + ".6.2");
            
            // 在EDT中更新UI
            javax.swing.SwingUtilities.invokeLater(() -> {
                updateStatusLabel(signal_faceA, faceA);
                updateStatusLabel(signal_faceB, faceB);
                updateStatusLabel(signal_feedback, feedback);
            });
            
        } catch (Exception e) {
            // 连接超时单独以警告记录，其他异常记为错误
            String errorMsg = e.getMessage();
            // An exception with a null message, or any other text, takes the error branch, and
            // both branches end in ERR cells.
            if (errorMsg != null && errorMsg.contains("connect timed out")) {
                log.warn("[{}] PLC连接超时，请检查网络连接", stationName);
            } else {
                log.error("[{}] 读取PLC信号异常: {}", stationName, errorMsg);
            }
            
            // 显示连接错误状态
            javax.swing.SwingUtilities.invokeLater(() -> {
                showConnectionError();
            });
        }
    }
    
    /**
     * 显示连接错误状态
     */
    private void showConnectionError() {
        // Builds the array from the current field values, so labels not yet created are skipped by
        // the null check.
        JLabel[] labels = {signal_faceA, signal_faceB, signal_feedback};
        for (JLabel label : labels) {
            if (label != null) {
                label.setText("ERR");
                label.setBackground(Color.ORANGE);
                label.setForeground(Color.WHITE);
            }
        }
    }
    
    /**
     * 更新状态标签显示
     */
    private void updateStatusLabel(JLabel label, boolean active) {
        // True shows ON on green, and false shows OFF on grey with dark text, which also clears an
        // earlier ERR state.
        if (label != null) {
            if (active) {
                label.setText("ON");
                label.setBackground(new Color(0, 200, 0));
                label.setForeground(Color.WHITE);
            } else {
                label.setText("OFF");
                label.setBackground(new Color(200, 200, 200));
                label.setForeground(Color.DARK_GRAY);
            }
        }
    }
}
