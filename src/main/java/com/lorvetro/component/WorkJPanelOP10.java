/*
 * Drives one OP010 workstation (position A or B) by polling an S7 PLC and showing its signals as
 * green or grey lamps, with the MES calls made through DataUtil. A one-second tick moves the
 * workpiece through tjFlag states: it gets a code from MES when the PLC asks for feeding, waits
 * for the running bit, then reports quality and grants unloading when the PLC asks for it. A
 * second timer toggles a heartbeat bit every second. Status text, code and flags are written as
 * JSON to a cache under "cache_" plus station id, and the constructor restores them from there.
 */
package com.lorvetro.component;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.ui.CacheData;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;
import com.lorvetro.util.JdbcUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class WorkJPanelOP10 extends JPanel {

    public final static Logger log = LoggerFactory.getLogger(WorkJPanelOP10.class);

    /**
     * oprno and pos are joined, e.g. "OP010A", to form the station id used in log prefixes, the
     * cache key and every MES call.
     */
    public String oprno = "OP010";
    public String pos = "A"; // 机器码 A、B
    public String lastSn = "";
    public String lineSn = "XT"; // 流水线号
    public JLabel sllabel1, sllabel2, feedinglabel, feedingmeslabel, runlabel, blankinglabel, blankingmeslabel, blankingmeslabelOP10;
    public ImageIcon imageGreen, imageGray;
    public JButton scanBtn, status_menu, resetBtn;
    public JTextField productSn;
    public S7PLC s7PLC = null; //客户端
    public String plcIpA = MesClient.config.getProperty("plc.ip1", "192.168.90.81");
    public String plcIpB = MesClient.config.getProperty("plc.ip2", "192.168.90.82");
    public Integer workWidth = 940, workHeight = 400;
    /**
     * Workpiece state: 0 waits for a feeding request, 1 holds a code and waits for the running
     * bit, 2 waits for the unloading request, 3 is set once unloading is granted. resetScanA
     * returns it to 0, and setMenuStatus saves it to the cache.
     */
    public Integer tjFlag = 0;//添加标志位
    /**
     * Set to 1 before the quality report so that later ticks in state 2 do not report the same
     * piece again. Cleared on a failed report and by resetScanA.
     */
    public Integer tjStatus = 0;//添加标志位-防止同一件质量数据重复上报
    public String plcDb = "";
    /**
     * When 1, each PLC accessor returns a fixed value without touching the PLC, and the heartbeat
     * stops. Nothing in this class changes it from 0.
     */
    public Integer isLocal = 0;
    public Boolean plcHeart = false; // 心跳位
    /**
     * Last value read at each address, used only to log reads that differ from the previous read.
     */
    private Map<String, Boolean> lastBooleanValues = new ConcurrentHashMap<>();
    /**
     * Last value this panel wrote at each address. writeBoolean sends nothing when asked to write
     * the value already stored here.
     */
    private Map<String, Boolean> lastWriteBooleanValues = new ConcurrentHashMap<>();
    private Map<String, Short> lastShortValues = new ConcurrentHashMap<>();

    public JButton signalBtn; // 信号监控按钮
    public PlcSignalMonitor signalMonitor; // 信号监控器

    public CacheData cacheData = null; // 缓存数据对象

    public WorkJPanelOP10(String position) {
        setLayout(null);
        setBackground(Color.WHITE);
        this.pos = position;
        // 获取缓存数据
        cacheData = JdbcUtils.getCache("cache_" + this.oprno + this.pos);
        // A missing cache entry is replaced by a default CacheData, which is saved at once under
        // the same key.
        if (cacheData == null) {
            cacheData = new CacheData();
            JdbcUtils.setCache("cache_" + this.oprno + this.pos, JSON.toJSONString(cacheData));
        }

        // 设备机器码
        if (position.equals("A")) {
            // 初始化PLC连接
            s7PLC = new S7PLC(EPlcType.S1500, plcIpA);
            // Both positions use the same DB and differ only in the PLC address.
            plcDb = "DB7020";
            log.info("IP:" + plcIpA);
        } else {
            // 初始化PLC连接
            s7PLC = new S7PLC(EPlcType.S1500, plcIpB);
            plcDb = "DB7020";
            log.info("IP:" + plcIpB);
        }
        // Limits how long each read or write inside the timer ticks can block when the PLC cannot
        // be reached.
        s7PLC.setConnectTimeout(800);
        s7PLC.setReceiveTimeout(800);

        // 机器码
        JLabel oprnoLabel = new JLabel(oprno + pos);
        oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabel.setForeground(Color.BLACK);
        oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 30));
        oprnoLabel.setBounds(0, 0, workWidth, 60);
        add(oprnoLabel);

        // 状态按钮
        this.status_menu = new JButton("等待请求焗雕码");
        this.status_menu.setBounds(0, 60, workWidth, 60);
        this.status_menu.setForeground(Color.GREEN);
        this.status_menu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

            }
        });
        this.status_menu.setForeground(Color.GREEN);
        this.status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        this.status_menu.setBackground(Color.BLACK);
        add(this.status_menu);

        // 工件码
        this.productSn = new JTextField("");
        this.productSn.setHorizontalAlignment(SwingConstants.CENTER);
        this.productSn.setForeground(Color.BLACK);
        this.productSn.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        this.productSn.setEditable(false);
        this.productSn.setBounds(0, 130, workWidth - 160, 60);
        // A click shows a QR code for the current workpiece code. An empty field does nothing.
        this.productSn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String sn = productSn.getText().trim();
                if (sn.isEmpty()) return;
                MesClient.createQRCode(productSn.getText(), oprno + pos);
            }
        });
        add(this.productSn);

        this.imageGreen = new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
        imageGreen.setImage(imageGreen.getImage().getScaledInstance(30, 30, Image.SCALE_SMOOTH));
        this.imageGray = new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
        imageGray.setImage(imageGray.getImage().getScaledInstance(30, 30, Image.SCALE_SMOOTH));

        this.scanBtn = new JButton("手动响应");
        // Runs the same path as an automatic feeding request, but without the tjFlag check. At any
        // state it can replace the code and set tjFlag to 1.
        this.scanBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                log.info("test2:" + productSn.getText());
                barCode();
            }
        });
        this.scanBtn.setIcon(new ImageIcon(MesClient.class.getResource("/bg/scan_barcode.png")));
        this.scanBtn.setFont(new Font("微软雅黑", Font.PLAIN, 32));
        this.scanBtn.setBounds(0, 300, workWidth / 2 - 5, 60);

        this.resetBtn = new JButton("刷新");
        this.resetBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                resetScanA();
            }
        });
        this.resetBtn.setIcon(new ImageIcon(MesClient.class.getResource("/bg/reset_logo.png")));
        this.resetBtn.setFont(new Font("微软雅黑", Font.PLAIN, 32));
        this.resetBtn.setBounds(workWidth - 150, 130, 150, 60);
        add(this.resetBtn);


        this.feedinglabel = new JLabel("请求焗雕码");
        this.feedinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.feedinglabel.setIcon(imageGreen);
        this.feedinglabel.setForeground(Color.BLACK);
        this.feedinglabel.setBounds(0, 220, workWidth / 5, 30);
        add(this.feedinglabel);

        this.feedingmeslabel = new JLabel("MES焗雕码反馈");
        this.feedingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.feedingmeslabel.setIcon(imageGreen);
        this.feedingmeslabel.setForeground(Color.BLACK);
        this.feedingmeslabel.setBounds(workWidth / 5, 220, workWidth / 5, 30);
        // Reads bit .0.3 and, after confirmation, writes its inverse. The write goes through
        // writeBoolean, so it is skipped when the inverse equals the value this panel last wrote
        // there.
        this.feedingmeslabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                boolean ret = readAllowFeeding();
                int choice = JOptionPane.showConfirmDialog(
                        null,
                        "确定修改MES扫码反馈结果为" + (ret ? "false" : "true") + "吗？",
                        "操作确认",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                );
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowFeeding(!ret);
                }
            }
        });
        add(this.feedingmeslabel);

        this.runlabel = new JLabel("设备运行中");
        this.runlabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.runlabel.setIcon(imageGreen);
        this.runlabel.setForeground(Color.BLACK);
        this.runlabel.setBounds(workWidth * 2 / 5, 220, workWidth / 5, 30);
        add(this.runlabel);

        this.blankinglabel = new JLabel("请求下料(DB7020.38.3)");
        this.blankinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.blankinglabel.setIcon(imageGreen);
        this.blankinglabel.setForeground(Color.BLACK);
        this.blankinglabel.setBounds(workWidth * 3 / 5, 220, workWidth / 5,30);
        add(this.blankinglabel);

        this.blankingmeslabelOP10 = new JLabel("MES下料反馈(DB7020.0.5)");
        this.blankingmeslabelOP10.setHorizontalAlignment(SwingConstants.LEFT);
        this.blankingmeslabelOP10.setIcon(imageGreen);
        this.blankingmeslabelOP10.setForeground(Color.BLACK);
        this.blankingmeslabelOP10.setBounds(workWidth * 4 / 5, 220, workWidth / 5 + 50, 30);
        // Same confirm-and-invert toggle as the feeding lamp, applied to bit .0.5.
        this.blankingmeslabelOP10.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                boolean ret = readAllowBlanking();
                int choice = JOptionPane.showConfirmDialog(
                        null,
                        "确定修改MES下料反馈结果为" + (ret ? "false" : "true") + "吗？",
                        "操作确认",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                );
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowBlanking(!ret);
                }
            }
        });
        add(this.blankingmeslabelOP10);

        // 启动定时器
        startOprnoTimer();

        // 设置PLC心跳,写入DB7020.0.4
        heartData();

        // 创建信号监控器和按钮
        signalMonitor = new PlcSignalMonitor(s7PLC, plcDb, oprno + pos, MesClient.mesClientFrame);
        signalBtn = signalMonitor.createSignalButton();
        signalBtn.setBounds(workWidth * 2 / 3 + 63, 280, 90, 26);
        add(signalBtn);

        this.formatElementUI();
    }

    // 根据缓存数据恢复界面状态
    public void formatElementUI() {
        // Restores the code, tjFlag and lastSn, then calls setMenuStatus. That call shows the
        // saved message and colour and also writes the restored values back to the cache.
        if (cacheData == null) return;
        String msg = cacheData.getMsg();
        int error = cacheData.getError();
        String sn = cacheData.getSn();
        this.productSn.setText(sn);
        this.tjFlag = cacheData.getTjFlag();
        this.lastSn = cacheData.getLastSn();
        setMenuStatus(msg, error);
        this.repaint();
    }

    /**
     * Error 0 shows green text and any other value shows red. Besides the text, it copies tjFlag,
     * tjStatus, lastSn and the code field into the cache and saves the whole object. A state
     * change therefore survives a restart only if setMenuStatus is called after the field is set.
     */
    public void setMenuStatus(String msg, int error) {
        if (error == 0) {
            this.status_menu.setForeground(Color.GREEN);
        } else {
            this.status_menu.setForeground(Color.RED);
        }
        this.status_menu.setText(msg);
        this.cacheData.setMsg(msg);
        this.cacheData.setError(error);
        // 每次更新标志位 也需要更新缓存
        this.cacheData.setTjFlag(this.tjFlag);
        this.cacheData.setTjStatus(this.tjStatus);
        this.cacheData.setLastSn(this.lastSn);
        // 更新工件码
        this.cacheData.setSn(this.productSn.getText());
        // 更新缓存
        JdbcUtils.setCache("cache_" + this.oprno + this.pos, JSON.toJSONString(this.cacheData));
    }

    public Timer heartTimer;

    // PLC心跳
    public void heartData() {
        // Cancelling the old timer keeps a single heartbeat running if this method is called
        // again.
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Heartbeat runs only while logged in and not in local mode. Because the value
                // flips each second (false, true, false, ...), it always differs from the cached
                // last write, so every tick reaches the PLC.
                if (MesClient.isLogin == 1 && isLocal == 0) {
                    plcHeart = !plcHeart;
                    writeBoolean(plcDb + ".0.4", plcHeart);
                }
            }
        }, 1000, 1000);
    }

    public Timer oprnoTimer;

    // PLC 定时器
    public void startOprnoTimer() {
        if (oprnoTimer != null) {
            oprnoTimer.cancel();
        }
        // The first tick runs after 100 ms, then every 1000 ms. Each tick reads five signals,
        // updates the lamps, applies the unloading overrides and then advances the tjFlag state.
        oprnoTimer = new Timer();
        oprnoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // 登陆才执行
                    if (MesClient.isLogin == 1) {

                        // 请求焗雕码
                        Boolean retFeeding = readFeeding();
                        feedinglabel.setIcon(retFeeding ? imageGreen : imageGray);

                        // MES反馈
                        Boolean retFeedingAllow = readAllowFeeding();
                        feedingmeslabel.setIcon(retFeedingAllow ? imageGreen : imageGray);

                        // 设备运行中
                        Boolean retRunning = readRunning();
                        runlabel.setIcon(retRunning ? imageGreen : imageGray);

                        // 请求下料
                        Boolean retBlanking = readBlanking();
                        blankinglabel.setIcon(retBlanking ? imageGreen : imageGray);

                        // MES下料反馈
                        Boolean retAllowBlanking = readAllowBlanking();
                        blankingmeslabelOP10.setIcon(retAllowBlanking ? imageGreen : imageGray);

                        // Keeps the unloading grant .0.5 false while no unloading is requested.
                        // writeBoolean's de-duplication sends this only when the last written
                        // value was not already false.
                        if (!retBlanking) {
                            writeAllowBlanking(false);
                        }
                        // An unloading request with an empty code field, such as after resetScanA,
                        // grants unloading and writes "1" as the code, with no quality report.
                        if (retBlanking && productSn.getText().isEmpty()) {
                            writeAllowBlanking(true);
                            writeSn("1");
                        }

                        // 上料扫码
                        if (tjFlag == 0) {
                            if (retFeeding) {
                                barCode();
                            }
                        }
                        // 等待设备运行
                        else if (tjFlag == 1) {
                            // Clearing .0.3 here withdraws the feeding grant that readQrcode set
                            // once the code was obtained.
                            if (retRunning) {
                                log.info("<{}{}> [tjFlag=1->2] 检测到设备运行中, 进入焗雕状态", oprno, pos);
                                // tjFlag is set before setMenuStatus so the cached state already
                                // reads 2.
                                tjFlag = 2;
                                setMenuStatus("焗雕中", 0);
                                // 重置上料请求 DB7020.0.3=0
                                writeAllowFeeding(false);
                            }
                        }
                        // 设备处理中 此时设备可能已上料 需要判断设备是否处理完，是否准备下料
                        else if (tjFlag == 2) {
                            if (retBlanking) {
                                // Publishes the current code through a shared static field on
                                // MesClient before the code field may be cleared below.
                                MesClient.newSn = productSn.getText();
                                // The same placeholder code "1" is written as in the empty-field
                                // override above.
                                writeSn("1");
                                // 写入PLC	下料反馈，该设备准备好下料接收 DB7020.0.5=1
                                boolean writeResult = writeAllowBlanking(true);
                                log.info("<{}{}> [tjFlag=3] 写入MES下料反馈 DB7020.0.5=true, 结果={}", oprno, pos, writeResult);
                                //查看右、中物料站
                                short rnum = readMaterialRight();
                                short mnum = readMaterialMiddle();
                                log.info("<{}{}> [tjFlag=2] , rnum={}, mnum={}",oprno, pos,rnum, mnum);
                                log.info("收到下料确认信号(DB7020.38.3=true), rnum={}, mnum={}, 准备写入MES下料反馈", rnum, mnum);
                                // 标志位改为下料反馈 3
                                tjFlag = 3;
                                setMenuStatus("焗雕结束，等待下一件", 0);
                                // 上报质量数据
                                if (tjStatus == 0) {
                                    tjStatus = 1;
                                    // The rack values are sent as the last argument, e.g. rnum 3
                                    // and mnum 2 (the local-mode values) give "y3|y2". The
                                    // operator name is taken from the login menu text.
                                    JSONObject retObj = DataUtil.sendQuality(productSn.getText(), oprno + pos, "OK", MesClient.user_menu.getText(), "y" + rnum + "|" + "y" + mnum);
                                    log.info("<{}{}> 质量数据上报返回: {}", oprno, pos, retObj);
                                    // result is compared as text, case-insensitively. A missing
                                    // result shows a retry message. "false" shows the server
                                    // message. Any other value leaves the status text unchanged.
                                    // On any failure tjFlag goes back to 2, so the next tick that
                                    // still sees the lowering request reports again.
                                    if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                                        // 复位上料请求
                                        resetScanA();
                                    } else {
                                        tjStatus = 0;
                                        tjFlag = 2;
                                        // 接口失败
                                        if (retObj.get("result") == null) {
                                            setMenuStatus("请求失败，请重试", -1);
                                        } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                                            setMenuStatus(retObj.getString("message"), -1);
                                        }
                                    }
                                }
                            }
                        } else if (tjFlag == 3) {
                        }
                    }
                } catch (Exception e) {
                    // The catch keeps run() from throwing, because an exception escaping a
                    // java.util.Timer task would stop that Timer and end polling. Only the message
                    // is logged.
                    log.error(e.getMessage());
                }
            }
        }, 100, 1000);
    }

    // 扫码
    public void barCode() {
        // readQrcode returns an empty string on any failure, so the error status is shown and
        // tjFlag stays unchanged. On success the code, lastSn and tjFlag 1 are saved through
        // setMenuStatus, which replaces the status readQrcode just set.
        String sn = readQrcode();
        if (sn.isEmpty()) {
            setMenuStatus("扫码结果为空", -1);
        } else {
            log.info("<{}{}> barCode() 获取到焗雕码: {}, tjFlag=0->1", oprno, pos, sn);
            productSn.setText(sn);
            this.lastSn = sn;
            this.tjFlag = 1;
            setMenuStatus("焗雕码获取成功，等待焗雕", 0);
        }
    }

    // 读取上料请求 DB7020.0.0
    public boolean readFeeding() {
        // In local mode the feeding and unloading requests read false, so the automatic flow never
        // starts on its own.
        if (isLocal == 1) return false;
        return readBoolean(plcDb + ".0.0");
    }

    // 上料搬运车到位
    public boolean readFeedingToDevice() {
        if (isLocal == 1) return true;
        return readBoolean(plcDb + ".0.7");
    }

    // 上料搬运机器人到位
    public boolean readFeedingToTransfer() {
        if (isLocal == 1) return true;
        return readBoolean(plcDb + ".1.0");
    }

    // 搬运上料设备到位
    public boolean readFeedingTransferToDevice() {
        if (isLocal == 1) return true;
        return readBoolean(plcDb + ".1.1");
    }

    // 读取请求下料 DB7020.38.3
    public boolean readBlanking() {
        if (isLocal == 1) return false;
        return readBoolean(plcDb + ".38.3");
    }

    // 设备运行中
    public boolean readRunning() {
        if (isLocal == 1) return true;
        return readBoolean(plcDb + ".0.1");
    }
    // 设备空闲
    public boolean readDeviceStatus() {
        if (isLocal == 1) return true;
        // Reads the same bit .0.3 as readAllowFeeding.
        return readBoolean(plcDb + ".0.3");
    }

    // 允许上料
    public boolean readAllowFeeding() {
        if (isLocal == 1) return false;
        return readBoolean(plcDb + ".0.3");
    }

    public boolean writeAllowFeeding(Boolean b) {
        if (isLocal == 1) return true;
        return writeBoolean(plcDb + ".0.3", b);
    }

    // 写入工件码
    public boolean writeSn(String sn) {
        if (isLocal == 1) return true;
        try {
            // Not de-duplicated like the boolean writes, so each call sends to the PLC. A failure
            // is logged and returns false.
            s7PLC.writeString(plcDb + ".8.0", sn);
            log.info("<{}{}> 写入SN到PLC成功: {}", oprno, pos, sn);
            return true;
        } catch (Exception e) {
            log.error("<{}{}> 写入SN到PLC失败: {}", oprno, pos, sn, e);
            return false;
        }
    }

    // 下料确认
    public boolean readAllowBlanking() {
        if (isLocal == 1) return true;
        return readBoolean(plcDb + ".0.5");
    }

    public boolean writeAllowBlanking(Boolean b) {
        if (isLocal == 1) return true;
        return writeBoolean(plcDb + ".0.5", b);
    }

    // 读取传送带工位号
    public int readTransferNo() {
        if (isLocal == 1) return 1;
        // Calls the client directly, without readInt16's logging and catch, so a read failure
        // throws to the caller. It reads the same address as readMaterialLeft.
        return s7PLC.readInt16(plcDb + ".2.0");
    }

    // 读取传送带层位
    public int readTransferFloor() {
        if (isLocal == 1) return 1;
        // Same address as readMaterialRight, also read without a catch.
        return s7PLC.readInt16(plcDb + ".4.0");
    }

    // 读取布尔值
    public boolean readBoolean(String db) {
        // On failure this returns false and leaves the cache unchanged. The tick then treats the
        // signal as off; for example, a failed unloading-request read leads to writing .0.5 false.
        try {
            boolean permit = s7PLC.readBoolean(db);
            // 只在值发生变化时打印日志
            Boolean lastValue = lastBooleanValues.get(db);
            if (lastValue == null || lastValue != permit) {
                // Heartbeat-type bits at .0.4 and .0.6 update the cache but are not logged.
                if (db.endsWith(".0.4") || db.endsWith(".0.6")) {
                    // 心跳等高频信号不打印日志
                } else {
                    log.info("<" + oprno + pos + ">读取" + db + "-->变化：{} -> {}", lastValue, permit);
                }
                lastBooleanValues.put(db, permit);
            }
            return permit;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">读取" + db + "-->失败", e);
            return false;
        }
    }
    // 写入布尔值，仅在值变化时写入
    public boolean writeBoolean(String db, boolean permit) {
        // Returns true both when the value is written and when the write is skipped as a repeat.
        // On an exception the cache is not updated, so the next call with the same value tries
        // again.
        try {
            Boolean lastValue = lastWriteBooleanValues.get(db);
            if (lastValue == null || lastValue != permit) {
                s7PLC.writeBoolean(db, permit);
                if (db.endsWith(".0.4") || db.endsWith(".0.6")) {
                    // 心跳等高频信号不打印日志
                } else {
                    log.info("<" + oprno + pos + ">写入" + db + "-->变化：{} -> {}", lastValue, permit);
                }
                lastWriteBooleanValues.put(db, permit);
            }
            return true;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">写入" + db + "-->失败，写入内容：{}", permit ? "true" : "false");
            log.error(e.getMessage(), e);
            return false;
        }
    }

    // 读取 INT16
    public short readInt16(String db) {
        // A failed read returns 0, which callers cannot tell apart from a real 0 read from the
        // PLC.
        try {
            short value = s7PLC.readInt16(db);
            Short lastValue = lastShortValues.get(db);
            if (lastValue == null || lastValue != value) {
                log.info("<" + oprno + pos + ">读取" + db + "-->变化：{} -> {}", lastValue, value);
                lastShortValues.put(db, value);
            }
            return value;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">读取" + db + "-->失败", e);
            return 0;
        }
    }

    // 左料架
    public short readMaterialLeft() {
        // Local mode returns fixed rack values: 1 left, 2 middle, 3 right.
        if (isLocal == 1) return 1;
        return readInt16(plcDb + ".2.0");
    }

    // 中料架
    public short readMaterialMiddle() {
        if (isLocal == 1) return 2;
        return readInt16(plcDb + ".6.0");
    }

    // 右料架
    public short readMaterialRight() {
        if (isLocal == 1) return 3;
        return readInt16(plcDb + ".4.0");
    }

    // 读取工件码
    public String readQrcode() {
        // The left-rack number is sent as text to MES to create an order. On a "true" result, the
        // returned data becomes the code, is written to the PLC, and then feeding is granted on
        // .0.3. Any other result withdraws the grant.
        String sn = "";
        try {
            // 外部接口
            short wsn1 = readMaterialLeft();
            JSONObject retObj = DataUtil.createOrder(oprno + pos, wsn1 + "", MesClient.user_menu.getText());
            // As with the quality report, the result is compared as text. A result other than true
            // or false changes neither the status nor the empty return value.
            if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                sn = retObj.getString("data");
                setMenuStatus("允许焗雕机加工", 0);
                writeSn(sn);
                writeAllowFeeding(true);
            } else {
                // 上料请求复位
                writeAllowFeeding(false);
                if (retObj.get("result") == null) {
                    setMenuStatus("请求失败，请重试", -1);
                } else if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                    setMenuStatus(retObj.getString("message"), -1);
                }
            }
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">获取工件码-->失败", e);
        }
        return sn;
    }

    // 复位上料请求
    public void resetScanA() {
        // The fields are cleared before setMenuStatus so that the saved cache holds an empty code,
        // tjFlag 0 and tjStatus 0.
        this.productSn.setText("");
        tjFlag = 0;
        tjStatus = 0;
        // 上料请求复位
        writeAllowFeeding(false);
        setMenuStatus("等待请求焗雕码", 0);
    }

}
