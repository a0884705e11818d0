/*
 * Runs the loading handshake for one transfer-cart station between an S7 PLC and the MES, and
 * shows its state in a fixed-layout Swing panel. The constructor chooses the station: position "A"
 * gives OP020 on block DB7002, and any other position gives OP030 on DB7012. It then lays out the
 * widgets and starts two timers: a one-second heartbeat that flips bit 0.6, and a 1.5-second poll
 * that reads the status bits, updates the icons and drives the loading flow. When the loading bit
 * is set, the poll reads the cart number and floor, takes the station's preset serial, and saves
 * it through DataUtil.saveSn. If the MES answers "true", the poll raises allow bit 0.4. The fields
 * tjFeedingFlag, tjStatus, transferSn and transferFloor are shared by the timer threads and the
 * Swing click handlers, which reset them.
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

public class WorkJPanelTransfer extends JPanel {
    public static final Logger log = LoggerFactory.getLogger(WorkJPanelTransfer.class);
    /**
     * Set by the constructor from the position; joined with pos, it names the station in logs, QR
     * codes, saveSn calls and the signal monitor, for example "OP020A".
     */
    public String oprno = "OP020";//OP020-OP030
    public String pos = "A";
    public String lastSn = "";
    public String lineSn = "XT";
    public JLabel feedinglabel;
    public JLabel feedingmeslabel;
    public JLabel runlabel;
    public JLabel blankinglabel;
    public JLabel blankingmeslabel;
    public JLabel feedingtodevicelabel;
    public JLabel feedingtotransferlabel;
    public JLabel transfertodevicelabel;
    public JButton scanBtn;//开始扫码
    public JTextField productSn;//产品sn
    public JTextField productSnFeeding;//产品sn
    public JButton status_menu;//产品状态按钮

    public JButton resetBtn;//刷新加工按钮
    public JButton resetFeedingBtn;//刷新上料按钮
    public ImageIcon imageGreen;//绿色圆点
    public ImageIcon imageGray;//灰色圆点
    public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81");//设备Ip
    public String plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");//设备Ip
    /**
     * Created in the constructor; every bit and integer access in this class goes through this one
     * connection.
     */
    public S7PLC s7PLC = null;
    public Integer workWidth = 470;//页面
    public Integer workHeight = 300;//页面
    /**
     * Prefix for every PLC address; plcDb + ".0.4" gives "DB7002.0.4", which is byte 0, bit 4 of
     * that block.
     */
    public String plcDb = "DB7002";
    /**
     * 0 while waiting for a serial to be accepted; barCode sets it to 1 once saveSn succeeds, and
     * resetFeeding or resetScanA sets it back to 0.
     */
    public Integer tjFeedingFlag = 0;
    public Integer tjFlag = 0;
    /**
     * Limits saveSn to one call per pass: barCode only saves while this is 0 and then sets it to
     * 1.
     */
    public Integer tjStatus = 0;
    public Boolean toDevice = false;
    public Boolean toTransfer = false;
    public Boolean transferToDevice = false;
    /**
     * Flipped before each heartbeat write, so consecutive writes carry different values.
     */
    public Boolean plcHeart = false;
    /**
     * When 1, every PLC accessor returns a fixed value without touching the PLC, and the heartbeat
     * skips its write.
     */
    public Integer isLocal = 0;
    public Integer isScan = 1;

    /**
     * 0 means not read yet; the poll keeps reading cart number and floor until both are non-zero.
     */
    public int transferSn = 0;
    public int transferFloor = 0;

    // 记录上一次读取的值
    private Map<String, Boolean> lastBooleanValues = new ConcurrentHashMap<>();
    /**
     * Last value written successfully per address; a write is sent only when the new value differs
     * from this entry, whatever the PLC holds now. A failed write leaves the entry as it was.
     */
    private Map<String, Boolean> lastWriteBooleanValues = new ConcurrentHashMap<>();
    public JButton signalBtn;

    // 添加信号监控器字段
    public PlcSignalMonitor signalMonitor;

    /**
     * Each java.util.Timer runs its task on its own thread, apart from the Swing event thread.
     */
    public Timer heartTimer;
    public Timer oprnoTimer;

    public WorkJPanelTransfer(String position) {
        setLayout(null);
        //设置背景色为白色
        setBackground(Color.WHITE);

        this.pos = position;
        // Only "A" selects OP020; every other position string gives OP030 with block DB7012.
        if (this.pos.equals("A")) {
            this.oprno = "OP020";
        } else {
            this.oprno = "OP030";
            this.plcDb = "DB7012";
        }

        // The line position set in MesClient picks which configured PLC address this panel
        // connects to; isScan records the choice as 2 or 1.
        if (MesClient.mes_line_pos.equals("east")) {
            s7PLC = new S7PLC(EPlcType.S1500, this.plcIp2);//实例化
            this.isScan = 2;
            log.info("IP:" + this.plcIp2);
        } else {
            s7PLC = new S7PLC(EPlcType.S1500, this.plcIp1);//实例化
            this.isScan = 1;
            log.info("IP:" + this.plcIp1);
        }
        // Connect and receive timeouts of 800 ms each limit how long one PLC call can hold up the
        // timer thread that makes it.
        s7PLC.setConnectTimeout(800);// 单位毫秒
        s7PLC.setReceiveTimeout(800);// 单位毫秒

        JLabel oprnoLabel = new JLabel("中转车" + (this.pos.equals("A") ? "20" : "30"));
        oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabel.setForeground(Color.BLACK);
        oprnoLabel.setFont(new Font("微软雅黑",
                Font.PLAIN, 20));
        // Header row: with workWidth 470 the station label takes 470/5 = 94 px, and the status
        // button the remaining 376 px from x = 94.
        oprnoLabel.setBounds(0, 0, this.workWidth / 5, 40);
        add(oprnoLabel);
        this.status_menu = new JButton("等待请求扫码");
        this.status_menu.setBounds(this.workWidth / 5, 0, this.workWidth * 4 / 5, 40);
        this.status_menu.setForeground(Color.GREEN);
        this.status_menu.setForeground(Color.GREEN);
        this.status_menu.setFont(new Font("微软雅黑",
                Font.PLAIN, 16));
        this.status_menu.setBackground(Color.BLACK);
        add(this.status_menu);

        //上料区域
        JLabel oprnoLabelFeeding = new JLabel("上料");
        oprnoLabelFeeding.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabelFeeding.setForeground(Color.BLACK);
        oprnoLabelFeeding.setFont(new Font("微软雅黑",
                Font.PLAIN, 20));
        oprnoLabelFeeding.setBounds(0, 50, this.workWidth / 5, 40);
        add(oprnoLabelFeeding);
        productSnFeeding = new JTextField("");
        productSnFeeding.setHorizontalAlignment(SwingConstants.CENTER);
        productSnFeeding.setForeground(Color.BLACK);
        productSnFeeding.setFont(new Font("微软雅黑",
                Font.PLAIN, 16));
        //去掉input的输入框
        productSnFeeding.setEditable(false);
        // Field is 470*3/5 = 282 px wide from x = 94, which leaves room for the refresh button at
        // x = 386, width 84.
        productSnFeeding.setBounds(this.workWidth / 5, 50, this.workWidth * 3 / 5, 40);
        // Clicking a non-empty serial opens a QR code for it, tagged with the station name.
        productSnFeeding.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                String sn = productSnFeeding.getText().trim();
                if (!sn.isEmpty()) {
                    MesClient.createQRCode(productSnFeeding.getText(), oprno + pos);
                }
            }
        });
        add(productSnFeeding);
        //加工区域
        JLabel oprnoLabelWork = new JLabel("加工");
        oprnoLabelWork.setHorizontalAlignment(SwingConstants.CENTER);
        oprnoLabelWork.setForeground(Color.BLACK);
        oprnoLabelWork.setFont(new Font("微软雅黑",
                Font.PLAIN, 20));
        oprnoLabelWork.setBounds(0, 100, this.workWidth / 5, 40);
        add(oprnoLabelWork);
        productSn = new JTextField("");
        //input居中
        productSn.setHorizontalAlignment(SwingConstants.CENTER);
        //设置颜色为黑色
        productSn.setForeground(Color.BLACK);
        productSn.setFont(new Font("微软雅黑",
                Font.PLAIN, 16));
        //去掉input的输入框
        productSn.setEditable(false);
        productSn.setBounds(this.workWidth / 5, 100, this.workWidth * 3 / 5, 40);
        //点击打开二维码
        productSn.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                String sn = productSn.getText().trim();
                if (!sn.isEmpty()) {
                    MesClient.createQRCode(productSn.getText(), oprno + pos);
                }
            }
        });
        add(productSn);

        resetFeedingBtn = new JButton("刷新");
        resetFeedingBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The confirmation guards resetFeeding, which also drops allow bit 0.4 on the PLC.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新上料工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetFeeding();
                }
            }
        });
        resetFeedingBtn.setFont(new Font("微软雅黑",
                Font.PLAIN, 22));
        resetFeedingBtn.setBounds(this.workWidth * 4 / 5 + 10, 50, this.workWidth / 5 - 10, 40);
        add(resetFeedingBtn);

        resetBtn = new JButton("刷新");
        resetBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // resetBlanking only clears the processing field and flags; it writes nothing to
                // the PLC.
                int choice = JOptionPane.showConfirmDialog(null, "确定刷新加工工件吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    resetBlanking();
                }
            }
        });
        resetBtn.setFont(new Font("微软雅黑",
                Font.PLAIN, 22));
        resetBtn.setBounds(this.workWidth * 4 / 5 + 10, 100, this.workWidth / 5 - 10, 40);
        add(resetBtn);

        // Both dots are scaled to 20x20 once and then swapped on the labels by the poll as on/off
        // indicators.
        imageGreen = new ImageIcon(MesClient.class.
                getResource("/bg/green_dot.png"));
        //设置图标大小为20*20
        imageGreen.setImage(imageGreen.getImage().
                getScaledInstance(20, 20,
                        Image.SCALE_SMOOTH));
        imageGray = new ImageIcon(MesClient.class.
                getResource("/bg/grey_dot.png"));
        //设置图标大小为20*20
        imageGray.setImage(imageGray.getImage().
                getScaledInstance(20, 20,
                        Image.SCALE_SMOOTH));


        this.feedinglabel = new JLabel("请求扫码");
        this.feedinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        //设置值图标
        this.feedinglabel.setIcon(imageGreen);
        this.feedinglabel.setForeground(Color.BLACK);
        // Status labels split the width into thirds: 470/3 = 156 px each, at x = 0, 156 and 313.
        this.feedinglabel.setBounds(0, 150, this.workWidth / 3, 30);
        add(this.feedinglabel);


        this.feedingmeslabel = new JLabel("MES扫码反馈");
        this.feedingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        //设置值图标
        this.feedingmeslabel.setIcon(imageGreen);
        this.feedingmeslabel.setForeground(Color.BLACK);
        this.feedingmeslabel.setBounds(this.workWidth / 3, 150, this.workWidth / 3, 30);
        this.feedingmeslabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Offers to write the inverse of the bit just read; a failed read yields false, so
                // the offer becomes true. The write still passes through the write cache, so it is
                // skipped if the cache already holds that value.
                boolean ret = readAllowFeeding();
                int choice = JOptionPane.showConfirmDialog(null,
                        "确定修改MES扫码反馈结果为" + (ret ?
                                "false" :
                                "true") + "吗？", "操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    writeAllowFeeding(!ret);
                }
            }
        });
        add(this.feedingmeslabel);


        this.feedingtotransferlabel = new JLabel("上料到中转车");
        this.feedingtotransferlabel.setHorizontalAlignment(SwingConstants.LEFT);
        //设置值图标
        this.feedingtotransferlabel.setIcon(imageGreen);
        this.feedingtotransferlabel.setForeground(Color.BLACK);
        this.feedingtotransferlabel.setBounds(this.workWidth * 2 / 3, 150, this.workWidth / 3, 30);
        add(this.feedingtotransferlabel);

        this.blankinglabel = new JLabel("中转车号");
        this.blankinglabel.setHorizontalAlignment(SwingConstants.LEFT);
        //设置值图标
        this.blankinglabel.setIcon(imageGreen);
        this.blankinglabel.setForeground(Color.BLACK);
        this.blankinglabel.setBounds(0, 190, this.workWidth / 3, 30);
        add(this.blankinglabel);
        this.blankingmeslabel = new JLabel("放置层数");
        this.blankingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
        //设置值图标
        this.blankingmeslabel.setIcon(imageGreen);
        this.blankingmeslabel.setForeground(Color.BLACK);
        this.blankingmeslabel.setBounds(this.workWidth / 3, 190, this.workWidth / 3, 30);
        add(this.blankingmeslabel);
        //启动定时刷新组件状态
        startOprnoTimer();
        //启动定时器
        heartData();
        // 初始化设备
        resetScanA();

        // 在所有UI组件初始化完成后，再初始化PlcSignalMonitor
        this.signalMonitor = new PlcSignalMonitor(
                this.s7PLC,
                this.plcDb,
                this.oprno + this.pos,
                MesClient.mesClientFrame
        );

        // 创建并配置按钮
        this.signalBtn = this.signalMonitor.createSignalButton();
        // Placed below the status labels at x = 470*2/3 + 63 = 376; the monitor shares this
        // panel's PLC connection, block and station name.
        this.signalBtn.setBounds(this.workWidth * 2 / 3 + 63, 230, 90, 26);
        add(this.signalBtn);

    }

    //设置菜单显示二级菜单内容
    public void setMenuStatus(String msg, int error) {
        // Any code other than 0 turns the text red; callers here pass -1 for failures.
        if (error == 0) {
            this.status_menu.setForeground(Color.GREEN);
        } else {
            this.status_menu.setForeground(Color.RED);
        }
        status_menu.setText(msg);
    }

    //设置心跳
    public void heartData() {
        //每1秒刷新一次
        if (heartTimer != null) {
            // Cancelling the previous timer keeps a repeated call from leaving two heartbeats
            // running.
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs only while logged in and not in local mode. After a successful write, the
                // next flipped value differs from the cache and is sent. After a failed write, the
                // next value equals the cached one and that tick is skipped.
                if (MesClient.isLogin == 1 && isLocal == 0) {
                    plcHeart = !plcHeart;
                    writeBoolean(plcDb + ".0.6", plcHeart);
                }
            }
        }, 1000, 1000); // 1秒钟后开始执行定时任务，之后每1秒执行一次。
    }

    //启动定时刷新组件状态
    public void startOprnoTimer() {
        if (oprnoTimer != null) {
            oprnoTimer.cancel();
        }
        oprnoTimer = new Timer();
        oprnoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    //如果未登陆，就不进行读取信号操作
                    if (MesClient.isLogin != 1) {
                        // Returning early skips every read, so the icons keep their last state
                        // while logged out.
                        return;
                    }
                    //读取上料引起是否存在信号
                    Boolean retFeeding = readFeeding();
                    // A failed read yields false, so a lost connection shows gray dots for bits
                    // 0.0 and 0.4.
                    feedinglabel.setIcon(retFeeding ? imageGreen : imageGray);

                    //读取上料到中转车是否存在工件
                    toTransfer = readFeedingToTransfer();
                    feedingtotransferlabel.setIcon(toTransfer ? imageGreen : imageGray);


                    //读取中转车与设备交互允许信号
                    Boolean retFeedingAllow = readAllowFeeding();
                    feedingmeslabel.setIcon(retFeedingAllow ? imageGreen : imageGray);
                    //如果retFeeding为false，retFeedingAllow为true，说明中转车与设备交互没完成，重新写入回执信号false
                    if (!retFeeding && retFeedingAllow) {
                        // resetFeeding writes false to 0.4 again, but that repeat is skipped by
                        // the write cache once this write has succeeded.
                        writeAllowFeeding(false);
                        //刷新上料组件
                        resetFeeding();
                    }

                    //更新中转车信息显示
                    blankingmeslabel.setIcon(imageGreen);
                    // Refreshed every pass, so the labels show 0 right after resetFeeding until
                    // the cart data is read again.
                    blankingmeslabel.setText("放置层数[" + transferFloor + "]");
                    blankinglabel.setIcon(imageGreen);
                    blankinglabel.setText("中转车号[" + transferSn + "]");

                    //上料有信号时，提前收集中转车信息
                    if (tjFeedingFlag == 0) {
                        // Cleared on every pass while waiting, so barCode may call saveSn again on
                        // any later pass in which its field is still empty.
                        tjStatus = 0;
                        //如果上料区域，plc->mes工件结果
                        if (retFeeding) {
                            //读取中转车号，中转车放置层数
                            if (transferSn == 0 || transferFloor == 0) {
                                // Both values are read together whenever either is 0; once both
                                // are non-zero they stay fixed until resetFeeding.
                                transferSn = readTransferNo();
                                transferFloor = readTransferFloor();
                                blankinglabel.setIcon(imageGreen);
                                blankinglabel.setText("中转车号[" + transferSn + "]");
                                blankingmeslabel.setIcon(imageGreen);
                                blankingmeslabel.setText("放置层数[" + transferFloor + "]");
                            }

                            // Called on every pass with the loading bit set; barCode returns at
                            // once once its field holds a serial.
                            barCode();
                        }

                    } else if (tjFeedingFlag == 1) {
                        //如果上料区域没有信号,则重置上料流程,进入未扫码等待
                        if (!retFeeding) {
                            // After an accepted save, the loading bit dropping ends the cycle: the
                            // area is cleared and bit 0.4 is written false.
                            resetFeeding();
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions are only logged, so the task keeps being scheduled; an uncaught
                    // exception would end this java.util.Timer for good.
                    log.error(ex.getMessage());
                }
            }
        }, 100, 1500); // 100毫秒钟后开始执行定时任务，之后每1.5秒执行一次。
    }


    //发起扫码和保存记录-上料
    public void barCode() {
        //如果输入框不为空，则停止扫码
        if (!this.productSnFeeding.getText().isEmpty()) {
            // A serial already shown means this cycle was handled. After a rejected or failed save
            // the field stays filled, so no new save is tried until a reset clears it.
            return;
        }
        //读取条码
        String sn = readQrcode();
        // An empty serial leaves the field empty, so the next pass tries again.
        if (sn.equals("")) {
            if (this.productSnFeeding.getText().isEmpty()) {
                this.productSnFeeding.setText("");
                setMenuStatus("扫码结果为空", -1);
            }
        } else {
            this.productSnFeeding.setText(sn);
            this.lastSn = sn;
            // The result is compared ignoring case, so "TRUE" also counts as success. A result
            // other than true or false leaves the status text unchanged.
            if (tjStatus == 0) {
                tjStatus = 1;
                log.info("transferSn:" + this.transferSn);
                log.info("transferFloor:" + this.transferFloor);
                //开始保存线体sn关系,上传设备sn
                JSONObject retObj2 = DataUtil.saveSn(oprno + pos, sn, this.transferSn, this.transferFloor,
                        MesClient.user_menu.getText());
                //成功反馈
                if (retObj2.get("result") != null &&
                        retObj2.get("result").toString().equalsIgnoreCase("true")) {
                    tjFeedingFlag = 1;
                    setMenuStatus("工件可以加工", 0);
                    //写plc状态位，mes->plc，示允许
                    writeAllowFeeding(true);

                } else if (retObj2.get("result") == null) {
                    setMenuStatus("请求失败，请重试", -1);
                } else if (retObj2.get("result").toString().equalsIgnoreCase(
                        "false")) {
                    setMenuStatus(retObj2.getString("message"), -1);
                }
            }
        }
    }

    //刷新加工按钮
    public void resetBlanking() {
        // Touches only the processing side; unlike resetFeeding, it leaves the PLC bits alone.
        tjFlag = 0;
        tjStatus = 0;
        this.productSn.setText("");
        //更新label
        setMenuStatus("工件结果已提交，等待下一件", 0);
        this.resetBtn.setEnabled(true);
    }

    //刷新上料按钮
    public void resetFeeding() {
        // Zeroing the cart data makes the poll read cart number and floor again for the next part.
        tjStatus = 0;
        transferSn = 0;
        transferFloor = 0;
        this.productSnFeeding.setText("");
        tjFeedingFlag = 0;
        //更新label
        setMenuStatus("等待请求扫码", 0);
        this.resetFeedingBtn.setEnabled(true);
        writeAllowFeeding(false);
    }

    //重置和初始化
    public void resetScanA() {
        // Used at start-up: it clears both fields and both allow bits, but leaves transferSn and
        // transferFloor as they are.
        tjFeedingFlag = 0;
        tjFlag = 0;
        tjStatus = 0;
        this.productSn.setText("");
        this.productSnFeeding.setText("");
        //更新label
        setMenuStatus("等待请求扫码", 0);
        this.resetBtn.setEnabled(true);
        this.resetFeedingBtn.setEnabled(true);
        writeAllowFeeding(false);
        writeAllowBlanking(false);
    }

    public boolean readFeeding() {
        // In local mode the loading request, blanking and allow-0.4 reads return false, the other
        // bit reads return true, the cart reads return 1, and writes report success.
        if (isLocal == 1) {
            return false;
        }
        // Bit 0.0 is the loading request that drives the flow in the poll.
        return readBoolean(plcDb + ".0.0");
    }

    public boolean readFeedingToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.7");
    }

    public boolean readFeedingToTransfer() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.0");
    }

    //中转车由设备拖走剩余最后一个工件，
    public boolean readFeedingTransferToDevice() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".1.1");
    }

    public boolean readBlanking() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.1");
    }

    public boolean readRunning() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.2");
    }

    public boolean readDeviceStatus() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.3");
    }

    //读取允许mes->plc
    public boolean readAllowFeeding() {
        if (isLocal == 1) {
            return false;
        }
        return readBoolean(plcDb + ".0.4");
    }

    //设置允许mes->plc
    public boolean writeAllowFeeding(Boolean b) {
        if (isLocal == 1) {
            return true;
        }
        return writeBoolean(plcDb + ".0.4", b);
    }

    //读取允许mes->plc
    public boolean readAllowBlanking() {
        if (isLocal == 1) {
            return true;
        }
        return readBoolean(plcDb + ".0.5");
    }

    //设置允许mes->plc
    public boolean writeAllowBlanking(Boolean b) {
        if (isLocal == 1) {
            return true;
        }
        return writeBoolean(plcDb + ".0.5", b);
    }

    public int readTransferNo() {
        if (isLocal == 1) {
            return 1;
        }
        // Reads the 16-bit value at byte offset 2; the floor uses offset 4. With no catch here, a
        // failure reaches the poll's handler and ends that pass early.
        return s7PLC.readInt16(plcDb + ".2.0");
    }

    public int readTransferFloor() {
        if (isLocal == 1) {
            return 1;
        }
        return s7PLC.readInt16(plcDb + ".4.0");
    }

    public String readQrcode() {
        String sn = "";
        if (isLocal == 1) {
            return "";
        }
        // No PLC access: the serial is MesClient's preset value for OP020, or for OP030 with any
        // other station code.
        if (this.oprno.equals("OP020")) {
            sn = MesClient.preSn20;
            log.info("SN20:" + sn);
            log.info("SN20:" + MesClient.preSn20);
        } else {
            sn = MesClient.preSn30;
            log.info("SN30:" + sn);
            log.info("SN30:" + MesClient.preSn30);
        }

        return sn;
    }

    public boolean readBoolean(String db) {
        try {
            boolean permit = s7PLC.readBoolean(db);
            Boolean lastValue = lastBooleanValues.get(db);
            // The first read of an address logs null as the old value. Changes on 0.4 and 0.6 are
            // stored but not logged.
            if (lastValue == null || lastValue != permit) {
                // 排除指定的日志输出
                if (!db.endsWith(".0.4") && !db.endsWith(".0.6")) {
                    log.info("<" + this.oprno + this.pos + ">读取" + db + "-->变化：{} -> {}", lastValue, permit);
                }
                lastBooleanValues.put(db, permit);
            }
            return permit;
        } catch (Exception e) {
            log.error("<" + this.oprno + this.pos + ">读取" + db + "-->失败", e);
            // A failed read returns false and leaves the cached value, so the next good read logs
            // only if it differs from the last good one.
            return false;
        }
    }

    public boolean writeBoolean(String db, boolean permit) {
        // 获取上一次的值
        try {
            Boolean lastValue = lastWriteBooleanValues.get(db);

            // 只有在值发生变化时才进行写入
            if (lastValue == null || lastValue != permit) {
                // Example: two calls to writeBoolean(x, true) send one write; the second returns
                // true without touching the PLC.
                s7PLC.writeBoolean(db, permit);
                // 仅在值发生变化时输出日志
                if (!db.endsWith(".0.4") && !db.endsWith(".0.6")) {
                    log.info("<" + this.oprno + this.pos + ">写入" + db + "-->变化：{} -> {}", lastValue,
                            permit);
                }
                lastWriteBooleanValues.put(db, permit);
            }
        } catch (Exception e) {
            log.error("<" + this.oprno + this.pos + ">写入" + db + "-->失败，写入内容：{}", permit ? "true" : "false");
            log.error(e.getMessage(), e);
            // Returns false only when the PLC call throws; a skipped write counts as success.
            return false;
        }
        return true;
    }
}
