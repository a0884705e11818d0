/*
 * Runs one station panel of a machining line: it polls an S7 PLC for feeding, running and blanking
 * bits, checks each scanned part SN with MES before writing the feeding permission back, and
 * uploads an OK quality result when the part is done. Three java.util.Timer threads share the
 * panel state. oprnoTimer drives the part state machine (tjFeedingFlag, then tjFlag and tjStatus).
 * heartTimer toggles a heartbeat bit. deviceStatusTimer samples the machine's process values into
 * hjparams and reports alarms. Every setMenuStatus call snapshots that state into a per-station
 * database cache, which formatElementUI reads back into the widgets at the end of construction.
 * The constructor must set plcDb and the connections before it starts the timers, because every
 * bit address is built from plcDb.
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
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义工作面板
 */
public class WorkJPanelOP30 extends JPanel{
    public static final Logger log = LoggerFactory.getLogger(WorkJPanelOP30.class);

    //工位OP30 --必传
    public String oprno = "OP030";

    //A工位  A=西侧1号  B=西侧2号  C=东侧1号 D=东侧2号 --特殊
    public String pos = "A";

    //最新品SN号
    public String lastSn = "";
    public String lineSn = "XT";

    //上料请求
    public JLabel feedinglabel;
    //上料反馈
    public JLabel feedingmeslabel;
    //加工中
    public JLabel runlabel;

    //下料请求
    public JLabel blankinglabel;
    //下料反馈
    public JLabel blankingmeslabel;

    //中转车上料到设备OK
    public JLabel feedingtodevicelabel;
    //上料到中转车OK
    public JLabel feedingtotransferlabel;
    //中转车上料到设备
    public JLabel transfertodevicelabel;

    //扫码按钮
    public JButton scanBtn;

    //最新加工品SN --必传
    public JTextField productSn;
    //待加工SN
    public JTextField productSnFeeding;

    //状态 OK NG
    public JButton status_menu;

    //刷新按钮
    public JButton resetBtn;
    //刷新按钮
    public JButton resetFeedingBtn;

    /**
     * Icons for PLC bits: the polling loop shows green for true and gray for false. The
     * constructor paints every signal label green until the first tick.
     */
    public ImageIcon imageGreen;
    public ImageIcon imageGray;

    /**
     * Read once at construction from MesClient.config. The constructor uses plcIp2 when
     * MesClient.mes_line_pos is "east" and plcIp1 otherwise.
     */
    public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81");
    public String plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");
    /**
     * Chosen in the constructor from deviceIp1 to deviceIp4, and shared by s7PLCFSW and the
     * connector that initS7 builds.
     */
    public String deviceIp = "";
    /**
     * West side: position A takes deviceIp1 and every other position takes deviceIp2. East side: C
     * takes deviceIp3 and every other position takes deviceIp4.
     */
    public String deviceIp1 = MesClient.config.getProperty("op30.device.ip1", "203.0.113.42");
    public String deviceIp2 = MesClient.config.getProperty("op30.device.ip2", "203.0.113.43");
    public String deviceIp3 = MesClient.config.getProperty("op30.device.ip3", "203.0.113.44");
    public String deviceIp4 = MesClient.config.getProperty("op30.device.ip4", "203.0.113.45");

    // plc连接 -- 必传
    public S7PLC s7PLC = null;

    // 设备连接 -- 必传
    public S7PLC s7PLCFSW = null;
    //设备名称
    public String fswDeviceName = "";

    /**
     * Layout unit for every child. With 470, the label column is 470/5 = 94 px wide and the status
     * bar is 376 px.
     */
    public Integer workWidth = 470;
    public Integer workHeight = 300;

    //DB块信息 -- 必传
    public String plcDb = "";
    //读码DB块信息 -- 必传
    public String plcDb2 = "DB7010";

    public String preSn = "";

    //s7 连接
    public S7Connector s7Connector;

    //上料条件 0初始 1条码验证通过
    public Integer tjFeedingFlag = 0;
    //加工条件 0初始 1已上料 2加工中 3加工结束
    public Integer tjFlag = 0;
    /**
     * 0 means no upload yet for the current part, 1 means one was attempted. resetBlanking,
     * resetScanA and a failed upload return it to 0.
     */
    public Integer tjStatus = 0;

    //设备到中转车 true
    public Boolean toDevice = false;
    //上料到中转车
    public Boolean toTransfer = false;
    //中转车上料到设备
    public Boolean transferToDevice = false;
    //心跳变化信号
    public Boolean plcHeart = false;

    // 是否在线操作 -- main是否在线 PLC是否在线 --必传
    public Integer isLocal = 0;
    // 是否输入扫码 1 PLC扫码上传 2主控扫码上传 --必传
    public Integer isScan = 1;

    //最终SN
    public String finallySn = "";

    /**
     * Rewritten by deviceStatusTimer on each logged-in online tick. When false, both station
     * labels turn red.
     */
    public Boolean fswOnline = true;
    /**
     * Latch so a fixture alarm from S7Util.getFswAlarm is reported once. It goes back to 0 only
     * when the check returns true again.
     */
    public Integer errflag = 0;
    /**
     * Same latch for getAlarm: one report per alarm episode, cleared only when getAlarm returns 0.
     */
    public Integer errflag2 = 0;

    //加工过程参数
    public List<String> hjparams = new ArrayList<>();
    /**
     * Set on every state-2 sample. Leftover samples are flushed under this SN after productSn may
     * already be empty.
     */
    public String hjSn = "";//加工参数所属工件码

    //显示OP号的
    public JLabel oprnoLabel;
    //显示设备名称的
    public JLabel oprnoLabel2;

    //错误信号监测按钮
    public JButton signalBtn;
    //错误监测
    public PlcSignalMonitor signalMonitor;

    // 缓存数据 --可以根据需求是否进行业务改造 默认无需改动
    public CacheData cacheData = null;

    /**
    * 加上料标签
    * */
    public WorkJPanelOP30(String position){
        // Absolute layout: every child below is placed with setBounds and sized from workWidth.
        setLayout(null);
        setBackground(Color.WHITE);
        pos = position;//A工位  A=西侧1号  B=西侧2号  C=东侧1号 D=东侧2号

        // 获取缓存 --初始化缓存数据
        cacheData = JdbcUtils.getCache("cache_"+oprno+pos);
        // The key is "cache_" plus station and position, e.g. "cache_OP030A". A missing entry is
        // created as a default CacheData and stored at once, so setMenuStatus always has an object
        // to write.
        if(cacheData == null){
            cacheData = new CacheData();
            JdbcUtils.setCache("cache_"+oprno+pos, JSON.toJSONString(cacheData));
        }

        // 初始化PLC连接
        if(MesClient.mes_line_pos.equals("east")){//设备在东侧，则连接东侧PLC
            // East side: S1500 PLC at plcIp2, with isScan set to 2. The west branch uses plcIp1
            // and sets isScan to 1.
            s7PLC = new S7PLC(EPlcType.S1500, plcIp2);
            isScan = 2;//主控扫码
            log.info("IP:"+plcIp2);

            // 设备数据采集
            if(pos.equals("C")){
                deviceIp = deviceIp3;
            }else{
                deviceIp = deviceIp4;
            }
        }else{//设备在西侧，则连接西侧PLC
            s7PLC = new S7PLC(EPlcType.S1500, plcIp1);
            isScan = 1;//PLC扫码
            log.info("IP:"+plcIp1);

            // 设备数据采集
            if(pos.equals("A")){
                deviceIp = deviceIp1;
            }else {
                deviceIp = deviceIp2;
            }
        }
        // Caps connect and receive waits at 800 ms per call. A tick of oprnoTimer makes several
        // reads, so an unreachable PLC can stall one tick for seconds.
        s7PLC.setConnectTimeout(800);//从PLC连接等待时间
        s7PLC.setReceiveTimeout(800);//从PLC返回消息等待时间

        // A and C use DB7010, B and D use DB7011. Any other position leaves plcDb empty, so
        // addresses become ".0.0" and reads fail through readBoolean.
        if(pos.equals("A")){
            plcDb = "DB7010";
            fswDeviceName = "西侧反面1号机";
        }else if(pos.equals("B")){
            plcDb = "DB7011";
            fswDeviceName = "西侧反面2号机";
        }else if(pos.equals("C")){
            plcDb = "DB7010";
            fswDeviceName = "东侧反面1号机";
        }else if(pos.equals("D")){
            plcDb = "DB7011";
            fswDeviceName = "东侧反面2号机";
        }

        // Second connection, straight to the machine's SINUMERIK 828D controller. monitorDevice
        // reads spindle and feed rate through it.
        s7PLCFSW = new S7PLC(EPlcType.SINUMERIK_828D, deviceIp);
        s7PLCFSW.setConnectTimeout(800);
        s7PLCFSW.setReceiveTimeout(800);

        oprnoLabel = new JLabel(oprno + pos);
        oprnoLabel.setHorizontalAlignment(JLabel.CENTER);
        oprnoLabel.setForeground(Color.BLACK);
        oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabel.setBounds(0, -10, workWidth/5, 40);
        add(oprnoLabel);

        //设备名称
        oprnoLabel2 = new JLabel(fswDeviceName);
        oprnoLabel2.setHorizontalAlignment(JLabel.CENTER);
        oprnoLabel2.setForeground(Color.BLACK);
        oprnoLabel2.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        oprnoLabel2.setBounds(0, 12, workWidth/5, 40);
        add(oprnoLabel2);

        // 一个显示部分 --根据具体业务进行设置，非必要
        status_menu = new JButton("等待请求扫码");
        status_menu.setBounds(workWidth/5, 0, workWidth*4/5, 40);
        status_menu.setForeground(Color.GREEN);
        status_menu.setForeground(Color.GREEN);
        status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        status_menu.setBackground(Color.BLACK);
        add(status_menu);

        // 初始化上料显示和SN显示 --必传，上料SN显示
        JLabel oprnoLabelFeeding = new JLabel("上料");
        oprnoLabelFeeding.setHorizontalAlignment(JLabel.CENTER);
        oprnoLabelFeeding.setForeground(Color.BLACK);
        oprnoLabelFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabelFeeding.setBounds(0, 50, workWidth/5, 40);
        add(oprnoLabelFeeding);

        productSnFeeding = new JTextField("");
        productSnFeeding.setHorizontalAlignment(JLabel.CENTER);
        productSnFeeding.setForeground(Color.BLACK);
        productSnFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        productSnFeeding.setEditable(false);
        productSnFeeding.setBounds(workWidth/5, 50, workWidth*3/5, 40);
        // Clicking a non-empty feeding SN asks MesClient to create its QR code again, tagged with
        // the station and position.
        productSnFeeding.addMouseListener(new MouseAdapter() {
            //再次点击二维码可以重新生成
            @Override
            public void mouseClicked(MouseEvent e) {
                String sn = productSnFeeding.getText().trim();
                if(!sn.isEmpty()){
                    MesClient.createQRCode(productSnFeeding.getText(), oprno + pos);
                }
            }
        });
        add(productSnFeeding);

        // 初始化下料显示和SN显示 --必传 下料表示SN显示
        JLabel oprnoLabelWork = new JLabel("加工");
        oprnoLabelWork.setHorizontalAlignment(JLabel.CENTER);
        oprnoLabelWork.setForeground(Color.BLACK);
        oprnoLabelWork.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        oprnoLabelWork.setBounds(0, 100, workWidth/5, 40);
        add(oprnoLabelWork);

        productSn = new JTextField("");
        productSn.setHorizontalAlignment(JLabel.CENTER);
        productSn.setForeground(Color.BLACK);
        productSn.setFont(new Font("微软雅黑", Font.PLAIN, 16));
        productSn.setEditable(false);
        productSn.setBounds(workWidth/5, 100, workWidth*3/5, 40);
        productSn.addMouseListener(new MouseAdapter() {
            //再次点击二维码可以重新生成
            @Override
            public void mouseClicked(MouseEvent e) {
                String sn = productSn.getText().trim();
                if(!sn.isEmpty()){
                    MesClient.createQRCode(productSn.getText(), oprno + pos);
                }
            }
        });
        add(productSn);

        // 上料刷新按钮 --封装刷新事件
        resetFeedingBtn = new JButton("刷新");
        resetFeedingBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The confirmation guards resetFeeding, which drops the pending SN and also writes
                // feeding permission false to the PLC.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新上料工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetFeeding();
                }
            }
        });
        resetFeedingBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetFeedingBtn.setBounds(workWidth*4/5+10, 50, workWidth/5-10, 40);
        add(resetFeedingBtn);

        // 刷新按钮 --封装刷新事件
        resetBtn = new JButton("刷新");
        resetBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Confirming calls resetBlanking, which drops the processing SN and upload state
                // without sending any quality result.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新加工工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetBlanking();
                }
            }
        });
        resetBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
        resetBtn.setBounds(workWidth*4/5+10, 100, workWidth/5-10, 40);
        add(resetBtn);

        // 一个显示区域--根据具体业务进行设置，非必要
        // 请求扫码 --必传
        imageGreen = new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
        imageGreen.setImage(imageGreen.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
        imageGray = new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
        imageGray.setImage(imageGray.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
        feedinglabel = new JLabel("请求扫码");
        feedinglabel.setHorizontalAlignment(JLabel.LEFT);
        feedinglabel.setIcon(imageGreen);
        feedinglabel.setForeground(Color.BLACK);
        feedinglabel.setBounds(0, 150, workWidth/3, 30);
        add(feedinglabel);

        // 扫码反馈 --根据厂家进行设置选项
        feedingmeslabel = new JLabel("MES扫码反馈");
        feedingmeslabel.setHorizontalAlignment(JLabel.LEFT);
        feedingmeslabel.setIcon(imageGreen);
        feedingmeslabel.setForeground(Color.BLACK);
        feedingmeslabel.setBounds(workWidth/3, 150, workWidth/3, 30);
        feedingmeslabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The dialog offers the opposite of the current PLC feedback bit. A failed read
                // returns false, so the offer becomes true.
                boolean ret = readAllowFeeding();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES扫码反馈结果为"+(ret?"false":"true")+"吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowFeeding(!ret);
                }
            }
        });
        add(feedingmeslabel);

        // 运行中 --必传 根据具体业务需求添加
        runlabel = new JLabel("设备运行中");
        runlabel.setHorizontalAlignment(JLabel.LEFT);
        runlabel.setIcon(imageGreen);
        runlabel.setForeground(Color.BLACK);
        runlabel.setBounds(workWidth*2/3, 150, workWidth/3, 30);
        add(runlabel);

        // 下料信号 --必传 根据具体业务需求添加
        blankinglabel = new JLabel("下料请求");
        blankinglabel.setHorizontalAlignment(JLabel.LEFT);
        blankinglabel.setIcon(imageGreen);
        blankinglabel.setForeground(Color.BLACK);
        blankinglabel.setBounds(0, 190, workWidth/3, 30);
        add(blankinglabel);

        // 下料请求反馈 --根据具体厂家业务场景可以摒除
        blankingmeslabel = new JLabel("MES下料反馈");
        blankingmeslabel.setHorizontalAlignment(JLabel.LEFT);
        blankingmeslabel.setIcon(imageGreen);
        blankingmeslabel.setForeground(Color.BLACK);
        blankingmeslabel.setBounds(workWidth/3, 190, workWidth/3, 30);
        add(blankingmeslabel);
        blankingmeslabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Same toggle for the blanking feedback bit. readAllowBlanking returns true in
                // local mode, so there the dialog offers false.
                boolean ret = readAllowBlanking();
                int choice = JOptionPane.showConfirmDialog(null, "确定修改MES下料反馈结果为"+(ret?"false":"true")+"吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowBlanking(!ret);
                }
            }
        });


        // 中转车上料到加工位 --根据实际场景，可以选择无
        transfertodevicelabel = new JLabel("中转车上料到设备");
        transfertodevicelabel.setHorizontalAlignment(JLabel.LEFT);
        transfertodevicelabel.setIcon(imageGreen);
        transfertodevicelabel.setForeground(Color.BLACK);
        transfertodevicelabel.setBounds(workWidth*2/3, 190, workWidth/3, 30);
        add(transfertodevicelabel);

        //信号轮询
        startOprnoTimer();
        //心跳
        heartData();
        //监控设备信号
        monitorDeviceStatus();
        //初始化重置
        resetScanA();

        //PLC检测模块
        signalMonitor = new PlcSignalMonitor(s7PLC, plcDb, oprno+pos, MesClient.mesClientFrame);
        signalBtn = signalMonitor.createSignalButton();
        signalBtn.setBounds(workWidth*2/3+63, 230, 90, 26);
        add(signalBtn);

        // Copies SN fields, message, tjFlag and lastSn from cacheData into the panel. It runs
        // after resetScanA, which has already rewritten cacheData through setMenuStatus.
        formatElementUI();
    }

    /**
    * 初始化数据处理
    * */
    public void formatElementUI(){

        // The constructor always assigns cacheData, so this return only matters when cacheData is
        // set to null afterwards.
        if (cacheData == null) {//如果没有缓存数据则返回 默认的数据
            return;
        }

        //缓存数据赋值--可根据具体业务进行修改
        String msg = cacheData.getMsg();
        // The cache stores 0 for green and -1 for red. setMenuStatus paints any non-zero value
        // red.
        int error = cacheData.getError();//0绿色 -1红色
        String sn = cacheData.getSn();
        productSn.setText(sn);
        String feedingSn = cacheData.getFeedingSn();
        productSnFeeding.setText(feedingSn);

        //此块业务是采集及页面显示业务，非必要可摒除
        tjFlag = cacheData.getTjFlag();
        lastSn = cacheData.getLastSn();
        // Shows the cached message followed by the cached SN. setMenuStatus then writes the cache
        // again with this text as the message.
        setMenuStatus(msg+sn, error);

        //刷新页面
        repaint();
    }

    /**
    * 设置菜单状态
    @param msg 显示菜单的内容
    @param error 显示菜单的颜色
    * */
    public void setMenuStatus(String msg, int error){
        // Only 0 is success. Every non-zero code, not just -1, turns the bar red.
        if(error==0){
            status_menu.setForeground(Color.GREEN);
        }else {
            status_menu.setForeground(Color.RED);
        }
        status_menu.setText(msg);
        // Each status change persists the whole state. Changes to tjFlag, tjStatus or the SN
        // fields made without a later setMenuStatus call are not in the database until the next
        // call.
        cacheData.setMsg(msg);
        cacheData.setError(error);
        cacheData.setTjFlag(tjFlag);
        cacheData.setTjStatus(tjStatus);
        cacheData.setLastSn(lastSn);
        cacheData.setSn(productSn.getText());
        cacheData.setFeedingSn(productSnFeeding.getText());
        JdbcUtils.setCache("cache_"+oprno+pos, JSON.toJSONString(cacheData));//--缓存数据必传
    }

    /**
    * PLC心跳
    * */
    public Timer heartTimer;
    /**
     * Starts after 1 s and flips plcDb bit 0.6 every second while logged in and online, so the PLC
     * sees the bit alternate for as long as the panel runs. Calling this again cancels the
     * previous timer first.
     */
    public void heartData(){
        if(heartTimer != null) heartTimer.cancel();	//取消一个已加载的timer
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(MesClient.isLogin == 1 && isLocal == 0){
                    plcHeart = !plcHeart;
                    writeBoolean(plcDb+".0.6", plcHeart);
                }
            }
        }, 1000, 1*1000);//每1秒写一次心跳

    }

    /**
    * 监测设备状态
    * */
    public Timer deviceStatusTimer;
    /**
     * Samples the machine and polls alarms once per second, only while logged in and online. A
     * repeated call replaces the earlier timer.
     */
    public void monitorDeviceStatus(){
        if(deviceStatusTimer != null) deviceStatusTimer.cancel();    //取消一个已加载的timer
        deviceStatusTimer = new Timer();       //创建一个Timer实例
        deviceStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(MesClient.isLogin == 1 && isLocal == 0){

                    //不管有没有sn都监测 设备
                    try {
                        // Reuses the existing connector and builds one only when the field is
                        // null, for example after monitorDevice dropped it following a read error.
                        initS7();

                        //设备监控
                        monitorDevice();

                        //报警设备监控
                        boolean ret = S7Util.getFswAlarm(s7Connector);
                        if(ret){
                            errflag = 0;
                        }

                        if(!ret && errflag ==0){
                            errflag = 1;
                            DataUtil.deviceAlarm(oprno+pos, productSn.getText(), oprno+pos+"随动夹具报警", MesClient.user_menu.getText());
                        }
                        // Reached only if initS7, monitorDevice and the fixture check all finish
                        // without throwing. Any exception in them marks the machine offline for
                        // this tick.
                        fswOnline = true;
                    }catch (Exception e){
                        log.info(e.getMessage());
                        fswOnline = false;
                    }

                    //在线状态
                    if(fswOnline){
                        oprnoLabel.setForeground(Color.BLACK);
                        oprnoLabel2.setForeground(Color.BLACK);
                    }else {
                        oprnoLabel.setForeground(Color.RED);
                        oprnoLabel2.setForeground(Color.RED);
                    }

                    //获取报警信号
                    try {
                        // getAlarm goes through readBoolean, which turns read errors into false,
                        // so a lost PLC link reads as "no alarm" rather than landing in the empty
                        // catch.
                        int ret = getAlarm();
                        if(ret==0){
                            errflag2 = 0;
                        }

                        // Only one report per episode. If the alarm code changes from 1 to 2
                        // without passing 0, no second report is sent.
                        if(ret !=0 && errflag2 ==0){
                            String content = oprno+pos;
                            if(ret==1){
                                content += "安全门故障";
                            }else if(ret==2){
                                content += "急停故障";
                            }else if(ret==3){
                                content += "光栅故障";
                            }else if(ret==4){
                                content += "夹紧故障";
                            }

                            errflag2 = 1;
                            DataUtil.deviceAlarm(oprno+pos, productSn.getText(), content, MesClient.user_menu.getText());
                        }
                    }catch (Exception e){
                    }


                }
            }
        }, 1000, 1*1000);//每1秒监控一次设备状态
    }

    /**
    * 每1.5秒执行
    * */
    public Timer oprnoTimer;
    /**
     * The part state machine. It first runs 100 ms after start, then every 1.5 s, and only while
     * MesClient.isLogin is 1. Each tick reads all bits first and then acts on them.
     */
    public void startOprnoTimer(){//加工轨迹
        if(oprnoTimer != null) oprnoTimer.cancel();	//取消一个已加载的timer
        oprnoTimer = new Timer();//创建一个Timer实例
        oprnoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if(MesClient.isLogin == 1){
                        //上料请求
                        Boolean retFeeding = readFeeding();
                        // Icons mirror the bits just read. Reads that fail show gray, because
                        // readBoolean returns false.
                        feedinglabel.setIcon(retFeeding?imageGreen:imageGray);

                        //中转车上料到设备
                        transferToDevice = readFeedingTransferToDevice();
                        transfertodevicelabel.setIcon(transferToDevice?imageGreen:imageGray);

                        //扫码反馈
                        Boolean retFeedingAllow = readAllowFeeding();
                        feedingmeslabel.setIcon(retFeedingAllow?imageGreen:imageGray);

                        //上料请求为false时，扫码反馈改回 false
                        if(!retFeeding && retFeedingAllow){
                            // Clears the feeding feedback once the PLC drops its request, so an
                            // old permission does not carry into the next request.
                            writeAllowFeeding(false);
                        }

                        //下料请求
                        Boolean retBlanking = readBlanking();
                        blankinglabel.setIcon(retBlanking?imageGreen:imageGray);

                        //下料反馈
                        Boolean retAllowBlanking = readAllowBlanking();
                        blankingmeslabel.setIcon(retAllowBlanking?imageGreen:imageGray);

                        //中转车上料到设备
                        transferToDevice = readFeedingTransferToDevice();
                        transfertodevicelabel.setIcon(transferToDevice?imageGreen:imageGray);

                        //设备状态
                        Boolean retRunning = readRunning();
                        runlabel.setIcon(retRunning?imageGreen:imageGray);

                        //无加工SN时直接允许下料
                        if(retBlanking && productSn.getText().isEmpty()){
                            // Blanking requested with nothing in processing, e.g. after a
                            // successful upload cleared productSn: the PLC is allowed to unload
                            // and the processing state is reset.
                            writeAllowBlanking(true);
                            resetBlanking();
                        }

                        //上料状态 未过条码验证
                        if(tjFeedingFlag == 0){
                            // A scan is only tried while the PLC asks for feeding and the machine
                            // is idle. barCode also returns early while a feeding SN is pending.
                            if(retFeeding && !retRunning){//是否有待加工工装 true为有，设备运行中不扫码
                                barCode();
                            }

                            // Running while no SN has passed validation discards a pending
                            // feeding SN and withdraws feeding permission, once per such SN.
                            if(retRunning && !productSnFeeding.getText().isEmpty()){
                                resetFeeding();
                            }
                        }else if(tjFeedingFlag == 1){//1过条码验证，货送到了待加工位置
                            //工件一但执行上料那么开始上传工件
                            if(retRunning){
                                // Approved part and machine running: the feeding SN becomes the
                                // processing SN before resetFeeding empties the feeding field,
                                // resets tjFeedingFlag to 0 and revokes feeding permission.
                                tjFlag = 1;
                                productSn.setText(productSnFeeding.getText());
                                //清空之前的sn
                                resetFeeding();
                            }
                        }


                        //加工状态 未扫码未上料
                        if(tjFlag == 0){
                            //这里再次请求下 加工完成
                            if(!retBlanking){
                                // While no part is in processing, blanking permission is held
                                // false unless the PLC is requesting blanking.
                                writeAllowBlanking(false);
                            }
                        }else if(tjFlag == 1){//开始加工
                            if(retRunning){
                                tjFlag = 2;
                                setMenuStatus("工件加工中", 0);
                                writeAllowBlanking(false);
                            }
                        }else if(tjFlag == 2){//加工结束
                            if(retBlanking){
                                // State 3 marks the upload in progress. When tjStatus is already
                                // 1, nothing is sent and tjFlag stays 3.
                                tjFlag = 3;
                                setMenuStatus("工件加工结束，结果上传中", 0);
                                //上传结果
                                if(tjStatus == 0){
                                    // tjStatus allows one quality upload per part. On success
                                    // resetBlanking returns tjFlag to 0. On a missing or false
                                    // result tjFlag goes back to 2, so the next tick that still
                                    // sees the blanking request uploads again.
                                    tjStatus = 1;//未判定状态前无法修改成功状态

                                    //调用第三方接口
                                    JSONObject retObj = DataUtil.sendQuality(productSn.getText(), oprno+pos, "OK", MesClient.user_menu.getText());
                                    if(retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")){
                                        resetBlanking();
                                    }else if(retObj.get("result") == null) {
                                        tjFlag = 2;
                                        tjStatus = 0;
                                        setMenuStatus("请求失败，请重试", -1);
                                    }else if(retObj.get("result").toString().equalsIgnoreCase("false")){
                                        tjFlag = 2;
                                        tjStatus = 0;
                                        setMenuStatus(retObj.getString("message"), -1);
                                    }

                                }
                            }
                        }
                    }
                }catch(Exception e){
                    // Any exception ends this tick after logging. State changed earlier in the
                    // tick stays, and the next tick starts from it.
                    log.error(e.getMessage());
                }
            }
        }, 100, 1500);//毫秒
    }

    /**
    * plc读码 传递值
    * */
    public void barCode(){
        // A pending feeding SN, accepted or rejected, blocks rescanning. The same part is not
        // checked with MES every 1.5 s, and a rejected part needs a refresh or the running reset.
        if(!productSnFeeding.getText().isEmpty()){
            return;
        }

        //readQrcode // 这个部分SN 必传 根据具体读码设置 这里设置读码方式
        String sn = readQrcode();
        // An empty code shows a red message. Because the feeding field stays empty, the next tick
        // tries again while the request is still up.
        if(sn.equals("")){//为空则提示
            if(productSnFeeding.getText().isEmpty()){
                productSnFeeding.setText("");
                setMenuStatus("扫码结果为空",-1);
            }
        }else {
            productSnFeeding.setText(sn);
            // Remembered as the last scanned SN and persisted through the next setMenuStatus.
            lastSn = sn;

            //条码验证
            JSONObject retObj = DataUtil.checkQuality(sn, oprno+pos, MesClient.user_menu.getText());

            //票据验证 此业务根据具体厂家业务场景可以摒除
            if(retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")){
                // MES accepted the part: tjFeedingFlag 1 tells the polling loop to wait for the
                // machine to start, and the PLC gets feeding permission.
                tjFeedingFlag = 1;

                setMenuStatus("工件可以加工",0);
                writeAllowFeeding(true);
            }else {
                // Rejected or unanswered: permission stays false and the SN stays in the field,
                // which blocks further scans through the early return above.
                writeAllowFeeding(false);
                //允许上料按钮
                resetFeedingBtn.setEnabled(true);

                // A null result means the request failed. A result other than true or false leaves
                // the status bar unchanged.
                if(retObj.get("result") == null) {
                    setMenuStatus("请求失败，请重试", -1);
                }else if(retObj.get("result").toString().equalsIgnoreCase("false")){
                    setMenuStatus(retObj.getString("message"), -1);
                }
            }
        }
    }

    /**
    * 加工结束重置
    * */
    public void resetBlanking(){
        // Resets only the local processing state and the cache. PLC blanking permission is left to
        // the polling loop.
        tjFlag = 0;
        tjStatus = 0;
        productSn.setText("");
        setMenuStatus("工件结果已提交，等待下一件", 0);
        //允许下料按钮
        resetBtn.setEnabled(true);
    }

    /**
    * 扫码结果OK重置
    * */
    public void resetFeeding(){
        // Also revokes feeding permission on the PLC. In local mode writeAllowFeeding returns
        // without writing.
        productSnFeeding.setText("");
        tjFeedingFlag = 0;
        setMenuStatus("等待请求扫码", 0);
        //允许上料按钮
        resetFeedingBtn.setEnabled(true);

        writeAllowFeeding(false);
    }

    /**
    * 验证工位下料
    * */
    public void resetScanA(){
        // Full reset of both stages: counters, SN fields and buttons. The PLC permission bits are
        // cleared only when online.
        tjFeedingFlag = 0;
        tjFlag = 0;
        tjStatus = 0;

        productSn.setText("");
        productSnFeeding.setText("");
        setMenuStatus("等待请求扫码", 0);
        //允许下料按钮
        resetBtn.setEnabled(true);
        //允许上料按钮
        resetFeedingBtn.setEnabled(true);

        if(isLocal == 0){
            writeAllowFeeding(false);
            writeAllowBlanking(false);
        }
    }

    /**
    * 读取东西1#1工位上料请求
    * */
    public boolean readScanFeeding(){
        // These three accessors always address plcDb2 (DB7010), whatever the position: bit 0.0 for
        // the request and bit 0.1 for scan finished.
        if(isLocal == 1) return false;
        return readBoolean(plcDb2+".0.0");
    }

    /**
    * 读取东西1#1工位扫码完成
    * */
    public boolean readScanFinish(){
        if(isLocal == 1) return false;
        return readBoolean(plcDb2+".0.1");
    }

    /**
    * 写入东西1#1工位扫码完成
    * */
    public boolean writeScanFinish(boolean bt){
        if(isLocal == 1) return false;
        return writeBoolean(plcDb2+".0.1", bt);
    }

    // 封装读取--请求读码
    public boolean readFeeding(){
        // Each accessor maps to one bit of plcDb, e.g. with DB7010 this reads DB7010.0.0. With
        // isLocal 1 it returns a fixed value without touching the PLC.
        if(isLocal == 1) return false;

        return readBoolean(plcDb+".0.0");
    }

    // 封装读取--设备到中转车
    public boolean readFeedingToDevice(){
        // In local mode the transfer and running readers report true, while the request readers
        // report false.
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".0.7");
    }

    // 封装读取--上料到中转车
    public boolean readFeedingToTransfer(){
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".1.0");
    }

    // 封装读取--中转车上料到设备
    public boolean readFeedingTransferToDevice(){
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".1.1");
    }

    // 封装读取--下料请求
    public boolean readBlanking(){
        if(isLocal == 1) return false;

        return readBoolean(plcDb+".0.1");
    }

    // 封装读取--设备运行中
    public boolean readRunning(){
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".0.2");
    }

    // 封装读取--设备状态
    public boolean readDeviceStatus(){
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".0.3");
    }

    // 封装读取--读码反馈
    public boolean readAllowFeeding(){
        if(isLocal == 1) return false;

        return readBoolean(plcDb+".0.4");
    }

    // 封装写入--读码反馈
    public boolean writeAllowFeeding(Boolean b){
        // In local mode the write is skipped and success is reported.
        if(isLocal == 1) return true;

        return writeBoolean(plcDb+".0.4", b);
    }

    // 封装读取--下料反馈
    public boolean readAllowBlanking(){
        // Unlike the other feedback reader, local mode reports blanking permission as granted.
        if(isLocal == 1) return true;

        return readBoolean(plcDb+".0.5");
    }

    // 封装写入--下料反馈
    public boolean writeAllowBlanking(Boolean b){
        if(isLocal == 1) return true;

        return writeBoolean(plcDb+".0.5", b);
    }

    // 封装MES提供-- 返回中转车编号
    public int readTransferNo(){
        if(isLocal == 1) return 1;

        // Reads a 16-bit integer at byte 2 of plcDb. There is no try/catch here, so read errors
        // reach the caller instead of becoming a default.
        return s7PLC.readInt16(plcDb+".2.0");
    }

    // 封装MES提供-- 返回中转车层数
    public int readTransferFloor(){
        if(isLocal == 1) return 1;

        // Reads a 16-bit integer at byte 4 of plcDb. As with readTransferNo, errors propagate to
        // the caller.
        return s7PLC.readInt16(plcDb+".4.0");
    }

    /**
    * 读码一种，有些工位是PLC扫码，有些工位是上位机扫码，自测系统可以摒弃次方法
    * */
    public String readQrcode(){
        // 此模块为PLC扫码，PLC扫码|MES 出什么码？传什么码。
        if(isLocal == 1){
            return "";
        }

        // Returns the shared MesClient.preSn30 value as it stands. barCode treats an empty string
        // as no code read.
        return MesClient.preSn30;
    }

    //读取PLC点位
    public boolean readBoolean(String db){
        try {
            // Errors are logged and read as false, so callers cannot tell a failed read from a
            // clear bit.
            return s7PLC.readBoolean(db);
        } catch (Exception e) {
            log.error("<" + oprno + pos + ">" + "读取" + db + "-->失败", e);
            return false;
        }
    }

    //写入PLC数据
    public boolean writeBoolean(String db,boolean permit){
        try {
            // Returns false on error after logging. Most callers in this class ignore the result.
            s7PLC.writeBoolean(db, permit);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设备信息监控
     */
    public void monitorDevice() {
        log.info("monitorDevice");

        // Samples only while a part is in state 2, once per deviceStatusTimer tick, so 60 samples
        // cover about a minute.
        if(tjFlag==2){//加工中
            hjSn = productSn.getText();
            try{
                String zzzs = String.valueOf(s7PLCFSW.readSpindleRate());//主轴转速
                String jgsd = String.valueOf(s7PLCFSW.readFeedRate());//加工速度

                // Each read takes a byte count and a start offset in DB 9051: 4 bytes at offsets
                // 8, 12, 28 and 32, and 2 bytes at offset 26 for the count.
                String zzzb = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 8));//主轴载荷（占额定载荷%）
                String ylz = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 12));//压力值（占额定压力%）
                Integer hjjs =  S7Util.formatS7Int(s7Connector.read(DaveArea.DB, 9051, 2, 26));//焊接次数
                String hjcd = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 28));//位置深度（焊接深度）
                String hjms = S7Util.formatS7Val(s7Connector.read(DaveArea.DB, 9051, 4, 32));//力控位置（焊接模式）

                String record_time = DateLocalUtils.getCurrentTime();

                //加入list
                hjparams.add(zzzs+"|"+jgsd+"|"+zzzb+"|"+ylz+"|"+hjjs+"|"+hjcd+"|"+hjms+"|"+record_time);

                //采样满60条批量推入数据库
                if((hjparams.size()==60) && productSn.getText()!=null && !productSn.getText().trim().isEmpty()){
                    // Every 60 samples are stored as one JSON row under the current productSn,
                    // then the list starts fresh. If productSn is blank the list keeps growing
                    // past 60 and is flushed later from the else branch.
                    JdbcUtils.insertParamData(oprno+pos, MesClient.mes_line_sn, productSn.getText(), JSON.toJSONString(hjparams));

                    hjparams = new ArrayList<>();
                }
            }catch (Exception e){
                // The sample is built only after every read succeeds, so a failed read drops the
                // whole sample rather than storing part of it.
                e.printStackTrace();
                // Closing and dropping the connector makes initS7 build a new one on the next tick.
                try{
                    this.s7Connector.close();
                }catch (Exception closeError){
                    log.error(String.valueOf(closeError.getMessage()));
                }
                this.s7Connector = null;
            }
            // Logs the whole pending list every tick, up to 59 entries.
            log.info("monitorDevice："+JSON.toJSONString(hjparams));
        }else{//保存过程参数
            // Outside state 2, leftover samples are stored under the station and the SN of the part
            // they were taken from. By then resetBlanking may already have cleared productSn.
            if(hjparams.size()>0){
                JdbcUtils.insertParamData(oprno+pos, MesClient.mes_line_sn, hjSn, JSON.toJSONString(hjparams));

                hjparams = new ArrayList<>();
            }
        }
    }

    /**
     * 设置相关地址
     */
    public void initS7() {
        try {
            // Built only when absent. Port 102 is the standard S7 ISO-on-TCP port; rack 0 and slot
            // 3 address the CPU on that machine.
            if(s7Connector == null){
                String ipAddress = deviceIp;
                log.info("deviceIp2:"+deviceIp);
                int port = 102; // TCP端口号
                int rack = 0; // 机架号
                int slot = 3; // 槽号，取决于PLC硬件结构
                int timeout = 5000; // 连接超时时间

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
            // On failure the connector stays null, so the next deviceStatusTimer tick tries to
            // build it again.
            s7Connector = null;
            e.printStackTrace();
        }
    }

    /**
     * 获取报警信息
     * @return 0无报警 1安全门 2急停 3光栅 4夹紧
     */
    public int getAlarm(){
        //6.0=安全门
        boolean ret0 = readBoolean(plcDb+".6.0");
        // Bits are checked in a fixed priority and only the first set one is reported. With both
        // 6.1 and 6.3 set, the result is 2 and the clamp alarm is not reported.
        if(ret0) return 1;

        //6.1=急停
        boolean ret1 = readBoolean(plcDb+".6.1");
        if(ret1) return 2;

        //6.2=光栅
        boolean ret2 = readBoolean(plcDb+".6.2");
        if(ret2) return 3;

        //6.3=夹紧
        boolean ret4 = readBoolean(plcDb+".6.3");
        if(ret4) return 4;

        return 0;
    }


}
