/*
 * Runs one station panel of a machining line. Every 1.5 seconds a timer reads handshake bits from
 * the line PLC's data block, updates the indicator icons, and drives a loading state
 * (tjFeedingFlag) and a machining state (tjFlag, tjStatus). These states move a part's code from
 * the loading field to the machining field and then report the result to MES through DataUtil. A
 * second timer toggles a heartbeat bit each second, and a third connects to the station's fixture
 * controller, samples process values while a part is machined and reports alarms once per
 * occurrence. The three timers run on their own threads and share the same fields and text boxes,
 * and every setMenuStatus call saves a snapshot of that state into the cache that the constructor
 * reloads.
 */
package com.lorvetro.component;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.s7connector.api.DaveArea;
import com.github.s7connector.api.S7Connector;
import com.github.s7connector.api.factory.S7ConnectorFactory;
import com.github.s7connector.api.factory.S7SerializerFactory;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.ui.CacheData;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;
import com.lorvetro.util.DateLocalUtils;
import com.lorvetro.util.JdbcUtils;
import com.lorvetro.util.S7Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Layout is absolute, and building an instance already starts PLC traffic: the constructor creates
 * both PLC clients, schedules the timers and writes the permission bits through resetScanA.
 */
public class WorkJPanelOP20 extends JPanel {

    public static final Logger log = LoggerFactory.getLogger(WorkJPanelOP20.class);

    //工序编码
    public String oprno = "OP020";

    /**
     * The constructor maps only the letters A to D; any other letter leaves plcDb empty and
     * fswDeviceName blank.
     */
    public String pos = "A";

    //最后一次加工工件码
    public String lastSn = "";

    public String lineSn = "XT";

    /**
     * startOprnoTimer sets each indicator icon to imageGreen when its PLC bit reads true and to
     * imageGray otherwise.
     */
    public JLabel feedinglabel;
    public JLabel feedingmeslabel;
    public JLabel runlabel;

    public JLabel blankinglabel;
    public JLabel blankingmeslabel;

    public JLabel feedingtodevicelabel;
    public JLabel feedingtotransferlabel;
    public JLabel transfertodevicelabel;


    
    public JButton scanBtn;
    /**
     * An empty machining field means no part is in machining, which lets startOprnoTimer grant an
     * unloading request at once; its text is the SN sent to MES and saved by setMenuStatus.
     */
    public JTextField productSn;//当前加工工件
    /**
     * While this field is non-empty barCode does nothing, so a rejected code keeps blocking new
     * scans until resetFeeding clears it.
     */
    public JTextField productSnFeeding;//当前上料工件

    public JButton status_menu;
    public JButton resetBtn;
    public JButton resetFeedingBtn;

    public ImageIcon imageGreen;
    public ImageIcon imageGray;

    //plc ip
    public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81");

    //plc ip
    public String plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");

    //随动夹具ip
    public String deviceIp = "";

    //随动夹具ip
    public String deviceIp1 = MesClient.config.getProperty("op20.device.ip1", "203.0.113.42");

    public String deviceIp2 = MesClient.config.getProperty("op20.device.ip2", "203.0.113.43");

    public String deviceIp3 = MesClient.config.getProperty("op20.device.ip3", "203.0.113.52");

    public String deviceIp4 = MesClient.config.getProperty("op20.device.ip4", "203.0.113.53");

    /**
     * Created lazily by initS7 and set back to null after a read failure in monitorDevice, so the
     * next device tick reconnects.
     */
    public S7Connector s7Connector;

    /**
     * The line PLC client used for every handshake bit and both integer reads; which PLC it
     * targets depends on the line side.
     */
    public S7PLC s7PLC = null;
    
    /**
     * Client for the fixture controller's own protocol, used only for the spindle and feed rates
     * read in monitorDevice.
     */
    public S7PLC s7PLCFSW = null;


    /**
     * Components are laid out in fifths or thirds of this width with integer division, e.g. 470 /
     * 5 = 94 pixels for the label column and 470 / 3 = 156 for each indicator.
     */
    public Integer workWidth = 470;
    public Integer workHeight = 300;

    //对应上料PLC中DB块
    public String plcDb = "";

    /**
     * This scan-handshake block is shared by every position, and only readScanFeeding,
     * readScanFinish and writeScanFinish use it.
     */
    public String plcDb2 = "DB7003";//扫码


    /**
     * Written only by barCode2, as the trimmed scanner output.
     */
    public String preSn = "";

    //上料状态 0-等待扫码 1-扫码合格，等待上料
    public Integer tjFeedingFlag = 0;


    //当前加工状态 0-空闲 1-待加工  2-加工中 3-加工结束
    public Integer tjFlag  = 0;

        //当前加工状态 0-未提交 1-已提交
    public Integer tjStatus  = 0;



   

	public Boolean toDevice = false;//从上料口到设备

	public Boolean toTransfer = false;//从上料口到中转车

	/**
	 * Refreshed from bit 1.1 of plcDb twice in each tick of startOprnoTimer.
	 */
	public Boolean transferToDevice = false;//从中转车到设备

    /**
     * Inverted by heartData each second before being written to bit 0.6.
     */
    public Boolean plcHeart = false;


    /**
     * With 1, heartData and monitorDeviceStatus do nothing and the read/write helpers return fixed
     * values; startOprnoTimer calls readBoolean directly and does not check this flag.
     */
    public Integer isLocal = 0;//无PLC

    /**
     * Set to 1 on the west side and 2 on the east side by the constructor; barCode2 uses it to
     * choose which MesClient scanner to read.
     */
    public Integer isScan = 1;//默认扫码枪

    /**
     * Turns false when an exception reaches the device-status tick, and the station labels are
     * then drawn red.
     */
    public Boolean fswOnline = true;

    /**
     * Set by barCode2 only for codes exactly 19 characters long.
     */
    public String finallySn = "";//工件码

    /**
     * monitorDevice appends one pipe-joined sample per tick here and writes the list to the
     * database at 60 entries or once machining has ended.
     */
    public List<String> hjparams = new ArrayList<>();//加工参数
    /**
     * Kept apart from productSn because resetBlanking can clear that field before the next device
     * tick writes the leftover samples.
     */
    public String hjSn = "";//加工参数所属工件码

    /**
     * Alarm latch: it is set to 1 after a report and cleared only when S7Util.getFswAlarm returns
     * true, so one alarm episode is reported once.
     */
    public Integer errflag = 0;//故障报警

    /**
     * Same latch for getAlarm codes; it is cleared only when getAlarm returns 0.
     */
    public Integer errflag2 = 0;//故障报警

    public String fswDeviceName = "";//设备名称

    public JLabel oprnoLabel2;

    public JLabel oprnoLabel;

    /**
     * Keyed by the full address string such as plcDb + ".0.0"; readBoolean logs a read only when
     * the value differs from the entry.
     */
    private Map<String, Boolean> lastBooleanValues = new ConcurrentHashMap<>(); // 存储上次读取的值

    /**
     * writeBoolean skips the PLC write when the new value equals this entry, so it compares only
     * with the last successful write and not with what the PLC currently holds.
     */
    private Map<String, Boolean> lastWriteBooleanValues = new ConcurrentHashMap<>(); // 存储上次写入的值

    public JButton signalBtn;

    public PlcSignalMonitor signalMonitor;

    /**
     * Loaded in the constructor and rewritten in full by each setMenuStatus call.
     */
    public CacheData cacheData = null;

    /**
     * Each start method cancels its previous Timer before creating a new one, so calling it again
     * replaces the task instead of running it twice.
     */
    public Timer heartTimer;

    public Timer deviceStatusTimer;

    public Timer oprnoTimer;

    /**
     * Order matters here. The cache and PLC clients are set up before the UI, and the timers that
     * touch the labels start only after those labels exist. resetScanA then writes both permission
     * bits false before the cached state is shown.
     */
    public WorkJPanelOP20(String position) {
        //禁用默认布局管理
        setLayout(null);
        //背景白色
        setBackground(Color.WHITE);
        //pos A、B、C、D 对应西侧或者东侧的1号机或者2号机
        pos = position;

        // If nothing is stored yet, an empty CacheData is saved at once so the key exists for
        // later setMenuStatus writes.
        cacheData = JdbcUtils.getCache("cache_" + oprno + pos);
        if (cacheData == null) {
            cacheData = new CacheData();
            JdbcUtils.setCache("cache_" + oprno + pos, JSON.toJSONString(cacheData));
        }
        // East side: PLC address plc.ip2 and scanner 2, with position C taking fixture address 3
        // and any other letter address 4. The west side mirrors this with plc.ip1, scanner 1, A
        // taking address 1 and the others address 2.
        if (MesClient.mes_line_pos.equals("east")) {
            s7PLC = new S7PLC(EPlcType.S1500, plcIp2);
            //东侧扫码枪
            isScan = 2;
            log.info("IP:" + plcIp2);
            if (pos.equals("C")) {
                deviceIp = deviceIp3;
            } else {
                deviceIp = deviceIp4;
            }
        } else {
            s7PLC = new S7PLC(EPlcType.S1500, plcIp1);
            isScan = 1;
            log.info("IP:" + plcIp1);
            if (pos.equals("A")) {
                deviceIp = deviceIp1;
            } else {
                deviceIp = deviceIp2;
            }
        }
        // The 800 ms limits bound how long a dead PLC holds up a timer tick; readBoolean then
        // returns false for that bit.
        s7PLC.setConnectTimeout(800);//设置超时时长
        s7PLC.setReceiveTimeout(800);//设置超时时长

        log.info("deviceIp:" + deviceIp);
        // A and C (and B and D) share block names because they are on different sides and so
        // address different PLCs.
        if (pos.equals("A")) {
            plcDb = "DB7000";
            fswDeviceName = "西侧正面1号机";
        } else if (pos.equals("B")) {
            plcDb = "DB7001";
            fswDeviceName = "西侧正面2号机";
        } else if (pos.equals("C")) {
            plcDb = "DB7000";
            fswDeviceName = "东侧正面1号机";
        } else if (pos.equals("D")) {
            plcDb = "DB7001";
            fswDeviceName = "东侧正面2号机";
        }

        s7PLCFSW = new S7PLC(EPlcType.SINUMERIK_828D, deviceIp);//SINUMERIK 828D
        s7PLCFSW.setConnectTimeout(800);//设置超时时长
        s7PLCFSW.setReceiveTimeout(800);//设置超时时长

        oprnoLabel = new JLabel(oprno + pos);
        oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabel.setForeground(Color.BLACK);
        oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        //设置容器的位置
        oprnoLabel.setBounds(0, -10, workWidth / 5, 40);
        add(oprnoLabel);
        
        oprnoLabel2 = new JLabel(fswDeviceName);
        oprnoLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabel2.setForeground(Color.BLACK);
        oprnoLabel2.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        //设置容器的位置
        oprnoLabel2.setBounds(0, 12, workWidth / 5, 40);
        add(oprnoLabel2);

        //状态指示按钮
        status_menu = new JButton("等待请求扫码");
        // The status button fills the four fifths to the right of the station labels; its text and
        // color come from setMenuStatus.
        status_menu.setBounds(workWidth /5, 0, workWidth * 4 / 5, 40);
        status_menu.setForeground(Color.GREEN);
        status_menu.setForeground(Color.GREEN);
        status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        status_menu.setBackground(Color.BLACK);
        add(status_menu);



        JLabel oprnoLabelFeeding = new JLabel("上料"); // 创建带文本的JLabel
        oprnoLabelFeeding.setHorizontalAlignment(SwingConstants.CENTER); // 设置水平居中
        oprnoLabelFeeding.setForeground(Color.BLACK); // 黑色字体
        oprnoLabelFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 20)); // 设置字体
        //设置容器的位置
        oprnoLabelFeeding.setBounds(0,50, workWidth / 5, 40);
        add(oprnoLabelFeeding);

        productSnFeeding = new JTextField("");
        productSnFeeding.setHorizontalAlignment(SwingConstants.CENTER);//设置水平居中
        productSnFeeding.setForeground(Color.BLACK);
        productSnFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        productSnFeeding.setEditable(false);
        productSnFeeding.setBounds(workWidth / 5, 50, workWidth *3/5, 40);
        // Clicking a non-empty code field passes the code and the station name to
        // MesClient.createQRCode; both code fields behave the same way.
        productSnFeeding.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                String sn = productSnFeeding.getText().trim();
                if (!sn.isEmpty()) {
                    MesClient.createQRCode(productSnFeeding.getText(), oprno + pos);
                }
            }
        });
        add(productSnFeeding);
        
        JLabel oprnoLabelWork = new JLabel("加工"); // 创建带文本的JLabel
        oprnoLabelWork.setHorizontalAlignment(SwingConstants.CENTER); // 设置水平居中
        oprnoLabelWork.setForeground(Color.BLACK); // 黑色字体
        oprnoLabelWork.setFont(new Font("微软雅黑", Font.PLAIN, 20)); // 设置字体
        //设置容器的位置
        oprnoLabelWork.setBounds(0,100, workWidth / 5, 40);
        add(oprnoLabelWork);
        
        productSn = new JTextField("");
        productSn.setHorizontalAlignment(SwingConstants.CENTER);//设置水平居中
        productSn.setForeground(Color.BLACK);
        productSn.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        productSn.setEditable(false);
        productSn.setBounds(workWidth / 5, 100, workWidth *3/5, 40);
        productSn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                String sn = productSn.getText().trim();
                if (!sn.isEmpty()) {
                    MesClient.createQRCode(productSn.getText(), oprno + pos);
                }
            }
        });
        add(productSn);


        //重新设置
        resetFeedingBtn = new JButton("刷新");
        // Both refresh buttons ask for confirmation first. The loading one also withdraws feed
        // permission through resetFeeding, while the machining one only clears local state.
        resetFeedingBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新上料工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetFeeding();
                }
            }
        });
        resetFeedingBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetFeedingBtn.setBounds(workWidth * 4 / 5+10, 50, workWidth / 5-10, 40);
        add(resetFeedingBtn);

        //重新设置
        resetBtn = new JButton("刷新");
        resetBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新加工工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetBlanking();
                }
            }
        });
        resetBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetBtn.setBounds(workWidth * 4 / 5+10, 100, workWidth / 5-10, 40);
        add(resetBtn);

        // Both dots are scaled to 20x20 so they fit the 30-pixel indicator rows.
        imageGreen = new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
        imageGreen.setImage(imageGreen.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));

        imageGray = new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
        imageGray.setImage(imageGray.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));

        feedinglabel = new JLabel("请求扫码");
        feedinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedinglabel.setIcon(imageGreen);
        feedinglabel.setForeground(Color.BLACK);
        feedinglabel.setBounds(0, 150, workWidth / 3, 30);
        add(feedinglabel);

        feedingmeslabel = new JLabel("MES扫码反馈");
        feedingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedingmeslabel.setIcon(imageGreen);
        feedingmeslabel.setForeground(Color.BLACK);
        feedingmeslabel.setBounds(workWidth / 3, 150, workWidth / 3, 30);
        // Manual override: it reads the live feed-permission bit and offers to write its inverse,
        // e.g. a read of true offers false. A failed read returns false, so the offer is then
        // true.
        feedingmeslabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                boolean ret = readAllowFeeding();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES扫码反馈结果为" + ((ret) ? "false" : "true") + "吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowFeeding(!ret);
                }
            }
        });
        add(feedingmeslabel);

        runlabel = new JLabel("设备运行中");
        runlabel.setHorizontalAlignment(SwingConstants.LEFT);
        runlabel.setIcon(imageGreen);
        runlabel.setForeground(Color.BLACK);
        runlabel.setBounds(workWidth * 2 / 3, 150, workWidth / 3, 30);
        add(runlabel);


        blankinglabel = new JLabel("下料请求");
        blankinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        blankinglabel.setIcon(imageGreen);
        blankinglabel.setForeground(Color.BLACK);
        blankinglabel.setBounds(0, 190, workWidth / 3, 30);
        add(blankinglabel);

        blankingmeslabel = new JLabel("MES下料反馈");
        blankingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        blankingmeslabel.setIcon(imageGreen);
        blankingmeslabel.setForeground(Color.BLACK);
        blankingmeslabel.setBounds(workWidth / 3, 190, workWidth / 3, 30);
        add(blankingmeslabel);
        // Same override for unload permission, bit 0.5; in local mode readAllowBlanking returns
        // true, so the offer is false.
        blankingmeslabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                boolean ret = readAllowBlanking();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES下料反馈结果为" + ((ret) ? "false" : "true") + "吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowBlanking(!ret);
                }
            }
        });
        
        transfertodevicelabel = new JLabel("中转车上料到设备");
        transfertodevicelabel.setHorizontalAlignment(SwingConstants.LEFT);
        transfertodevicelabel.setIcon(imageGreen);
        transfertodevicelabel.setForeground(Color.BLACK);
        transfertodevicelabel.setBounds(workWidth * 2 / 3, 190, workWidth / 3, 30);
        add(transfertodevicelabel);

        // startOprnoTimer's first tick runs 100 ms after this call; heartData's first runs after 1
        // s.
        heartData();

        startOprnoTimer();

        // The signal monitor gets the same PLC client and block as the handshake, so it works on
        // this station's bits.
        signalMonitor = new PlcSignalMonitor(
                s7PLC,         // PLC实例
                plcDb,           // DB块
                oprno + pos,  // 工位标识
                MesClient.mesClientFrame
        );
        signalBtn = signalMonitor.createSignalButton(); // 创建按钮
        signalBtn.setBounds(workWidth * 2 / 3 + 63, 230, 90, 26); // 位置大小
        add(signalBtn);

        monitorDeviceStatus();

        // Clears both phases and, with a PLC, writes feed and unload permission false so the
        // machine starts from a blocked state.
        resetScanA();

        // Runs after resetScanA, which has already stored its cleared values into cacheData
        // through setMenuStatus.
        formatElementUI();
    }

    /**
     * Copies cached values into the fields. The status text is the cached message followed by the
     * machining SN, e.g. message "M" and SN "S" show "MS", and setMenuStatus then saves that
     * joined text back as the message.
     */
    public void formatElementUI() {
        if (cacheData == null) {
            return;
        }
        String msg = cacheData.getMsg();
        int error = cacheData.getError();
        String sn = cacheData.getSn();
        productSn.setText(sn);
        String feedingSn = cacheData.getFeedingSn();
        productSnFeeding.setText(feedingSn);

        // Only tjFlag and lastSn are restored; tjFeedingFlag and tjStatus keep their current
        // values.
        tjFlag = cacheData.getTjFlag();
        lastSn = cacheData.getLastSn();

        setMenuStatus(msg + sn, error);
        repaint();
    }

    /**
     * Besides setting the text and the color (green for 0, red otherwise), each call writes the
     * whole state snapshot to the database cache, which makes status changes the persistence
     * point; tjFeedingFlag is not part of that snapshot.
     */
    public void setMenuStatus(String msg, int error) {
        if (error == 0) {
            status_menu.setForeground(Color.GREEN);
        } else {
            status_menu.setForeground(Color.RED);
        }
        status_menu.setText(msg);
        cacheData.setMsg(msg);
        cacheData.setError(error);

        cacheData.setTjFlag(tjFlag);
        cacheData.setTjStatus(tjStatus);
        cacheData.setLastSn(lastSn);
        cacheData.setSn(productSn.getText());
        cacheData.setFeedingSn(productSnFeeding.getText());
        // Saved as JSON under the same key the constructor reads.
        JdbcUtils.setCache("cache_" + oprno + pos, JSON.toJSONString(cacheData));
    }

    //心跳
    public void heartData() {
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            public void run() {
                // Skipped while logged out or in local mode. Because the value flips every tick,
                // writeBoolean's unchanged-value check does not suppress these writes, and its log
                // filter for ".0.6" keeps them out of the log.
                if (MesClient.isLogin == 1 && isLocal == 0) {
                    plcHeart = !plcHeart;
                    writeBoolean(plcDb + ".0.6", plcHeart);
                }
            }
        }, 1000, 1000);
    }

    //监听设备状态
    public void monitorDeviceStatus() {
        if (deviceStatusTimer != null) {
            deviceStatusTimer.cancel();
        }
        deviceStatusTimer = new Timer();
        deviceStatusTimer.schedule(new TimerTask() {
            public void run() {
                // Each one-second tick has two independent parts, fixture connection and sampling
                // and then line-PLC alarms; an exception in the first does not stop the second.
                if (MesClient.isLogin == 1 && isLocal == 0) {
                    boolean ret = false;
                    try {
                        // initS7 catches its own errors and leaves the connector null, and
                        // monitorDevice catches its read errors, so fswOnline turns false only if
                        // getFswAlarm or the alarm report throws.
                        initS7();
                        //读取随动夹具状态及参数
                        monitorDevice();
                        ret = S7Util.getFswAlarm(s7Connector);
                        // A true result clears the latch, and the first false after it sends one
                        // alarm to MES with the current machining SN. Because errflag starts at 0,
                        // a false on the very first tick also reports.
                        if (ret) {
                            errflag = 0;
                        }
                        if (!ret &&  errflag == 0) {
                            errflag = 1;
                            DataUtil.deviceAlarm(oprno + pos, productSn.getText(),oprno + pos + "随动夹具报警", MesClient.user_menu.getText());
                        }
                        fswOnline = true;
                    } catch (Exception e) {
                        log.info(e.getMessage());
                        fswOnline = false;
                    }
                    if (fswOnline) {
                        oprnoLabel.setForeground(Color.BLACK);
                        oprnoLabel2.setForeground(Color.BLACK);
                    } else {
                        oprnoLabel.setForeground(Color.RED);
                        oprnoLabel2.setForeground(Color.RED);
                    }
                    
                    
                    //报警
                    try {
                        // Codes 1 to 4 select the messages below. A change from one nonzero code
                        // to another is not reported, because errflag2 stays 1 until a 0 is seen.
                        int r = getAlarm();
                        if (r == 0) {
                            errflag2 = 0;
                        }
                        if (!(r == 0) &&  errflag2 == 0) {
                            String c = oprno + pos;
                            if (r == 1) {
                                c = c + "安全门故障";
                            } else if (r == 2) {
                                c = c + "急停故障";
                            } else if (r == 3) {
                                c = c + "光栅故障";
                            } else if (r == 4) {
                                c = c + "夹紧故障";
                            }
                            errflag2 = 1;
                            DataUtil.deviceAlarm(oprno + pos, productSn.getText(),c, MesClient.user_menu.getText());
                        }
                    } catch (Exception e) {
                        log.error("<" + oprno + pos + ">报警上报失败", e);
                    }
                }
            }
        }, 1000, 1000);
    }


    public void startOprnoTimer() {
        if (oprnoTimer != null) {
            oprnoTimer.cancel();
        }
        oprnoTimer = new Timer();
        oprnoTimer.schedule(new TimerTask() {
            public void run() {
                // The catch around the whole body matters: an exception escaping a TimerTask ends
                // the Timer's thread, which would stop every later tick.
                try {
                    // Only login is checked, not isLocal. readBoolean returns false on any read
                    // failure, so a lost PLC link reads as every signal off.
                    if (MesClient.isLogin == 1) {
                        //请求工件状态
                        Boolean retFeeding = readBoolean(plcDb + ".0.0");
                        feedinglabel.setIcon(retFeeding ? imageGreen : imageGray);
                        //中转车传输到设备
                        transferToDevice = readBoolean(plcDb + ".1.1");
                        transfertodevicelabel.setIcon(transferToDevice ? imageGreen : imageGray);
                        Boolean retFeedingAllow = readBoolean(plcDb + ".0.4");
                        feedingmeslabel.setIcon(retFeedingAllow ? imageGreen : imageGray);
                        // The PLC has dropped its feed request while permission is still set, so
                        // permission is withdrawn and does not carry over to the next request.
                        if (!retFeeding && retFeedingAllow) {
                            //自动抬手
                            writeAllowFeeding(false);
                        }
                        //请求下料状态
                        Boolean retBlanking = readBoolean(plcDb + ".0.1");
                        blankinglabel.setIcon(retBlanking ? imageGreen : imageGray);
                        //下料允许
                        Boolean retAllowBlanking = readBoolean(plcDb + ".0.5");
                        blankingmeslabel.setIcon(retAllowBlanking ? imageGreen : imageGray);
                        //中转车传输到设备
                        transferToDevice = readBoolean(plcDb + ".1.1");
                        transfertodevicelabel.setIcon(transferToDevice ? imageGreen : imageGray);
                        //设备状态
                        Boolean retRunning = readBoolean(plcDb + ".0.2");
                        runlabel.setIcon(retRunning ? imageGreen : imageGray);                    
                        // An unloading request while no part is recorded in machining, e.g. after
                        // a restart or a manual refresh, is granted at once and the machining
                        // state cleared, so the machine is not left waiting.
                        if (retBlanking && productSn.getText().isEmpty()) {
                            //自动抬手
                            writeAllowBlanking(true);
                            resetBlanking();
                        }
                        //当前没有工件进行上料
                        if (tjFeedingFlag == 0) {
                            //扫码，设备运行中不扫码，以免刚放行的工件被下面的复位撤回
                            if (retFeeding && !retRunning) {
                                // barCode itself returns at once while a loading code is still
                                // shown.
                                barCode();
                            }
                            //上料后，工件进入设备夹紧，重置上料flag，清空上料码（只在上料码不为空时，加工中不覆盖状态）
                            if (retRunning && !productSnFeeding.getText().isEmpty()) {
                                resetFeeding();
                            }
                        } else if (tjFeedingFlag == 1) {
                            // In loading state 1, seeing the running bit moves the part to
                            // machining. tjFlag becomes 1 here, and the tjFlag == 1 check below
                            // sees the same running bit and raises it to 2 in this same tick.
                            if (retRunning) {
                              //移到加工区
                              tjFlag =1;
                              productSn.setText(productSnFeeding.getText());
                              // resetFeeding also writes feed permission false.
                              resetFeeding();
                            }
                        }
                        // While idle with no unloading request, unload permission is forced off;
                        // writeBoolean sends this only if its last written value for bit 0.5
                        // differs.
                        if (tjFlag == 0  && !retBlanking) {
                            //禁止下料
                            writeBoolean(plcDb + ".0.5", false);
                        }
                        //等待设备运行
                        if (tjFlag == 1) {
                            if (retRunning) {
                                tjFlag = 2;
                                setMenuStatus("工件加工中", 0);
                                // Unload permission is withdrawn at the start of machining so it
                                // cannot stay set from the previous part.
                                writeAllowBlanking(false);
                            }
                        } else if (tjFlag == 2) {
                            // State 3 lasts only within this tick: a confirmed result resets to 0
                            // through resetBlanking, and any failure returns to 2 as handled
                            // below.
                            if (retBlanking) {
                                tjFlag = 3;
                                setMenuStatus("工件加工结束，结果上传中", 0);
                                //提交结果
                                //等待提交结果
                                if (tjStatus == 0) {
                                    // tjStatus 1 marks this attempt as submitted, so the result is
                                    // sent once per attempt.
                                    tjStatus = 1;
                                    // The quality reported for the part is fixed as "OK".
                                    JSONObject retObj = DataUtil.sendQuality(productSn.getText(), oprno + pos, "OK", MesClient.user_menu.getText());
                                    // Only a "result" of true, in any letter case, counts as
                                    // accepted. A missing result means the request itself failed,
                                    // and false shows the server message. On any failure the part
                                    // goes back to state 2, so the next tick that still sees the
                                    // unloading request sends the result again.
                                    if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                                        resetBlanking();
                                    } else {
                                        tjFlag = 2;
                                        tjStatus = 0;
                                        if (retObj.get("result") == null) {
                                            setMenuStatus("请求失败，请重试", -1);
                                        } else {
                                            if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                                                setMenuStatus(retObj.getString("message"), -1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }, 100, 1500);
    }

    /**
     * Reads the scanner chosen by isScan and accepts only codes exactly 19 characters long. The
     * length test uses the untrimmed text, so a code with surrounding spaces fails it even though
     * preSn is trimmed.
     */
    public void barCode2() {
        String sn = "";
        if (isScan == 1) {
            sn = MesClient.scanQrcode2();
        } else {
            sn = MesClient.scanQrcode3();
        }
        preSn = sn.trim();
        log.info("preSn:" + preSn);

        MesClient.setMenuStatus("工件码：" + sn, 0);

        if (sn.length() == 19) {
            finallySn = sn;
            productSnFeeding.setText(sn);
        }

    }

    /**
     * Returns at once while a loading code is shown, so a rejected code stays and blocks rescans
     * until resetFeeding clears it through the refresh button or the running bit.
     */
    public void barCode() {
        if (!productSnFeeding.getText().isEmpty()) {
            return;
        }
        // The code comes from MesClient.preSn20 rather than a direct scanner read; in local mode
        // it is empty.
        String sn = readQrcode();
        //如果扫描结果为空，刷新最终加工单号。
        if (sn.equals("")) {
            // An empty result only sets an error status; the loading state stays 0, so the next
            // tick tries again while the feed request is on.
            if (productSnFeeding.getText().isEmpty()) {
                productSnFeeding.setText("");
                setMenuStatus("扫码结果为空", -1);
            }
        } else {
            productSnFeeding.setText(sn);
            // lastSn is set before the MES check, so it also records codes that are then rejected.
            lastSn = sn;
            //查询质量
            JSONObject retObj = DataUtil.checkQuality(sn, oprno + pos, MesClient.user_menu.getText());
            // Only a "result" of true in any letter case passes the part: loading state 1 and feed
            // permission on. Anything else withholds permission; a missing result shows a retry
            // message, and false shows the server's message.
            if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
                tjFeedingFlag = 1;
                setMenuStatus("工件可以加工", 0);
                //允许上料
                writeAllowFeeding(true);
            } else {
                //停止上料
                writeAllowFeeding(false);
                resetFeedingBtn.setEnabled(true);
                if (retObj.get("result") == null) {
                    setMenuStatus("请求失败，请重试", -1);
                } else {
                    if (retObj.get("result").toString().equalsIgnoreCase("false")) {
                        setMenuStatus(retObj.getString("message"), -1);
                    }
                }
            }
        }
    }

    /**
     * Clears the machining state and SN without touching PLC bits. It is used after a confirmed
     * result, after a manual refresh and for an unloading request with no part.
     */
    public void resetBlanking() {
        tjFlag = 0;
        tjStatus = 0;
        productSn.setText("");
        setMenuStatus("工件结果已提交，等待下一件", 0);
        resetBtn.setEnabled(true);
    }

    /**
     * Ends the loading phase: it clears the loading code, returns to waiting for a scan and
     * withdraws feed permission on the PLC.
     */
    public void resetFeeding() {
        productSnFeeding.setText("");
        tjFeedingFlag = 0;
        setMenuStatus("等待请求扫码", 0);
        resetFeedingBtn.setEnabled(true);
        writeAllowFeeding(false);
    }

    /**
     * Full reset of both phases, run once at construction.
     */
    public void resetScanA() {
        tjFeedingFlag = 0;
        tjFlag = 0;
        tjStatus = 0;
        productSn.setText("");
        productSnFeeding.setText("");
        setMenuStatus("等待请求扫码", 0);
        resetBtn.setEnabled(true);
        resetFeedingBtn.setEnabled(true);
        if (isLocal == 0) {
        	//停止上料
            writeAllowFeeding(false);
            writeAllowBlanking(false);
        }
    }

    //扫码开关                   
    public boolean readScanFeeding() {
        // These helpers share one pattern: in local mode they return a fixed value without PLC
        // access, otherwise they read one bit through readBoolean. The fixed values differ: scan,
        // feed-request, unload-request and feed-permission reads give false, while transport,
        // running, device-status and unload-permission reads give true.
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb2 + ".0.0");
    }

    //扫码输入完成                   
    public boolean readScanFinish() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb2 + ".0.1");
    }

    //扫码输入完成                   
    public boolean writeScanFinish(boolean bt) {
        // Returns false in local mode, unlike the two permission writes below, which return true.
        if (isLocal == 1) {
            return false;
        }
        return writeBoolean(plcDb2 + ".0.1", bt);
    }

    //读取上料请求                 
    public boolean readFeeding() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.0");
    }

    //读取上料到设备                   
    public boolean readFeedingToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.7");
    }

    //读取上料工件到达中转车                   
    public boolean readFeedingToTransfer() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.0");
    }
    //中转车传输到设备                   
    public boolean readFeedingTransferToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.1");
    }

    //读取下料请求                   
    public boolean readBlanking() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.1");
    }

    //读取设备运行状态                 
    public boolean readRunning() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.2");
    }
    
    //读取设备状态                 
    public boolean readDeviceStatus() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.3");
    }

    //读取上料反馈                  
    public boolean readAllowFeeding() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.4");
    }

    //写入上料反馈给PLC
    public boolean writeAllowFeeding(Boolean b) {

        // In local mode this reports success without writing; otherwise it returns writeBoolean's
        // result, which is also true when the write was skipped as unchanged.
        if (isLocal == 1) {
            return true;
        }

        return writeBoolean(plcDb + ".0.4",b);
    }

    //读取下料反馈                    
    public boolean readAllowBlanking() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.5");
    }

    //写入下料反馈给PLC
    public boolean writeAllowBlanking(Boolean b) {

        if (isLocal == 1) {
            return true;
        }

        return writeBoolean(plcDb + ".0.5",b);
    }

    //读取请求号                    
    public int readTransferNo() {
        // Unlike the boolean helpers, this and readTransferFloor call s7PLC directly, so a read
        // failure throws to the caller instead of returning a default; local mode returns 1.
        if (isLocal == 1) {
            return 1;
        }
        return s7PLC.readInt16(plcDb + ".2.0");
    }

    //读工件传输层数                   
    public int readTransferFloor() {
        if (isLocal == 1) {
            return 1;
        }
        return s7PLC.readInt16(plcDb + ".4.0");
    }

    //读取扫码结果                   
    public String readQrcode() {
        // In local mode this returns empty, which barCode treats as a failed scan.
        if (isLocal == 1) {
            return "";
        }
        return MesClient.preSn20;
    }

    /**
     * A failed read is logged and returns false without updating the last-seen map, so the next
     * successful read is logged as a change if it differs.
     */
    public boolean readBoolean(String db) {
        try {
            boolean permit = s7PLC.readBoolean(db);

            // 获取上次读取的值
            Boolean lastValue = lastBooleanValues.get(db);

            // 仅在值发生变化时打印日志
            if (lastValue == null || lastValue != permit) {
                // 上料反馈和心跳地址不打印
                if (!db.endsWith(".0.4") && !db.endsWith(".0.6")) {
                    // Addresses ending in ".0.4" or ".0.6" are left out of the log; the suffix
                    // test matches those offsets in any block, including plcDb2.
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

    // 写入方法
    public boolean writeBoolean(String db, boolean permit) {
        // Only plcDb-style address strings are expected; the same string must be used for a bit
        // each time, or the unchanged-value check treats it as a new address.
        try {
            // 获取上次写入的值
            Boolean lastValue = lastWriteBooleanValues.get(db);

            // 仅在值发生变化时执行写入并打印日志
            if (lastValue == null || lastValue != permit) {
                // If this write throws, the map is not updated, so a later call with the same
                // value retries the write.
                s7PLC.writeBoolean(db, permit);

                // 上料反馈和心跳地址不打印
                if (!db.endsWith(".0.4") && !db.endsWith(".0.6")) {
                    log.info("<" + oprno + pos + ">写入" + db + "-->变化：{} -> {}", lastValue, permit);
                }
                lastWriteBooleanValues.put(db, permit);
            }
            // Returns true both after a real write and after a skipped one.
            return true;
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">写入" + db + "-->失败，写入内容：{}", permit ? "true" : "false");
            log.error(e.getMessage(), e);
            return false;
        }
    }

    //初始化随动夹具连接
    public void initS7() {
        // Builds the fixture connector only when none exists, on port 102 (the standard S7 port)
        // with rack 0, slot 3 and a 5 s timeout. After a failure it stays null and the next device
        // tick tries again.
        try {
            if (s7Connector == null) {
                // 设置连接参数
                String ipAddress = deviceIp;
                log.info("deviceIp2:" + deviceIp);
                int port = 102;
                int rack = 0;
                int slot = 3;
                // 设置连接超时时间（毫秒）
                int timeout = 5000;
                // 创建默认连接器
                s7Connector = S7ConnectorFactory.buildTCPConnector()
                        .withHost(ipAddress)
                        .withPort(port)
                        .withRack(rack)
                        .withSlot(slot)
                        .withTimeout(timeout)
                        .build();
                S7SerializerFactory.buildSerializer(s7Connector);
            }
        } catch (Exception e) {
        	s7Connector = null;
            e.printStackTrace();
        }
    }
    
    //监听设备
    public void monitorDevice() {
    	log.info("monitorDevice");
    	// Sampling happens only in machining state 2. Each call appends one record of eight
    	// pipe-separated fields in the order read below, ending with the read time; with the
    	// one-second device timer, 60 records are about one minute of machining per database row.
    	if (tjFlag == 2) {
	        hjSn = productSn.getText();
	        try {
	            //主轴转速
	            String zzzs = String.valueOf(s7PLCFSW.readSpindleRate());
	            //进给速度
	            String jgsd = String.valueOf(s7PLCFSW.readFeedRate());
	            //主轴转扭
	            String zzzb = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 8));
	            //压装力
	            String ylz = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 12));
	            //压装结果
	            Integer hjjs = S7Util.formatS7Int(s7Connector.read(DaveArea.DB, 9051, 2, 26));
	            //程序长度
	            String hjcd = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 28));
	            //进给位置
	            String hjms = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 32));
	            String record_time = DateLocalUtils.getCurrentTime();
	
	            //组织返回参数
	            hjparams.add(String.join("|", zzzs, jgsd, zzzb, ylz, String.valueOf(hjjs), hjcd, hjms, record_time));
	            
	            // A batch is written only when the list holds exactly 60 records and a machining
	            // SN is shown; the list is then replaced by a new one.
	            if (hjparams.size() == 60 && productSn.getText() != null && !productSn.getText().trim().isEmpty()) {
	                //存入数据库
	                JdbcUtils.insertParamData(oprno + pos, MesClient.mes_line_sn, productSn.getText(), JSON.toJSONString(hjparams));
	                hjparams = new ArrayList<>();
	            }
	        } catch (Exception e) {
	            // Any read failure, including one on a null connector, closes and nulls the
	            // connector so initS7 reconnects on the next tick; this tick's sample is not
	            // added.
	            e.printStackTrace();
	            //关闭后设置为null，下次重连
	            try {
	                s7Connector.close();
	            } catch (Exception closeError) {
	                log.error(String.valueOf(closeError.getMessage()));
	            }
	            s7Connector = null;
	        }
	        // Logs the whole pending sample list on every machining tick.
	        log.info("monitorDevice：" + JSON.toJSONString(hjparams));
    	} else {
            // Once machining ends, leftover samples are stored under the station and the SN of the
            // part they were taken from.
            if (hjparams.size() > 0) {
                //存入数据库
                JdbcUtils.insertParamData(oprno + pos, MesClient.mes_line_sn, hjSn, JSON.toJSONString(hjparams));
                hjparams = new ArrayList<>();
            }
        }
    }
    
    
    /**
     * Checks four bits of byte 6 in a fixed order and returns the code of the first one set, so 1
     * outranks 2, 3 and 4; e.g. bits 6.0 and 6.2 both true give 1. A failed read counts as false.
     */
    public int getAlarm() {
    	//安全门
    	boolean ret0 = readBoolean(plcDb + ".6.0");
    	if (ret0) return 1;
    	//急停
    	boolean ret1 = readBoolean(plcDb + ".6.1");
    	if (ret1) return 2;
    	//光栅
    	boolean ret2 = readBoolean(plcDb + ".6.2");
    	if (ret2) return 3;
    	//夹持
    	boolean ret4 = readBoolean(plcDb + ".6.3");
    	if (ret4) return 4;
    	// 0 means no bit was read as set, which clears the alarm latch in monitorDeviceStatus.
    	return 0;
    }
}
