/*
 * A Swing panel for one face of station OP025 where the operator scans a workpiece serial and
 * records an OK or NG result. Pressing Enter in the scan field calls DataUtil.checkQuality. On
 * success it sets check_quality_result and enables the OK and NG buttons. Either button sends the
 * result with DataUtil.sendQuality, resets the form and sets the PLC feedback bit to true. A
 * background timer, active only after login, reads the A-face, B-face and feedback bits to drive
 * three indicator icons, and clears the feedback bit whenever the turntable position changes. A
 * second timer keeps returning keyboard focus to the scan field.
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* OP025 站点：扫码录入工件SN，校验质量后上传 OK/NG 结果，并监控转台 A/B 面及 MES 完成反馈信号。 */

public class WorkJPanelOP25 extends JPanel {

	/** 业务代码 OP025 的日志对象。 */
	public static final Logger log = LoggerFactory.getLogger(WorkJPanelOP25.class);

	public String oprno = "OP025";  //业务代码
	public String pos = "A";        //面号
	public String lastSn = "";
	
	public String lineSn = "XT";    //当前产线
	
	public JLabel sllabel1;
	public JLabel sllabel2;
	public JButton scanBtn;  //扫码按钮
	public JTextField productSn;  //工件的SN
	public JButton status_menu;  //扫描状态提示
	public JButton resetBtn;     //刷新按钮
	public JButton qrcodeBtn;     //二维码按钮
	
	public JButton finish_ok_bt;   //上传OK
	public JButton finish_ng_bt;   //上传NG
	
	public Integer workWidth = 940;   //窗口宽度
	public Integer workHeight = 400;  //窗口高度
	
	/**
	 * Set true only by a successful quality check and cleared by resetScanA or a failed check;
	 * both upload handlers do nothing while it is false.
	 */
	public Boolean check_quality_result = false;
	public Integer work_status = 0;	//质量状态，0=等待扫码，1=工件可以加工
	
	public String plcDb2 = "DB7003";		//DB块
	
	public JLabel turnmeslabel; // MES 完成反馈灯
	public JLabel aFaceLabel;   // A 面在位灯
	public JLabel bFaceLabel;   // B 面在位灯
	public ImageIcon imageGreen;
	public ImageIcon imageGray;
	public boolean boolFlag;
	/**
	 * Stays 0 in this class, so the constructor always clears the feedback bit at startup.
	 */
	public Integer isLocal = 0;  // 0 = 启动时初始化PLC反馈信号
	/**
	 * Stays -1 until the first logged-in monitor tick; after that it holds 0, 1 or 2 between ticks
	 * so that face changes can be detected.
	 */
	public int lastFaceState = -1; // 记录上一次转台状态，0=A, 1=B, 2=Middle

	// --- PLC 通讯配置 ---
	public S7PLC s7PLC = null;
	/**
	 * Each IP is read from the client configuration and falls back to the literal default when the
	 * key is absent.
	 */
	public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81");  // 西侧
	public String plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");  // 东侧

	// --- 监控地址 (基于 DB7003.6.0) ---
	public String addrFaceA = plcDb2 + ".6.0"; // A面在位
	public String addrFaceB = plcDb2 + ".6.1"; // B面在位
	/**
	 * Field initializers run in declaration order, so plcDb2 is already set here; for example
	 * "DB7003" + ".6.2" gives "DB7003.6.2", bit 2 of byte 6.
	 */
	public String addrFeedback = plcDb2 + ".6.2"; // MES 完成

	// --- PLC 信号监控 ---
	public JButton signalBtn;
	public PlcSignalMonitor03 signalMonitor;
	public Timer focusTimer;
	private Timer turntableTimer;

	/* 构造函数，position 为面号。 */
	public WorkJPanelOP25(String position) {
		setLayout(null);
		setBackground(Color.WHITE);
		// 初始化参数
		this.pos = position;
		
		// Only the exact value "east" selects plcIp2; any other line position uses plcIp1.
		if(MesClient.mes_line_pos.equals("east")) {
			this.s7PLC = new S7PLC(EPlcType.S1500, plcIp2);
		}else {
			this.s7PLC = new S7PLC(EPlcType.S1500, plcIp1);
		}
		// 设置超时时间
		this.s7PLC.setConnectTimeout(800);
		// These 800 ms limits bound how long each read or write blocks, whether it runs on the
		// Swing event thread (button and label handlers) or on the monitor timer thread.
		this.s7PLC.setReceiveTimeout(800);
		
		// 行排布: 工序标题-->状态框-->扫码框-->结果按钮
		JLabel oprnoLabel = new JLabel(oprno + pos);
		oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		oprnoLabel.setForeground(Color.BLACK);
		oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 30));
		oprnoLabel.setBounds(0, 0, workWidth, 60);
		add(oprnoLabel);

		// 设置状态框
		status_menu = new JButton("请扫工件码");
		status_menu.setBounds(0, 60, workWidth, 60);
		status_menu.setForeground(Color.GREEN);
		status_menu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		status_menu.setForeground(Color.GREEN);
		status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 20));
		status_menu.setBackground(Color.BLACK);
		add(status_menu);		
		
		// 输入工件码
		productSn = new JTextField("");
		productSn.setHorizontalAlignment(SwingConstants.CENTER);
		productSn.setForeground(Color.BLACK);
		productSn.setFont(new Font("微软雅黑", Font.PLAIN, 20));
		// 输入工件码，键盘换行获取
		productSn.setEditable(true);
		// 设置位置+大小
		productSn.setBounds(0, 130, workWidth - 400, 60);
		// 扫码框响应回车事件，
		productSn.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The check call runs on the event thread, so the UI freezes until it returns. The
				// field is disabled before the call, and only resetScanA enables it again, so
				// after a failed check the operator must press the refresh button to scan again.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String sn = productSn.getText().trim();
					// 判断调用接口
					if (sn.isEmpty()) {
						return;
					}
					// 调用接口
					productSn.setEnabled(false);
					// 调用扫码接口
					JSONObject retObj = DataUtil.checkQuality(sn, oprno + pos, MesClient.user_menu.getText());
					// 是否扫码成功
					if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
						check_quality_result = true;
						// 工件可以加工
						work_status = 1;
						setMenuStatus("工件可以加工", 0);
						// 启用上传按钮
						finish_ok_bt.setEnabled(true);
						finish_ng_bt.setEnabled(true);

					} else {
						check_quality_result = false;
						work_status = 0;
						// A missing result shows a retry message and "false" shows the server's
						// message; any other non-"true" value leaves the status text unchanged.
						if(retObj.get("result") == null) {
							setMenuStatus("请求失败，请重试", -1);
						}else if(retObj.get("result").toString().equalsIgnoreCase("false")) {
							setMenuStatus(retObj.getString("message"), -1);
						}
					}
				}
			}
		});
		add(productSn);

		// 绿点图片
		imageGreen = new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
		imageGreen.setImage(imageGreen.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
		// 灰点图片
		imageGray = new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
		imageGray.setImage(imageGray.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));

		// 创建标签
		turnmeslabel = new JLabel("MES转动反馈");
		turnmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
		// 设置图片
		turnmeslabel.setIcon(imageGreen);
		turnmeslabel.setForeground(Color.BLACK);
		turnmeslabel.setBounds(270, 200, workWidth / 3, 30);
		// 添加鼠标点击事件
		turnmeslabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// 读取当前状态并询问用户
				boolean ret = readBoolean(addrFeedback);
				// The dialog offers the opposite of the value just read; a failed read returns
				// false, so the dialog then offers true.
				int choice = JOptionPane.showConfirmDialog(null,
						"确定修改MES完成反馈结果为" + (ret ? "false" : "true") + "吗？",
						"操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				// The value written is the inverse of the earlier read, not of the bit's state at
				// the moment of writing.
				if (choice == JOptionPane.YES_OPTION) {
					writeBoolean(addrFeedback, !ret);
					log.info("修改MES扫码反馈结果为" + (ret ? "false" : "true"));
				}
			}
		});
		add(turnmeslabel);

		// 转台上是否有A面
		aFaceLabel = new JLabel("当前A面");
		aFaceLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// 设置图片
		aFaceLabel.setIcon(imageGreen);
		aFaceLabel.setForeground(Color.BLACK);
		aFaceLabel.setBounds(400, 200, workWidth / 3, 30);
		add(aFaceLabel);
		
		// 转台上是否有B面
		bFaceLabel = new JLabel("当前B面");
		bFaceLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// 设置图片
		bFaceLabel.setIcon(imageGreen);
		bFaceLabel.setForeground(Color.BLACK);
		bFaceLabel.setBounds(500, 200, workWidth / 3, 30);
		add(bFaceLabel);

		// 上传OK
		finish_ok_bt = new JButton("OK");
		finish_ok_bt.setEnabled(false);
		finish_ok_bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// 待上传情况，才上传
				String sn = productSn.getText().trim();
				// An empty field, or a serial that has not passed the check, sends nothing.
				if (sn.isEmpty() || !check_quality_result) {
					return;
				}
				// 调用接口上传
				JSONObject retObj = DataUtil.sendQuality(sn, oprno + pos, "OK", MesClient.user_menu.getText());
				// 判断是否成功
				if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
					// resetScanA clears the form and disables both buttons, then the status is
					// overwritten with the success text. Setting the feedback bit true signals
					// completion to the PLC; the monitor clears it again on the next face change.
					resetScanA();
					setMenuStatus("结果提交成功，请扫下一件", 0);
					// 回调工件已完成
					writeBoolean(addrFeedback, true);
				} else {
					if(retObj.get("result") == null) {
						setMenuStatus("请求失败，请重试", -1);
					}else if(retObj.get("result").toString().equalsIgnoreCase("false")) {
						setMenuStatus(retObj.getString("message"), -1);
					}
				}
			}
		});
		finish_ok_bt.setIcon(new ImageIcon(MesClient.class.getResource("/bg/ok_bg.png"))); // 背景图样式
		finish_ok_bt.setFont(new Font("微软雅黑", Font.PLAIN, 32));
		finish_ok_bt.setBounds(185, 291, 240, 80);
		finish_ok_bt.setEnabled(false);
		this.add(finish_ok_bt);

		// 上传NG
		finish_ng_bt = new JButton("NG");
		finish_ng_bt.setEnabled(false);
		finish_ng_bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// 待上传情况，才上传
				String sn = productSn.getText().trim();
				if (sn.isEmpty() || !check_quality_result) {
					return;
				}
				// 调用接口上传
				JSONObject retObj = DataUtil.sendQuality(sn, oprno + pos, "NG", MesClient.user_menu.getText());
				// 判断是否成功
				if (retObj.get("result") != null && retObj.get("result").toString().equalsIgnoreCase("true")) {
					// Same flow as the OK button, except that "NG" is sent as the result.
					resetScanA();
					setMenuStatus("结果提交成功，请扫下一件", 0);
					writeBoolean(addrFeedback, true);
				} else {
					if(retObj.get("result") == null) {
						setMenuStatus("请求失败，请重试", -1);
					}else if(retObj.get("result").toString().equalsIgnoreCase("false")) {
						setMenuStatus(retObj.getString("message"), -1);
					}
				}
				
			}
		});
		finish_ng_bt.setIcon(new ImageIcon(MesClient.class.getResource("/bg/ng_bg.png")));
		finish_ng_bt.setFont(new Font("微软雅黑", Font.PLAIN, 32));
		finish_ng_bt.setBounds(508, 291, 240, 80);
		finish_ng_bt.setEnabled(false);
		this.add(finish_ng_bt);

		// 刷新
		resetBtn = new JButton("刷新");
		resetBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetScanA();
			}
		});
		resetBtn.setIcon(new ImageIcon(MesClient.class.getResource("/bg/reset_logo.png")));
		resetBtn.setFont(new Font("微软雅黑", Font.PLAIN, 32));
		resetBtn.setBounds(workWidth - 390, 130, 190, 60);
		this.add(resetBtn);

		//二维码
		qrcodeBtn = new JButton("二维码");
		qrcodeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes the untrimmed field text and the literal "OP025" without the face suffix.
				MesClient.createQRCode(productSn.getText(), "OP025");
			}
		});
		qrcodeBtn.setIcon(new ImageIcon(MesClient.class.getResource("/bg/reset_logo.png")));
		qrcodeBtn.setFont(new Font("微软雅黑", Font.PLAIN, 32));
		qrcodeBtn.setBounds(workWidth - 190, 130, 190, 60);
		this.add(qrcodeBtn);

		// 设置扫码框获取焦点
		textFocus();

		// 初始化反馈信号为 false
		if (isLocal == 0) {
			// Runs before the monitor starts. If the PLC is unreachable, writeBoolean logs the
			// error and returns false, and construction continues.
			writeBoolean(addrFeedback, false);
			log.info("程序启动：反馈信号已初始化为 false");
		}
		
		// 开始监控转台信号
		startTurntableMonitor();

		// 信号按钮
		signalMonitor = new PlcSignalMonitor03(s7PLC, plcDb2, oprno + pos, MesClient.mesClientFrame);
		// The monitor shares this panel's S7PLC client and DB block, so its reads go through the
		// same connection settings.
		signalBtn = signalMonitor.createSignalButton();
		signalBtn.setBounds(workWidth*2/3+63, 230, 90, 26);
		this.add(signalBtn);
	}

	// 设置扫码按钮状态
	public void setMenuStatus(String msg, int error) {
		// 0 shows green; any other value shows red. Callers in this class pass 0 or -1.
		if (error == 0) {
			status_menu.setForeground(Color.GREEN);
		} else {
			status_menu.setForeground(Color.RED);
		}
		status_menu.setText(msg);
	}

	// 设置焦点
	public void textFocus() {
		// Cancelling the previous timer keeps repeated calls from stacking several focus loops.
		// The new timer requests focus every 1000 ms after an initial 1000 ms delay.
		if (focusTimer != null) {
			focusTimer.cancel();
		}
		focusTimer = new Timer();
		focusTimer.schedule(new TimerTask() {
			public void run() {
				productSn.requestFocusInWindow();
			}
		}, 1000, 1000);
	}

	// 重置扫码状态、工件条码、上传按钮
	public void resetScanA() {
		// The status text is set through MesClient.setMenuStatus rather than this panel's own
		// setMenuStatus.
		check_quality_result = false;
		work_status = 0;
		productSn.setText("");
		productSn.setEnabled(true);
		finish_ng_bt.setEnabled(false);
		finish_ok_bt.setEnabled(false);
		MesClient.setMenuStatus("请扫工件码", 0);
	}

	/**
	 * 启动转台状态监控定时器
	 */
	public void startTurntableMonitor() {
		// Cancelling first ensures that only one monitor timer polls the PLC.
		if (turntableTimer != null) {
			turntableTimer.cancel();
		}
		// Starts after 1000 ms and repeats every 1500 ms on the timer's own thread.
		turntableTimer = new Timer();
		turntableTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// 登录后才开始读取 PLC 信号
                    if (MesClient.isLogin == 1) {
                        // The three bits are read one at a time. Any failed read yields false,
                        // which the indicators show as gray.
                        boolean isA = readBoolean(addrFaceA);
						boolean isB = readBoolean(addrFaceB);
						boolean isBack = readBoolean(addrFeedback);

						// 更新 UI 状态灯
						aFaceLabel.setIcon(isA ? imageGreen : imageGray);
						bFaceLabel.setIcon(isB ? imageGreen : imageGray);
						turnmeslabel.setIcon(isBack ? imageGreen : imageGray);

						// 面切换自动重置反馈信号
						// 判定当前位置状态：0=A面, 1=B面, 2=中间
						int currentFace = -1; // -1 表示初始或不确定状态
						// A only gives 0, B only gives 1, and both or neither give 2, so
						// currentFace is never left at -1 here. For example, if the previous tick
						// was A only (0) and this tick reads neither bit, the result is 2, which
						// differs from 0, so feedback is cleared. Two failed reads also produce 2
						// and count as a change.
						if (isA && !isB) {
							currentFace = 0; // A 面在位
						} else if (isB && !isA) {
							currentFace = 1; // B 面在位
						} else {
							currentFace = 2; // 中间状态
						}
						// 如果当前状态有效，且不等于上一次状态，说明发生了切换
						if (currentFace != -1 && lastFaceState != -1 && currentFace != lastFaceState) {
							log.info("检测到面切换，自动重置反馈信号");
							writeBoolean(addrFeedback, false);
						}
						if (currentFace != -1) {
							lastFaceState = currentFace;
						}
					}
				} catch (Exception e) {
					// Catching here keeps one failure from ending the timer thread; an uncaught
					// exception would cancel the Timer and stop all later polling.
					log.error("监控异常: " + e.getMessage());
				}
			}
		}, 1000, 1500);
	}


	/**
	 * 写入布尔量，db 为地址，permit 为写入的值
	 */
	public boolean writeBoolean(String db, boolean permit) {
		try {
			// Returns true on success. Any exception is logged with the address and the intended
			// value, and false is returned.
			s7PLC.writeBoolean(db, permit);
			return true;
		} catch (Exception e) {
			log.error("<" + oprno + pos + ">写入" + db + "-->失败，写入内容：{}", permit ? "true" : "false");
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 读取布尔量
	 */
	public boolean readBoolean(String db) {
		try {
			// On failure this returns false, which callers cannot tell apart from a bit that
			// really reads false.
			return s7PLC.readBoolean(db);
		} catch (Exception e) {
			log.error("<" + oprno + pos + ">读取" + db + "-->失败", e);
			return false;
		}
	}

}
