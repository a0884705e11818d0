/*
 * Runs the main window of a desktop MES client for stations OP10 to OP30 and holds the static
 * state that other classes reach through it. main loads config/config.properties, opens the
 * database connection, builds the frame hidden, shows the login window, then starts two
 * java.util.Timer jobs: a one-second heartbeat blink and a two-minute upload of stored production
 * parameters. The constructor builds one tab per operation plus a work-record tab, and the station
 * letters given to each work panel depend on the mes.line_pos setting. The status button, the four
 * scanner clients and the panel instances are public static fields, so the frame must be
 * constructed before anything calls setMenuStatus or the heartbeat timer fires. Each scanQrcode
 * method does one blocking read on its own scanner client, guarded by its own busy flag.
 */
package com.lorvetro.ui;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvetro.component.MesWebView;
import com.lorvetro.component.WorkJPanelOP10;
import com.lorvetro.component.WorkJPanelOP20;
import com.lorvetro.component.WorkJPanelOP25;
import com.lorvetro.component.WorkJPanelOP30;
import com.lorvetro.component.WorkJPanelScan;
import com.lorvetro.component.WorkJPanelTransfer;
import com.lorvetro.util.DateLocalUtils;
import com.lorvetro.util.JdbcUtils;
import com.lorvetro.util.TCPClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MesClient extends JFrame {
	/**
	 * Public so other classes log through it; the scanner methods below use it as MesClient.log.
	 */
	public static final Logger log = LoggerFactory.getLogger(MesClient.class);
    private static String driver = "org.sqlite.JDBC";   //这里和我们连接mysql的方式不同，驱动不同
	public static int mes_auth = 0;
	public static String mes_gw="";
	public static String mes_gw_des="";

	/**
	 * These mes_* values are replaced in readProperty with the config values, so after startup
	 * they hold null for any key the file lacks rather than the empty strings set here.
	 */
	public static String mes_server_ip = "";
    public static String mes_line_sn="";
    public static String mes_line_pos="";
    // config/config.properties，设备地址缺省时用代码中的地址
    public static Properties config = new Properties();

	public static String sessionid = "";
	public static int isLogin = 0;
	public static JPanel contentPane;
	public static MesClient mesClientFrame;// 主页
	public static JTabbedPane tabbedPane;
	public static JScrollPane indexScrollPaneA;
	public static JScrollPane indexScrollPaneB;
	public static JScrollPane indexScrollPaneC;
	public static JScrollPane indexScrollPaneD;
	public static String preSn20 = "";// 上次锁的条码
	public static String preSn30 = "";// 上次锁的条码
	public static Boolean check_quality_result = false;
	public static Integer work_status = 0; // 0 空闲 ,反之true  锁屏
	// 状态栏组件
	public static JButton heart_beat_menu;// 心跳菜单
	public static JButton status_menu; // 显示tcp状态菜单
	public static JButton user_menu; // 登录用户
	// 登录界面框
	public static JFrame welcomeWin;

	public static MesWebView jfxPanel = null;
	public static JTable table;
	public static Object[] columnNames = { "物料名称", "绑定批次", "剩余次数", "操作" };
	public static Object[][] rowData = null;
	// 扫码枪
	public static TCPClient tcpClient1 = new TCPClient("192.168.90.51", 9004);
	public static TCPClient tcpClient2 = new TCPClient("192.168.90.52", 9004);
	public static TCPClient tcpClient3 = new TCPClient("192.168.90.53", 9004);
	public static TCPClient tcpClient4 = new TCPClient("192.168.90.54", 9004);

	/**
	 * Busy flags, one per scanner: scanQrcodeN sets its flag to 1 for the duration of a read and
	 * returns an empty string at once if it is already 1.
	 */
	public static int scanFlag1 = 0;
	public static int scanFlag2 = 0;
	public static int scanFlag3 = 0;
	public static int scanFlag4 = 0;

	public static String newSn = "";
	// 面板实例：工作组件
	public static WorkJPanelOP10  workJPanelOP10A;
	public static WorkJPanelOP20 workJPanelOP20A;
	public static WorkJPanelOP20  workJPanelOP20C;
	public static WorkJPanelScan workJPanelScanA; 
	public static WorkJPanelScan workJPanelScanB; 
	public static WorkJPanelOP25 workJPanelOP25A;
	public static WorkJPanelTransfer workJPanelOP20Transfer;
	public static WorkJPanelTransfer workJPanelOP20Transfer2;
	public static WorkJPanelOP30 workJPanelOP30A;
	public static WorkJPanelOP30 workJPanelOP30C;

	/**
	 * Kept so that calling upParams or startHeartBeatTimer again cancels the running timer before
	 * scheduling a new one, leaving only one job of each kind active.
	 */
	public static Timer upParamsTimer;
	public static Timer heartBeatIconTimer;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {

					// Must run before the MesClient constructor, because the constructor branches
					// on mes_line_pos to choose station letters.
					readProperty();
					
					//连接数据库
					JdbcUtils.getConn();

					// The main frame is built but kept hidden; the login window is shown first and
					// is left to reveal the frame.
					MesClient.mesClientFrame = new MesClient();
					MesClient.mesClientFrame.setVisible(false);
					MesClient.welcomeWin =  new LoginFarme();
					MesClient.welcomeWin.setVisible(true);

					// Started only after the frame exists, because each tick writes to
					// heart_beat_menu, which the constructor creates.
					MesClient.startHeartBeatTimer();

					upParams();
				} catch (Exception e) {
					log.error(e.getMessage());			
				}				
			}
		});
	}
	/*
	 * 定时上传生产参数
	 */
	public static void upParams() {
		// Cancelling the old timer before creating a new one keeps repeated calls from running
		// several upload jobs in parallel.
		if (upParamsTimer != null) {
			upParamsTimer.cancel();
		}
		upParamsTimer = new Timer();
		upParamsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
                    // Runs on the Timer's own thread, not on the Swing event thread; the database
                    // read and the HTTP-style upload therefore never block the UI.
                    List<ParamReq> prods = JdbcUtils.getParams();
                   // An empty list sends nothing, so quiet periods make no server calls.
                   if(prods.size()>0) {
                 		JSONObject retObj = DataUtil.upParams(JSON.toJSONString(prods));
                		// Rows are marked as synced only when the reply has a result field whose
                		// text is "true" in any case; a missing field or any other value leaves
                		// every row unmarked for this cycle.
                		if (retObj.get("result")!=null&&retObj.get("result").toString().equalsIgnoreCase("true")) {                		                              
	                         for(ParamReq prodReq:prods) {
	                        	 // Each uploaded row is flagged with sync value 1 one at a time,
	                        	 // so an exception part way through leaves the earlier rows marked
	                        	 // and the rest unmarked.
	                        	 JdbcUtils.updateProdSync(prodReq.getId(),1);
	                         }
                		 }
                	}

				} catch (Exception e) {
					// Catching everything here matters because an exception escaping a
					// java.util.Timer task cancels that Timer and stops all later uploads.
					e.printStackTrace();
				}
			}
		}, 1000, 2 * 60 * 1000); // 启动1秒后开始第一次执行，后续每2分钟执行一次
	}

	/**
	 * Loads the properties file from the classpath and copies the line settings and scanner hosts
	 * into the static fields; it must run before the frame is constructed.
	 */
	private static void readProperty() throws IOException {
		InputStream is = ClassLoader.getSystemResourceAsStream("config/config.properties");
		// Wrapping the stream in a UTF-8 reader lets non-ASCII values load correctly, since
		// Properties.load on a raw InputStream decodes as ISO-8859-1.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			config.load(br);
		}
		// getProperty returns null for an absent key, so each of these fields becomes null if its
		// key is missing from the file.
		mes_gw = config.getProperty("mes.gw");
		mes_gw_des = config.getProperty("mes.gw_des");
		mes_server_ip = config.getProperty("mes.server_ip");
		mes_line_sn = config.getProperty("mes.line_sn");
		mes_line_pos = config.getProperty("mes.line_pos");
		// getProperty with a default keeps the client's current host when scan.ip1 is absent; the
		// port stays 9004 whatever the file says.
		tcpClient1 = new TCPClient(config.getProperty("scan.ip1", tcpClient1.host), 9004);
		tcpClient2 = new TCPClient(config.getProperty("scan.ip2", tcpClient2.host), 9004);
		tcpClient3 = new TCPClient(config.getProperty("scan.ip3", tcpClient3.host), 9004);
		tcpClient4 = new TCPClient(config.getProperty("scan.ip4", tcpClient4.host), 9004);
		
	}

	/**
	 * Tracks which dot the heartbeat button shows, so each tick swaps to the other image.
	 */
	public static boolean greenDotShown = true;

	/**
	 * Blinks the heartbeat button between a grey and a green dot and writes the current time as
	 * its text, giving operators a visible sign the client is alive.
	 */
	public static void startHeartBeatTimer() {
		if (heartBeatIconTimer != null) {
			heartBeatIconTimer.cancel();
		}
		heartBeatIconTimer = new Timer();
		heartBeatIconTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Example: a tick that finds greenDotShown true shows the grey dot and sets it
				// false; the next tick, one second later, restores green, so the dot completes one
				// cycle every two seconds.
				if (greenDotShown) {
					heart_beat_menu.setIcon(new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png")));
					greenDotShown = false;
				} else {
					heart_beat_menu.setIcon(new ImageIcon(MesClient.class.getResource("/bg/green_dot.png")));
					greenDotShown = true;
				}
				// The text is refreshed on every tick, so the button also serves as a clock.
				heart_beat_menu.setText(DateLocalUtils.getCurrentTime());
				heart_beat_menu.repaint();
			}
		}, 100, 1000); // 每1秒执行一次，启动0.1秒后开始执行
	}

	// 初始化仓库数据
	public static void initWarehouseData() {
		// Only resets the status bar to the green "scan workpiece code" prompt; no data is loaded
		// here.
		resetScanA();
	}

	// 重置扫码枪A
	public static void resetScanA() {
		// Error code 0 makes setMenuStatus draw the prompt in green.
		setMenuStatus("请扫工件码", 0);
	}

	/**
	 * Exits the whole JVM immediately, without the confirmation dialog shown when the window's
	 * close button is used.
	 */
	public static void logoff() {
		MesClient.mesClientFrame.setVisible(false);
		System.exit(0);
	}

	/**  
	 * Create the frame.
	 */
	public MesClient() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(MesClient.class.getResource("/bg/logo.png")));
		setTitle("MES系统客户端：OP10-OP30");
		setBounds(0, 0, 1024, 768);
		// DO_NOTHING_ON_CLOSE hands the decision to the listener below; if the operator answers
		// No, the frame simply stays open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// 添加窗口关闭事件监听器
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// 显示确认对话框
				int choice = JOptionPane.showConfirmDialog(null, "确定要关闭窗口吗？", "关闭确认",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// 如果用户选择了"是"，则关闭窗口
				if (choice == JOptionPane.YES_OPTION) {
					// dispose frees the window, and System.exit is still needed because the timers
					// and the hidden login window would otherwise keep the JVM running.
					dispose();
					System.exit(0);// 退出整个程序
				}
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 26));
		setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu("用户");
		fileMenu.setIcon(new ImageIcon(MesClient.class.getResource("/bg/user.png")));
		fileMenu.setFont(new java.awt.Font("微软雅黑", 0, 20));
		// 菜单项
		menuBar.add(fileMenu);
		JMenuItem exitMenuItem = new JMenuItem("退出");
		exitMenuItem.setIcon(new ImageIcon(MesClient.class.getResource("/bg/logoff.png")));
		exitMenuItem.setFont(new java.awt.Font("微软雅黑", 0, 22));
		fileMenu.add(exitMenuItem);
		exitMenuItem.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				super.mouseClicked(e);
				logoff();
			}
		});
		// 菜单项2
		JMenu settingMenu = new JMenu("设置");
		settingMenu.setIcon(new ImageIcon(MesClient.class.getResource("/bg/menu_setting.png")));
		settingMenu.setFont(new java.awt.Font("微软雅黑", 0, 20));
		menuBar.add(settingMenu);


		// The content pane uses BorderLayout: the status toolbar goes NORTH and the tabbed pane
		// fills the centre.
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JToolBar toolBar = new JToolBar();
		contentPane.add(toolBar, BorderLayout.NORTH);

		JLabel equipment_statu_label = new JLabel("状态：");
		equipment_statu_label.setHorizontalAlignment(SwingConstants.CENTER);
		equipment_statu_label.setForeground(Color.BLACK);
		equipment_statu_label.setFont(new java.awt.Font("微软雅黑", 0, 20));
		equipment_statu_label.setBackground(Color.LIGHT_GRAY);
		// 状态栏配置
		status_menu = new JButton("已连接MES服务器");
		status_menu.setForeground(Color.GREEN);
		status_menu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 
			}
		});
		status_menu.setForeground(Color.GREEN);
		status_menu.setFont(new java.awt.Font("微软雅黑", 0, 20));
		status_menu.setBackground(Color.BLACK);

		toolBar.add(equipment_statu_label);
		toolBar.add(status_menu);
		JLabel space_1 = new JLabel("    ");
		toolBar.add(space_1);

		JLabel heart_beat_status_label = new JLabel("心跳：");
		heart_beat_status_label.setHorizontalAlignment(SwingConstants.CENTER);
		heart_beat_status_label.setForeground(Color.BLACK);
		heart_beat_status_label.setFont(new java.awt.Font("微软雅黑", 0, 20));
		heart_beat_status_label.setBackground(Color.LIGHT_GRAY);
		toolBar.add(heart_beat_status_label);

		// Text starts empty; the heartbeat timer fills in the time and the dot image within the
		// first 0.1 seconds.
		heart_beat_menu = new JButton("");
		heart_beat_menu.setIcon(new ImageIcon(MesClient.class.getResource("/bg/green_dot.png")));
		heart_beat_menu.setForeground(Color.GREEN);
		heart_beat_menu.setFont(new java.awt.Font("微软雅黑", 0, 20));
		heart_beat_menu.setBackground(Color.BLACK);
		toolBar.add(heart_beat_menu);

		JLabel space_2 = new JLabel("    ");
		toolBar.add(space_2);
		JLabel user_status_label = new JLabel("登录用户：");
		user_status_label.setHorizontalAlignment(SwingConstants.CENTER);
		user_status_label.setForeground(Color.BLACK);
		user_status_label.setFont(new java.awt.Font("微软雅黑", 0, 20));
		user_status_label.setBackground(Color.LIGHT_GRAY);
		toolBar.add(user_status_label);

		// Text starts empty; the login flow is expected to set the user name through this public
		// static button.
		user_menu = new JButton("");
		user_menu.setForeground(Color.GREEN);
		user_menu.setFont(new java.awt.Font("微软雅黑", 0, 22));
		user_menu.setBackground(Color.BLACK);
		toolBar.add(user_menu);

		JLabel space_3 = new JLabel("    ");
		toolBar.add(space_3);

		JLabel space_4 = new JLabel("    ");
		toolBar.add(space_4);

		// Tabs are added in this order: 0 OP10, 1 OP20, 2 OP25, 3 OP30, 4 work records; the index
		// calls below depend on that order.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setMinimumSize(new java.awt.Dimension(400, 50));
		tabbedPane.setFont(new java.awt.Font("宋体", 1, 22));
		contentPane.add(tabbedPane);
		// 添加A页面内容
		JPanel indexPanelA = new JPanel();
		indexScrollPaneA = new JScrollPane(indexPanelA);
		// A 1x1 grid holds a single station panel; each station panel uses a null layout, so the
		// work panel is placed by setBounds at (10,10) using its own workWidth and workHeight.
		indexPanelA.setLayout(new GridLayout(1, 1, 5, 5)); // 网格布局,添加组件从左到右
		indexPanelA.setBackground(Color.LIGHT_GRAY);
		// mes_line_pos "east" gives the OP10 panel station letter B; any other value gives A.
		if(mes_line_pos.equals("east")) {
			 JPanel indexPanel1 = new JPanel();
			 indexPanel1.setLayout(null);
			 indexPanel1.setBackground(Color.WHITE);
			 workJPanelOP10A = new  WorkJPanelOP10("B");
			 workJPanelOP10A.setBounds(10, 10, workJPanelOP10A.workWidth, workJPanelOP10A.workHeight);
			 indexPanel1.add(workJPanelOP10A);  
			 indexPanelA.add(indexPanel1);  
		}else {
			 JPanel indexPanel1 = new JPanel();
			 indexPanel1.setLayout(null);
			 indexPanel1.setBackground(Color.WHITE);
			 workJPanelOP10A = new  WorkJPanelOP10("A");
			 workJPanelOP10A.setBounds(10, 10, workJPanelOP10A.workWidth, workJPanelOP10A.workHeight);
			 indexPanel1.add(workJPanelOP10A);  
			 indexPanelA.add(indexPanel1);  
		}
		tabbedPane.addTab("OP10上料+打码", null, indexScrollPaneA, null);
		// 设置选项卡可用
		tabbedPane.setEnabledAt(0, true);
		// 添加b页面内容
		JPanel indexPanelB = new JPanel();
		indexScrollPaneB = new JScrollPane(indexPanelB);
		// A 2x2 grid holds four cells: two OP20 station panels, the OP20 transfer panel and
		// scanner panel A, filled left to right, top to bottom.
		indexPanelB.setLayout(new GridLayout(2, 2, 5, 5)); // 网格布局,添加组件从左到右
		indexPanelB.setBackground(Color.LIGHT_GRAY);
		// On the east side the two OP20 panels get C and D; otherwise they get A and B.
		if(mes_line_pos.equals("east")) {
			//方位
			   JPanel indexPanel20A  = new JPanel();
			   indexPanel20A.setLayout(null);
			   indexPanel20A.setBackground(Color.WHITE);
			   workJPanelOP20A= new  WorkJPanelOP20("C");
			   workJPanelOP20A.setBounds(10, 10, workJPanelOP20A.workWidth, workJPanelOP20A.workHeight);
			   indexPanel20A.add(workJPanelOP20A);  
			   indexPanelB.add(indexPanel20A);  
			  
			    JPanel indexPanel20C  = new JPanel();
			    indexPanel20C.setLayout(null);
			    indexPanel20C.setBackground(Color.WHITE);
			    workJPanelOP20C = new  WorkJPanelOP20("D");
			    workJPanelOP20C.setBounds(10, 10, workJPanelOP20C.workWidth, workJPanelOP20C.workHeight);
				indexPanel20C.add(workJPanelOP20C);   
				indexPanelB.add(indexPanel20C);  
		}else {
			 //方位
			   JPanel indexPanel20A  = new JPanel();
			   indexPanel20A.setLayout(null);
			   indexPanel20A.setBackground(Color.WHITE);
			   workJPanelOP20A= new  WorkJPanelOP20("A");
			   workJPanelOP20A.setBounds(10, 10, workJPanelOP20A.workWidth, workJPanelOP20A.workHeight);
			   indexPanel20A.add(workJPanelOP20A);  
			   indexPanelB.add(indexPanel20A);  
			  
			   JPanel indexPanel20C  = new JPanel();
			    indexPanel20C.setLayout(null);
			    indexPanel20C.setBackground(Color.WHITE);
			    workJPanelOP20C = new  WorkJPanelOP20("B");
			    workJPanelOP20C.setBounds(10, 10, workJPanelOP20C.workWidth, workJPanelOP20C.workHeight);
				indexPanel20C.add(workJPanelOP20C);   
				indexPanelB.add(indexPanel20C);  
		}
		   JPanel indexPanel20Cs  = new JPanel();
		   indexPanel20Cs.setLayout(null);
           indexPanel20Cs.setBackground(Color.WHITE);
		   // The transfer and scanner panels always get letter A on this tab, whatever the line
		   // position.
		   workJPanelOP20Transfer = new  WorkJPanelTransfer("A");
		   workJPanelOP20Transfer.setBounds(10, 10, workJPanelOP20Transfer.workWidth, workJPanelOP20C.workHeight);
		   indexPanel20Cs.add(workJPanelOP20Transfer);  
		   indexPanelB.add(indexPanel20Cs);  
  
		   JPanel indexPanel20Ca  = new JPanel();
		   indexPanel20Ca.setLayout(null);
           indexPanel20Ca.setBackground(Color.WHITE);
		   workJPanelScanA =new  WorkJPanelScan("A");
		   workJPanelScanA.setBounds(10, 10, workJPanelScanA.workWidth, workJPanelScanA.workHeight);
		   indexPanel20Ca.add(workJPanelScanA);  
		   indexPanelB.add(indexPanel20Ca);   
		   tabbedPane.addTab("OP20正面FSW", null, indexScrollPaneB, null);   
		   
           //添加OP25
		   JPanel indexPanelC = new JPanel();
	       indexScrollPaneC = new JScrollPane(indexPanelC);
		   indexPanelC.setLayout(new GridLayout(1,1, 5, 5)); // 网格布局,添加组件从左到右
		   indexPanelC.setBackground(Color.LIGHT_GRAY);
		   // As with OP10, east gives the OP25 panel letter B and any other value gives A.
		   if(mes_line_pos.equals("east")) {
			 JPanel indexPanel25A  = new JPanel();
			 indexPanel25A.setLayout(null);
			 indexPanel25A.setBackground(Color.WHITE);
			 workJPanelOP25A = new  WorkJPanelOP25("B");
			 workJPanelOP25A.setBounds(10, 10, workJPanelOP25A.workWidth, workJPanelOP25A.workHeight);
			 indexPanel25A.add(workJPanelOP25A);   
			 indexPanelC.add(indexPanel25A);	   
		   }else {
			 JPanel indexPanel25A  = new JPanel();
			 indexPanel25A.setLayout(null);
			 indexPanel25A.setBackground(Color.WHITE);
			 workJPanelOP25A = new  WorkJPanelOP25("A");
			 workJPanelOP25A.setBounds(10, 10, workJPanelOP25A.workWidth, workJPanelOP25A.workHeight);
			 indexPanel25A.add(workJPanelOP25A);   
			 indexPanelC.add(indexPanel25A);			   
		   }

		   tabbedPane.addTab("OP25打磨", null, indexScrollPaneC, null);   		   
			// 添加D页面内容
		JPanel indexPanelD = new JPanel();
	     indexScrollPaneD = new JScrollPane(indexPanelD);
		indexPanelD.setLayout(new GridLayout(2, 2, 5, 5)); // 网格布局,添加组件从左到右
		indexPanelD.setBackground(Color.LIGHT_GRAY);
		// 第三个选项卡标题显示为红色
		tabbedPane.setForegroundAt(2, Color.RED);
		// OP30 mirrors OP20: east uses stations C and D, otherwise A and B, in a 2x2 grid with
		// transfer panel B and scanner panel B.
		if(mes_line_pos.equals("east")) {
			 //方位
			   JPanel indexPanel30A  = new JPanel();
			   indexPanel30A.setLayout(null);
			   indexPanel30A.setBackground(Color.WHITE);
			   workJPanelOP30A= new  WorkJPanelOP30("C");
			   workJPanelOP30A.setBounds(10, 10, workJPanelOP30A.workWidth, workJPanelOP30A.workHeight);
			   indexPanel30A.add(workJPanelOP30A);  
			   indexPanelD.add(indexPanel30A);  
			  
			    JPanel indexPanel30C  = new JPanel();
			    indexPanel30C.setLayout(null);
			    indexPanel30C.setBackground(Color.WHITE);
			    workJPanelOP30C = new  WorkJPanelOP30("D");
			    workJPanelOP30C.setBounds(10, 10, workJPanelOP30C.workWidth, workJPanelOP30C.workHeight);
				indexPanel30C.add(workJPanelOP30C);   
				indexPanelD.add(indexPanel30C);  
		}else {
			 //方位
			   JPanel indexPanel30A  = new JPanel();
			   indexPanel30A.setLayout(null);
			   indexPanel30A.setBackground(Color.WHITE);
			   workJPanelOP30A= new  WorkJPanelOP30("A");
			   workJPanelOP30A.setBounds(10, 10, workJPanelOP30A.workWidth, workJPanelOP30A.workHeight);
			   indexPanel30A.add(workJPanelOP30A);  
			   indexPanelD.add(indexPanel30A);  
			  
			   JPanel indexPanel30C  = new JPanel();
			    indexPanel30C.setLayout(null);
			    indexPanel30C.setBackground(Color.WHITE);
			    workJPanelOP30C = new  WorkJPanelOP30("B");
			    workJPanelOP30C.setBounds(10, 10, workJPanelOP30C.workWidth, workJPanelOP30C.workHeight);
				indexPanel30C.add(workJPanelOP30C);   
				indexPanelD.add(indexPanel30C);  
		}
	
		 JPanel indexPanel20CDD  = new JPanel();
		   indexPanel20CDD.setLayout(null);
         indexPanel20CDD.setBackground(Color.WHITE);
		   workJPanelOP20Transfer2 = new  WorkJPanelTransfer("B");
		   workJPanelOP20Transfer2.setBounds(10, 10, workJPanelOP20Transfer2.workWidth, workJPanelOP20Transfer2.workHeight);
		   indexPanel20CDD.add(workJPanelOP20Transfer2);  
		   indexPanelD.add(indexPanel20CDD);  
		 
		   JPanel indexPanel20Caa  = new JPanel();
		   indexPanel20Caa.setLayout(null);
         indexPanel20Caa.setBackground(Color.WHITE);
		   workJPanelScanB =new  WorkJPanelScan("B");
		   workJPanelScanB.setBounds(10, 10, workJPanelScanB.workWidth, workJPanelScanB.workHeight);
		   indexPanel20Caa.add(workJPanelScanB);  
		   indexPanelD.add(indexPanel20Caa);   
		   tabbedPane.addTab("OP30正面FSW", null, indexScrollPaneD, null);  
		   // 创建工作记录面板
		   JTabbedPane workRecordTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		   workRecordTabbedPane.setFont(new java.awt.Font("微软雅黑", 0, 14));
		   
		   // 为每个工位添加工作记录面板
		   // 使用数组来存储各个面板的引用，正确处理索引范围
		   String[][] stationGroups = {
		       {"OP010", "A", "B"}, // OP010A, OP010B
		       {"OP020", "A", "B", "C", "D"}, // OP020A, OP020B, OP020C, OP020D
		       {"OP025", "A", "B"}, // OP025A, OP025B
		       {"OP030", "A", "B", "C", "D"} // OP030A, OP030B, OP030C, OP030D
		   };
		   
		   // 计算总工位数量
		   int totalStations = 0;
		   // Counts station letters only, skipping each base name: 2 + 4 + 2 + 4 gives 12.
		   for(String[] group : stationGroups) {
		       totalStations += group.length - 1; // 减去基础工位名称
		   }
		   
		   // One extra slot is reserved for the whole-line panel, so the array has 13 entries and
		   // index 12 is the all-stations view.
		   WorkRecordPanel[] workRecordPanels = new WorkRecordPanel[totalStations + 1];
		   int panelIndex = 0;
		   
		   // 创建每个工位的工作记录面板
		   for(String[] group : stationGroups) {
		       String baseOprno = group[0]; // 基础工位名称，如OP010
		       for(int i = 1; i < group.length; i++) {
		           String station = group[i]; // 具体工位，如A、B
		           // Example: base "OP020" with letter "C" gives the tab and query key "OP020C".
		           String oprno = baseOprno + station;
		           
		           // Panels and tabs are created in the same loop order, so tab index i always
		           // matches workRecordPanels[i].
		           workRecordPanels[panelIndex] = new WorkRecordPanel(oprno, mes_line_sn);
		           workRecordTabbedPane.addTab(oprno, null, workRecordPanels[panelIndex], "查询" + oprno + "的工作记录");
		           panelIndex++;
		       }
		   }
		   
		   // 添加所有工位的工作记录面板（不指定oprno参数）
		   workRecordPanels[totalStations] = new WorkRecordPanel(null, mes_line_sn);
		   workRecordTabbedPane.addTab("所有工位", null, workRecordPanels[totalStations], "查询整条产线所有工位的工作记录");
		   
		   // 添加面板切换监听器，在切换到新面板时自动刷新数据
		   workRecordTabbedPane.addChangeListener(e -> {
		       // Selecting a sub-tab reloads only that panel; the bounds check skips the -1 index
		       // reported when no tab is selected.
		       int selectedIndex = workRecordTabbedPane.getSelectedIndex();
		       if (selectedIndex >= 0 && selectedIndex < workRecordPanels.length) {
		           workRecordPanels[selectedIndex].refreshData();
		       }
		   });
		   
		   // 添加工作记录标签页
		   tabbedPane.addTab("工作记录", null, workRecordTabbedPane, null);
		   
		   tabbedPane.addChangeListener(new ChangeListener() {
	            public void stateChanged(ChangeEvent e) {
	                JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
	                tabbedPane.getSelectedIndex();
	            }
	        });		
	}

	/**
	 * Any non-zero error code shows the message in red; zero shows it in green.
	 */
	public static void setMenuStatus(String msg, int error) {
		if (error == 0) {
			status_menu.setForeground(Color.GREEN);
		} else {
			status_menu.setForeground(Color.RED);
		}
		status_menu.setText(msg);
	}

	// 生成二维码图片的方法
	public static void createQRCode(String s,String title) {
		log.info("二维码:"+s);
		if (s == null || s.isEmpty()) {
			return;
		}
		// Leading and trailing spaces are removed so they are not encoded into the code.
		s = s.trim();
		try {
			// 使用ZXing库生成二维码
			BitMatrix bitMatrix = new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

			// 创建一个新的JDialog窗口来显示二维码图片
			JDialog qrDialog = new JDialog(mesClientFrame,title, Dialog.ModalityType.APPLICATION_MODAL);
			qrDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// The 250x250 window leaves a margin around the 200x200 image.
			qrDialog.setSize(250, 250);
			qrDialog.setLocationRelativeTo(mesClientFrame);
			qrDialog.setResizable(false);

			// 在JDialog中添加JLabel来展示二维码图片
			JLabel qrLabel = new JLabel(new ImageIcon(qrImage));
			qrDialog.getContentPane().add(qrLabel, BorderLayout.CENTER);

			// 显示JDialog窗口
			qrDialog.setVisible(true);

			log.info("已生成二维码");
		} catch (Exception e) {
			// Encoding or display failures are logged with the stack trace and no dialog is shown.
			log.error("生成二维码失败", e);
		}
	}


	/**
	 * Performs one read from scanner 1: connects if the socket is missing, unconnected or closed,
	 * waits for one response, then closes, so every call opens a fresh connection.
	 */
	public static String scanQrcode1() {
		// While another read on this scanner is in progress, the call returns an empty string
		// straight away instead of waiting.
		if (scanFlag1 == 1) {
			return "";
		}
		scanFlag1 = 1;
		String sn = "";
		try {
			if (tcpClient1.socket == null || !tcpClient1.socket.isConnected() || tcpClient1.socket.isClosed()) tcpClient1.connect();
			MesClient.log.error("扫码枪1正在进行扫码,请勿操作", 0);
			sn = tcpClient1.receiveResponse();
			// A null response is normalised to an empty string, so callers only ever get "" or a
			// code.
			if (sn == null || sn.equals("")) {
				sn = "";
			}
			tcpClient1.close();
		} catch (Exception e) {
			e.printStackTrace();
			MesClient.log.error("scanQrcode1:" + sn);
			// The client is closed on failure too, so the next call starts with a new connection.
			tcpClient1.close();
		}
		// The status bar always shows the result in green; after a failure it shows an empty text.
		setMenuStatus(sn, 0);
		// The flag is cleared on both the success and the failure path, because the catch block
		// does not return early.
		scanFlag1 = 0;
		return sn;
	}

	/**
	 * Same procedure as scanQrcode1, using scanner 2 and its own busy flag, so scanners 1 and 2
	 * can be read at the same time.
	 */
	public static String scanQrcode2() {
		if (scanFlag2 == 1) {
			return "";
		}
		scanFlag2 = 1;
		String sn = "";
		try {
			if (tcpClient2.socket == null || !tcpClient2.socket.isConnected() || tcpClient2.socket.isClosed())
				tcpClient2.connect();
			MesClient.log.error("扫码枪2正在进行扫码,请勿操作", 0);
			sn = tcpClient2.receiveResponse();
			if (sn == null || sn.equals("")) {
				sn = "";
			}
			tcpClient2.close();
		} catch (Exception e) {
			e.printStackTrace();
			MesClient.log.error("scanQrcode2:" + sn);
			tcpClient2.close();
		}
		setMenuStatus(sn, 0);
		scanFlag2 = 0;
		return sn;
	}
	
	/**
	 * Same procedure as scanQrcode1, using scanner 3 and scanFlag3.
	 */
	public static String scanQrcode3() {
		if (scanFlag3 == 1) {
			return "";
		}
		scanFlag3 = 1;
		String sn = "";
		try {
			if (tcpClient3.socket == null || !tcpClient3.socket.isConnected() || tcpClient3.socket.isClosed())
				tcpClient3.connect();
			MesClient.log.error("扫码枪3正在进行扫码,请勿操作", 0);
			sn = tcpClient3.receiveResponse();
			if (sn == null || sn.equals("")) {
				sn = "";
			}
			tcpClient3.close();
		} catch (Exception e) {
			e.printStackTrace();
			MesClient.log.error("scanQrcode3:" + sn);
			tcpClient3.close();
		}
		setMenuStatus(sn, 0);
		scanFlag3 = 0;
		return sn;
	}
	
	/**
	 * Same procedure as scanQrcode1, using scanner 4 and scanFlag4; the returned code is also
	 * written to the shared status bar.
	 */
	public static String scanQrcode4() {
		if (scanFlag4 == 1) {
			return "";
		}
		scanFlag4 = 1;
		String sn = "";
		try {
			if (tcpClient4.socket == null || !tcpClient4.socket.isConnected() || tcpClient4.socket.isClosed())
				tcpClient4.connect();
			MesClient.log.error("扫码枪4正在进行扫码,请勿操作", 0);
			sn = tcpClient4.receiveResponse();
			if (sn == null || sn.equals("")) {
				sn = "";
			}
			tcpClient4.close();
		} catch (Exception e) {
			e.printStackTrace();
			MesClient.log.error("scanQrcode4:" + sn);
			tcpClient4.close();
		}
		setMenuStatus(sn, 0);
		scanFlag4 = 0;
		return sn;
	}

}
