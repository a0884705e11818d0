/*
 * Runs one station panel of process step OP020: it polls a Siemens S7-1500 PLC every three
 * seconds, shows each PLC bit as a green or grey dot, and moves a part through a feeding stage and
 * a processing stage. On the feeding side, an SN is scanned or fetched for a transfer car and
 * checked with DataUtil.checkQuality, then the allow-feeding bit is written. Once the device runs,
 * the SN moves into the processing field, and a blanking request triggers a quality upload on a
 * background thread. A one-second timer toggles a heartbeat bit. The two timers, Swing handlers
 * and the upload thread all share the public flag fields and the two SN text fields.
 */
package com.lorvetro.component;

import com.alibaba.fastjson2.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作区面板显示信息对象
 */
public class WorkJPanelOP20Old extends JPanel {
    public static final Logger log = LoggerFactory.getLogger(WorkJPanelOP20Old.class);
    // 工序号
    public String oprno = "OP020";
    // 栈位
    public String pos = "A";
    // 组件最后一次的sn
    public String lastSn = "";

    // 产线标识
    public String lineSn = "XT";

    // 状态标签
    public JLabel feedinglabel, feedingmeslabel, runlabel, blankinglabel;
    // 状态标签
    public JLabel blankingmeslabel, feedingtodevicelabel, feedingtotransferlabel, transfertodevicelabel;

    // 条码标签和输入框
    public JButton scanBtn;
    /**
     * productSnFeeding holds the SN of the part being fed, and productSn the SN of the part being
     * processed. The poll loop treats an empty productSn as "no tracked part" and grants blanking
     * at once when the PLC requests it.
     */
    public JTextField productSn, productSnFeeding;

    /**
     * Used as a status bar rather than a clickable action; setMenuStatus changes its text and
     * colour.
     */
    public JButton status_menu;

    // 重置按钮
    public JButton resetBtn, resetFeedingBtn;
    // 状态图片
    public ImageIcon imageGreen, imageGray;

    // 机台IP地址组
    public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81"), plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");

    // S7协议对象
    public S7PLC s7PLC = null;

    // 控件宽、高
    public Integer workWidth = 470;
    public Integer workHeight = 300;

    // 站位DB块地址
    public String plcDb = "DB7000";
    /**
     * Feeding-side state. 0 means waiting for a feed request and an SN. 1 means checkQuality
     * accepted the SN and allow-feeding was written true. barCode sets it to 1, and resetFeeding
     * or resetScanA set it back to 0.
     */
    public Integer tjFeedingFlag = 0;
    /**
     * Processing-side state: 0 idle, 1 SN taken over from feeding, 2 part in the running device, 3
     * blanking requested and quality upload started. resetBlanking or resetScanA set it back to 0;
     * a failed upload sets it back to 2, so the upload is sent again while blanking is requested.
     */
    public Integer tjFlag = 0;
    /**
     * Set to 1 before the quality upload is submitted, so a later cycle cannot start a second
     * upload. Cleared by resetBlanking and by a failed upload.
     */
    public Integer tjStatus = 0;
    /**
     * Set to 1 once the transfer-car SN record has been sent in this feeding cycle. Only
     * resetFeeding clears it, so after a failed save no further save is tried until the feeding
     * side is reset.
     */
    public Integer zztjStatus = 0;
    /**
     * Cached results of the last poll. readQrcode also reads transferToDevice to decide whether
     * the SN comes from MES by car and floor, or from a scanner.
     */
    public Boolean toDevice = false;
    public Boolean toTransfer = false;
    public Boolean transferToDevice = false;

    /**
     * Each panel flips its own value, so every PLC block sees its heartbeat change.
     */
    public Boolean plcHeart = false;

    // 本地模式，不读写PLC
    public Integer isLocal = 1;
    // PLC扫码枪组
    public Integer isScan = 2;

    /**
     * Separate timers, so the heartbeat keeps its one-second rhythm even while a poll cycle waits
     * on the PLC or on MES.
     */
    public Timer heartTimer;

    public Timer oprnoTimer;

    /**
     * 构造函数
     *
     * @param position 传入ABCD站位
     */
    public WorkJPanelOP20Old(String position) {
        // With a null layout, each child is placed by setBounds on a 470 by 300 area. In the SN
        // rows, 470/5 = 94 gives the label width, the field starts at 94 and is 470*3/5 = 282
        // wide, and the reset button starts at 376+10 = 386 and is 94-10 = 84 wide.
        this.setLayout(null);
        this.setBackground(Color.WHITE);

        pos = position;
        // 判断东西线获得编号
        if (MesClient.mes_line_pos.equals("east")) {
            // The east line talks to the PLC at plc.ip2 and uses scanner group 2, and position C
            // maps to DB7000. The west line uses plc.ip1 and group 1, and position A maps to
            // DB7000. Every other position uses DB7001, so two positions on one line share a PLC
            // but use different data blocks.
            s7PLC = new S7PLC(EPlcType.S1500, plcIp2);
            isScan = 2;
            if (position.equals("C")) {
                plcDb = "DB7000";
            } else {
                plcDb = "DB7001";
            }
        } else {
            // 西线
            s7PLC = new S7PLC(EPlcType.S1500, plcIp1);
            isScan = 1;
            if (position.equals("A")) {
                plcDb = "DB7000";
            } else {
                plcDb = "DB7001";
            }
        }

        // 工序号 站位
        JLabel oprnoLabel = new JLabel(oprno + pos);
        oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabel.setForeground(Color.BLACK);
        oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabel.setBounds(0, 0, workWidth / 5, 40);
        this.add(oprnoLabel);

        status_menu = new JButton("等待请求扫码");
        // The status bar takes the remaining four fifths of the top row: it starts at x 94 and is
        // 376 wide.
        status_menu.setBounds(workWidth / 5, 0, workWidth * 4 / 5, 40);
        status_menu.setForeground(Color.GREEN);
        status_menu.setForeground(Color.GREEN);
        status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        status_menu.setBackground(Color.BLACK);
        this.add(status_menu);

        // 组件上料标签
        JLabel oprnoLabelFeeding = new JLabel("上料");
        oprnoLabelFeeding.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabelFeeding.setForeground(Color.BLACK);
        oprnoLabelFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabelFeeding.setBounds(0, 50, workWidth / 5, 40);
        this.add(oprnoLabelFeeding);

        productSnFeeding = new JTextField("");
        productSnFeeding.setHorizontalAlignment(SwingConstants.CENTER);
        productSnFeeding.setForeground(Color.BLACK);
        productSnFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        productSnFeeding.setEditable(false);
        productSnFeeding.setBounds(workWidth / 5, 50, workWidth * 3 / 5, 40);
        // Clicking a non-empty SN field passes the untrimmed text and the station name (for
        // example "OP020A") to MesClient.createQRCode. A blank field is ignored.
        productSnFeeding.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // 未录入不响应
                String sn = productSnFeeding.getText().trim();
                if (sn.isEmpty()) {
                    return;
                }
                MesClient.createQRCode(productSnFeeding.getText(), oprno + pos);
            }
        });
        this.add(productSnFeeding);

        // 加工标签
        JLabel oprnoLabelWork = new JLabel("加工");
        oprnoLabelWork.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabelWork.setForeground(Color.BLACK);
        oprnoLabelWork.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabelWork.setBounds(0, 100, workWidth / 5, 40);
        this.add(oprnoLabelWork);

        // 组件加工SN输入
        productSn = new JTextField("");
        productSn.setHorizontalAlignment(SwingConstants.CENTER);
        productSn.setForeground(Color.BLACK);
        productSn.setFont(new Font("微软雅黑", Font.PLAIN, 16));

        productSn.setEditable(false);
        productSn.setBounds(workWidth / 5, 100, workWidth * 3 / 5, 40);
        productSn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // 未录入不响应
                String sn = productSn.getText().trim();
                if (sn.isEmpty()) {
                    return;
                }
                MesClient.createQRCode(productSn.getText(), oprno + pos);
            }
        });
        this.add(productSn);

        // 上料重置按钮
        resetFeedingBtn = new JButton("刷新");
        resetFeedingBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // showConfirmDialog returns 0 for YES_OPTION, so only a Yes click resets the
                // feeding side.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新上料工件吗？",
                        "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == 0) {
                    resetFeeding();
                }
            }
        });
        resetFeedingBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetFeedingBtn.setBounds((workWidth * 4 / 5) + 10, 50, (workWidth / 5) - 10, 40);
        this.add(resetFeedingBtn);

        // 加工标签重置按钮
        resetBtn = new JButton("刷新");
        resetBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // As with the feeding button, only Yes (return value 0) clears the processing
                // side, and this does not write any PLC bit.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新加工工件吗？",
                        "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == 0) {
                    resetBlanking();
                }
            }
        });
        resetBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetBtn.setBounds((workWidth * 4 / 5) + 10, 100, (workWidth / 5) - 10, 40);
        this.add(resetBtn);

        // 初始化状态标签红黄绿图片
        imageGreen = new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
        imageGreen.setImage(imageGreen.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
        imageGray = new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
        imageGray.setImage(imageGray.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));

        // 上料请求扫码
        feedinglabel = new JLabel("请求扫码");
        feedinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedinglabel.setIcon(imageGreen);
        feedinglabel.setForeground(Color.BLACK);
        feedinglabel.setBounds(0, 150, workWidth / 3, 30);
        this.add(feedinglabel);

        // 上料接收MES扫码反馈
        feedingmeslabel = new JLabel("MES扫码反馈");
        feedingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedingmeslabel.setIcon(imageGreen);
        feedingmeslabel.setForeground(Color.BLACK);
        feedingmeslabel.setBounds(workWidth / 3, 150, workWidth / 3, 30);
        feedingmeslabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Reads the current allow-feeding bit and offers to write its inverse. In local
                // mode the read returns false, so the dialog proposes true, and the write only
                // returns true.
                boolean ret = readAllowFeeding();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES扫码反馈结果为" +
                                (ret ? "false" : "true") + "吗？",
                        "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == 0) {
                    writeAllowFeeding(!ret);
                }
            }
        });
        this.add(feedingmeslabel);

        // 工件运行
        runlabel = new JLabel("设备运行中");
        runlabel.setHorizontalAlignment(SwingConstants.LEFT);
        runlabel.setIcon(imageGreen);
        runlabel.setForeground(Color.BLACK);
        runlabel.setBounds(workWidth * 2 / 3, 150, workWidth / 3, 30);
        this.add(runlabel);

        // 工件下料请求
        blankinglabel = new JLabel("下料请求");
        blankinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        blankinglabel.setIcon(imageGreen);
        blankinglabel.setForeground(Color.BLACK);
        blankinglabel.setBounds(0, 190, workWidth / 3, 30);
        this.add(blankinglabel);

        // 工件下料反馈
        blankingmeslabel = new JLabel("MES下料反馈");
        blankingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        blankingmeslabel.setIcon(imageGreen);
        blankingmeslabel.setForeground(Color.BLACK);
        blankingmeslabel.setBounds(workWidth / 3, 190, workWidth / 3, 30);
        this.add(blankingmeslabel);
        blankingmeslabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Same manual toggle for the allow-blanking bit. In local mode readAllowBlanking
                // returns true, so the dialog proposes false.
                boolean ret = readAllowBlanking();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES下料反馈结果为" +
                                (ret ? "false" : "true") + "吗？",
                        "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == 0) {
                    writeAllowBlanking(!ret);
                }
            }
        });

        // 上料到设备
        feedingtodevicelabel = new JLabel("上料到设备");
        feedingtodevicelabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedingtodevicelabel.setIcon(imageGreen);
        feedingtodevicelabel.setForeground(Color.BLACK);
        feedingtodevicelabel.setBounds(workWidth * 2 / 3, 190, workWidth / 3, 30);
        this.add(feedingtodevicelabel);

        // 上料到中转车
        feedingtotransferlabel = new JLabel("上料到中转车");
        feedingtotransferlabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedingtotransferlabel.setIcon(imageGreen);
        feedingtotransferlabel.setForeground(Color.BLACK);
        feedingtotransferlabel.setBounds(0, 230, workWidth / 3, 30);
        this.add(feedingtotransferlabel);

        // 中转车上料到设备
        transfertodevicelabel = new JLabel("中转车上料到设备");
        transfertodevicelabel.setHorizontalAlignment(SwingConstants.LEFT);
        transfertodevicelabel.setIcon(imageGreen);
        transfertodevicelabel.setForeground(Color.BLACK);
        transfertodevicelabel.setBounds(workWidth / 3, 230, workWidth / 3, 30);
        this.add(transfertodevicelabel);

        // After the widgets exist, the poll and heartbeat timers start. resetScanA then clears
        // both SN fields and all three state flags and writes both allow bits false.
        startOprnoTimer();

        heartData();

        resetScanA();
    }

    /**
     * 设置状态菜单
     */
    public void setMenuStatus(String msg, int error) {
        // Any error value other than 0 turns the text red; callers in this class pass -1 for
        // failures.
        if (error == 0) {
            status_menu.setForeground(Color.GREEN);
        } else {
            status_menu.setForeground(Color.RED);
        }
        status_menu.setText(msg);
    }

    /**
     * PLC心跳点位更新 1秒更新
     */
    public void heartData() {
        // Cancelling an earlier timer means a second call replaces the heartbeat instead of adding
        // another thread that also toggles plcHeart.
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            public void run() {
                // Writes only while logged in and not in local mode. Each tick inverts plcHeart
                // and writes it to byte 0 bit 6 of this panel's block, so the PLC sees a change
                // every second.
                if (MesClient.isLogin == 1 && isLocal == 0) {
                    plcHeart = !plcHeart;
                    writeBoolean(plcDb + ".0.6", plcHeart);
                }
            }
        }, 1000, 1000);
    }

    /**
     * 工序定时任务 3秒刷新读取
     */
    public void startOprnoTimer() {
        // Cancelling first means restarting the poll does not leave two timers driving the same
        // state flags. The first run comes after 100 ms, then every 3 s.
        if (oprnoTimer != null) {
            oprnoTimer.cancel();
        }
        oprnoTimer = new Timer();
        oprnoTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // Before login the whole cycle is skipped, so no PLC reads, no label updates
                    // and no state changes happen.
                    if (MesClient.isLogin != 1) {
                        return;
                    }

                    // 1. 获取PLC状态
                    Boolean retFeeding = readFeeding();
                    // 上料请求扫码
                    feedinglabel.setIcon(retFeeding ? imageGreen : imageGray);

                    // 2. 中转车上料设备成功
                    transferToDevice = readFeedingTransferToDevice();
                    transfertodevicelabel.setIcon(transferToDevice ? imageGreen : imageGray);

                    // 4. 获取PLC上料MES扫码反馈结果
                    Boolean retFeedingAllow = readAllowFeeding();
                    feedingmeslabel.setIcon(retFeedingAllow ? imageGreen : imageGray);

                    // When the PLC has dropped its feed request but the allow bit is still true,
                    // the bit is cleared, so the next part starts blocked until its SN is checked.
                    if (!retFeeding && retFeedingAllow) {
                        writeAllowFeeding(false);
                    }

                    // 5. 获取PLC下料请求
                    Boolean retBlanking = readBlanking();
                    blankinglabel.setIcon(retBlanking ? imageGreen : imageGray);

                    // 6. 获取PLC下料MES反馈
                    Boolean retAllowBlanking = readAllowBlanking();
                    blankingmeslabel.setIcon(retAllowBlanking ? imageGreen : imageGray);

                    // 7. 上料到设备
                    toDevice = readFeedingToDevice();
                    feedingtodevicelabel.setIcon(toDevice ? imageGreen : imageGray);

                    // 8. 上料到中转车
                    toTransfer = readFeedingToTransfer();
                    feedingtotransferlabel.setIcon(toTransfer ? imageGreen : imageGray);

                    // 9. 中转车上料设备成功
                    transferToDevice = readFeedingTransferToDevice();
                    transfertodevicelabel.setIcon(transferToDevice ? imageGreen : imageGray);

                    // 3. 获取PLC 设备运行中+无报警结果
                    Boolean retRunning = readRunning();
                    runlabel.setIcon(retRunning ? imageGreen : imageGray);

                    // A blanking request with no SN in the processing field is granted at once.
                    // With a tracked part, blanking instead waits for the upload path below.
                    if (retBlanking && productSn.getText().isEmpty()) {
                        writeAllowBlanking(true);
                    }

                    // Feeding state machine: in state 0 a feed request leads to barCode, and in
                    // state 1 the SN waits to be handed to processing or recorded for a transfer
                    // car.
                    if (tjFeedingFlag == 0) {
                        if (retFeeding) {
                            barCode();
                        }
                    } else if (tjFeedingFlag == 1) {
                        // The handover happens only when the processing side is idle and the
                        // device reports running. resetFeeding then clears the feeding SN, sets
                        // tjFeedingFlag to 0 and writes allow-feeding false, so the next part can
                        // be scanned.
                        if (tjFlag == 0 && retRunning) {
                            tjFlag = 1;
                            productSn.setText(productSnFeeding.getText());
                            resetFeeding();
                        }

                        // 中转流程，保存SN关联记录（工件本周期已移到加工区时不再保存）
                        if (toTransfer && tjFeedingFlag == 1) {
                            int transferSn = readTransferNo();
                            int transferFloor = readTransferFloor();
                            // The record is sent only when both the car number and the floor are
                            // positive and no record was sent yet for this part. In local mode
                            // both reads return 1, so the check passes.
                            if (transferSn > 0 && transferFloor > 0 && zztjStatus == 0) {
                                zztjStatus = 1;

                                JSONObject retObj = DataUtil.saveSn(oprno + pos, productSnFeeding.getText().trim(), transferSn, transferFloor, MesClient.user_menu.getText());
                                // MES replies are judged by their "result" field: "true" (any
                                // case) is success, a missing result shows a generic retry
                                // message, and "false" shows the server's message. A result that
                                // is neither changes no status text.
                                if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                                    resetFeeding();
                                } else {
                                    if (retObj.get("result") == null) {
                                        setMenuStatus("请求失败，请重试", -1);
                                    } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                                        setMenuStatus(retObj.getString("message"), -1);
                                    }
                                }
                            }
                        }
                    }

                    //tjFlag = 0无流转工件未下料，当下料请求为否时写入禁止下料
                    if (tjFlag == 0) {
                        // With no tracked part, the allow-blanking bit is forced false whenever
                        // the PLC is not requesting. A request with an empty processing field was
                        // already granted above.
                        if (!retBlanking) {
                            writeAllowBlanking(false);
                        }
                    } else if (tjFlag == 1) {
                        //tjFlag = 1, 工件运行中时更新状态和添加文字提示
                        if (toDevice && retRunning) {
                            // Moving from 1 to 2 needs both the feed-to-device bit and the running
                            // bit. In local mode both reads return true, so the step happens on
                            // the next cycle.
                            tjFlag = 2;
                            setMenuStatus("工件加工中", 0);
                            writeAllowBlanking(false);
                        }
                    } else if (tjFlag == 2) {
                        // 当下料请求时，上传质量
                        if (retBlanking) {
                            // tjFlag moves to 3 before the upload, so later cycles skip this
                            // branch until the upload fails and sets it back to 2.
                            tjFlag = 3;
                            setMenuStatus("工件加工结束，结果上传中", 0);
                            // 防止重复上传
                            if (tjStatus == 0) {

                                tjStatus = 1;
                                // A fresh cached pool is made for each upload. The poll thread
                                // does not wait for the upload, so the next cycles keep running
                                // while MES answers.
                                ExecutorService executor = Executors.newCachedThreadPool();
                                executor.submit(() -> {
                                    log.info("[" + oprno + pos + "]质量上传任务开始");
                                    try {
                                        // Runs on the pool thread. On success, resetBlanking
                                        // clears tjFlag, tjStatus and productSn from this thread,
                                        // and the poll thread later sees the processing side as
                                        // idle.
                                        JSONObject retObj = DataUtil.sendQuality(productSn.getText(),
                                                oprno + pos, "OK", MesClient.user_menu.getText());
                                        if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                                            // 数据上报成功 重置
                                            resetBlanking();
                                        } else {
                                            tjFlag = 2;
                                            tjStatus = 0;
                                            if (retObj.get("result") == null) {
                                                setMenuStatus("请求失败，请重试", -1);
                                            } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                                                setMenuStatus(retObj.getString("message"), -1);
                                            }
                                        }
                                    } catch (Exception e) {
                                        log.error("[" + oprno + pos + "]质量上传失败", e);
                                        // Any exception during the upload is treated like a failed
                                        // reply: tjFlag returns to 2 and tjStatus to 0, so the
                                        // next poll with blanking requested tries again.
                                        tjFlag = 2;
                                        tjStatus = 0;
                                        setMenuStatus("请求失败，请重试", -1);
                                        Thread.currentThread().interrupt();
                                    }
                                    log.info("[" + oprno + pos + "]质量上传任务结束");
                                });
                                // shutdown accepts no more tasks but lets the one already
                                // submitted finish, after which the pool's thread ends.
                                executor.shutdown();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only the message is logged, and an exception ends just this cycle; the timer
                    // runs again 3 s later.
                    log.error(e.getMessage());
                }
            }
        }, 100, 3000);
    }

    /**
     * 扫码获取组件SN
     */
    public void barCode() {
        // 未录入数据时才扫码
        if (!(!productSnFeeding.getText().isEmpty())) {
            // A scan happens only while the feeding field is empty. An empty SN writes the
            // placeholder "空结果", which makes the field non-empty, so no rescan happens until
            // resetFeeding or resetScanA clears it.
            String sn = readQrcode();
            if (sn.equals("")) {
                if (productSnFeeding.getText().isEmpty()) {
                    productSnFeeding.setText("空结果");
                    setMenuStatus("扫码结果为空", -1);
                }
            } else {
                productSnFeeding.setText(sn);
                lastSn = sn;
                // 提交MES
                JSONObject retObj = DataUtil.checkQuality(sn, oprno + pos, MesClient.user_menu.getText());
                // On acceptance, tjFeedingFlag becomes 1, so the poll loop stops calling barCode.
                // On rejection, the SN stays in the field and allow-feeding is written false, so a
                // new scan needs a manual feeding reset.
                if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                    // 允许上料加工
                    tjFeedingFlag = 1;

                    setMenuStatus("工件可以加工", 0);

                    writeAllowFeeding(true);
                } else {
                    writeAllowFeeding(false);
                    resetFeedingBtn.setEnabled(true);
                    if (retObj.get("result") == null) {
                        setMenuStatus("请求失败，请重试", -1);
                    } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                        setMenuStatus(retObj.getString("message"), -1);
                    }
                }
            }
        }

    }

    /**
     * 重置加工SN
     */
    public void resetBlanking() {
        // Clears only the processing side and writes no PLC bit. It runs from the reset button on
        // the Swing thread and after a successful upload on the upload thread.
        tjFlag = 0;
        tjStatus = 0;
        productSn.setText("");
        setMenuStatus("工件结果已提交，等待下一件", 0);
        resetBtn.setEnabled(true);
    }

    /**
     * 重置上料流程
     */
    public void resetFeeding() {
        // Clearing zztjStatus and tjFeedingFlag together reopens both the scan and the transfer
        // record for the next part. Writing allow-feeding false keeps the PLC from feeding on the
        // old approval.
        zztjStatus = 0;
        productSnFeeding.setText("");
        tjFeedingFlag = 0;
        setMenuStatus("等待请求扫码", 0);
        resetFeedingBtn.setEnabled(true);
        writeAllowFeeding(false);
    }

    /**
     * 重置所有站位
     */
    public void resetScanA() {
        // Resets both stages at once and clears both allow bits in the PLC. zztjStatus is left as
        // it is, unlike in resetFeeding.
        this.tjFeedingFlag = 0;
        this.tjFlag = 0;
        this.tjStatus = 0;
        productSn.setText("");
        productSnFeeding.setText("");
        setMenuStatus("等待请求扫码", 0);
        resetBtn.setEnabled(true);
        resetFeedingBtn.setEnabled(true);

        writeAllowFeeding(false);
        writeAllowBlanking(false);
    }

    // PLC 读写相关

    /**
     * 获取上料请求PLC点位
     *
     * @return true or false
     */
    public boolean readFeeding() {
        // In local mode (isLocal 1, the default), the request bits read false and the progress and
        // running bits read true. So the poll loop never calls barCode and never sees a blanking
        // request.
        if (isLocal == 1) {
            return false;
        }
        // Addresses follow the S7 form block.byte.bit, so this is byte 0 bit 0 of the panel's data
        // block.
        return readBoolean(plcDb + ".0.0");
    }

    /**
     * 上料到设备完成PLC点位
     *
     * @return true or false
     */
    public boolean readFeedingToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.7");
    }

    /**
     * 上料到中转车完成PLC点位
     *
     * @return true or false
     */
    public boolean readFeedingToTransfer() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.0");
    }

    /**
     * 中转车上料到设备完成PLC点位
     *
     * @return true or false
     */
    public boolean readFeedingTransferToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.1");
    }

    /**
     * 获取下料请求PLC点位
     *
     * @return true or false
     */
    public boolean readBlanking() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.1");
    }

    /**
     * 获取设备无报警信息+设备运行点位
     *
     * @return true or false
     */
    public boolean readRunning() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.2");
    }

    /**
     * 获取设备就绪点位
     *
     * @return true or false
     */
    public boolean readDeviceStatus() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.3");
    }

    /**
     * 获取MES扫码反馈PLC点位
     *
     * @return true or false
     */
    public boolean readAllowFeeding() {
        if (isLocal == 1) {
            return false;
        }
        // Bit 0.4 is both written by writeAllowFeeding and read back here, so the green dot shows
        // what MES last wrote unless the PLC changed it.
        return readBoolean(plcDb + ".0.4");
    }

    /**
     * 写入允许扫码目标组件的PLC点位
     */
    public boolean writeAllowFeeding(Boolean b) {
        if (isLocal == 1) {
            return true;
        }
        // The returned success flag is not checked by any caller in this class.
        return writeBoolean(plcDb + ".0.4", b);
    }

    /**
     * 获取MES允许下料反馈PLC点位
     */
    public boolean readAllowBlanking() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.5");
    }

    /**
     * 写入允许下料PLC点位
     */
    public boolean writeAllowBlanking(Boolean b) {
        if (isLocal == 1) {
            return true;
        }
        return writeBoolean(plcDb + ".0.5", b);
    }

    /**
     * 获取中转车编号
     *
     * @return 中转车编号
     */
    public int readTransferNo() {
        if (isLocal == 1) {
            return 1;
        }
        // Reads a 16-bit integer at byte offset 2; readTransferFloor reads the next one at byte
        // offset 4.
        return s7PLC.readInt16(plcDb + ".2.0");
    }

    /**
     * 获取中转车上上料层数
     *
     * @return 上料层数
     */
    public int readTransferFloor() {
        if (isLocal == 1) {
            return 1;
        }
        return s7PLC.readInt16(plcDb + ".4.0");
    }

    /**
     * 获取SN
     *
     * @return SN，失败时为空字符串
     */
    public String readQrcode() {
        String sn = "";
        if (isLocal == 1) {
            return "";
        }
        try {
            // For a part arriving from the transfer car, the SN is assigned by MES from the car
            // number and floor. Otherwise a scanner is picked by line group and position: group 1
            // uses scanQrcode2 for A and B and scanQrcode1 for others, and group 2 uses
            // scanQrcode4 and scanQrcode3.
            if (transferToDevice) {
                // 中转车上传查询sn
                int transferSn = readTransferNo();
                int transferFloor = readTransferFloor();
                // 分配sn
                JSONObject retObj = DataUtil.getSn(oprno + pos, transferSn, transferFloor, MesClient.user_menu.getText());
                if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                    sn = retObj.getString("data");
                    setMenuStatus("允许工件加工", 0);
                } else {
                    writeAllowFeeding(false);
                    if (retObj.get("result") == null) {
                        setMenuStatus("请求失败，请重试", -1);
                    } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                        setMenuStatus(retObj.getString("message"), -1);
                    }
                }
            } else {
                if (isScan == 1) {
                    if (pos.equals("A") || pos.equals("B")) {
                        sn = MesClient.scanQrcode2();
                    } else {
                        sn = MesClient.scanQrcode1();
                    }
                } else {
                    if (pos.equals("A") || pos.equals("B")) {
                        sn = MesClient.scanQrcode4();
                    } else {
                        sn = MesClient.scanQrcode3();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves sn as the empty string, which barCode treats as an empty scan
            // result.
            e.printStackTrace();
        }
        return sn;
    }

    /**
     * 读取PLC DB块点位Boolean格式数据
     *
     * @param db 读取点位
     * @return 读取结果，失败时为false
     */
    public boolean readBoolean(String db) {
        try {
            // A read failure is logged and reported as false, so a communication error looks the
            // same as a bit that is off.
            boolean permit = s7PLC.readBoolean(db);
            log.info("<" + oprno + pos + ">读取" + db + "-->成功，结果：{}", permit ? "true" : "false");
            return permit;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">读取" + db + "-->失败", e);
            return false;
        }
    }

    /**
     * 写入PLC DB块点位Boolean格式数据
     *
     * @param db     写入点位
     * @param permit 写入点位内容
     * @return 是否成功
     */
    public boolean writeBoolean(String db, boolean permit) {
        try {
            // Returns false instead of throwing on failure. The heartbeat and the allow-bit
            // writers pass this value on, and no caller in this class acts on it.
            s7PLC.writeBoolean(db, permit);
            log.info("<" + oprno + pos + ">写入" + db + "-->成功，写入内容：{}", permit ? "true" : "false");
            return true;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">写入" + db + "-->失败，写入内容：{}", permit ? "true" : "false");
            log.error(e.getMessage(), e);
            return false;
        }
    }

}
