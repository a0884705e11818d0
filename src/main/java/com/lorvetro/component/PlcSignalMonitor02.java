/*
 * Puts a button on a station screen that opens a modeless dialog showing three bits of one PLC
 * data block, at offsets .0.0, .0.1 and .1.1. Each click creates its own monitor. showSignalDialog
 * builds the three-row table, which assigns the status label fields, then calls
 * updateSignalDisplay to read the bits and colour the labels on the Swing event thread. The
 * refresh button repeats the read, and a null connection or a failed read shows ERR in every
 * label.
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
 * PLC信号实时监控组件
 * 用于机台工位显示核心PLC通讯信号状态
 */
public class PlcSignalMonitor02 {

    private static final Logger log = LoggerFactory.getLogger(PlcSignalMonitor02.class);

    private S7PLC s7PLC;
    /**
     * Prefix of every address, so "DB1" yields "DB1.0.0", "DB1.0.1" and "DB1.1.1".
     */
    private String plcDb;           // DB块地址
    private String stationName;     // 工位名称
    private JFrame parentFrame;     // 父窗口

    // 核心信号标签
    private JLabel signal_requestScan;  // .0.0 请求扫码
    /**
     * These labels stay null until a detail panel is built.
     */
    private JLabel signal_scanComplete; // .0.1 扫码完成
    private JLabel signal_transferToDevice; // .1.1 中转车上料到设备

    /**
     * 构造函数
     * @param s7PLC PLC连接实例
     * @param plcDb DB块地址
     * @param stationName 工位名称
     * @param parentFrame 父窗口
     */
    public PlcSignalMonitor02(S7PLC s7PLC, String plcDb, String stationName, JFrame parentFrame) {
        this.s7PLC = s7PLC;
        this.plcDb = plcDb;
        this.stationName = stationName;
        this.parentFrame = parentFrame;
    }

    /**
     * 创建PLC信号按钮
     * @return PLC信号按钮
     */
    public JButton createSignalButton() {
        JButton signalBtn = new JButton("PLC信号");
        signalBtn.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        signalBtn.setForeground(new Color(0, 102, 204));
        signalBtn.setToolTipText("点击查看核心信号详情");

        // Each click builds a new dialog, with a monitor of its own for its labels, and reads the
        // PLC once.
        signalBtn.addActionListener(e -> new PlcSignalMonitor02(s7PLC, plcDb, stationName, parentFrame).showSignalDialog());

        return signalBtn;
    }

    /**
     * 显示PLC核心信号详情窗口
     */
    public void showSignalDialog() {
        // The false flag makes the dialog modeless, so the station window stays usable, and
        // closing the dialog disposes it.
        JDialog dialog = new JDialog(parentFrame, stationName + " - 核心PLC信号", false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(500, 300);
        dialog.setLocationRelativeTo(parentFrame);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // 标题
        JLabel title = new JLabel("核心PLC信号实时监控");
        title.setFont(new Font("微软雅黑", Font.BOLD, 16));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(title);
        panel.add(Box.createVerticalStrut(10));

        // 工位名称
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
        // Each press rereads the three bits on the event thread, which waits until the reads
        // return or throw.
        refreshBtn.addActionListener(e -> updateSignalDisplay());
        panel.add(refreshBtn);

        dialog.add(panel);

        // 初始化信号状态
        updateSignalDisplay();

        dialog.setVisible(true);
    }

    /**
     * 创建信号详情面板
     */
    private JPanel createSignalDetailPanel() {
        String[][] signals = {
            {"请求扫码", plcDb + ".0.0", "PLC→MES"},
            {"扫码完成", plcDb + ".0.1", "MES→PLC"},
            {"中转车上料到设备", plcDb + ".1.1", "PLC→MES"}
        };

        // Three signals plus a header give a 4 by 4 grid of 16 cells, filled left to right, so
        // every four adds below make one row.
        JPanel panel = new JPanel(new GridLayout(signals.length + 1, 4, 5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(stationName + " 核心信号状态"));

        // 表头
        panel.add(createHeaderLabel("信号名称"));
        panel.add(createHeaderLabel("地址"));
        panel.add(createHeaderLabel("方向"));
        panel.add(createHeaderLabel("状态"));

        // 创建信号标签
        signal_requestScan = createStatusLabel();
        signal_scanComplete = createStatusLabel();
        signal_transferToDevice = createStatusLabel();

        // Same order as signals.
        JLabel[] statusLabels = {
            signal_requestScan, signal_scanComplete, signal_transferToDevice
        };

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
        // "--" on light grey marks a label not read yet; it later becomes ON, OFF or ERR.
        JLabel label = new JLabel("--", SwingConstants.CENTER);
        label.setOpaque(true);
        label.setBackground(Color.LIGHT_GRAY);
        label.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        return label;
    }

    /**
     * 更新信号显示（从PLC读取）
     */
    private void updateSignalDisplay() {
        // The three reads run on the caller's thread, and only the label writes are queued through
        // invokeLater. If any read throws, none of the labels gets a new value and all of them
        // show ERR.
        try {
            // With no connection the labels switch to ERR directly on the calling thread.
            if (s7PLC == null) {
                log.warn("[{}] PLC连接为空，无法读取信号", stationName);
                showConnectionError();
                return;
            }

            boolean requestScan = s7PLC.readBoolean(plcDb + ".0.0");
            boolean scanComplete = s7PLC.readBoolean(plcDb + ".0.1");
            boolean transferToDevice = s7PLC.readBoolean(plcDb + ".1.1");

            SwingUtilities.invokeLater(() -> {
                updateStatusLabel(signal_requestScan, requestScan);
                updateStatusLabel(signal_scanComplete, scanComplete);
                updateStatusLabel(signal_transferToDevice, transferToDevice);
            });
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            // Only a message containing "connect timed out" is logged as a warning; other
            // failures, including one with a null message, are logged as errors.
            if (errorMsg != null && errorMsg.contains("connect timed out")) {
                log.warn("[{}] PLC连接超时，请检查网络连接", stationName);
            } else {
                log.error("[{}] 读取PLC信号异常: {}", stationName, errorMsg);
            }
            SwingUtilities.invokeLater(this::showConnectionError);
        }
    }

    /**
     * 显示连接错误状态
     */
    private void showConnectionError() {
        // Collects the fields at call time, so it sees the labels assigned by
        // createSignalDetailPanel.
        JLabel[] labels = {
            signal_requestScan, signal_scanComplete, signal_transferToDevice
        };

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
        // Skips labels that were never created, so a call made before createSignalDetailPanel
        // changes nothing.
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
