/*
 * Puts a button on a station screen that opens a modeless dialog listing ten bits of one PLC data
 * block with their on/off state. Each click creates its own monitor. showSignalDialog first builds
 * the table through createSignalDetailPanel, which assigns the status label fields, and then calls
 * updateSignalDisplay to read every bit through S7PLC and colour those labels on the Swing event
 * thread. A refresh button repeats the read. A missing connection or a failed read turns the
 * labels into orange ERR cells instead.
 */
package com.lorvetro.component;

import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
 * 用于机台工位显示PLC通讯信号状态
 */
public class PlcSignalMonitor {

    private static final Logger log = LoggerFactory.getLogger(PlcSignalMonitor.class);

    /**
     * May be null; updateSignalDisplay then shows ERR instead of reading.
     */
    private S7PLC s7PLC;
    /**
     * Prefix of every address: the bit offsets ".0.0" to ".1.1" are appended, so "DB1" gives
     * "DB1.0.0" through "DB1.1.1".
     */
    private String plcDb;           // DB块地址
    private String stationName;     // 工位名称
    /**
     * Owner of the dialog and the window it is centred on.
     */
    private JFrame parentFrame;     // 父窗口

    // 信号标签
    private JLabel signal_feeding;      // .0.0 请求扫码
    /**
     * These labels stay null until a detail panel is built. The update methods skip null labels.
     */
    private JLabel signal_blanking;    // .0.1 下料信号
    private JLabel signal_running;     // .0.2 设备运行
    private JLabel signal_deviceStatus; // .0.3 设备通讯
    private JLabel signal_allowFeeding; // .0.4 MES允许上料
    private JLabel signal_allowBlanking;// .0.5 MES允许下料
    private JLabel signal_heart;       // .0.6 心跳信号
    private JLabel signal_toDevice;    // .0.7 上料到设备
    private JLabel signal_toTransfer;  // .1.0 上料到中转车
    private JLabel signal_transferToDevice;  // .1.1 中转车上料到设备

    /**
     * 构造函数
     */
    public PlcSignalMonitor(S7PLC s7PLC, String plcDb, String stationName, JFrame parentFrame) {
        this.s7PLC = s7PLC;
        this.plcDb = plcDb;
        this.stationName = stationName;
        this.parentFrame = parentFrame;
    }

    /**
     * 创建PLC信号图标按钮
     */
    public JButton createSignalButton() {
        JButton signalBtn = new JButton("PLC信号");
        signalBtn.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        signalBtn.setForeground(new Color(0, 102, 204));
        signalBtn.setToolTipText("点击查看PLC信号详情");

        // Each click builds a new dialog, with a monitor of its own for its labels, and reads the
        // PLC once.
        signalBtn.addActionListener(e -> new PlcSignalMonitor(s7PLC, plcDb, stationName, parentFrame).showSignalDialog());

        return signalBtn;
    }

    /**
     * 创建信号状态标签
     */
    private JLabel createSignalLabel(String text, boolean active) {
        JLabel label = new JLabel(text);
        label.setOpaque(true);
        label.setFont(new Font("微软雅黑", Font.PLAIN, 11));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        label.setPreferredSize(new Dimension(50, 18));
        updateSignalLabel(label, active);
        return label;
    }

    /**
     * 更新信号标签状态
     */
    private void updateSignalLabel(JLabel label, boolean active) {
        // Uses the same green and grey as updateStatusLabel but leaves the label text unchanged.
        if (active) {
            label.setBackground(new Color(0, 200, 0));  // 绿色-信号有效
            label.setForeground(Color.WHITE);
        } else {
            label.setBackground(new Color(200, 200, 200));  // 灰色-信号无效
            label.setForeground(Color.DARK_GRAY);
        }
    }

    /**
     * 显示PLC信号详情窗口
     */
    public void showSignalDialog() {
        // The false flag makes the dialog modeless, so the station window stays usable while it is
        // open, and closing the dialog disposes it.
        JDialog dialog = new JDialog(parentFrame, stationName + " - PLC信号监控", false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(550, 400);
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
        // Each press rereads all ten bits on the event thread, which waits until the reads return
        // or throw.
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
            {"下料信号", plcDb + ".0.1", "PLC→MES"},
            {"设备运行", plcDb + ".0.2", "PLC→MES"},
            {"设备通讯", plcDb + ".0.3", "PLC状态"},
            {"MES允许上料", plcDb + ".0.4", "MES→PLC"},
            {"MES允许下料", plcDb + ".0.5", "MES→PLC"},
            {"心跳信号", plcDb + ".0.6", "MES→PLC"},
            {"上料到设备", plcDb + ".0.7", "PLC→MES"},
            {"上料到中转车", plcDb + ".1.0", "PLC→MES"},
            {"中转车上料到设备", plcDb + ".1.1", "PLC→MES"}
        };

        // Ten signals plus one header row give an 11 by 4 grid; GridLayout fills cells left to
        // right, so every four adds below make one row.
        JPanel panel = new JPanel(new GridLayout(signals.length + 1, 4, 5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(stationName + " 信号状态"));

        // 表头
        panel.add(createHeaderLabel("信号名称"));
        panel.add(createHeaderLabel("地址"));
        panel.add(createHeaderLabel("方向"));
        panel.add(createHeaderLabel("状态"));

        // 创建信号标签数组
        signal_feeding = createStatusLabel();
        signal_blanking = createStatusLabel();
        signal_running = createStatusLabel();
        signal_deviceStatus = createStatusLabel();
        signal_allowFeeding = createStatusLabel();
        signal_allowBlanking = createStatusLabel();
        signal_heart = createStatusLabel();
        signal_toDevice = createStatusLabel();
        signal_toTransfer = createStatusLabel();
        signal_transferToDevice = createStatusLabel();

        // Same order as signals.
        JLabel[] statusLabels = {
            signal_feeding, signal_blanking, signal_running, signal_deviceStatus,
            signal_allowFeeding, signal_allowBlanking, signal_heart,
            signal_toDevice, signal_toTransfer, signal_transferToDevice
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
        // "--" on light grey marks a label that has not been read yet; updateStatusLabel replaces
        // it with ON or OFF, and showConnectionError with ERR.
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
        // The reads run on the caller's thread, one readBoolean per bit, and only the label writes
        // are queued through invokeLater. If any read throws, no label gets a new value and all of
        // them show ERR.
        try {
            // With no connection the labels switch to ERR at once on the calling thread, without
            // invokeLater.
            if (s7PLC == null) {
                log.warn("[{}] PLC连接为空，无法读取信号", stationName);
                showConnectionError();
                return;
            }

            boolean feeding = s7PLC.readBoolean(plcDb + ".0.0");
            boolean blanking = s7PLC.readBoolean(plcDb + ".0.1");
            boolean running = s7PLC.readBoolean(plcDb + ".0.2");
            boolean deviceStatus = s7PLC.readBoolean(plcDb + ".0.3");
            boolean allowFeeding = s7PLC.readBoolean(plcDb + ".0.4");
            boolean allowBlanking = s7PLC.readBoolean(plcDb + ".0.5");
            boolean heart = s7PLC.readBoolean(plcDb + ".0.6");
            boolean toDevice = s7PLC.readBoolean(plcDb + ".0.7");
            boolean toTransfer = s7PLC.readBoolean(plcDb + ".1.0");
            boolean transferToDevice = s7PLC.readBoolean(plcDb + ".1.1");

            SwingUtilities.invokeLater(() -> {
                updateStatusLabel(signal_feeding, feeding);
                updateStatusLabel(signal_blanking, blanking);
                updateStatusLabel(signal_running, running);
                updateStatusLabel(signal_deviceStatus, deviceStatus);
                updateStatusLabel(signal_allowFeeding, allowFeeding);
                updateStatusLabel(signal_allowBlanking, allowBlanking);
                updateStatusLabel(signal_heart, heart);
                updateStatusLabel(signal_toDevice, toDevice);
                updateStatusLabel(signal_toTransfer, toTransfer);
                updateStatusLabel(signal_transferToDevice, transferToDevice);
            });
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            // Only a message containing "connect timed out" is logged as a warning; any other
            // failure, including one with a null message, is logged as an error.
            if (errorMsg != null && errorMsg.contains("connect timed out")) {
                log.warn("[{}] PLC连接超时，请检查网络连接", stationName);
            } else {
                log.error("[{}] 读取PLC信号异常: {}", stationName, errorMsg);
            }
            SwingUtilities.invokeLater(this::showConnectionError);
        }
    }

    /**
     * 更新状态标签显示
     */
    private void updateStatusLabel(JLabel label, boolean active) {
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

    /**
     * 显示连接错误状态
     */
    private void showConnectionError() {
        // Collects the fields at call time, so it sees the labels that createSignalDetailPanel has
        // assigned.
        JLabel[] labels = {
            signal_feeding, signal_blanking, signal_running, signal_deviceStatus,
            signal_allowFeeding, signal_allowBlanking, signal_heart,
            signal_toDevice, signal_toTransfer, signal_transferToDevice
        };

        for (JLabel label : labels) {
            if (label != null) {
                label.setText("ERR");
                label.setBackground(Color.ORANGE);
                label.setForeground(Color.WHITE);
            }
        }
    }
}
